package com.dorvavan.innovacio.canigo.plugin;

import sytavik.Activator;
import sytavik.util.StatusChangeSupport.CanigoStatusAdapter;
import sytavik.util.StatusChangeSupport.CanigoStatusEvent;

import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ImportBeanConfigFile;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.XMLConfigFileImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.maven.embedder.Configuration;
import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.embedder.MavenEmbedderConsoleLogger;
import org.apache.maven.embedder.MavenEmbedderException;
import org.apache.maven.pom.x400.ProjectDocument;
import org.apache.maven.settings.SettingsConfigurationException;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.example.canigoSchema.FitxerType;
import org.example.canigoSchema.ServeisDocument;
import org.springframework.schema.beans.BeansDocument;
import org.springframework.schema.beans.ImportDocument;

/**
 * Serveis Canigó d'un projecte: el catàleg de serveis del plugin, el canigo-services.xml, el pom i
 * el sytaVik.xml del projecte, i les operacions dels serveis connectats.
 */
public class ServeisSytaVikApi implements CanigoServiceOperation.HasServeisDocument {

	/** Catàleg de serveis (ServeisDocument) del plugin. */
	public static final String SERVEIS_PLANTILLA = "config/serveis.xml";
	/** Settings de Maven del plugin; getModifiedSettings hi afegeix el mirror del repositori del plugin. */
	public static final String SETTINGS = "config/settings.xml";
	/** Variables del pom que s'editen a la pestanya Maven. */
	private static final String POM_FITXER = "<xml-fragment nom='pom' tipus='xml' resource='config/pom.xml'><variables>"
			+ variablePom("groupId", "El grup Maven del projecte") + variablePom("artifactId", "L'identificador Maven del projecte")
			+ variablePom("version", "La versió del projecte") + variablePom("name", "El nom descriptiu del projecte")
			+ "</variables></xml-fragment>";

	private static Logger logger = Logger.getLogger(ServeisSytaVikApi.class.getName());

	private File projectDir;
	private String groupId;
	private String projectName;
	private File resourcesDirectory;
	private File webappDir;
	private File targetDir;
	private ServeisDocument serveisPlantillaDocument;
	private File servicesFile;
	private BeansDocument servicesDocument;
	private ProjectDocument projectDocument;
	private XMLConfigFileImpl canigoXmlConfig;
	private XMLConfigFileImpl pomConfigFile;
	private Map<String, CanigoServiceOperation> operacions = new HashMap<String, CanigoServiceOperation>();
	private String pluginRepoURL;
	/**
	 * Els settings del plugin fan passar tots els repositoris pel repositori del plugin (un file:),
	 * i per això "en línia" no surt a la xarxa. Fora de línia, copy-dependencies (que no torna a
	 * provar en línia) no trobaria res en un repositori local nou.
	 */
	private boolean offline = false;
	private boolean initialized = false;

	/** Passa els missatges d'estat de les operacions a la consola del plugin. */
	private CanigoStatusAdapter<CanigoServiceOperation> consola = new CanigoStatusAdapter<CanigoServiceOperation>() {
		@Override
		public void onStatusChanged(CanigoStatusEvent<CanigoServiceOperation> statusEvent) {
			if (Activator.getDefault() != null && Activator.getDefault().getCanigoConsole() != null) {
				Activator.getDefault().getCanigoConsole().newMessageStream().println(statusEvent.getStatus().toString());
			}
		}
	};

	public interface ConfigFileVisitor {
		void visit(ConfigFile file);
	}

	/**
	 * Visitor que a més rep cada fitxer com a {@link HasTemplateFragments}.
	 */
	public interface HasTemplateFragmentsVisitor extends ConfigFileVisitor {
		void visit(HasTemplateFragments hasTemplateFragments);
	}

	public void setWebappDir(File webappDir) {
		this.webappDir = webappDir;
	}

	public void setPluginRepoURL(String pluginRepoURL) {
		this.pluginRepoURL = pluginRepoURL;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Carrega el catàleg, els documents del projecte i les operacions dels serveis connectats. Es
	 * pot cridar de nou: torna a llegir-ho tot i manté el webappDir i el repositori del plugin.
	 */
	public void init(String groupId, String projectName, String projectDir, String resourcesPath) {
		try {
			this.projectName = projectName;
			this.projectDir = new File(projectDir);
			resourcesDirectory = new File(this.projectDir, resourcesPath);
			// Sense comentaris: amb comentaris entre els elements, les consultes XPath amb predicats
			// (Saxon sobre el DOM d'XMLBeans) només funcionen la primera vegada.
			serveisPlantillaDocument = ServeisDocument.Factory.parse(SytaVikUtils.loadStream(SERVEIS_PLANTILLA), new XmlOptions().setLoadStripComments());
			targetDir = SytaVikUtils.getTargetDir(resourcesDirectory, serveisPlantillaDocument);
			servicesFile = new File(targetDir, "spring/canigo-services.xml");
			llegeixServeis();
			this.groupId = groupId;
			llegeixPom();
			String paquet = ("".equals(groupId) ? "" : groupId + ".") + projectName.toLowerCase();
			canigoXmlConfig = SytaVikUtils.getXMLConfigFile(this.projectDir, paquet + ".model", paquet + ".struts.action", paquet + ".model.bo");
			pomConfigFile = new XMLConfigFileImpl(this.projectDir, "pom.xml", FitxerType.Factory.parse(POM_FITXER));
			operacions = escolta(SytaVikUtils.resolServeisConfigurats(this, targetDir, webappDir, serveisPlantillaDocument));
			initialized = true;
		} catch (XmlException e) {
			logger.log(Level.SEVERE, "No s'ha pogut inicialitzar " + projectName, e);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "No s'ha pogut inicialitzar " + projectName, e);
		}
	}

	/**
	 * Prepara el repositori local amb tot el que necessiten els goals de Maven del plugin, a
	 * partir del pom inicial i del repositori del plugin. Es crida abans d'init i de
	 * setPluginRepoURL, i per això busca ell mateix el repositori del plugin.
	 */
	public void initLocalRepo() {
		try {
			File pom = SytaVikUtils.creaPomTemporal(SytaVikUtils.getInitialPom());
			String[] repos = { SytaVikUtils.getResourceURL("repository/").toExternalForm() };
			SytaVikUtils.initLocalRepo(pom.getParentFile(), pom, repos, SytaVikUtils.getResourceURL(SETTINGS),
					new MavenEmbedder(getEmbedderConfiguration()));
		} catch (Exception e) {
			logger.log(Level.WARNING, "initLocalRepo", e);
		}
	}

	/**
	 * Fitxer de configuració del plugin (sytaVik.xml).
	 */
	public XMLConfigFileImpl getCanigoXmlConfig() {
		return canigoXmlConfig;
	}

	public ConfigFile getPomConfigFile() {
		return pomConfigFile;
	}

	public ProjectDocument getProjectDocument() {
		return projectDocument;
	}

	public BeansDocument getServeisDocument() {
		return servicesDocument;
	}

	public File getResourcesDirectory() {
		return resourcesDirectory;
	}

	public Map<String, CanigoServiceOperation> getOperacions() {
		return operacions;
	}

	/**
	 * Afegeix les operacions noves al mapa; les dels serveis ocults connectats s'hi queden.
	 */
	public void resetOperacions(Map<String, CanigoServiceOperation> novesOperacions) {
		operacions.putAll(escolta(novesOperacions));
	}

	public Map<String, CanigoServiceOperation> resolServeisConfigurats() {
		return escolta(SytaVikUtils.resolServeisConfigurats(this, targetDir, webappDir, serveisPlantillaDocument));
	}

	public Map<String, CanigoServiceOperation> resolServeisInicials() {
		return escolta(SytaVikUtils.resolServeis(serveisPlantillaDocument, this, targetDir, webappDir));
	}

	public List<CanigoServiceOperation> prepareOperacions(Map<String, CanigoServiceOperation> operacionsPerServei, Set<String> serveisSeleccionats) {
		List<CanigoServiceOperation> result = SytaVikUtils.prepareOperacions(serveisPlantillaDocument, targetDir, webappDir, this, operacionsPerServei, serveisSeleccionats);
		for (CanigoServiceOperation operacio : result) {
			escolta(operacio);
		}
		return result;
	}

	/**
	 * Serveis Canigó que Maven troba a les dependències del pom amb les operacions donades.
	 */
	public Set<String> getServeisDependentsPerMaven(List<CanigoServiceOperation> ops) throws MavenEmbedderException, XmlException, IOException {
		File pom = SytaVikUtils.creaPomTemporal((ProjectDocument) projectDocument.copy(), getRepos(), ops, null);
		return SytaVikUtils.getServeisDependentsPerMaven(new MavenEmbedder(getMavenConfiguration()), projectDir, pom, offline, getRepos(), getSettingsPath());
	}

	/**
	 * Posa les dependències dels serveis al pom, copia els jars a .canigoLib i executa les
	 * operacions. No desa: cal cridar {@link #save()}.
	 */
	public void executaOperacionsAltNivell(List<CanigoServiceOperation> ops, String forcedVersion) throws MavenEmbedderException, XmlException, IOException {
		File pom = SytaVikUtils.creaPomTemporal(projectDocument, getRepos(), ops, forcedVersion);
		Configuration configuration = getMavenConfiguration();
		SytaVikUtils.copiaDependenciesMaven(new MavenEmbedder(configuration), projectDir, pom, configuration,
				new File(projectDir, CanigoClassPathContainer.CANIGO_PROJECT_LIB), offline);
		SytaVikUtils.processaFitxersDeProperties(ops);
	}

	public void executaOperacions(Collection<CanigoServiceOperation> ops) {
		SytaVikUtils.processaFitxersDeProperties(new ArrayList<CanigoServiceOperation>(ops));
		try {
			save();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "No s'han pogut desar els serveis", e);
		} catch (XmlException e) {
			logger.log(Level.SEVERE, "No s'han pogut desar els serveis", e);
		}
	}

	/**
	 * Desa canigo-services.xml, el pom (amb els valors editats) i sytaVik.xml.
	 */
	public void save() throws IOException, XmlException {
		servicesFile.getParentFile().mkdirs();
		SytaVikUtils.resetSpringNamespace(servicesDocument);
		servicesDocument.save(servicesFile, SytaVikUtils.getSpringOpts());
		XmlOptions pomOpts = SytaVikUtils.getPomOpts();
		pomOpts.setUseDefaultNamespace();
		projectDocument.save(new File(projectDir, "pom.xml"), pomOpts);
		// The edited pom values are written over the pom just saved; the pom's values (and the
		// Maven tab) are then read again from it, as refresh() does.
		pomConfigFile.setDoc(pomConfigFile.readFile());
		pomConfigFile.writeIfDirty();
		pomConfigFile.invalidate();
		projectDocument = SytaVikUtils.getPom(projectDir);
		canigoXmlConfig.writeIfDirty();
	}

	/**
	 * Després d'executar i desar: refresca el projecte i el contenidor de llibreries Canigó.
	 */
	public void postExecucio() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			new ClasspathContainerInitializer().initialize(new Path(CanigoClassPathContainer.CANIGO_LIB), JavaCore.create(project));
		} catch (CoreException e) {
			logger.log(Level.WARNING, "No s'ha pogut refrescar " + projectName, e);
		}
	}

	/**
	 * Torna a llegir del disc els documents del projecte i els fitxers que existeixen, i afegeix
	 * els serveis connectats de nou.
	 */
	public void refresh() throws XmlException, IOException {
		if (!initialized) {
			return;
		}
		llegeixServeis();
		llegeixPom();
		visitConfigFiles(new ConfigFileVisitor() {
			public void visit(ConfigFile file) {
				if (file.getFitxerFile().exists()) {
					file.invalidate();
				}
			}
		});
		for (Map.Entry<String, CanigoServiceOperation> entry : resolServeisConfigurats().entrySet()) {
			if (!operacions.containsKey(entry.getKey())) {
				operacions.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Llegeix canigo-services.xml; si el projecte encara no en té, comença amb els imports per
	 * defecte del plugin.
	 */
	private void llegeixServeis() throws XmlException, IOException {
		servicesDocument = SytaVikUtils.getServicesImportsDocument(servicesFile);
		if (!servicesFile.exists()) {
			for (ImportDocument.Import serveiImport : SytaVikUtils.getCanigoImports()) {
				servicesDocument.getBeans().addNewImport().setResource(serveiImport.getResource());
			}
		}
	}

	/**
	 * Llegeix el pom del projecte; si encara no en té, el de la plantilla amb les coordenades del
	 * projecte.
	 */
	private void llegeixPom() throws XmlException, IOException {
		projectDocument = SytaVikUtils.getPom(projectDir);
		if (!new File(projectDir, "pom.xml").exists()) {
			// Maven no accepta un groupId buit (la preferència sovint ho és)
			projectDocument.getProject().setGroupId("".equals(groupId) ? projectName : groupId);
			projectDocument.getProject().setArtifactId(projectName);
		}
	}

	/**
	 * Visita sytaVik.xml, el pom i els fitxers de cada operació (contenidor, fitxers dependents i
	 * fitxers importats). Els fitxers que encara no tenen ubicació no es visiten.
	 */
	public void visitConfigFiles(ConfigFileVisitor visitor) {
		List<ConfigFile> files = new ArrayList<ConfigFile>();
		files.add(canigoXmlConfig);
		files.add(pomConfigFile);
		for (CanigoServiceOperation operacio : operacions.values()) {
			files.add(operacio.getServeiContainer());
			for (ConfigFile file : operacio.getDependentFiles().values()) {
				files.add(file);
				if (file instanceof ImportBeanConfigFile) {
					files.addAll(((ImportBeanConfigFile) file).getImportFiles().values());
				}
			}
		}
		for (ConfigFile file : files) {
			if (file != null && file.getFitxerFile() != null) {
				visitor.visit(file);
				if (visitor instanceof HasTemplateFragmentsVisitor) {
					((HasTemplateFragmentsVisitor) visitor).visit((HasTemplateFragments) file);
				}
			}
		}
	}

	private Map<String, CanigoServiceOperation> escolta(Map<String, CanigoServiceOperation> ops) {
		for (CanigoServiceOperation operacio : ops.values()) {
			escolta(operacio);
		}
		return ops;
	}

	private void escolta(CanigoServiceOperation operacio) {
		operacio.removeStatusChangeListener(consola);
		operacio.addStatusChangeListener(consola);
	}

	private static String variablePom(String nom, String ajuda) {
		return "<variable nom='" + nom + "' xpath='./project/" + nom + "'><help><html><span>" + ajuda + "</span></html></help></variable>";
	}

	private String[] getRepos() {
		return pluginRepoURL == null ? null : new String[] { pluginRepoURL };
	}

	private String getSettingsPath() {
		URL settings = SytaVikUtils.getResourceURL(SETTINGS);
		return settings == null ? null : settings.getPath();
	}

	/**
	 * Configuració de l'embedder: dins d'Eclipse, un repositori local propi del plugin (a l'àrea
	 * d'estat del plugin), perquè el ~/.m2 del desenvolupador no hi compti ni se'n reescriguin les
	 * metadades; fora d'Eclipse, el de l'embedder (${user.home}/.m2/repository). Fora d'Eclipse
	 * tampoc no hi ha logger, i CLIReportingUtils.logResult (copiaDependenciesMaven) en necessita un.
	 */
	private Configuration getEmbedderConfiguration() {
		Configuration configuration = SytaVikUtils.getConfiguration();
		if (Activator.getDefault() != null) {
			configuration.setLocalRepository(Activator.getDefault().getStateLocation().append("repository").toFile());
		}
		if (configuration.getMavenEmbedderLogger() == null) {
			configuration.setMavenEmbedderLogger(new MavenEmbedderConsoleLogger());
		}
		return configuration;
	}

	/**
	 * Configuració de l'embedder amb els settings del plugin, que porten el mirror cap al
	 * repositori del plugin.
	 */
	private Configuration getMavenConfiguration() throws IOException {
		Configuration configuration = getEmbedderConfiguration();
		try {
			configuration.setUserSettingsFile(SytaVikUtils.getModifiedSettings(getRepos(), getSettingsPath()));
		} catch (SettingsConfigurationException e) {
			throw new IOException(e);
		}
		return configuration;
	}
}
