package com.dorvavan.innovacio.canigo.plugin.fileHandlers;

import sytavik.util.DiffTemplate;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.example.canigoSchema.FitxerType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>Provides an abstraction for XML configuration files.</p>
 */
public class XMLConfigFileImpl extends ConfigFileImpl {
	private final FitxerType fitxerType;
	/**
	 * The instance of the DTDInfo class. 
	 * Returned and used by SytaVikUtils.removeDTD and setDTD
	 */
	private SytaVikUtils.DTDInfo dtdInfo = null; 
	

	@Override
	protected XmlObject parseFitxerFile() throws XmlException, IOException {
		XmlObject result = super.parseFitxerFile();
		// dtdInfo is only replaced when a DTD is found, so a DTD captured by an earlier parse is
		// kept.
		SytaVikUtils.DTDInfo tmpDtdInfo = SytaVikUtils.removeDTD(result);
		if(tmpDtdInfo != null) dtdInfo = tmpDtdInfo;
		return result;
	}
	
	/**
	 * 
	 * @param customBaseDir The base directory where the the file will be located at. It's ${project.basedir}
	 * @param fileName relative path
	 * @param fitxerType canigo init instance
	 */
	public XMLConfigFileImpl(File customBaseDir, final String fileName, final FitxerType fitxerType){
		super(customBaseDir, fileName, fitxerType.getVariables(), 
				fitxerType.getFragments() != null ? fitxerType.getFragments().getFragmentArray() : null);
		this.fitxerType = fitxerType;
		// fitxerType is assigned before init(), so overridden methods that call getFitxerType()
		// see it.
		init();
	}

			

	/**
	 * Loads a classpath resource, removing and keeping its DTD info
	 */
	@Override
	protected Document parseResource(String resource) throws SAXException, IOException {
		try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
			XmlObject xmlObject = XmlObject.Factory.parse(is, SytaVikUtils.getXMLOpts());
			// Keeps the resource's DTD so that processDTD can restore it on save.
			SytaVikUtils.DTDInfo tmpDtdInfo = SytaVikUtils.removeDTD(xmlObject);
			if(tmpDtdInfo != null) dtdInfo = tmpDtdInfo;
			return builder.parse(new InputSource(new StringReader(xmlObject.xmlText())));
		}catch(XmlException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void write() {
		try{
		// Unlike ServiceConfigFileImpl, folders are prepared before anything else and whatever the
		// file type.
		prepareFolders();
		
		
		// Templates load for any tipus. When several are configured, the last one set wins: the
		// XML template over the spring template over the resource.
		if(getDoc() == null){
			//Load templates
			if(getFitxerType().getResource() != null){
				setDoc(parseResource(getFitxerType().getResource()));
			}
	
			if(getFitxerType().getSpringTemplate()!=null){
				FitxerType.SpringTemplate springTemplate = getFitxerType().getSpringTemplate();
				SytaVikUtils.resetSpringNamespace(springTemplate);
				setDoc(builder.parse(new InputSource(new StringReader(springTemplate.xmlText()))));
			}
			
			if(getFitxerType().getXmlTemplate()!=null){
				XmlObject xmlTemplate = getFitxerType().getXmlTemplate();
				setDoc(builder.parse(new InputSource(new StringReader(xmlTemplate.xmlText()))));
			}
		}
		
		// Variables are processed before fragments. A null node means nothing is saved.
		super.processVariables();
		final Node node = super.processFragments();
		if(node != null){
			new DiffTemplate(getFilename(), new DiffTemplate.DiffPart() {
				@Override
				public void doInTemplate() throws Exception {
					XmlOptions options = new XmlOptions();
					@SuppressWarnings({ "unused", "rawtypes" })
					Map namespaceMap = new HashMap();
					options.setSaveAggressiveNamespaces(); //Preserve the namespaces defined in each node
					options.setSavePrettyPrint();
					
					XmlObject xmlObject = parseNode(node, options);
					// This runs after parseNode, so a DTD removed from the parsed file or resource
					// is applied after the configured DocType.
					processDTD(xmlObject);
					
					doSave(options, xmlObject);
					// dirty is cleared only once doSave has returned.
					dirty = false;
				}

				@Override
				public Reader getReader() {
					return getReaderForFile();
				}
			}).execute();
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	/**
	 * Saves the file
	 * @param options
	 * @param xmlObject
	 * @throws IOException
	 * @see #processDTD
	 */
	protected void doSave(XmlOptions options, XmlObject xmlObject)	throws IOException {
		xmlObject.save(fitxerFile, options);
	}

	/**
	 * Sets the DOCTYPE declaration that was removed when the file or resource was parsed
	 * @param xmlObject
	 */
	protected void processDTD(XmlObject xmlObject) {
		if(dtdInfo != null) SytaVikUtils.setDTD(xmlObject, dtdInfo);
	}
	
	@Override
	protected XmlObject parseNode(Node node, XmlOptions options) throws XmlException{
		XmlObject xmlObject = super.parseNode(node, options);
		// Namespaces are reset before the doctype is set. trim() requires docTypeId, nom and uri
		// to be present whenever a DocType is configured.
		SytaVikUtils.resetNamespaces(xmlObject);
		//Set the docType since it would not be obtained from the template node
		if(getFitxerType().getDocType() != null){
			xmlObject.documentProperties().setDoctypeName(getFitxerType().getDocType().getDocTypeId().trim());
			xmlObject.documentProperties().setDoctypePublicId(getFitxerType().getDocType().getNom().trim());
			xmlObject.documentProperties().setDoctypeSystemId(getFitxerType().getDocType().getUri().trim());
		}
		return xmlObject;
	}

	/**
	 * Used for appending fragments to the document.
	 */
	@Override
	public Document getDocTemplate(DocumentBuilder docBuilder)
			throws SAXException, IOException {
		// The resource has priority over the templates. With no template at all, an empty document
		// is returned.
		if(getFitxerType().getResource() != null){
			return parseResource(getFitxerType().getResource());
		}

		if(getFitxerType().getSpringTemplate()!=null){
			return builder.parse(new InputSource(new StringReader(getFitxerType().getSpringTemplate().toString())));
		}
		
		if(getFitxerType().getXmlTemplate()!=null){
			return builder.parse(new InputSource(new StringReader(getFitxerType().getXmlTemplate().toString())));
		}
		return builder.newDocument();
	}



	public FitxerType getFitxerType() {
		return fitxerType;
	}
}
