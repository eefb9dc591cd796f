/*
 * Adapts XML configuration file handling to Spring bean files. The file, classpath resources and
 * DOM nodes are all parsed as BeansDocument with the Spring options, and saving replaces the
 * caller's options with those same options. When the existing file is read, singleton attributes
 * are rewritten as scope attributes before the base class works with the document. The parseNode
 * override does not call the base one, so the base namespace reset and configured DOCTYPE are not
 * applied, and processDTD is emptied so a DTD removed on parse is never written back.
 */
package com.dorvavan.innovacio.canigo.plugin.fileHandlers;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.example.canigoSchema.FitxerType;
import org.springframework.schema.beans.BeansDocument;
import org.springframework.schema.beans.impl.BeanDocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provides an abstraction for spring files.
 * @see SytaVikUtils#getSpringOpts()
 */
public class SpringConfigFileImpl extends XMLConfigFileImpl{
	

	public SpringConfigFileImpl(File customBaseDir, String fileName,
			FitxerType fitxerType) {
		super(customBaseDir, fileName, fitxerType);
	}

	/**
	 * Parses the node with the Spring options
	 */
	@Override
	protected XmlObject parseNode(Node node, XmlOptions options) throws XmlException{
		BeansDocument parsed = null;
		try{
			// If this throws a runtime exception, the trace is printed and null is returned.
			parsed = BeansDocument.Factory.parse(node, SytaVikUtils.getSpringOpts());
			SytaVikUtils.resetSpringNamespace(parsed);			
		}catch(RuntimeException e){
			e.printStackTrace();
		}
		return parsed;
	}
	
	/**
	 * Loads the document and transforms the singleton attribute into a scope
	 * (singleton="false" becomes scope="prototype", otherwise scope="singleton")
	 */
	@Override
	protected XmlObject parseFitxerFile() throws XmlException, IOException {
		 XmlObject result = BeansDocument.Factory.parse(fitxerFile, SytaVikUtils.getSpringOpts());
		 SytaVikUtils.removeDTD(result);
		 XmlObject[] singletonBeans = result.selectPath("//*[@singleton]");
		 for (XmlObject xmlObject : singletonBeans) {
			// Each match is cast to the bean implementation, so only bean elements are expected to
			// carry a singleton attribute.
			BeanDocumentImpl.BeanImpl bean = (BeanDocumentImpl.BeanImpl) xmlObject;
			NamedNodeMap attributes = xmlObject.getDomNode().getAttributes();
			String value = attributes.getNamedItem("singleton").getNodeValue();
			if ("false".equals(value)) 
				bean.setScope("prototype");
			else
				bean.setScope("singleton");
			// Only scope remains afterwards, so a later parse finds nothing to convert.
			attributes.removeNamedItem("singleton");
		}
		 return result;
	}
	
	@Override
	protected Document parseResource(String resource) throws SAXException, IOException {
		// The stream is closed by try-with-resources, and an XmlException makes the method return
		// null.
		try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
			BeansDocument xmlObject = BeansDocument.Factory.parse(is, SytaVikUtils.getSpringOpts());
			SytaVikUtils.removeDTD(xmlObject);
			return builder.parse(new InputSource(new StringReader(xmlObject.xmlText())));
		}catch(XmlException e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * No DOCTYPE is set on Spring files
	 */
	@Override
	protected void processDTD(XmlObject xmlObject) {

	}


	/**
	 * Saves the file using the Spring options
	 */
	@Override
	protected void doSave(XmlOptions options, XmlObject xmlObject) throws IOException {
		// The options built in write() are dropped here, so its pretty-print setting does not
		// apply.
		super.doSave(SytaVikUtils.getSpringOpts(), xmlObject);
	}
	
	@Override
	protected void saveNode(Node node) throws XmlException, IOException{
		XmlObject xmlObject = parseNode(node, SytaVikUtils.getSpringOpts());
		// Saved with XmlBeans default options, not the Spring options.
		xmlObject.save(fitxerFile);
	}
	

}
