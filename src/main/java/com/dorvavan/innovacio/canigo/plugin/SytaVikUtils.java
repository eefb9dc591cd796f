/*
 * Static helpers for an Eclipse plugin that manages a project's service templates: they read and
 * edit Maven POM and Spring beans XML through XMLBeans, run Maven goals through an embedded Maven
 * instance, and wrap template variables as PropertyWrapper objects for form editors. resolServeis
 * compares the template's services with the imports in the Spring services document and builds one
 * CanigoServiceOperation per service with its state and chosen operation. creaPomTemporal turns
 * those operations into dependency additions and removals on a POM and saves it to a temporary
 * file. getServeisDependentsPerMaven runs dependency:list on that POM and parses the output lines,
 * prepareOperacions marks the services Maven reports for generation, and
 * processaFitxersDeProperties executes the operations. Apart from the logger and the pattern and
 * namespace constants, each method works only on the objects passed to it.
 */
package com.dorvavan.innovacio.canigo.plugin;

import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.XMLConfigFileImpl;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.DefaultArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.artifact.resolver.MultipleArtifactsNotFoundException;
import org.apache.maven.cli.CLIReportingUtils;
import org.apache.maven.embedder.AbstractMavenEmbedderLogger;
import org.apache.maven.embedder.Configuration;
import org.apache.maven.embedder.ConfigurationValidationResult;
import org.apache.maven.embedder.DefaultConfiguration;
import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.embedder.MavenEmbedderException;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.lifecycle.LifecycleExecutionException;
import org.apache.maven.pom.x400.Build;
import org.apache.maven.pom.x400.Dependency;
import org.apache.maven.pom.x400.Exclusion;
import org.apache.maven.pom.x400.Model;
import org.apache.maven.pom.x400.Plugin;
import org.apache.maven.pom.x400.PluginExecution;
import org.apache.maven.pom.x400.ProjectDocument;
import org.apache.maven.pom.x400.Repository;
import org.apache.maven.reactor.MavenExecutionException;
import org.apache.maven.settings.Mirror;
import org.apache.maven.settings.Settings;
import org.apache.maven.settings.SettingsConfigurationException;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlDocumentProperties;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.example.canigoSchema.CarpetesType;
import org.example.canigoSchema.FitxerType;
import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.FragmentsType;
import org.example.canigoSchema.RepetirType;
import org.example.canigoSchema.ServeiType;
import org.example.canigoSchema.ServeisDocument;
import org.example.canigoSchema.VariableType;
import org.example.canigoSchema.VariablesType;
import org.springframework.schema.beans.BeansDocument;
import org.springframework.schema.beans.ImportDocument;
import org.springframework.util.Assert;
import org.w3c.dom.Comment;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Funcions varies a disposició de totes les altres clases del plugin
 *
 */
public class SytaVikUtils {
    /**
     * Each constant carries a display label that toString returns and getOperacio maps back to the
     * constant, so the same strings serve as UI texts and as lookup keys.
     */
    public enum CanigoServiceOperacions {
        MANTENIR("Mantenir"), GENERAR("Generar"), ELIMINAR("Eliminar"), DESCONNECTAR("Desconnectar"), RECONNECTAR("Reconnectar"), IGNORAR("Ignorar");
        
        private String descripcio = "";

        private CanigoServiceOperacions(String descripcio) {
	        this.descripcio = descripcio;
        }

        public String toString() {
            return descripcio;
        }
        
        /**
         * Linear, case-sensitive scan over the labels. For example, "Generar" gives GENERAR, while
         * "generar" or null gives null, so callers must handle a null result.
         */
        public static CanigoServiceOperacions getOperacio(String descripcio) {
        	for (CanigoServiceOperacions canigoServiceOperacio : values()) {
                if (canigoServiceOperacio.descripcio.equals(descripcio)) {
                	return canigoServiceOperacio;
                }
            }
        	return null;
        }
        
        /**
         * Labels come back in declaration order, from "Mantenir" first to "Ignorar" last, which
         * makes the array usable directly as combo items.
         */
        public static String[] stringValues() {
        	List<String> list = new ArrayList<String>();
            for (CanigoServiceOperacions canigoServiceOperacio : values()) {
            	list.add(canigoServiceOperacio.toString());
            }
            return list.toArray(new String[0]);
        }
        
        /**
         * 
         * Conjunt d'operacions que modifiquen els fitxers i dependencies
         */
        public static Set<CanigoServiceOperacions> getOperacionsQueModifiquen() {
        	// A TreeSet orders enum constants by declaration order, so iteration yields GENERAR,
        	// ELIMINAR, DESCONNECTAR, RECONNECTAR. MANTENIR and IGNORAR are not in the set. Each
        	// call returns a new mutable set.
        	TreeSet<CanigoServiceOperacions> result = new TreeSet<CanigoServiceOperacions>();
        	result.add(GENERAR);
        	result.add(ELIMINAR);
        	result.add(DESCONNECTAR);
        	result.add(RECONNECTAR);
        	return result;
        }
       
        /**
         * The array is sized to the set and filled in the set's iteration order. For the set from
         * getOperacionsQueModifiquen, that gives
         * {"Generar","Eliminar","Desconnectar","Reconnectar"}.
         */
        public static String[] toString(Set<CanigoServiceOperacions> set) {
	        String[] result = new String[set.size()];
	        int i = 0;
	        for (CanigoServiceOperacions canigoServiceOperacions : set) {
	        	result[i++] = canigoServiceOperacions.toString();
	        }
	        return result;
        }
    }
    
    public static final String SCHEMA_MAVEN_POM_4_0_0 = "http://maven.apache.org/POM/4.0.0";

    public static final String SCHEMA_BEANS = "http://www.springframework.org/schema/beans";

    private static final HashSet<String> SPRING_NS_HASH_SET_EXCLUSION = new HashSet<String>(java.util.Arrays.asList(new String[] {
        SCHEMA_BEANS }));

    public static final String SCHEMA_PLUGIN_CANIGO = "http://www.example.org/canigo-schema";

    public static final String SCHEMA_PLUGIN_CANIGO_CONFIG = "http://www.example.org/canigo-config";

    /**
     * Group 1 is the literal canigo, group 2 is the field right after "canigo:", and group 3 is
     * the field after the next two colons. For the line "   canigo:canigo.core:jar:1.0:compile",
     * group 2 is "canigo.core" and group 3 is "1.0".
     */
    public static Pattern canigoDependencyPattern = Pattern.compile(".*(canigo)\\:([^\\:]*)\\:[^\\:]*:([^\\:]*).*");

    /**
     * Same expression as canigoDependencyPattern.
     */
    public static Pattern mavenDependencyPattern = Pattern.compile(".*(canigo)\\:([^\\:]*)\\:[^\\:]*:([^\\:]*).*");

    /**
     * Captures the text between the xml-fragment tags. Without the DOTALL flag, '.' does not match
     * line breaks, so content that spans lines does not match.
     */
    public static Pattern xmlFragmentPattern = Pattern.compile(".*<xml-fragment>(.*)</xml-fragment>.*");

    private static Logger logger = Logger.getLogger(SytaVikUtils.class.getName());

    Configuration configuration;

    /**
     * Unqualified elements in the bundled canigo-services.xml are loaded into the beans namespace
     * so they bind to the typed BeansDocument classes. Any DOCTYPE is stripped before the import
     * elements are returned.
     */
    public static ImportDocument.Import[] getCanigoImports() throws XmlException, IOException {
        XmlOptions opts = new XmlOptions();
        HashMap namespaceMap = new HashMap();
        namespaceMap.put("", SCHEMA_BEANS);
        opts.setLoadSubstituteNamespaces(namespaceMap);
        BeansDocument beansDocument = BeansDocument.Factory.parse(
            Thread.currentThread().getContextClassLoader().getResource("canigo-services.xml"), opts);
        removeDTD(beansDocument);
        return beansDocument.getBeans().getImportArray();
    }

    /**
     * An existing pom.xml is parsed with the POM namespace substituted for unqualified elements.
     * Otherwise the bundled template is used. Nothing is written to disk here.
     */
    public static ProjectDocument getPom(File projectDirectory) throws XmlException, IOException {
        XmlOptions opts = getPomOpts();
        ProjectDocument projectDocument;
        File projectPom = new File(projectDirectory, "pom.xml");
        if (projectPom.exists()) {
        //Modificar el pom del projecte per afegir-hi el servei
            projectDocument = ProjectDocument.Factory.parse(projectPom, opts);
        } else {
            //Inicialitzar el pom per defecte
            projectDocument = getInitialPom( opts );
        }
    	
        return projectDocument;
    }

	/**
	 * Guarantees that a dependencies element exists, so callers can add dependencies to the
	 * returned document without a null check.
	 */
	public static ProjectDocument getInitialPom(XmlOptions opts) throws XmlException, IOException {
		ProjectDocument projectDocument = ProjectDocument.Factory.parse( getResource("config/pom.xml") , opts);
		if (projectDocument.getProject().getDependencies() == null) {
		    projectDocument.getProject().addNewDependencies();
		}
		return projectDocument;
	}
	
    /**
     * Builds the POM options itself. On a parse or I/O failure it prints the stack trace and
     * returns null, so callers must check the result.
     */
    public static ProjectDocument getInitialPom() {
        XmlOptions opts = getPomOpts();
        try {
	        return getInitialPom(opts);
        } catch (XmlException e) {
	        e.printStackTrace();
        } catch (IOException e) {
	        e.printStackTrace();
        }
    	
    	return null;
    }

	/**
	 * Resolves the name against the thread context class loader, which returns null when the
	 * resource is not found.
	 */
	public static URL getResource(String fileName) {
	    return Thread.currentThread().getContextClassLoader().getResource(fileName);
    }
    
    /**
     * The embedder logger is attached only while the plugin activator is running. A configuration
     * that fails MavenEmbedder validation yields null rather than an exception.
     */
    public static Configuration getConfiguration() {
        Configuration config = new DefaultConfiguration()
        	.setClassLoader(Thread.currentThread().getContextClassLoader());
        if (sytavik.Activator.getDefault() != null)
        	config.setMavenEmbedderLogger(SytaVikUtils.getEclipseLoggerInstance());
        ConfigurationValidationResult validationResult = MavenEmbedder.validateConfiguration( config );
        if (validationResult.isValid())
            return config;
        else
            return null;
    }
    
    /**
     * The import array is fetched again on every pass. Only the first import equal to
     * importToRemove is removed, by index, and the loop stops there; a null import is a no-op.
     */
    public static void removeImport(BeansDocument servicesDocument, ImportDocument.Import importToRemove) {
        if (importToRemove == null)
            return;
        
        for (int j = 0; j < servicesDocument.getBeans().getImportArray().length; j++) {
            if (servicesDocument.getBeans().getImportArray()[j].equals(importToRemove)) {
                servicesDocument.getBeans().removeImport(j);
                break;
            }
        }
    }
    

    /**
     * An existing file is parsed with the Spring options and loses its DOCTYPE. A missing file
     * yields a fresh in-memory document, and nothing is written to disk.
     */
    public static BeansDocument getServicesImportsDocument(File servicesFile)
            throws XmlException, IOException {
        BeansDocument servicesDocument;
        if (servicesFile.exists()) {
            servicesDocument = BeansDocument.Factory.parse(servicesFile, SytaVikUtils.getSpringOpts());
            //Eliminar DTD ja que les definicions de bean correspon a esquemes XML
            SytaVikUtils.removeDTD(servicesDocument);            
        } else {
        	servicesDocument = SytaVikUtils.newSpringDocument();
        }
        return servicesDocument;
    }
    
    /**
     * 
     * Crea un nou {@link BeansDocument} inicialitzat amb el seu namespace i el seu node beans
     */
    public static BeansDocument newSpringDocument() {
	    XmlOptions opts = new XmlOptions();
        HashMap namespaceMap = new HashMap();
        namespaceMap.put("", SCHEMA_BEANS);
        // The empty prefix maps to the beans namespace, so on save it becomes the default
        // namespace instead of a generated prefix.
        opts.setSaveSuggestedPrefixes(namespaceMap);
        opts.setUseDefaultNamespace();
        opts.setSavePrettyPrint();
        BeansDocument beansDocument = BeansDocument.Factory.newInstance(opts);
        beansDocument.addNewBeans();
        XmlCursor cursor = beansDocument.newCursor();
        // toFirstChild moves the cursor from the document node onto the beans root element just
        // added, and the xsi:schemaLocation attribute goes there pairing the beans namespace with
        // its XSD.
        if (cursor.toFirstChild()) {
            cursor.setAttributeText(new QName("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation"),
            		"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd");
        }
	    return beansDocument;
    }

    /**
     * Saves projectDocument to a temporary POM, runs dependency:list on it and returns the
     * temporary file the goal wrote its lines into. The request is prepared with offline set to
     * true; executeRequest retries online if that run fails.
     */
    public static File creaDependenciesListFile(MavenEmbedder embedder, File projectDirectory, ProjectDocument projectDocument, Configuration configuration, boolean offline, String[] additionalRepoURL, String settingsPath) throws MavenEmbedderException, XmlException, IOException {
        // Amb dependecy:list
        // Llana la sortida a un fitxer
        
        File fileOut = File.createTempFile("deplist", null);
        
        File file = creaPomTemporal(projectDocument);
        
        MavenExecutionRequest request = prepareMavenRequest( projectDirectory, fileOut, file, true );
        executeRequest(additionalRepoURL, settingsPath, embedder, request);
        
        return fileOut;
    }

	/**
	 * The dependency plugin goal is pinned to version 2.0, and its outputFile property redirects
	 * the list into fileOut. Interactive mode and snapshot updates are turned off so the embedded
	 * run neither prompts nor refreshes snapshots.
	 */
	public static MavenExecutionRequest prepareMavenRequest(File projectDirectory, File fileOut, File file, boolean offline) {
	    MavenExecutionRequest request = new DefaultMavenExecutionRequest().setBaseDirectory( projectDirectory ) //
            .setPom( file ).setGoals(
            	Arrays.asList("org.apache.maven.plugins:maven-dependency-plugin:2.0:list")
            );
        request.setProperty("outputFile", fileOut.getPath() );
        request.setOffline(offline);
        request.setUsePluginUpdateOverride( false);
        request.setInteractiveMode( false );
        request.setNoSnapshotUpdates( true );
        request.setUpdateSnapshots( false );
	    return request;
    }
    
	/**
	 * 
	 * Genera un fitxer de dependencies amb les files retornades per dependency:list
	 */
    public static File creaDependenciesListFile(MavenEmbedder embedder, File projectDirectory, File file, Configuration configuration, boolean offline, String[] additionalRepoURL, String settingsPath) throws MavenEmbedderException, XmlException, IOException {
    	
    	// Same flow as the ProjectDocument overload, but runs on an existing POM file. The offline
    	// flag passed to prepareMavenRequest is the literal true.
    	File fileOut = File.createTempFile("deplist", null);
    
	    MavenExecutionRequest request = prepareMavenRequest( projectDirectory, fileOut, file, true );
	    
        executeRequest(additionalRepoURL, settingsPath, embedder, request);
        
        return fileOut;
    }

    
    /**
     * 
     * Inicialitzar un repositori local per forçar la instal·lació del plugin i totes les dependencies necessaries
     */
    public static void initLocalRepo(File projectDirectory, File pomFile, String[] additionalRepoURL, URL settingsURL, MavenEmbedder embedder)  {
        File settingsFile = null;
        try {
            // The path of settingsURL is treated as a local settings file, and the first
            // additional repository may be added to it as a mirror. A new embedder is built from
            // the updated configuration so the new settings take effect.
            settingsFile = getModifiedSettings(additionalRepoURL, settingsURL.getPath());
            embedder.getConfiguration().setUserSettingsFile(settingsFile );
            embedder = new MavenEmbedder(embedder.getConfiguration());
        } catch (IOException e) {
            // Settings failures are only logged at INFO level, and execution continues with the
            // original embedder.
            sytavik.Activator.getDefault().getLog().log(
            		new Status(IStatus.INFO, "sytaVik", e.getMessage(), e));
        } catch (SettingsConfigurationException e) {
            sytavik.Activator.getDefault().getLog().log(
            		new Status(IStatus.INFO, "sytaVik", e.getMessage(), e));
        } catch (MavenEmbedderException e) {
            e.printStackTrace();
        }
        // The request starts from the embedder's defaults and runs online with debug logging.
        // Running dependency:list fills the local repository with the plugin and every dependency
        // it resolves.
        MavenExecutionRequest request = embedder.getDefaultRequest().setBaseDirectory( projectDirectory ) //
        .setPom( pomFile ).setGoals(
        	Arrays.asList("org.apache.maven.plugins:maven-dependency-plugin:2.0:list")
        );
        request.setOffline(false);
        request.setLoggingLevel( MavenExecutionRequest.LOGGING_LEVEL_DEBUG );
        
        MavenExecutionResult result = embedder.execute( request );
        // Failures are logged at FINE level only and the method never throws. Each message uses
        // the exception's cause when there is one.
        if (result.hasExceptions()) {
        	logger.fine("initLocalRepo KO");
        		List exceptions = result.getExceptions();
        		for (Object object : exceptions) {
        			if (object instanceof MavenExecutionException) {
    	        		MavenExecutionException mex = (MavenExecutionException) object;
            			logger.fine("initLocalRepo KO-> exception: " + (mex.getCause() != null ? mex.getCause() : mex).getMessage());
        			} else if (object instanceof Exception) {
        				Exception mex =  (Exception) object;
            			logger.fine("initLocalRepo KO-> exception: " + (mex.getCause() != null ? mex.getCause() : mex).getMessage());
        			}
        		}
        } else {
        	logger.fine("initLocalRepo OK");
        }
    }
    
    /**
     * 
     * Afegeix el primer repositori addicional a la llista de mirrors del fitxer de settings, si existeix localment i no hi és
     */
    public static File getModifiedSettings(String[] additionalRepoURL, String settingsPath) throws IOException,
	        SettingsConfigurationException {
		File settingsFile;
		settingsFile = new File(settingsPath);
		Settings settings = MavenEmbedder.readSettings(settingsFile);
		List<Mirror> mirrors = settings.getMirrors();
		Set<String> urls = new HashSet<String>();
		for (Mirror mirror : mirrors) {
			urls.add(mirror.getUrl());
		}
		if (additionalRepoURL != null) {
			// Only the first URL is considered, and an empty array fails here with
			// ArrayIndexOutOfBoundsException.
			String repoDir = additionalRepoURL[0];
			File repoFile;
			// The file: prefix is stripped only to test that the directory exists locally. For
			// example, "file:/opt/repo" is checked as /opt/repo, while the mirror keeps the full
			// URL.
			if  (repoDir.startsWith("file:"))
				repoFile = new File(repoDir.replaceFirst("file:", ""));
			else 
				repoFile = new File(repoDir);
			// The settings file is rewritten in place only when the URL is not already a mirror
			// URL and the directory exists. The same File is returned in every case.
			if (!urls.contains(repoDir) && repoFile.exists() ) {
				settings.addMirror(createMirror(repoDir));
				MavenEmbedder.writeSettings(settingsFile, settings);
			}
		}
		return settingsFile;
    }
    
    /**
     * error, fatalError, info and warn add entries to one shared MultiStatus and also go to the
     * JUL logger, while debug goes only to JUL. close publishes the whole MultiStatus to the
     * Eclipse log if the activator is running. Info and warn entries drop the throwable.
     */
    private static AbstractMavenEmbedderLogger getEclipseLoggerInstance() {
    	AbstractMavenEmbedderLogger result = new AbstractMavenEmbedderLogger() {
    		MultiStatus multiStatus = new MultiStatus("sytaVik",IStatus.OK,"Canigo Plugin",null);

    		public void close() {
    			if (sytavik.Activator.getDefault() != null)
    				sytavik.Activator.getDefault().getLog().log(multiStatus);
    		}

			public void debug(String message, Throwable throwable) {
				logger.fine(message);
            }

            public void error(String message, Throwable throwable) {
            	multiStatus.add( new Status(IStatus.ERROR, "sytaVik", "error: " + message, throwable));
            	logger.fine(message);
            }

            public void fatalError(String message, Throwable throwable) {
            	multiStatus.add( new Status(IStatus.ERROR, "sytaVik", "error: " + message, throwable));
            	logger.log(Level.SEVERE, message, throwable);
            }

            public void info(String message, Throwable throwable) {
            	multiStatus.add( new Status(IStatus.INFO, "sytaVik", "info: " + message));
            	logger.info(message);
            }

            public void warn(String message, Throwable throwable) {
            	multiStatus.add( new Status(IStatus.INFO, "sytaVik", "warn: " + message));
	            logger.log(Level.WARNING, message, throwable);
            }
        };
        
    	return result;
    }
    
    /**
     * mirrorOf "*" redirects requests for every repository to repoUrl. The id and name are fixed
     * values.
     */
    public static Mirror createMirror(String repoUrl) {
	    Mirror mirror = new Mirror();
        mirror.setId( "localRepoMirror" );
        mirror.setUrl( repoUrl );
        mirror.setMirrorOf( "*" );
        mirror.setName( "localMirror" );
	    return mirror;
    }
    
    //TODO - no comprova ids repetits
    private static void addRepoUrls(Model.Repositories repositories,String[] additionalRepoURL) {
	    for (String repoUrl : additionalRepoURL) {
	    	Repository repository = repositories.addNewRepository();
            repository.setId( "centralx" );
            repository.setUrl( repoUrl );
            repository.setName( "centralx" );
        }
    }
    /**
     * Same as the repositories overload, but adds plugin repositories, again with the shared id
     * and name centralx.
     */
    private static void addRepoUrls(Model.PluginRepositories repositories,String[] additionalRepoURL) {
	    for (String repoUrl : additionalRepoURL) {
	    	Repository repository = repositories.addNewPluginRepository();
            repository.setId( "centralx" );
            repository.setUrl( repoUrl );
            repository.setName( "centralx" );
        }
    }

	/**
	 * A slash is appended before the conversion, so "file:/opt/repo" becomes URL "file:/opt/repo/"
	 * and then File /opt/repo. A value without a URL scheme throws MalformedURLException.
	 */
	private static File getAbsolutePath(String relativeRepoPath) throws MalformedURLException, URISyntaxException {
	    URL url = new URL(relativeRepoPath + (relativeRepoPath.endsWith("/") ? "": "/"));
	    URI uri = new URI(url.toExternalForm());
	    return new File(uri );
    }
    
	public static void executeRequest(String[] additionalRepoURL, String settingsPath, MavenEmbedder embedder,
            MavenExecutionRequest request) throws MalformedURLException {
	    // Additional URLs become remote repositories on the request itself before the first run.
	    // Any exception thrown by execute is logged and leaves result null.
	    addRepoUrls(request, additionalRepoURL);
        MavenExecutionResult result = null;
        try {
        	result = embedder.execute( request );
        } catch (Exception ex) {
        	logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        // Only an offline request is retried. For example, an offline run that misses an artifact
        // in the local repository goes online, with the mirror added to the settings when
        // settingsPath is given. A failing online request is not retried.
        if ( ( result == null || result.hasExceptions() ) && request.isOffline() ) {
        	
        	request.setOffline(false);
        	if (settingsPath != null) {
                try {
	                embedder.getConfiguration().setUserSettingsFile(getModifiedSettings(additionalRepoURL, settingsPath ));
                } catch (IOException e) {
	                e.printStackTrace();
                } catch (SettingsConfigurationException e) {
	                e.printStackTrace();
                }
        	}
        	result = embedder.execute( request );
        	if ( result == null || result.hasExceptions() ) {
    	        List exceptionList = result.getExceptions();
    	        for (Object ex : exceptionList) {
    	            if (ex instanceof LifecycleExecutionException) {
    		            LifecycleExecutionException lex = (LifecycleExecutionException) ex;
    		            // On the retry, only a lifecycle failure caused by missing artifacts ends
    		            // the method: each missing artifact is logged as a warning, then a
    		            // RuntimeException wrapping the cause is thrown. Non-lifecycle exceptions
    		            // are logged as warnings.
    		            if (lex.getCause() instanceof MultipleArtifactsNotFoundException) {
    	                    MultipleArtifactsNotFoundException mex = (MultipleArtifactsNotFoundException) lex.getCause();
    		                mex.getArtifactId();
    		                List<Artifact> missing = mex.getMissingArtifacts();
    		                StringBuffer missingDepsBuf = new StringBuffer();
    		                for (Artifact artifact : missing) {
    		                	logger.log(Level.WARNING, "falta l'artifact: "+ artifact.toString());
    		                	missingDepsBuf.append(artifact.toString() );
    		                }
    		                throw new  RuntimeException("Falten dependencies, mireu el log ",mex);
    		            }
    	            } else {
    	            	logger.log(Level.WARNING, "Excepció executant Request Maven ", ex);
    	            }
    	        }
        	}
        	
        }

        // The result is reported through CLIReportingUtils only inside a running plugin, and
        // reporting errors are printed without propagating.
        if (sytavik.Activator.getDefault() != null) {
        	try {
	            CLIReportingUtils.logResult( request, result, embedder.getLogger() );
            } catch (Exception e) {
	            e.printStackTrace();
            }
        }
	    

    }
    /**
     * Each URL is registered with the id localJar and the default layout. A null array adds
     * nothing.
     */
    private static void addRepoUrls(MavenExecutionRequest request, String[] additionalRepoURL) {
	    if (additionalRepoURL != null) {
	    for (String repoUrl : additionalRepoURL) {
	        ArtifactRepository artifactRepository = new DefaultArtifactRepository("localJar", repoUrl, new DefaultRepositoryLayout());
	    	request.addRemoteRepository( artifactRepository );
	    }
        }
    }

    /**
     * Runs dependency:copy-dependencies with outputDirectory set to dirOut. There is no offline
     * retry here, and the result is reported whether or not it succeeded.
     */
    public static void copiaDependenciesMaven(
	                MavenEmbedder embedder, 
	                File projectDirectory, 
	                File file, 
	                Configuration configuration,
	                File dirOut,
	                boolean offline) throws MavenEmbedderException, XmlException, IOException {
	    // Usa el plugin dependency amb copy-dependencies
	    MavenExecutionRequest request = new DefaultMavenExecutionRequest().setBaseDirectory( projectDirectory ) //
	        .setPom( file ).setGoals(
	        	Arrays.asList("dependency:copy-dependencies")
	        );
	    
	    request.setOffline(offline);
	    request.setProperty("outputDirectory", dirOut.getPath());    	
	    
	    MavenExecutionResult result = embedder.execute(request);
	    
	    CLIReportingUtils.logResult( request, result, embedder.getLogger() );
	
    }
    
    
    /**
     * Saves the document unchanged to a temporary POM file.
     */
    public static File creaPomTemporal(ProjectDocument projectDocument)
            throws IOException {
        return desaProjectDocument(projectDocument);
    }
    


	/**
	 * Only services whose visible attribute is 'true' are resolved. tots is true, so unconnected
	 * ones are included with IGNORAR.
	 */
	public static Map<String, CanigoServiceOperation> resolServeis(ServeisDocument serveisPlantillaDocument,
			CanigoServiceOperation.HasServeisDocument hasServeisDocument, File targetDir, File webappDir) {
	    List<ServeiType> list = getServeisSeleccionables(serveisPlantillaDocument);
	    return resolServeis(hasServeisDocument, targetDir, webappDir, list, true);
    }


	/**
	 * 
	 * Genera la llista de serveis i operacions que s'haurien d'executar segons el hasServeisDocument
	 * 
	 * @param hasServeisDocument  Document amb la llista de fitxers ja connectats
	 * @param targetDir		ubicació principal del projecte
	 * @param webappDir		ubicació del directori webapp
	 */
    public static Map<String, CanigoServiceOperation> resolServeis(CanigoServiceOperation.HasServeisDocument hasServeisDocument, File targetDir, File webappDir,
            List<ServeiType> list, boolean tots) {

		// Entries are keyed by artifactId, so a later service with the same artifactId replaces
		// the earlier one.
		Map<String, CanigoServiceOperation> resultat = new HashMap<String, CanigoServiceOperation>();
		for (ServeiType serveiType : list) {
			ImportDocument.Import serviceImport = SytaVikUtils.extreuImportServei(hasServeisDocument.getServeisDocument(), serveiType);
			// A service whose Spring file is imported is CONNECTAT and starts with MANTENIR.
			if (serviceImport != null) {
				resultat.put(serveiType.getArtifactId(), new CanigoServiceOperation(
						hasServeisDocument,CanigoServiceOperation.Estat.CONNECTAT, CanigoServiceOperacions.MANTENIR, serveiType, targetDir, webappDir));
			} else if (tots) {
				// An unconnected service is DESCONNECTAT when targetDir/spring/<nom>.xml exists on
				// disk, otherwise INEXISTENT, and starts with IGNORAR. For example, nom "x" with
				// that file present gives DESCONNECTAT. With tots false, these services are left
				// out of the map.
				CanigoServiceOperation.Estat estat = (getServeiFile(targetDir, serveiType).exists() ? CanigoServiceOperation.Estat.DESCONNECTAT : CanigoServiceOperation.Estat.INEXISTENT);
				resultat.put(serveiType.getArtifactId(), new CanigoServiceOperation(
				hasServeisDocument,estat, CanigoServiceOperacions.IGNORAR, serveiType, targetDir, webappDir));
			}
		}
		return resultat;
    }


    public static List<String> getLlistaFitxersServeis(BeansDocument servicesDocument,ServeisDocument serveisPlantillaDocument,String configPrefix,
            String webappPrefix) {
        // The template services map is keyed by artifactId, and the overload then resolves the
        // connected files against it.
        Map<String, ServeiType> serveiMap = getServeisExistentsMap(serveisPlantillaDocument);

        return getLlistaFitxersServeis(servicesDocument, configPrefix, webappPrefix, serveiMap);
    }

	/**
	 * 
	 * Extreu les dades respecte els fitxers que formen els serveis connectat al servicesDocument que s'esta operant.
	 * Els fitxers queden detallats a la interficie visitor. 
	 * 
	 * @param servicesDocument Document de serveis Spring que conte els serveis connectats
	 * @param serveiMap		   Document de plantilla de serveis
	 * @param visitor		   Visitor que rep les dades
	 */
    public static void visitFitxersServeis(BeansDocument servicesDocument,
            Map<String, ServeiType> serveiMap, FitxersServeisVisitor visitor) {
	    
        // Every import that has a resource attribute is visited. Its key is the resource with
        // ".xml" removed ("foo.xml" gives "foo"), and the key must equal a template artifactId,
        // otherwise the import is skipped.
        XmlObject[] xmlObjects = selectPath(servicesDocument.getBeans(), "beans", SCHEMA_BEANS, "//beans:import[@resource]");
        for (XmlObject xmlObject : xmlObjects) {
            ImportDocument.Import serveiImport = (ImportDocument.Import) xmlObject;
            String serveiKey = serveiImport.getResource().replace(".xml", "");
            if (serveiMap.containsKey(serveiKey)) {
                ServeiType serveiType = serveiMap.get(serveiKey);
                // The visitor sees each service first, then each of its folders, each folder
                // followed by its files, in document order.
                visitor.visitServei(serveiType);
                if (serveiType.getCarpetes() != null) {
                    for (CarpetesType.Carpeta carpeta : serveiType.getCarpetes().getCarpetaArray()) {
                    	visitor.visitCarpeta(carpeta);
                        if (carpeta.getFitxers() != null) {
                            for (FitxerType fitxerType : carpeta.getFitxers().getFitxerArray()) {
                            	visitor.visitFitxer(carpeta, fitxerType);
                            }
                        }
                    }
                }

            }
        }
	    
    }
    
    /**
	 * 
	 * Extreu les dades respecte els fitxers que formen els serveis connectat al servicesDocument que s'esta operant.
	 * Els fitxers queden detallats a la interficie visitor. 
	 * 
	 * @param servicesDocument Document de serveis Spring que conte els serveis connectats
	 * @param serveisPlantillaDocument Document de plantilla de serveis
	 * @param visitor		   Visitor que rep les dades
	 */
    public static void visitFitxersServeis(BeansDocument servicesDocument, ServeisDocument serveisPlantillaDocument, FitxersServeisVisitor visitor) {

        // Builds the artifactId-keyed map of template services and delegates to the map overload.
        Map<String, ServeiType> serveiMap = getServeisExistentsMap(serveisPlantillaDocument);

        visitFitxersServeis(servicesDocument, serveiMap, visitor);
    }


    public static List<String> getLlistaFitxersServeis(BeansDocument servicesDocument,
            final String configPrefix, final String webappPrefix, Map<String, ServeiType> serveiMap) {
        // Both a folder and each file inside it are added. For example, with configPrefix "conf",
        // folder path "props" that is not webapp-relative, and a file with nom "app" and tipus
        // "properties", the list gets "conf/props" then "conf/props/app.properties".
        final List<String> result = new ArrayList<String>();
        SytaVikUtils.visitFitxersServeis(servicesDocument, serveiMap, new FitxersServeisVisitor() {

			public void visitCarpeta(CarpetesType.Carpeta carpeta) {
				result.add(getCarpetaPath(configPrefix, webappPrefix, carpeta));
			}

			private String getCarpetaPath(String configPrefix, final String webappPrefix,
					CarpetesType.Carpeta carpeta) {
				String fileName = carpeta.getPath();
				if (carpeta.getWebappRelative()) {
				    fileName = webappPrefix + "/" + fileName;
				} else {
				    fileName = configPrefix + "/" + fileName;
				}
				return fileName;
			}

			public void visitServei(ServeiType serveiType) {
				// A service's Spring file is always placed under configPrefix/spring, named after
				// the service's nom.
				result.add(configPrefix + "/spring/" + serveiType.getNom() +".xml");
			}

			public void visitFitxer(CarpetesType.Carpeta carpeta, FitxerType fitxerType) {
				result.add(getCarpetaPath(configPrefix, webappPrefix, carpeta) + "/" + fitxerType.getNom() + "." + fitxerType.getTipus());
			}
        	
        });
        return result;
    }

	public static Map<String, ServeiType> getServeisExistentsMap(
            ServeisDocument serveisPlantillaDocument) {
	    // Keyed by artifactId; when two template services share one, the later one wins.
	    List<ServeiType> serveis = getServeisPlantilla(serveisPlantillaDocument);
        Map<String, ServeiType> serveiMap = new HashMap<String, ServeiType>();
        for (ServeiType serveiType : serveis) {
            serveiMap.put(serveiType.getArtifactId(), serveiType);
        }
	    return serveiMap;
    }

	public static Map<String, CanigoServiceOperation> resolServeisConfigurats(CanigoServiceOperation.HasServeisDocument hasServeisDocument, File targetDir, File webappDir,
	        ServeisDocument serveisPlantillaDocument) {
	    // All template services are resolved with tots false, so only connected services appear in
	    // the result.
	    List<ServeiType> list = getServeisPlantilla(serveisPlantillaDocument);
	    return resolServeis(hasServeisDocument, targetDir, webappDir, list, false);
    }

	public static Map<String, CanigoServiceOperation> resolServeisObligatoris(CanigoServiceOperation.HasServeisDocument hasServeisDocument, File targetDir, File webappDir,
	        ServeisDocument serveisPlantillaDocument) {
	    // Only services marked obligatori='true' are resolved, and only the connected ones appear
	    // in the result.
	    List<ServeiType> list = getServeisObligatorisPlantilla(serveisPlantillaDocument);
	    return resolServeis(hasServeisDocument, targetDir, webappDir, list, false);
    }

    public static File creaPomTemporal(ProjectDocument projectDocument, String[] additionalRepoURL, Collection<CanigoServiceOperation> operacions, String forcedVersion) throws IOException {
    	
    	// projectDocument is changed in place: cargo plugin, dependencies and repositories. The
    	// caller's document therefore carries these changes as well as the saved temporary file.
    	overridePerErrorDeConfiguracioCargoACanigoRoot(projectDocument);
    	//Poner dependencias
        if (projectDocument.getProject().getDependencies() == null) {
            projectDocument.getProject().addNewDependencies();
        }
        Model.Dependencies dependencies = projectDocument.getProject().getDependencies();

        //Llista de dependencies que s'han de comprovar per continuar afegint o treaguem dependencies depenen de serveis exclosos
        List<Dependency> toBeChecked = new ArrayList<Dependency>();
        List<Dependency> deletedToBeChecked = new ArrayList<Dependency>();

        // Calculation must run before application: it fills toBeChecked with the additional
        // dependencies added and deletedToBeChecked with those of unselected services, and both
        // lists drive the removals.
        calculaDependenciesIExclusions(operacions,
            dependencies, toBeChecked, deletedToBeChecked,forcedVersion);

        aplicaDependenciesIExclusions(operacions, dependencies, toBeChecked, deletedToBeChecked);

        // Repositories are replaced only when additional URLs are given.
        setRepos(projectDocument,additionalRepoURL);
        
        return desaProjectDocument(projectDocument);
    }

    private static void overridePerErrorDeConfiguracioCargoACanigoRoot(
            ProjectDocument projectDocument) throws IOException {
    	//<plugin>
	    //    <groupId>org.codehaus.cargo</groupId>
	    //    <artifactId>cargo-maven2-plugin</artifactId>
	    //    <version>0.3</version>
	    //    <executions>
	    //     <execution> 
	    //        <id>tomcat-execution</id>
	    //        <phase>package</phase>
	    //        <goals>
	    //         <goal>start</goal> 
	    //        </goals>
	    //      </execution>
	    //    </executions>
	    //  </plugin>
    	Build build = projectDocument.getProject().getBuild();
    	// The build and plugins elements are created if absent, so the lookup below always has a
    	// container.
    	if (build == null) 
    		build = projectDocument.getProject().addNewBuild();
    	Build.Plugins plugins = build.getPlugins();
    	if (plugins == null) 
    		plugins = build.addNewPlugins();
    	
    	XmlObject[] result = selectPath(plugins,"ns",SCHEMA_MAVEN_POM_4_0_0,"/*[./ns:groupId='org.codehaus.cargo' and ./ns:artifactId='cargo-maven2-plugin']");
    	if (result.length == 0) {
    		Plugin tomcatOverride = build.getPlugins().addNewPlugin();
    		tomcatOverride.setGroupId("org.codehaus.cargo");
    		tomcatOverride.setArtifactId("cargo-maven2-plugin");
    		tomcatOverride.setVersion("0.3");
    		Plugin.Executions tomcatExecutions = tomcatOverride.addNewExecutions();
    		PluginExecution tomcatExecution = tomcatExecutions.addNewExecution();
    		tomcatExecution.setId("tomcat-execution");
    		tomcatExecution.setPhase("package");
    		PluginExecution.Goals goals = tomcatExecution.addNewGoals();
			goals.addGoal("start");
    	} else {
    		Plugin tomcatOverride = (Plugin) result[0];
    	}
    }

    public static File desaProjectDocument(ProjectDocument projectDocument)
	        throws IOException {
	    // A null suffix gives the default .tmp extension. The file is not deleted here.
	    File file = File.createTempFile("temp-pom", null);
        XmlOptions opts = new XmlOptions();
        opts.setUseDefaultNamespace();
	    projectDocument.save(file,opts);
	    return file;
    }


	private static void calculaDependenciesIExclusions(
            Collection<CanigoServiceOperation> operacions, Model.Dependencies dependencies,
            List<Dependency> newToBeChecked, List<Dependency> deletedToBeChecked, String forcedVersion) {

        // Services that are neither visible nor mandatory are skipped entirely. A selected service
        // gets its own dependency, its additional dependencies (recorded in newToBeChecked) and
        // its exclusions. An unselected one only queues its additional dependencies in
        // deletedToBeChecked.
        for (CanigoServiceOperation canigoServiceOperation : operacions) {
            ServeiType serveiType = canigoServiceOperation.getServeiType();
        	if (serveiType.getVisible() || serveiType.getObligatori()) {
	            if (canigoServiceOperation.isSelected()) {
	                Dependency dependency = addDependency(dependencies, serveiType);
	                // The forced version also overrides dependencies that were already in the POM,
	                // since addDependency returns the existing element.
	                checkForcedVersion(forcedVersion, dependency);
	                if (serveiType.getAdditionalDependencies() != null
	                        && serveiType.getAdditionalDependencies().getDependencyArray().length > 0) {
	                	for (Dependency additionalDependency : serveiType.getAdditionalDependencies().getDependencyArray()) {
	                		Dependency addedDependency = addDependency(dependencies, additionalDependency);
	                		checkForcedVersion(forcedVersion, addedDependency);
	                		newToBeChecked.add(addedDependency);
	                	}
	                }
	                if (serveiType.getAdditionalExclusions() != null
	                        && serveiType.getAdditionalExclusions().getExclusionArray().length > 0) {
	                    for (Exclusion exclusion : serveiType.getAdditionalExclusions().getExclusionArray()) {
	                        // Exclusions are appended to the service's dependency without checking
	                        // entries that are already there.
	                        if (dependency.getExclusions() == null) { 
	                            dependency.addNewExclusions();
	                        }
	                        Exclusion newExclusion = dependency.getExclusions().addNewExclusion();
	                        newExclusion.setGroupId(exclusion.getGroupId());
	                        newExclusion.setArtifactId(exclusion.getArtifactId());
	                    }
	                }
	            } else if (serveiType.getAdditionalDependencies() != null
	                    && serveiType.getAdditionalDependencies().getDependencyArray().length > 0) {
	                for (Dependency additionalDependency : serveiType.getAdditionalDependencies().getDependencyArray()) {
	                	deletedToBeChecked.add(additionalDependency);
	                }
	            }
	        }
        }

    }


	private static void checkForcedVersion(String forcedVersion,
            Dependency dependency) {
	    // With a null forcedVersion, the dependency keeps whatever version it already had.
	    if (forcedVersion != null) {
			dependency.setVersion(forcedVersion);	    
	    }
    }


	private static Dependency addDependency(Model.Dependencies dependencies, Dependency additionalDependency) {
	    // The match is on artifactId only. An existing dependency is returned untouched, so its
	    // groupId and version are not updated from the template.
	    XmlObject[] dependenciesArray = selectDependency( dependencies, additionalDependency.getArtifactId());
		if (dependenciesArray.length > 0) {
			return (Dependency) dependenciesArray[0];
		} else {
			Dependency dependency = dependencies.addNewDependency();
			dependency.setGroupId(additionalDependency.getGroupId());
			dependency.setArtifactId(additionalDependency.getArtifactId());
			dependency.setVersion(additionalDependency.getVersion());
			return dependency;
		}
    }


	private static Dependency addDependency(Model.Dependencies dependencies, ServeiType serveiType) {
	    // Same rule as the other overload, with the coordinates taken from the service itself.
	    XmlObject[] dependenciesArray = selectDependency( dependencies, serveiType.getArtifactId());
		if (dependenciesArray.length > 0) {
			return (Dependency) dependenciesArray[0];
		} else {
			Dependency dependency = dependencies.addNewDependency();
			dependency.setGroupId(serveiType.getGroupId());
			dependency.setArtifactId(serveiType.getArtifactId());
			dependency.setVersion(serveiType.getVersion());
			return dependency;
		}
    }


	private static XmlObject[] selectDependency(Model.Dependencies dependencies, String artifactId) {
	    // Matches dependency elements at any depth under dependencies by artifactId, so the same
	    // artifactId under a different groupId still counts as a match.
	    return selectPath(dependencies, "ns", SCHEMA_MAVEN_POM_4_0_0, "//ns:dependency[./ns:artifactId='" + artifactId + "']");
	    
    }


	private static void aplicaDependenciesIExclusions(
            Collection<CanigoServiceOperation> operacions, Model.Dependencies dependencies,
            List<Dependency> toBeChecked, List<Dependency> deletedToBeChecked) {
        int i;

        List<Dependency> toBeRemoved = new ArrayList<Dependency>();
        //Comprovar que falten les seleccionades
        for (CanigoServiceOperation canigoServiceOperation : operacions) {
            ServeiType serveiType = canigoServiceOperation.getServeiType();

        	// An unselected service that appears among additional dependencies just added for
        	// another service is promoted: INEXISTENT becomes GENERAR and DESCONNECTAT becomes
        	// RECONNECTAR.
        	if (!canigoServiceOperation.isSelected()) {
        		for (Dependency addedDependency : toBeChecked) {
        			if (serveiType.getGroupId().equals(addedDependency.getGroupId())
        					&& serveiType.getArtifactId().equals(addedDependency.getArtifactId())) {
	                    if (canigoServiceOperation.getEstat().equals(CanigoServiceOperation.Estat.INEXISTENT))
	                    	canigoServiceOperation.setOperacio(CanigoServiceOperacions.GENERAR);
	                    if (canigoServiceOperation.getEstat().equals(CanigoServiceOperation.Estat.DESCONNECTAT))
	                    	canigoServiceOperation.setOperacio(CanigoServiceOperacions.RECONNECTAR);
	                    break;
	                }
	            }
        		// isSelected is asked again because the operation may have just been changed. A
        		// service that is still unselected has its POM dependency with the same artifactId
        		// queued for removal.
        		if (!canigoServiceOperation.isSelected()) {
	                i = 0;
	                for (Dependency dependency : dependencies.getDependencyArray()) {
	                    if (dependency.getArtifactId().equals(serveiType.getArtifactId())) {
	                        toBeRemoved.add(dependency);
	                        break;
	                    }
	                    i++;
	                }
	            }
        	} else {
                i = 0;
                for (Dependency deletedDependency : deletedToBeChecked) {
        			if (serveiType.getGroupId().equals(deletedDependency.getGroupId())
        					&& serveiType.getArtifactId().equals(deletedDependency.getArtifactId())) {
	                    
	                    toBeRemoved.add(deletedDependency);
	                    // The element is removed from the list being iterated, and the immediate
	                    // break keeps the loop from advancing, so no
	                    // ConcurrentModificationException occurs.
	                    deletedToBeChecked.remove(deletedDependency);
	                    break;
	                }
	                i++;
                }
	        }
        }
        // Every entry still in deletedToBeChecked is queued too, so all of its entries end up in
        // toBeRemoved, either here or in the loop above.
        for (Dependency deletedDependency : deletedToBeChecked) {
            
            toBeRemoved.add(deletedDependency);
        }
        
        Integer index = 0;
        List<Integer> depIndexToRemove = new ArrayList<Integer>();
        //Esborrar dependencies si els exclosos han desaparegut
        for (Dependency dep : dependencies.getDependencyArray()) {

            for (Dependency removedDependency : toBeRemoved) {
                if (removedDependency.getGroupId().equals(dep.getGroupId())
                        && removedDependency.getArtifactId().equals(dep.getArtifactId())) {
                    // Indices are inserted at the front, so they run from highest to lowest. For
                    // matches at 1 and 3 the list is [3, 1]; removing 3 first leaves index 1
                    // pointing at the same dependency.
                    depIndexToRemove.add(0, index);
                    break;
                }
            }

            index++;
        }
        for (Integer depIndex : depIndexToRemove) {
            dependencies.removeDependency( (int) depIndex);
        }
    }
    
    /**
     * Posa els repositoris al projecte
     * 
     * @param projectDocument
     * @param additionalRepoURL
     */
    public static void setRepos(ProjectDocument projectDocument,
                                String[] additionalRepoURL) {


    	// With a null or empty array, the POM keeps its repositories. Otherwise the whole element
    	// is replaced, and ids are numbered from zero: two URLs give internal0 and internal1.
    	if (additionalRepoURL != null && additionalRepoURL.length > 0) {
    		
    	    if (projectDocument.getProject().isSetRepositories()) projectDocument.getProject().unsetRepositories();
    	    projectDocument.getProject().addNewRepositories();
            int i = 0;
            for (String repoURL : additionalRepoURL) {
                Repository repo = projectDocument.getProject().getRepositories().addNewRepository();
                repo.setId("internal" + (i++));
                repo.setLayout("default");
                repo.setUrl(repoURL);
            }
            
    	}
   }
    public static void setRepos(ProjectDocument projectDocument,
            Repository[] repositories) {


	// Replaces the repositories element with copies of the given ones, keeping their ids and URLs
	// and using "default" when no layout is set.
	if (repositories != null && repositories.length > 0) {
		
	    projectDocument.getProject().unsetRepositories();
	    projectDocument.getProject().addNewRepositories();
	    for (Repository inRepo : repositories) {
	        Repository repo = projectDocument.getProject().getRepositories().addNewRepository();
	        repo.setId(inRepo.getId());
	        repo.setLayout(inRepo.getLayout() == null ? "default" : inRepo.getLayout());
	        repo.setUrl(inRepo.getUrl());
	    }
	    
	}
    }

    public static List<ServeiType> getServeisSeleccionables(ServeisDocument serveisPlantillaDocument) {

        // Arrays.asList returns a fixed-size list backed by the array, so add or remove on it
        // throws UnsupportedOperationException. The path selects servei elements at any depth
        // whose visible attribute is the string 'true'.
        return Arrays.asList((ServeiType[]) SytaVikUtils.selectPath(serveisPlantillaDocument.getServeis(),
            "//servei[@visible='true']"));
    }
    
    public static List<ServeiType> getServeisPlantilla(ServeisDocument serveisPlantillaDocument) {

        // Selects every servei element at any depth, in document order, as a fixed-size list.
        return Arrays.asList((ServeiType[]) SytaVikUtils.selectPath(serveisPlantillaDocument.getServeis(),
            "//servei"));
    }
    
    public static List<ServeiType> getServeisObligatorisPlantilla(ServeisDocument serveisPlantillaDocument) {

        // Selects servei elements at any depth whose obligatori attribute is the string 'true', as
        // a fixed-size list.
        return Arrays.asList((ServeiType[]) SytaVikUtils.selectPath(serveisPlantillaDocument.getServeis(),
            "//servei[@obligatori='true']"));
    }


    /**
     * 
     * Retorna la definició de beans corresponent al servei indicat, si aquest no està connectat,
     * retorna null
     */
    public static ImportDocument.Import extreuImportServei(BeansDocument servicesDocument,
            ServeiType serveiType) {
        if (servicesDocument == null)
            return null;
        // The resource must equal the Spring configuration nom plus ".xml" exactly, the same form
        // addImportServei writes. Only the first match is returned.
        XmlObject[] xmlObjects = SytaVikUtils.selectPath(servicesDocument.getBeans(), "beans",
            SCHEMA_BEANS, "//beans:import[@resource='" + serveiType.getSpringConfiguration().getNom() + ".xml']");

        if (xmlObjects.length > 0) {
            return (ImportDocument.Import) xmlObjects[0];
        }
        return null;

    }


    /**
     * 
     * Extrau el servei per nom
     */
    public static ServeiType extreuServei(ServeisDocument serveisPlantillaDocument, String nom) {
        // Matches on the nom attribute, and returns the first match or null.
        XmlObject[] xmlObjects = selectPath(serveisPlantillaDocument.getServeis(),
            "//servei[@nom='" + nom + "']");
        if (xmlObjects.length > 0) {
            return (ServeiType) xmlObjects[0];
        }
        return null;
    }
    
    /**
     * 
     * Afegeix l'import del fitxer Spring del servei a la definició de serveis
     */
    public static void addImportServei(BeansDocument servicesDocument,
            ServeiType serveiType) {
        // Appends unconditionally, so calling twice for one service gives two import elements;
        // removeImport takes them out one at a time.
        ImportDocument.Import serviceImport = servicesDocument.getBeans()
            .addNewImport();
        serviceImport.setResource(serveiType.getSpringConfiguration().getNom() + ".xml");
    }


    public static XmlOptions getSpringOpts() {
        // Loading puts unqualified elements into the beans namespace, and saving writes that
        // namespace as the default one with indented output.
        XmlOptions opts = new XmlOptions();
        HashMap namespaceMap = new HashMap();
        namespaceMap.put("", SCHEMA_BEANS);
        opts.setLoadSubstituteNamespaces(namespaceMap);
        HashMap savePrefixMap = new HashMap();
        savePrefixMap.put("", SCHEMA_BEANS);
        opts.setSaveSuggestedPrefixes(savePrefixMap);
        opts.setUseDefaultNamespace();
        opts.setSavePrettyPrint();
        return opts;
    }


    public static XmlOptions getXMLOpts() {
        // With an empty map, nothing is substituted on load and no prefixes are suggested on save.
        HashMap namespaceMap = new HashMap();
        return getXMLOpts(namespaceMap);
    }

    public static XmlOptions getPomOpts() {
        // Unqualified POM elements are loaded into the POM 4.0.0 namespace and saved back with it
        // as the default namespace.
        HashMap namespaceMap = new HashMap();
        namespaceMap.put("", SytaVikUtils.SCHEMA_MAVEN_POM_4_0_0);
        return getXMLOpts(namespaceMap);
    }

	private static XmlOptions getXMLOpts(HashMap namespaceMap) {
		// The same map serves both for load substitution and for suggested save prefixes, so
		// documents round-trip with the same default namespace.
		XmlOptions opts = new XmlOptions();
        opts.setLoadSubstituteNamespaces(namespaceMap);
        opts.setSaveSuggestedPrefixes(namespaceMap);
        opts.setUseDefaultNamespace();
        opts.setSavePrettyPrint();
        return opts;
    }
    
    private static XmlOptions getXMLOpts(String defaultNS) {
    	HashMap namespaceMap = new HashMap();
    	namespaceMap.put("", defaultNS);
	    return getXMLOpts( namespaceMap);
    }
    public static XmlOptions getCanigoConfigOpts() {
    	// Loads and saves plugin configuration documents with the canigo-config namespace as the
    	// default.
    	return getXMLOpts( SCHEMA_PLUGIN_CANIGO_CONFIG);
    }


    public static XmlOptions getSpringOptsFragment() {
        // The p, tns and xsi prefixes are treated as already declared, so saved fragments omit
        // their xmlns declarations. The fragments are wrapped in a synthetic beans element on
        // save.
        XmlOptions opts = new XmlOptions();
        HashMap namespaceMap = new HashMap();
        namespaceMap.put("p", SCHEMA_BEANS);
        namespaceMap.put("tns", SCHEMA_PLUGIN_CANIGO);
        namespaceMap.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        opts.setSaveImplicitNamespaces(namespaceMap);
        opts.setLoadSubstituteNamespaces(namespaceMap);
        opts.setSaveSyntheticDocumentElement(new QName(SCHEMA_BEANS, "beans"));
        return opts;
    }
    public static XmlOptions getSpringOptsNode() {
        // Load-only options: unqualified elements are read into the beans namespace, and no save
        // settings are made.
        XmlOptions opts = new XmlOptions();
        HashMap<String,String> namespaceMap = new HashMap<String,String>();
        namespaceMap.put("", SCHEMA_BEANS);
        opts.setLoadSubstituteNamespaces(namespaceMap);
        return opts;
    }

    public static XmlOptions getCanigoOpts() {
        // On load, the document element is replaced by an unqualified fragment element.
        XmlOptions opts = new XmlOptions();
        opts.setLoadReplaceDocumentElement(new QName("", "fragment"));
        return opts;
    }


    public static XmlOptions getWebappOptions() {
        // Unqualified elements are loaded into the J2EE namespace so they bind to its schema
        // types.
        XmlOptions opts = new XmlOptions();
        HashMap<String,String> namespaceMap = new HashMap<String,String>();
        namespaceMap.put("", "http://java.sun.com/xml/ns/j2ee");
        opts.setLoadSubstituteNamespaces(namespaceMap);
        return opts;
    }

    public static String getServiceFilePath(ServeiType serveiType) {
        // For example, path "spring" and nom "foo" give "spring/foo.xml"; a null path gives just
        // "foo.xml".
        return (serveiType.getSpringConfiguration().getPath() != null ? serveiType.getSpringConfiguration().getPath() + "/" : "")
                + serveiType.getSpringConfiguration().getNom() + ".xml";
    }


    public static XmlObject[] selectPath(XmlObject root, String path) {
        // $this anchors the expression at root, so "//servei" selects descendants of root rather
        // than of the whole document.
        return root.selectPath("$this" + path);
    }

    public static XmlObject[] selectPath(XmlObject root, String prefix, String namespace, String path) {
        // The namespace declaration is prepended as an XQuery prolog. For example, prefix ns with
        // the POM namespace and path "//ns:dependency" gives "declare namespace
        // ns='<namespace>';$this//ns:dependency".
        return root.selectPath(
            "declare namespace " + prefix + "='" + namespace + "';$this" + path);
    }

    /**
     * Immutable snapshot of a document's DOCTYPE name, public id and system id, so removeDTD can
     * return it and setDTD can put it back.
     */
    public static class DTDInfo {
        private String docType;
        private String publicId;
        private String systemId;

        public DTDInfo(
			        XmlDocumentProperties documentProperties) {
	    	this(documentProperties.getDoctypeName(),documentProperties.getDoctypePublicId(),documentProperties.getDoctypeSystemId());
        }

		public DTDInfo(String docType, String publicId, String systemId) {
			this.docType = docType;
	        this.publicId = publicId;
	        this.systemId = systemId;
        }

        public String getDocType() {
            return docType;
        }

        public String getPublicId() {
            return publicId;
        }

        public String getSystemId() {
            return systemId;
        }
    }
    
    /**
     * Esborra el DTD i retorna el DTD original.
     * 
     * Si no hi ha DTD, no fa res i retorna null
     */
    public static DTDInfo removeDTD(XmlObject xmlObject) {
    	
        XmlDocumentProperties xmlDocumentProperties = xmlObject.documentProperties();
        // A null doctype name counts as no DTD. In that case nothing is removed and null is
        // returned.
        if (xmlDocumentProperties.getDoctypeName() == null)
            return null;
        // The snapshot is taken before the three properties are removed, because the constructor
        // reads them from the same properties object.
        DTDInfo info = new DTDInfo(xmlDocumentProperties);
        xmlDocumentProperties.remove(XmlDocumentProperties.DOCTYPE_NAME);
        xmlDocumentProperties.remove(XmlDocumentProperties.DOCTYPE_PUBLIC_ID);
        xmlDocumentProperties.remove(XmlDocumentProperties.DOCTYPE_SYSTEM_ID);
        
        return info;
    }
    
    public static void setDTD(XmlObject xmlObject, DTDInfo info) {
        // info must not be null, so pass only a non-null value returned by removeDTD.
        XmlDocumentProperties xmlDocumentProperties = xmlObject.documentProperties();
        xmlDocumentProperties.setDoctypeName(info.getDocType());
        xmlDocumentProperties.setDoctypePublicId(info.getPublicId());
        xmlDocumentProperties.setDoctypeSystemId(info.getSystemId());
    }

    
    /**
     * Elimina els namespaces declarats al node arrel i hi posa el schemaLocation de Spring beans
     */
    public static void resetSpringNamespace(XmlObject xmlObject) {
        XmlCursor cursor = xmlObject.newCursor();
        // The cursor moves to the root element. The unqualified schemaLocation attribute and the
        // root's xmlns declarations are removed first, and xsi:schemaLocation is set only when
        // missing or different.
        if (cursor.toFirstChild()) {
            cursor.removeAttribute(new QName("", "schemaLocation"));
            resetNamespaces(cursor);
            QName qname = new QName("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
            String springXsd = "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd";
            String attributeText = cursor.getAttributeText(qname);
            if (attributeText == null || !attributeText.equals(springXsd)) {
                cursor.setAttributeText(qname,springXsd);
            }
        } 
        
    }
    public static void resetNamespaces(XmlObject xmlObject) {
        // Clears declarations on the node itself and on its first child only; deeper descendants
        // keep theirs.
        XmlCursor cursor = xmlObject.newCursor();
        resetNamespaces(cursor);
        if (cursor.toFirstChild()) {
            resetNamespaces(cursor);
        }
    }
    
    private static void resetNamespaces(XmlCursor cursor) {
        // Calls the exclusions overload with an empty set, so every namespace declaration is
        // removed.
        resetNamespaces(cursor,Collections.EMPTY_SET);
        
    }

    private static void resetNamespaces(XmlCursor cursor, Set<String> exclusions) {
        HashMap<String,String> namespaceMap = new HashMap<String,String>();
        // getAllNamespaces fills the map with prefix-to-URI pairs in scope at the cursor.
        // Exclusions are matched against the prefixes, not the URIs, and each remaining prefix's
        // xmlns attribute is removed.
        cursor.getAllNamespaces(namespaceMap);
        for (Map.Entry<String, String> namespaceEntry : namespaceMap.entrySet()) {
            if (!exclusions.contains(namespaceEntry.getKey()))
                cursor.removeAttribute(new QName("http://www.w3.org/2000/xmlns/",namespaceEntry.getKey()));
        }
    }

    public static File getServeiFile(File targetDir, ServeiType serveiType) {
        // The child path's leading slash is resolved relative to targetDir, so the result is
        // targetDir/spring/<nom>.xml.
        return new File(targetDir, "/spring/" + serveiType.getNom() + ".xml");
    }

    public static URL getResourceURL(String resourceName) {
    	// The resource must exist, because url is dereferenced directly. A bundleresource URL is
    	// turned into a file URL by FileLocator, and if that fails the original URL is returned.
    	URL url = Thread.currentThread().getContextClassLoader().getResource(resourceName);
		if (url.getProtocol().startsWith("bundleresource")) {
			try {
				url = FileLocator.toFileURL(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	    return url;
    }

	public static IFolder resolveCanigoResourcesFolder(List<IClasspathEntry> classpath, IProject project) {
	    // src/main/resources is returned only when it is a classpath entry and src is not. In
	    // every other case the project's resources folder is returned.
	    IFolder resultFolder = project.getFolder("src/main/resources");

	    IFolder alternateResultFolder = project.getFolder("resources");
	    IFolder srcFolder = project.getFolder("src");
	    
	    IClasspathEntry entry = getEntry(classpath,resultFolder);
	    
	    IClasspathEntry srcEntry = getEntry(classpath,srcFolder);
	    
	    if (!(srcEntry == null) || (entry == null)) {
	    	resultFolder = alternateResultFolder;
	    }

	    return resultFolder;
    }

	public static IClasspathEntry getEntry(List<IClasspathEntry> classpath, IFolder folder) {
		// Compares the folder's workspace-relative full path with the classpath entry paths.
		return getEntry(classpath,folder.getFullPath());
    }
	
	public static IClasspathEntry getEntry(List<IClasspathEntry> classpath, IPath path) {
		// Paths are compared as exact portable strings. The first matching entry is returned, or
		// null when none matches.
		for (IClasspathEntry classpathEntry : classpath) {
			if (classpathEntry.getPath().toPortableString().equals(path.toPortableString()))
				return classpathEntry;
		}
		return null;
    }
	
	/**
	 * Settings for a class-chooser dialog: the superclass, the package suffix, and an optional
	 * forced class-name suffix that is set separately.
	 */
	public static class ClassDialogInfo {
		private String extendsClass;
		private String packageSuffix;
		private String forcedClassSuffix;

		public String getExtendsClass() {
            return extendsClass;
        }

        public void setExtendsClass(String extendsClass) {
            this.extendsClass = extendsClass;
        }

        public String getPackageSuffix() {
            return packageSuffix;
        }

        public void setPackageSuffix(String packageSuffix) {
            this.packageSuffix = packageSuffix;
        }

        public ClassDialogInfo(String extendsClass, String packageSuffix) {
			this.extendsClass = extendsClass;
	        this.packageSuffix = packageSuffix;
        }

		public String getForcedClassSuffix() {
	        return forcedClassSuffix;
        }

		public void setForcedClassSuffix(String forcedClassSuffix) {
	        this.forcedClassSuffix = forcedClassSuffix;
        }
	}
	
	/**
	 * Settings for a file-chooser dialog: whether it picks directories, and a mask filter such as
	 * "*.*".
	 */
	public static class FileDialogInfo {
		private boolean directory;
		private String mask;
		
        public boolean isDirectory() {
            return directory;
        }
        public void setDirectory(boolean directory) {
            this.directory = directory;
        }
        
        public String getMask() {
            return mask;
        }
        public void setMask(String mask) {
            this.mask = mask;
        }
        public FileDialogInfo(boolean directory, String mask) {
	        super();
	        this.directory = directory;
	        this.mask = mask;
        }
		
	}

	public static Collection<PropertyWrapper> wrapProperties(
			Properties properties, VariableType[] vars,
			HasTemplateFragments hasTemplateFragments) {
		// Convenience overload with no extra listeners and an empty map of template fragments.
		return wrapProperties(properties, vars, hasTemplateFragments,
				new PropertyChangeListener[0], new ConfigFileImpl.FragmentsMap());
	}
	public static Collection<PropertyWrapper> wrapProperties(
					        Properties properties, VariableType[] vars,
					        HasTemplateFragments hasTemplateFragments,
					        PropertyChangeListener[] listeners,
					        ConfigFileImpl.FragmentsMap fragmentsFromTemplate
					        ) {
	    Map<String, PropertyWrapper> result = new HashMap<String, PropertyWrapper>();
	    PropertyWrapper identifierProperty = null;
	    
	    // Every property entry gets a wrapper keyed by its name, whether or not a variable
	    // describes it. Properties keys are cast to String.
	    for(Map.Entry<Object,Object> entry : properties.entrySet()) {
	    	result.put((String)entry.getKey(), new PropertyWrapper(entry));
	        // Each wrapper reports value changes to the config file, and the config file can
	        // invalidate the wrapper. Wrappers that match a variable get these two registrations
	        // again in wrapProperty.
	        if (hasTemplateFragments != null && hasTemplateFragments.getConfigFile() != null) {
	        	PropertyWrapper propertyWrapper = result.get(entry.getKey());
	            propertyWrapper.addPropertyChangeListener("value", hasTemplateFragments.getConfigFile());
	            hasTemplateFragments.getConfigFile().addPropertyInvalidatedListener(propertyWrapper);
	        }
	    }
	    
	    // Variables without a matching property are ignored. identifierProperty is passed through
	    // each call, so the last identifier variable wins.
	    for (VariableType variableType : vars) {
	        PropertyWrapper propertyWrapper = result.get(variableType.getNom());
	        if (propertyWrapper != null) {
	            identifierProperty = wrapProperty(hasTemplateFragments, listeners, identifierProperty, variableType,
					propertyWrapper);
	        }
	    }
	    
	    List<PropertyWrapper> references = new ArrayList<PropertyWrapper>();
	    
	    processReferencedFragments(hasTemplateFragments,result,identifierProperty,references,fragmentsFromTemplate);
	    
	    // Wrappers that reference a fragment are moved to the end. Both groups are sorted by
	    // PropertyWrapper's natural order, giving the plain properties sorted first and the
	    // references sorted after them.
	    List<PropertyWrapper> propWrappers = new ArrayList<PropertyWrapper>(
	            result.values());
	    propWrappers.removeAll(references);
	    Collections.sort(propWrappers);
	    Collections.sort(references);
	    propWrappers.addAll(references);
	    return propWrappers;
	}
	/**
	 * 
	 * Processa els fragments referenciats
	 */
	private static void processReferencedFragments(
			HasTemplateFragments hasTemplateFragments,
			Map<String, PropertyWrapper> result,
			PropertyWrapper identifierProperty, List<PropertyWrapper> references, ConfigFileImpl.FragmentsMap fragmentsFromTemplate) {
	    for (Map.Entry<String, PropertyWrapper> entry : result.entrySet()) {
	    	PropertyWrapper propertyWrapper =  entry.getValue();
	        // Only wrappers that carry a FragmentWrapper are collected as references, and each is
	        // resolved against the property's current value.
	        FragmentWrapper fragmentWrapper = propertyWrapper.getFragmentWrapper();
	        if(fragmentWrapper != null) {
	            references.add(propertyWrapper);
	            String value = propertyWrapper.getValue();
			    XMLFragment fragmentReferenciat = extractFragmentReferenciat(hasTemplateFragments, fragmentsFromTemplate, fragmentWrapper, value);
			    processFragmentReferenciat(hasTemplateFragments,identifierProperty,fragmentWrapper,fragmentReferenciat);
	        }
	    }
    }
	public static XMLFragment extractFragmentReferenciat(
            HasTemplateFragments hasTemplateFragments, ConfigFileImpl.FragmentsMap fragmentsFromTemplate, FragmentWrapper fragmentWrapper,
            String value) {
	    // Lookup by fragment reference and value tries three sources in order: the fragments
	    // passed in from the template, the owner's own fragments, then the config file's
	    // fragments. The first non-null result wins.
	    XMLFragment fragmentReferenciat = fragmentsFromTemplate.get(fragmentWrapper.getFragmentRef(),value);
	    if (fragmentReferenciat == null) {
	        fragmentReferenciat = hasTemplateFragments.getFragments().get(fragmentWrapper.getFragmentRef(),value);
	    }
	    if (fragmentReferenciat == null) {
	        fragmentReferenciat  = hasTemplateFragments.getConfigFile().getFragments().get(fragmentWrapper.getFragmentRef(), value);
	    }
	    return fragmentReferenciat;
    }
	public static void processFragmentReferenciat(
			HasTemplateFragments hasTemplateFragments,
			PropertyWrapper identifierProperty,
			FragmentWrapper fragmentWrapper, XMLFragment fragmentReferenciat) {
	    // A found fragment is attached, and its own properties are wrapped recursively as the
	    // references. Otherwise the fragment definition is looked up by reference, first in the
	    // owner's template map and then in the config file's.
	    if (fragmentReferenciat != null) {
	        fragmentWrapper.setAssociatedFragment(fragmentReferenciat);
	        Collection<PropertyWrapper> wrappedProperties = wrapProperties(fragmentReferenciat);
	        fragmentWrapper.setReferences(wrappedProperties);
	    } else {
	        Fragment fragment = hasTemplateFragments.getTemplateFragmentsMap().get(fragmentWrapper.getFragmentRef());
	        if (fragment == null)
	            fragment = hasTemplateFragments.getConfigFile().getTemplateFragmentsMap().get(fragmentWrapper.getFragmentRef());
	        if (fragment != null) {
	            RepetirType.Enum repetir = fragment.getRepetir();
	            if (repetir.equals(RepetirType.UN_I_PROU) || repetir.equals(RepetirType.UN_O_MES)) {

	                // For fragments repeated as UN_I_PROU or UN_O_MES, the id is the identifier
	                // value plus "_" plus the reference, without a leading slash. Identifier
	                // "/int" with reference "entorns" gives "int_entorns"; with no identifier it
	                // is "_entorns".
	                String idValue = (identifierProperty != null ? identifierProperty.getValue() : "")+"_" + fragmentWrapper.getFragmentRef();
	                if (idValue.startsWith("/"))
	                	idValue = idValue.substring(1);
                    fragmentWrapper.setId(idValue);
	            }
	            fragmentWrapper.setFragment(fragment);
	        
	        }
	    }
    }
	private static PropertyWrapper wrapProperty(
			HasTemplateFragments hasTemplateFragments,
			PropertyChangeListener[] listeners,
			PropertyWrapper identifierProperty, VariableType variableType,
			PropertyWrapper propertyWrapper) {
	    // Copies the variable's metadata onto the wrapper. The order matters: isFilePath comes
	    // after fileDialog, so a file-path variable ends up with FileDialogInfo(false, "*.*") even
	    // if a dialog was configured.
	    if (variableType.getValidValues() != null && variableType.getValidValues().getValueArray().length > 0) {
	    	propertyWrapper.getPossibleValues().addAll( java.util.Arrays.asList(variableType.getValidValues().getValueArray()));
	    }
	    if (variableType.getFileDialog()  != null ) {
	        propertyWrapper.setDialogInfo(new FileDialogInfo(variableType.getFileDialog().getIsDir(), variableType.getFileDialog().getMask()));
	    }
	    if (variableType.getIsFilePath()) {
	        propertyWrapper.setDialogInfo(new FileDialogInfo(false, "*.*"));
	    }
	    if (variableType.getIsJavaClass()) {
	        VariableType.ClassDialogSettings classDialogSettings = variableType.getClassDialogSettings();
	        if (classDialogSettings != null) {
	            ClassDialogInfo classDialogInfo = new ClassDialogInfo(classDialogSettings.getExtendsClass(), classDialogSettings.getPackageSuffix());
	            if (classDialogSettings.getForcedClassSuffix() != null)
	                classDialogInfo.setForcedClassSuffix(classDialogSettings.getForcedClassSuffix());
	            propertyWrapper.setClassDialogInfo(classDialogInfo);
	        }
	        // Class lookup is turned on for any Java-class variable, even when no class dialog
	        // settings are given.
	        propertyWrapper.setClassLookup(true);
	    }
	    if (variableType.getIsBoolean()) {
	        propertyWrapper.setBooleanType(true);
	    }
	    if (variableType.getIsTextArea()) {
	        propertyWrapper.setTextarea(true);
	    }
	    if (variableType.getIsIdentifier()) {
	        propertyWrapper.setIdentifier(true);
	        // The returned identifier becomes the input of the next call, so the caller keeps the
	        // latest one.
	        identifierProperty = propertyWrapper;
	    }
	    if (variableType.getFragmentRef() != null) { 
	        // split takes a regex, so the pipe is escaped: "a|b" gives two parts and "a" gives
	        // one. Only a single-part reference is attached to the wrapper.
	        String[] parts = variableType.getFragmentRef().split("\\|");
	    	if (parts.length != 1) {
	    		Set<FragmentWrapper> fragmentChoiceSet = new HashSet<FragmentWrapper>();
	    
	    		for (String fragmentRef : parts) {
	                fragmentChoiceSet.add(new FragmentWrapper(fragmentRef, hasTemplateFragments));
	            }
	    	} else {
	    		propertyWrapper.setFragmentWrapper(new FragmentWrapper(variableType.getFragmentRef(), hasTemplateFragments));
	    	}
	    }
	    if (variableType.getLookupFragment() != null) {
	        propertyWrapper.setLookupFragmentType(variableType.getLookupFragment());
	    }
	    propertyWrapper.setForcedSuffix(variableType.getForcedSuffix());

	    if (hasTemplateFragments != null && hasTemplateFragments.getConfigFile() != null) {
	        propertyWrapper.addPropertyChangeListener("value", hasTemplateFragments.getConfigFile());
	        hasTemplateFragments.getConfigFile().addPropertyInvalidatedListener(propertyWrapper );
	    }
	    
	    // Extra listeners receive value changes; for a wrapped XMLFragment this is the fragment
	    // itself.
	    if (listeners != null) {
	        for (PropertyChangeListener propertyChangeListener : listeners) {
	            propertyWrapper.addPropertyChangeListener("value", propertyChangeListener);
	        }
	    }
	    if (variableType.getDefaultValue() != null)
	    	propertyWrapper.setDefaultValue(variableType.getDefaultValue());
	    if (variableType.getHelp()!=null) {
		    XmlObject html = variableType.getHelp().getHtml();
		    if (html != null)
		        propertyWrapper.setHelpContents(html.xmlText().replaceAll("<[/]*span[^>]*>",""));
	    }
	    propertyWrapper.setVisible(variableType.getIsVisible());
	    propertyWrapper.setEditable(propertyWrapper.isEditable());
	    
	    return identifierProperty;
    }

	public static Collection<PropertyWrapper> wrapProperties(
            ConfigFile configFile) {
		// Null properties give an immutable empty list. Without variables, only plain wrappers are
		// built; the config file itself serves as the fragment owner.
		if (configFile.getProperties() == null) {
			return Collections.EMPTY_LIST;
		}
	    if (configFile.getVariables() == null)
	        return wrapProperties(configFile.getProperties(), new VariableType[0],configFile);
	    else
	        return wrapProperties(configFile.getProperties(),configFile.getVariables().getVariableArray(),configFile);
    }

	public static Collection<PropertyWrapper> wrapProperties(
            ServiceConfigFileWrapper configFile) {
		// Same rules as the ConfigFile overload, applied to a service config file wrapper.
		if (configFile.getProperties() == null) {
			return Collections.EMPTY_LIST;
		}
	    if (configFile.getVariables() == null)
	        return wrapProperties(configFile.getProperties(), new VariableType[0],configFile);
	    else
	        return wrapProperties(configFile.getProperties(),configFile.getVariables().getVariableArray(),configFile);
    }

	public static Collection<PropertyWrapper> wrapProperties(XMLFragment fragment) {
	    Collection<PropertyWrapper> result = null;
	    // A null fragment gives null, not an empty list. The fragment is its own owner and
	    // listener, its nested fragments are the first lookup source, and it must have a variables
	    // element.
	    if (fragment != null)
	        result = wrapProperties(fragment.getProperties(), fragment.getFragment().getVariables().getVariableArray(), fragment, new PropertyChangeListener[] {fragment}, fragment.getFragments());
	    return result;
    }
    public IJavaProject getJavaProject(IProject project) {
    	try {
	        // Returns the project's Java nature. A CoreException is printed and yields null.
	        return (IJavaProject) project.getNature(JavaCore.NATURE_ID);
        } catch (CoreException e) {
	        e.printStackTrace();
        }
	    return null;
    }

    /** 
	 * Copy the contents of the given input File to the given output File.
	 * @param in the file to copy from
	 * @param out the file to copy to
	 * @return the number of bytes copied
	 * @throws IOException in case of I/O errors
	 */
	public static int copy(File in, File out) throws IOException {
		// Spring's Assert throws IllegalArgumentException for a null file. Both streams are opened
		// here and handed to CanigoServiceOperation.copy, whose result is returned.
		Assert.notNull(in, "No input File specified");
		Assert.notNull(out, "No output File specified");
		return CanigoServiceOperation.copy(new BufferedInputStream(new FileInputStream(in)), new BufferedOutputStream(new FileOutputStream(out)));
	}
    public static void addHtmlHelp(VariableType variableType, String html) {
	    try {
		    // Wrapping in span gives the parser one root element even for mixed text. Any failure
		    // is ignored, leaving the variable without help. Callers passing HTML already wrapped
		    // in span get nested spans, and the regex in wrapProperty removes both.
		    XmlObject helpHtml = XmlObject.Factory.parse( new StringReader("<span>" + html + "</span>"));
		    variableType.addNewHelp().addNewHtml().set(helpHtml);
	    } catch (Exception e) {
	    }
    }
    public static void checkExpandedChildren(Control[] children) {
    	// Defaults to allowing one expanded section.
    	checkExpandedChildren(children, 1);
    }
	public static void checkExpandedChildren(Control[] children, int numSectionsExpanded) {
	    // Sections are counted first. Only the first section is expanded, and only when the total
	    // is at most numSectionsExpanded; otherwise all are collapsed. With a limit of 1, one
	    // section is expanded, but two sections are both collapsed.
	    int sectionsFound = 0;
	    for(Control control : children) {
	    	if (control instanceof Section) {
	    		sectionsFound++;
	    	}
	    } 
	    int numControl=0;
	    for(Control control : children) {
	    	if (control instanceof Section) {
	    		if (sectionsFound <= numSectionsExpanded && numControl <= 0) {
	    			((Section)control).setExpanded(true);
	    		} else  {
	    			((Section)control).setExpanded(false);
	    		}
	    		numControl++;
	    	}
	    } 
	    
    }

	/**
	 * 
	 * Afegeix un LayoutData per que se vegi correctament el composite amb les seccions al formulari
	 */
	public static Composite wrapCompositeWithForm(FormToolkit toolkit, ManagedForm mform) {
		// The form fills horizontally without growing vertically, and its body becomes a
		// one-column grid. The second setLayoutData on the form replaces the first.
		GridData gridData = new GridData();
	    gridData.horizontalAlignment = SWT.FILL;
	    gridData.verticalAlignment = SWT.FILL;
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.grabExcessVerticalSpace = false;
	    mform.getForm().setLayoutData(gridData);
	    Composite body = mform.getForm().getBody();
	    body.setLayout(new GridLayout(1, false));
	    GridData bodyGridData = new GridData(SWT.FILL, SWT.FILL);
	    bodyGridData.grabExcessHorizontalSpace = true;
	    bodyGridData.grabExcessVerticalSpace = false;
	    body.setLayoutData(bodyGridData);
	    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
	    mform.getForm().setLayoutData(layoutData);
	    return body;
	}
	/**
	 * 
	 * Posa la primera lletra en majuscules
	 */
	public static String toUpperFirstLetter(String string) {
	    // "abc" gives "Abc". An empty string throws StringIndexOutOfBoundsException and null
	    // throws NullPointerException.
	    return string.substring(0, 1).toUpperCase() + string.substring(1);
	}

	public static Map<String,PropertyWrapper> createPropertyMap(Collection<PropertyWrapper> props) {
	    // Keyed by each wrapper's key; on a duplicate key, the later wrapper wins.
	    Map<String,PropertyWrapper> result = new HashMap<String,PropertyWrapper>();
	    for(PropertyWrapper propertyWrapper : props)
	        result.put(propertyWrapper.getKey(),propertyWrapper);
	    return result;
    }
    

	/**
	 * 
	 * Retorna el fitxer de configuració del plugin a partir d'un directori de projecte i uns valors per defecte
	 */
	public static XMLConfigFileImpl getXMLConfigFile(File projectDirectory, String defaultPojoPath, String defaultActionPath, String defaultBoPath ) throws XmlException, IOException {
	    // Builds the variable and fragment description in memory. The values themselves are read
	    // from and written to sytaVik.xml in projectDirectory.
	    FitxerType configFitxerType = FitxerType.Factory.newInstance();
	    VariablesType mainVariables = configFitxerType.addNewVariables();

	    // Each variable maps a property to an XPath under canigo-config and carries the default
	    // value passed in.
	    VariableType varPath = mainVariables.addNewVariable();
	    varPath.setNom("pojoPath");
	    varPath.setXpath("./canigo-config/pojo-path");
	    SytaVikUtils.addHtmlHelp(varPath, "<span>El package on es generaran els Pojos del model</span>");
	    varPath.setDefaultValue(defaultPojoPath);
	    
	    varPath = mainVariables.addNewVariable();
	    varPath.setNom("actionPath");
	    varPath.setXpath("./canigo-config/action-path");
	    SytaVikUtils.addHtmlHelp(varPath, "<span>El package on es generaran les Actions de Struts/Canigó</span>");
	    varPath.setDefaultValue(defaultActionPath);
	    
	    varPath = mainVariables.addNewVariable();
	    varPath.setNom("boPath");
	    varPath.setXpath("./canigo-config/bo-path");
	    SytaVikUtils.addHtmlHelp(varPath, "<span>El package on es generaran els objectes de negoci de l'aplicació</span>");
	    varPath.setDefaultValue(defaultBoPath);
	    
	    FragmentsType fragments = configFitxerType.addNewFragments();
	    
	    // Describes repeated entorn elements under canigo-config/entorns. Each instance is keyed
	    // by its path attribute, and the parsed XML serves as the template for new ones. path is
	    // marked as the identifier.
	    Fragment configMultiEditorFragment = fragments.addNewFragment();
	    configMultiEditorFragment.setNom("entorns");
	    configMultiEditorFragment.setParentPath("./canigo-config/entorns");
	    configMultiEditorFragment.setSelectPath("./@path");
	    XmlObject xmlContent = XmlObject.Factory.parse( new StringReader("<entorn nomEntorn=\"entorn1\" path=\"\"/>"));
		configMultiEditorFragment.setXmlContent(xmlContent );
	    
	    VariablesType fragmentVariables = configMultiEditorFragment.addNewVariables();
	    VariableType variable = fragmentVariables.addNewVariable();
	    variable.setNom("nomEntorn");
	    variable.setXpath("./@nomEntorn");
	    variable = fragmentVariables.addNewVariable();
	    variable.setNom("path");
	    variable.setIsIdentifier(true);
	    variable.setXpath("./@path");
	    SytaVikUtils.addHtmlHelp(variable, "el nom del subdirectori que contindra la configuració de l'entorn");
	
	    //Fitxer "persistent" dels paths de pojos i accions i altre informació sobre els serveis
	    File configFile = new File(projectDirectory, "sytaVik.xml");
	    // The skeleton file holds every element the XPaths point at, so a new project resolves
	    // them on the first read.
	    if (!configFile.exists()) java.nio.file.Files.write(configFile.toPath(), "<canigo-config><pojo-path/><action-path/><bo-path/><entorns/></canigo-config>".getBytes("UTF-8"));
	    XMLConfigFileImpl canigoXmlConfig = new XMLConfigFileImpl(projectDirectory,"sytaVik.xml", configFitxerType );
	    //Valors per defecte de pojos i actions per estalviar feina
	    if (!canigoXmlConfig.getFragments().containsKey(".")) {
	    	XMLFragment fragment = canigoXmlConfig.nouFragment("entorns",".");
	    	fragment.getProperties().setProperty("nomEntorn","desenvolupament");
	    }
	    if (!canigoXmlConfig.getFragments().containsKey("int")) {
	    	XMLFragment fragment = canigoXmlConfig.nouFragment("entorns","int");
	    	fragment.getProperties().setProperty("nomEntorn","integracio");
	    }
	    if (!canigoXmlConfig.getFragments().containsKey("pre")) {
	    	XMLFragment fragment = canigoXmlConfig.nouFragment("entorns","pre");
	    	fragment.getProperties().setProperty("nomEntorn","preproduccio");
	    }
	    if (!canigoXmlConfig.getFragments().containsKey("pro")) {
	    	XMLFragment fragment = canigoXmlConfig.nouFragment("entorns","pro");
	    	fragment.getProperties().setProperty("nomEntorn","produccio");
	    }
	    // An empty or missing pojoPath or actionPath is reset to its default; boPath is not
	    // refilled here.
	    if (canigoXmlConfig.getProperty("pojoPath") == null || "".equals(canigoXmlConfig.getProperty("pojoPath"))) {
	        canigoXmlConfig.setProperty("pojoPath",defaultPojoPath );
	    }
	    if (canigoXmlConfig.getProperty("actionPath") == null || "".equals(canigoXmlConfig.getProperty("actionPath"))) {
	        canigoXmlConfig.setProperty("actionPath",defaultActionPath );
	    }
	    // The file is written on every call, including when nothing changed.
	    canigoXmlConfig.write();
	    return canigoXmlConfig;
    }
	
    /**
	 * 
	 * Visitor que rep els serveis connectats, les seves carpetes i els seus fitxers
	 */
    public interface FitxersServeisVisitor {
		void visitServei(ServeiType serveiType);

		void visitCarpeta(CarpetesType.Carpeta carpeta);

		void visitFitxer(CarpetesType.Carpeta carpeta, FitxerType fitxerType);
	}

    public static File getTargetDir(File projectDirectory, ServeisDocument serveisPlantillaDocument) {
    	//Seguir el patrón maven
    	String extraPath = "";
	    // The template's targetPath is appended to the project directory; without it, the project
	    // directory itself is returned.
	    if (serveisPlantillaDocument.getServeis().getTargetPath() != null)
	    	extraPath = serveisPlantillaDocument.getServeis().getTargetPath();
	    
	    return new File(projectDirectory, extraPath);
    }

    public static Set<String> getServeisDependentsPerMaven(MavenEmbedder embedder,File projectDirectory, ProjectDocument projectDocument, boolean offline, String[] additionalRepoUrl, String settingsPath) throws MavenEmbedderException, XmlException, IOException, FileNotFoundException {
		Configuration configuration = getConfiguration();
	    // Runs dependency:list on the document and collects the artifact that follows "canigo:" on
	    // each matching line. For example, "canigo:canigo.core:jar:1.0:compile" adds
	    // "canigo.core".
	    File fileOut = creaDependenciesListFile( embedder, projectDirectory, projectDocument, configuration, offline, additionalRepoUrl, settingsPath);
	    //Flux lectura del fixter
	    FileReader fr = new FileReader(fileOut);
	    LineNumberReader lineNumberReader = new LineNumberReader(fr);
	    
	    Set<String> serveisSeleccionats = new HashSet<String>();
	    String line;
	    //Llegir el fitxer
        while( ( line = lineNumberReader.readLine() ) != null) {
            Matcher matcher = canigoDependencyPattern.matcher(line);
            // The pattern always has three groups, so a successful find decides whether the line
            // counts.
            if (matcher.find() && matcher.groupCount() > 1) {
        		serveisSeleccionats.add( matcher.group(2) );
            }
        }
	    lineNumberReader.close();
	    return serveisSeleccionats;
    }
	public static Set<String> getServeisDependentsPerMaven(MavenEmbedder embedder,File projectDirectory, File pomTemporalFile, boolean offline, String[] additionalRepoUrl, String settingsPath) throws MavenEmbedderException, XmlException, IOException, FileNotFoundException {
		Configuration configuration = getConfiguration();
	    // Same parsing as the ProjectDocument overload, but runs on an existing POM file.
	    File fileOut = creaDependenciesListFile( embedder, projectDirectory, pomTemporalFile, configuration, offline, additionalRepoUrl, settingsPath);
	    //Flux lectura del fixter
	    FileReader fr = new FileReader(fileOut);
	    LineNumberReader lineNumberReader = new LineNumberReader(fr);
	    
	    Set<String> serveisSeleccionats = new HashSet<String>();
	    String line;
	    //Llegir el fitxer
        while( ( line = lineNumberReader.readLine() ) != null) {
            Matcher matcher = canigoDependencyPattern.matcher(line);
            if (matcher.find() && matcher.groupCount() > 1) {
        		serveisSeleccionats.add( matcher.group(2) );
            }
        }
	    lineNumberReader.close();
	    return serveisSeleccionats;
    }
	
    public static List<Node> getNonTextChildren(Node node) {
        List<Node> result = new ArrayList<Node>();
        for (int i = 0;i<node.getChildNodes().getLength(); i++) {
            // Text and comment children are dropped; CDATA sections are Text in DOM, so they are
            // dropped too. Elements and processing instructions are kept, in document order.
            Node child = node.getChildNodes().item(i);
            if (!(child instanceof Text) && !(child instanceof Comment))
                result.add(child);
        }
        return result;
    }

    /**
     * 
     * Prepara una operació per cada servei de la plantilla, marcant per generar els serveis requerits per Maven
     */
    public static List<CanigoServiceOperation> prepareOperacions(ServeisDocument serveisPlantillaDocument,
            File targetDir, File webappDir, CanigoServiceOperation.HasServeisDocument hasServeisDocument,
            Map<String, CanigoServiceOperation> operacionsPerServei, Set<String> serveisSeleccionats) {
        List<CanigoServiceOperation> list = new ArrayList<CanigoServiceOperation>();
        // Iterates over the serveis element's direct servei children in template order. A service
        // that Maven listed and that is not yet selected gets GENERAR whatever its current state,
        // so a DESCONNECTAT service also becomes GENERAR.
        for (ServeiType servei : serveisPlantillaDocument.getServeis().getServeiArray()) {
            CanigoServiceOperation serviceOperation = operacionsPerServei.get(servei.getArtifactId());
            if (serviceOperation != null && serveisSeleccionats.contains(servei.getArtifactId())
                    && !serviceOperation.isSelected()) {
                serviceOperation.setOperacio(CanigoServiceOperacions.GENERAR);
            }
            // Services missing from operacionsPerServei are added as INEXISTENT with GENERAR.
            if (serviceOperation == null) {
                serviceOperation = new CanigoServiceOperation(hasServeisDocument, CanigoServiceOperation.Estat.INEXISTENT,
                        CanigoServiceOperacions.GENERAR, servei, targetDir, webappDir);
            }
            list.add(serviceOperation);
        }
        return list;
    }

    public static void processaFitxersDeProperties(List<CanigoServiceOperation> list) {
        // Operations run in list order, and an exception thrown by one stops the ones after it.
        for (CanigoServiceOperation canigoServiceOperation : list) {
            canigoServiceOperation.executa();
        }
    }

	public static InputStream loadStream(String resource) {
	    // Returns null when the context class loader finds no such resource.
	    return Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
    }

}
