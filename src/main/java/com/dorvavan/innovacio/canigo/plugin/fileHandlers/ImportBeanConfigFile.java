/*
 * Spring beans file that follows its import elements. The constructor loads each imported resource
 * either as a nested ImportBeanConfigFile, when that file holds imports and no beans, or as a
 * plain ImportedConfigFile. importFiles holds the current imports and initialImportFiles those
 * ever registered, so write can drop import elements no longer wanted, delete their files and
 * write the dirty imports before saving itself. setModule passes the module path down through
 * nested import files.
 */
package com.dorvavan.innovacio.canigo.plugin.fileHandlers;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.example.canigoSchema.FitxerType;
import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.VariablesType;
import org.springframework.schema.beans.BeanDocument;
import org.springframework.schema.beans.BeansDocument;
import org.springframework.schema.beans.ImportDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImportBeanConfigFile extends SpringConfigFileImpl {
	
	/**
	 * Plain imported file. Its template comes from the outer file's FitxerType, taking the Spring
	 * template first, then the resource and then the XML template.
	 */
	public final class ImportedConfigFile extends ConfigFileImpl {
		private ImportedConfigFile(File baseDir, String fileName,
				VariablesType variables, Fragment[] fragmentsTypes) {
			super(baseDir, fileName, variables, fragmentsTypes);
		}
		public ImportBeanConfigFile getParent() {
			return ImportBeanConfigFile.this;
		}		
		@Override
		public Document getDocTemplate(DocumentBuilder documentBuilder) throws SAXException, IOException {
			if (ImportBeanConfigFile.this.getFitxerType().getSpringTemplate() != null) {
				return builder.parse(new InputSource(new StringReader(ImportBeanConfigFile.this.getFitxerType().getSpringTemplate().toString())));
			} else if (ImportBeanConfigFile.this.getFitxerType().getResource() != null) {
				return parseResource(ImportBeanConfigFile.this.getFitxerType().getResource());
			} else {
				return builder.parse(new InputSource(new StringReader(ImportBeanConfigFile.this.getFitxerType().getXmlTemplate().toString())));
			}
		}	
		@Override
		protected XmlObject parseFitxerFile() throws XmlException, IOException {
			// The DTD is stripped after parsing the file.
			XmlObject beansDoc = BeansDocument.Factory.parse(fitxerFile, SytaVikUtils.getSpringOpts());
			SytaVikUtils.removeDTD(beansDoc);
			return beansDoc;
		}
		@Override
		protected void saveNode(Node node) throws XmlException, IOException {
			// The namespace is reset before saving so the written file uses the Spring beans
			// namespace.
			BeansDocument result = BeansDocument.Factory.parse(node, SytaVikUtils.getSpringOptsNode());
			SytaVikUtils.resetSpringNamespace(result);
			result.save(fitxerFile, SytaVikUtils.getSpringOpts());
		}
	}
	
	/**
	 * Keyed by the resource string exactly as written in the import element.
	 * removeImportedConfigFile drops entries only from this map, and write deletes the files that
	 * remain only in initialImportFiles.
	 */
	private Map<String, ConfigFileImpl> importFiles = new HashMap<String, ConfigFileImpl>();
	private String carpeta;
	private String module;
	private Map<String, ConfigFileImpl> initialImportFiles = new HashMap<String, ConfigFileImpl>();
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
		// Nested import files were made in the constructor, before this module was known.
		for (ConfigFileImpl importConfig : importFiles.values()) {
			if (importConfig instanceof ImportBeanConfigFile) {
				((ImportBeanConfigFile) importConfig).setModule(module + "/" + ((ImportBeanConfigFile) importConfig).carpeta);
			}
		}
	}
	
	public ImportBeanConfigFile(File baseDir, String carpeta,
			String fileName, FitxerType fitxerType) {
		// The file lives in baseDir/carpeta and ".xml" is added to the name.
		super(new File(baseDir, carpeta), fileName + ".xml", fitxerType);
		this.carpeta = carpeta;
		
		File importBaseDir = new File(baseDir, carpeta);
		if (getDoc() != null) {
			List<Node> importNodes = xpathNodeList("beans/import", getDoc());
			for (Node node : importNodes) {
				try {
					ImportDocument imp = ImportDocument.Factory.parse(node, SytaVikUtils.getSpringOpts());
					String resource = imp.getImport().getResource();
					
					boolean isImportConfig = false;
					String[] parts = resource.split("/");
					// Nesting is only checked for two-segment resources. For example,
					// "admin/imports.xml" gives parts "admin" and "imports.xml" and reads
					// importBaseDir/admin/imports.xml. A parse failure is printed and leaves the
					// resource treated as a plain import.
					if (importBaseDir.exists() && parts.length == 2) {
						try {
							XmlObject parsedResource = BeansDocument.Factory.parse(new File(importBaseDir, resource), SytaVikUtils.getSpringOpts());
							if (parsedResource != null) {
								XmlObject[] nodeList = SytaVikUtils.selectPath(parsedResource, "beans", "http://www.springframework.org/schema/beans", "//beans:import[@resource]");
								isImportConfig = nodeList.length > 0;
								nodeList = SytaVikUtils.selectPath(parsedResource, "beans", "http://www.springframework.org/schema/beans", "//beans:beans/beans:bean");
								// A nested import file needs at least one import with a resource
								// and no bean directly under beans.
								isImportConfig = isImportConfig && nodeList.length==0;
							}
						} catch (IOException | XmlException e) {
							e.printStackTrace();
						}
					}
					
					ConfigFileImpl importConfig;
					if (!isImportConfig) {
						importConfig = new ImportedConfigFile(importBaseDir,
								resource, fitxerType.getVariables(), fitxerType.getFragments() != null?fitxerType.getFragments().getFragmentArray(): null).init();
					} else {
						importConfig = new ImportBeanConfigFile(importBaseDir, parts[0], parts[1].replace(".xml", ""), fitxerType);
						ImportBeanConfigFile importBeanConfigFile = ((ImportBeanConfigFile)importConfig);
						// The module field is still null inside the constructor, so the nested
						// module starts as just the folder, parts[0].
						importBeanConfigFile.setModule((module!= null?module+"/": "") +parts[0]);
					}
					// Imported files share this file's template fragments so that fragments can be
					// created in them too.
					importConfig.getTemplateFragmentsMap().putAll(getTemplateFragmentsMap());
					importFiles.put(resource, importConfig);
					initialImportFiles.put(resource, importConfig);
				} catch (XmlException e) {
					e.printStackTrace();
				}
			}
		} else {
			setDoc(docTemplate);
		}
	}
	@Override
	public void write() {
			try {
				BeansDocument beansDoc = BeansDocument.Factory.parse(getDoc(), SytaVikUtils.getSpringOpts());
				List<String> deleted = new ArrayList<String>();
				int i =0;
				// An import whose resource has left importFiles is removed from the document, and
				// its file is deleted if it was registered.
				for (ImportDocument.Import imp : beansDoc.getBeans().getImportArray()) {
					String resource = imp.getResource();
					if (!importFiles.containsKey(resource)) {
						beansDoc.getBeans().removeImport(i);
						ConfigFileImpl config = initialImportFiles.get(resource);
						if (config!= null) {
							config.delete();
						}
						deleted.add(resource);
					} else {
						// removed imports shift the following ones down, so the index only advances for kept ones
						i++;
					}
				}
				for (String resource : deleted) {
					importFiles.remove(resource);
					initialImportFiles.remove(resource);
				}
				for (ConfigFileImpl configFileImpl : importFiles.values()) {
					configFileImpl.writeIfDirty();
				}
				// The document is rebuilt from the edited XML so super.write saves the changed
				// imports. Exceptions are only printed, and super.write still runs.
				this.doc = builder.parse(new InputSource(new StringReader(beansDoc.xmlText())));
			} catch (Exception e) {
				e.printStackTrace();
			}
		super.write();
	}
	@Override
	public void writeIfDirty() {
		// Writes this file first and then each current import, and each import decides for itself
		// whether it is dirty.
		super.writeIfDirty();
		for (ConfigFile configFile : importFiles.values()) {
			configFile.writeIfDirty();
		}
	}
	/**
	 * Creates a file with a time-based temporary name in the base directory from the template
	 * document. It is not imported until it is passed to addImportedConfigFile.
	 */
	public ImportedConfigFile newImportedConfigFileInstance() {
		ImportedConfigFile importedConfig = new ImportedConfigFile(getBaseDir(), "action-servlet-tmp" + System.currentTimeMillis() + ".xml", 
				getFitxerType().getVariables(), getFitxerType().getFragments()!=null? getFitxerType().getFragments().getFragmentArray() : null);
		importedConfig.init();
		importedConfig.setDoc(importedConfig.getDocTemplate());
		importedConfig.getTemplateFragmentsMap().putAll(getTemplateFragmentsMap());
		
		return importedConfig;
	}
	/**
	 * Adds an import element that uses the file name as its resource, registers the file in both
	 * maps and marks this file dirty; nothing happens without a document.
	 */
	public void addImportedConfigFile(ImportedConfigFile importedConfigFile) {
		if (getDoc() != null) {
			try {
				BeansDocument beansDoc = BeansDocument.Factory.parse(getDoc(), SytaVikUtils.getSpringOpts());
				ImportDocument.Import importBean = beansDoc.getBeans().addNewImport();
				String path = importedConfigFile.getFilename();
				importBean.setResource(path);
				this.doc = builder.parse(new InputSource(new StringReader(beansDoc.xmlText())));
				importFiles.put(path, importedConfigFile);
				initialImportFiles.put(path, importedConfigFile);
				setDirty(true);
			} catch (XmlException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Only unregisters the file; the import element and the file itself go at the next write.
	 */
	public void removeImportedConfigFile(ImportedConfigFile importedConfigFile) {
		if (getDoc() != null) {
			String path = importedConfigFile.getFilename();
			importFiles.remove(path);
			setDirty(true);
		}
	}
	@Override
	public Document getDocTemplate(DocumentBuilder builder)	throws SAXException, IOException {
		if (getFitxerType().getResource() != null) {
			return parseResource(getFitxerType().getResource());
		} else {
			BeanDocument beanDocument = BeanDocument.Factory.newInstance();
			beanDocument.addNewBean();
			return getBuilder().parse(new InputSource(new StringReader(beanDocument.toString())));
		}
	}
	public Map<String, ConfigFileImpl> getImportFiles() {
		return importFiles ;
	}
	@Override
	public VariablesType getVariables() {
		// An empty variables set and an empty set of template fragments make this file expose no
		// variables or fragment templates of its own.
		return VariablesType.Factory.newInstance();
	}
	@Override
	public Set<Fragment> getTemplateFragments() {
		return Collections.EMPTY_SET;
	}
}
