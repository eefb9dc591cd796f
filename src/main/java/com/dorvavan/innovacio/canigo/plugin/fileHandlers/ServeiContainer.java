package com.dorvavan.innovacio.canigo.plugin.fileHandlers;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.apache.maven.pom.x400.Dependency;
import org.apache.xmlbeans.XmlDocumentProperties;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.RequiredPathType;
import org.example.canigoSchema.ServeiType;
import org.springframework.schema.beans.BeansDocument;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Container for spring service files
 */
public class ServeiContainer extends ConfigFileImpl {
	private ServeiType serveiType;
	private File serviceFile;
	private File targetDir;
	private File webappDir;
	
	private BeansDocument springBeansDoc;
	
	private Logger logger = Logger.getLogger(ServeiContainer.class.getName());

	/**
	 * Returns null, not an empty array, when the service has no spring configuration or that
	 * configuration has no fragments.
	 */
	static Fragment[] getFragments(ServeiType serveiType) {
		if (serveiType.getSpringConfiguration() != null && serveiType.getSpringConfiguration().getFragments() != null) {
			return serveiType.getSpringConfiguration().getFragments().getFragmentArray();
		}
		return null;
	}


	/**
	 * 
	 * @param serveiType
	 * @param targetDir Target dir. It's the project's /src/main/webapp directory
	 */
	public ServeiContainer(ServeiType serveiType, File targetDir){
		// The spring configuration is read here without a null check, so every ServeiType passed
		// in must have one.
		super(targetDir, SytaVikUtils.getServiceFilePath(serveiType), 
				serveiType.getSpringConfiguration().getVariables(), 
				getFragments(serveiType));
		this.serveiType = serveiType;
		this.targetDir = targetDir;
		
		// serviceFile and serveiType are read by readFile, so both are assigned before init().
		serviceFile = new File(targetDir, SytaVikUtils.getServiceFilePath(serveiType));
		init();
		
	}
	
	
	@Override
	protected void loadFile() {
		doc = readFile();
		extractProperties();
	}

	@Override
	public Document readFile() {
		Document serviceDoc = null;
		try {
			if (serviceFile.exists()) {
				springBeansDoc = null;
				try {
					springBeansDoc = BeansDocument.Factory.parse(serviceFile, SytaVikUtils.getSpringOpts());
				}catch(XmlException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}
			} else {
				springBeansDoc = getSpringDocument(serveiType);
			}
			if (springBeansDoc == null) return null;
			// The DOCTYPE properties are removed so the text given to the DOM builder below has no
			// DOCTYPE declaration.
			XmlDocumentProperties xmlDocumentProperties = springBeansDoc.documentProperties();
			xmlDocumentProperties.remove(XmlDocumentProperties.DOCTYPE_NAME);
			xmlDocumentProperties.remove(XmlDocumentProperties.DOCTYPE_PUBLIC_ID);
			xmlDocumentProperties.remove(XmlDocumentProperties.DOCTYPE_SYSTEM_ID);
			
			serviceDoc = builder.parse(new InputSource(new StringReader(springBeansDoc.xmlText(SytaVikUtils.getSpringOpts()))));
			//Manually append required paths that are missing from the current document
			if (serveiType.getSpringConfiguration().getRequiredPaths()!= null) {
				//Fetching the template from a fresh copy of the document (getSpringDocument())
				Document templateDoc = builder.parse(new InputSource(new StringReader(getSpringDocument(serveiType).xmlText(SytaVikUtils.getSpringOpts())))); 
				// Required paths are handled in array order. A node added for an earlier entry can
				// be the parent found for a later one, so a parent path should come before its
				// children.
				RequiredPathType[] requiredPathTypes = serveiType.getSpringConfiguration().getRequiredPaths().getRequiredPathArray();
				for (RequiredPathType requiredPathType : requiredPathTypes) {
					Node node = xpathFirstNode(requiredPathType.getPath(), serviceDoc);
					if(node == null){
						Node templateNode = xpathFirstNode(requiredPathType.getPath(), templateDoc);
						Node parentNode = xpathFirstNode(requiredPathType.getParentPath(), serviceDoc);
						// A missing path is skipped silently when the template lacks it or its
						// parent path is not yet in the document.
						if(templateNode != null && parentNode != null){
							Node cloneNode = templateNode.cloneNode(true);
							// The clone still belongs to templateDoc. It must be adopted before
							// appendChild, or the DOM rejects a node from another document.
							serviceDoc.adoptNode(cloneNode);
							parentNode.appendChild(cloneNode);
						}
					}
				}
			}
		}catch (DOMException de){
			de.printStackTrace();
		}catch (SAXException se){
			se.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
		// Null when a parse fails, since the exception is only printed.
		return serviceDoc;
	}


	/**
	 * Returns a spring document based on the configured spring resource
	 * or one that is generated from the beans of the service definition
	 * @param serveiType
	 * @return
	 */
	private BeansDocument getSpringDocument(ServeiType serveiType) {
		BeansDocument springBeansDoc = null;
		try {
			// A configured resource is used first. When it cannot be loaded, the inline beans of
			// the spring configuration are used instead.
			if (serveiType.getSpringConfiguration().getResource() != null) {
				InputStream inputStream = SytaVikUtils.loadStream(serveiType.getSpringConfiguration().getResource());
				if (inputStream != null)
					springBeansDoc = BeansDocument.Factory.parse(inputStream, SytaVikUtils.getSpringOpts());
				else{
					logger.log(Level.INFO, new StringBuilder("No s'ha trobat el recurs de spring:").append(serveiType.getSpringConfiguration().getResource()).toString());
					springBeansDoc = BeansDocument.Factory.parse(serveiType.getSpringConfiguration().getBeans().xmlText(SytaVikUtils.getSpringOptsFragment()), SytaVikUtils.getSpringOpts());
				}
				if (inputStream != null) inputStream.close();
			} else {
				springBeansDoc = BeansDocument.Factory.parse(serveiType.getSpringConfiguration().getBeans().xmlText(SytaVikUtils.getSpringOptsFragment()), SytaVikUtils.getSpringOpts());
			}
		}catch (XmlException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
		// Null when parsing fails, since the exception is only printed.
		return springBeansDoc;
	}
	
	public ServeiType getServeiType(){
		return serveiType;
	}
	public File getServiceFile(){
		return serviceFile;
	}
	
	public File getTargetDir(){
		return targetDir;
	}

	
	/*
	 * Writes the file only if it does not exist yet, so that an existing
	 * file is not rewritten and its comments and other file info are preserved.
	 */
	public void saveIfNew(){
		if(!serviceFile.exists()) write();
	}
	
	@Override
	protected void saveNode(Node node) throws XmlException, IOException{
		BeansDocument xmlObject = BeansDocument.Factory.parse(node, SytaVikUtils.getSpringOptsNode());
		SytaVikUtils.resetSpringNamespace(xmlObject);
		xmlObject.save(fitxerFile, SytaVikUtils.getSpringOpts());
	}
	
	public BeansDocument getSpringBeansDoc() {
		return springBeansDoc;
	}

	
	/**
	 * Deletes the service file.
	 */
	public void deleteFile(){
		serviceFile.delete();
	}


	@Override
	public Document getDocTemplate(DocumentBuilder docBuilder) throws SAXException, IOException {
		// Returns the file on disk without its DTD. Returns null when the file does not exist or
		// cannot be parsed.
		if(getFitxerFile() != null && getFitxerFile().exists()){
			try {
				XmlObject xmlObject = XmlObject.Factory.parse(getFitxerFile(), SytaVikUtils.getXMLOpts());
				SytaVikUtils.removeDTD(xmlObject);
				return builder.parse(new InputSource(new StringReader(xmlObject.xmlText())));
			} catch (XmlException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	@Override
	public void append(XMLFragment fragment) {
		if(doc != null){
			//check if parent node exists
			String parentPath = fragment.getFragment().getParentPath();
			// parentPath is stored without a leading slash. For example "beans" becomes the
			// absolute path "/beans".
			Node parent =  xpathFirstNode("/" + parentPath,  getDoc());
			if(parent != null){
				appendFragment(fragment, parent);
			}else{
				// The fragment is appended to the parent directly only when that parent already
				// exists. Otherwise the base class handles it.
				super.append(fragment);
			}
		}	
	}
	
	/**
	 * Creates a fragment handler for Spring files, looking up the fragment
	 * definition by its name in the service's spring configuration.
	 */
	@Override
	public XMLFragment nouFragment(String nom, String id){
		// Null when no fragment of the spring configuration has this nom.
		Fragment fragment = findFragment(nom);
		if(fragment != null)
			return super.nouFragment(nom, fragment, id);
		else
			return null;
	}
	
	public Fragment findFragment(String nom) {
		if (getServeiType().getSpringConfiguration().getFragments() == null) return null;
		// The nom is quoted with single quotes, so it must not contain one. "$this//" matches
		// fragments at any depth, and only the first match is returned.
		XmlObject[] xmlObjects = getServeiType().getSpringConfiguration().getFragments().selectPath("$this//fragment[@nom=" + "'"+nom +"']");
	
		return xmlObjects.length > 0 ? (Fragment)xmlObjects[0] : null;
	}


	/**
	 * @return the webappDir
	 */
	public File getWebappDir() {
		return webappDir;
	}


	/**
	 * @param webappDir the webappDir to set
	 */
	public void setWebappDir(File webappDir) {
		this.webappDir = webappDir;
	}

	/**
	 * Never null; empty when there is no service type or it lists no additional dependencies.
	 */
	public List<Dependency> getAdditionalDeps(){
		List<Dependency> result = new ArrayList<Dependency>();
		if(getServeiType() != null && getServeiType().getAdditionalDependencies() != null){
			result.addAll(Arrays.asList( getServeiType().getAdditionalDependencies().getDependencyArray()));
		}
		return result;
	}


	public List<Dependency> getAdditionalServiceDeps() {
		List<Dependency> allDeps = getAdditionalDeps(),
						result = new ArrayList<Dependency>();
		for (Dependency dependency : allDeps) {
			// Only dependencies whose groupId is exactly "canigo" are kept; the comparison is
			// case-sensitive.
			if(dependency.getGroupId().equals("canigo"))
				result.add(dependency);
		}
		return result;
	}


	@Override
	protected XmlObject parseFitxerFile() throws XmlException, IOException {
		XmlObject result = super.parseFitxerFile();
		// The DTD is dropped and not kept, so a saved file carries no DOCTYPE.
		SytaVikUtils.removeDTD(result);
		return result;
	}
	
	
}
