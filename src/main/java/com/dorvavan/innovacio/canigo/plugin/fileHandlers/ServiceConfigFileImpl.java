/*
 * Handles a service configuration file described by a FitxerType. On write, it builds the DOM from
 * the configured template when no document is loaded yet, lets the base class apply variables and
 * fragments, and saves the resulting node through a DiffTemplate. The FitxerType supplies the
 * variables, fragments, templates and DOCTYPE, while the base class holds the document, builder
 * and target file shared by these steps. getDocTemplate picks the template used when fragments are
 * appended.
 */
package com.dorvavan.innovacio.canigo.plugin.fileHandlers;

import sytavik.util.DiffTemplate;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.example.canigoSchema.FitxerType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provides an abstraction for canigo service files
 */
public final class ServiceConfigFileImpl extends ConfigFileImpl {
	/**
	 * Delegate instance to retrieve info from the CanigoInit 
	 */
	private final FitxerType fitxerType;
		
	/**
	 * 
	 * @param baseDir The base directory where the the file will be located at. It's ${project.basedir}
	 * @param fileName relative path
	 * @param fitxerType canigo init instance
	 */
	public ServiceConfigFileImpl(File baseDir, final String fileName, final FitxerType fitxerType){
		// A FitxerType with no fragments passes null to the base class, not an empty array.
		super(baseDir, fileName, fitxerType.getVariables(), 
				fitxerType.getFragments() != null ? fitxerType.getFragments().getFragmentArray() : null);
		
		this.fitxerType = fitxerType;
		init();
	}

			
	
	/**
	 * Resource data, XML templates, etc. is loaded here
	 */
	@Override
	public void write() {	
		try{		
		//Templates are only loaded for files of type FitxerType.Tipus.INT_XML
		if(getDoc() == null && getFitxerType().getTipus().intValue() == FitxerType.Tipus.INT_XML){
			//Load templates
			if(getFitxerType().getResource() != null){
				setDoc(parseResource(getFitxerType().getResource()));
			}
	
			// The template branches are not exclusive. Each non-null one replaces the document, so
			// an XML template wins over a Spring template, which wins over a resource.
			if(getFitxerType().getSpringTemplate()!=null){
				FitxerType.SpringTemplate springTemplate = getFitxerType().getSpringTemplate();
				// The Spring namespace is reset on the template object itself before it is
				// serialized and reparsed into DOM.
				SytaVikUtils.resetSpringNamespace(springTemplate);
				setDoc(builder.parse(new InputSource(new StringReader(springTemplate.xmlText()))));
			}
			
			if(getFitxerType().getXmlTemplate()!=null){
				XmlObject xmlTemplate = getFitxerType().getXmlTemplate();
				setDoc(builder.parse(new InputSource(new StringReader(xmlTemplate.xmlText()))));
			}
		}
		
		super.processVariables();
		final Node node = super.processFragments();
		
		// A null node from processFragments means nothing is saved, but prepareFolders still runs
		// afterwards.
		if(node != null){
			new DiffTemplate(getFilename(), new DiffTemplate.DiffPart() {
				@Override
				public void doInTemplate() throws Exception {
					XmlOptions options = new XmlOptions();
					@SuppressWarnings({ "unused", "rawtypes" })
					Map namespaceMap = new HashMap();
					options.setSaveAggressiveNamespaces(); //Preserve the namespaces defined in each node
					
					XmlObject xmlObject = XmlObject.Factory.parse(node, options);
					SytaVikUtils.resetNamespaces(xmlObject);
					
					if(getFitxerType().getDocType() != null){
						// DOCTYPE values are trimmed, so whitespace around them in the
						// configuration does not reach the saved file.
						xmlObject.documentProperties().setDoctypeName(getFitxerType().getDocType().getDocTypeId().trim());
						xmlObject.documentProperties().setDoctypePublicId(getFitxerType().getDocType().getNom().trim());
						xmlObject.documentProperties().setDoctypeSystemId(getFitxerType().getDocType().getUri().trim());
					}
					
					// Parent directories are created first, so a file in a folder that does not
					// exist yet can still be written.
					fitxerFile.getParentFile().mkdirs();
					if(getFitxerType().getSpringTemplate() != null)
						SytaVikUtils.resetSpringNamespace(xmlObject);
					xmlObject.save(fitxerFile, options);
				}

				@Override
				public Reader getReader() {
					return getReaderForFile();
				}
			}).execute();
		}
		prepareFolders();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Used for appending fragments to the document.
	 */
	@Override
	public Document getDocTemplate(DocumentBuilder docBuilder)
			throws SAXException, IOException {
		// The precedence is the reverse of write(): a resource is chosen first, and the XML
		// template only when there is neither a resource nor a Spring template.
		if(getFitxerType().getResource() != null){
			return parseResource(getFitxerType().getResource());
		}

		if(getFitxerType().getSpringTemplate()!=null){
			return builder.parse(new InputSource(new StringReader(getFitxerType().getSpringTemplate().toString())));
		}
		
		return builder.parse(new InputSource(new StringReader(getFitxerType().getXmlTemplate().toString())));
	}



	public FitxerType getFitxerType() {
		return fitxerType;
	}
}
