/*
 * Represents one generated service configuration file, with behaviour chosen by the FitxerType
 * tipus. For the XML, Spring and import types, init creates a ConfigFileImpl delegate that most
 * methods forward to. The properties and copy types have no delegate and use the local
 * CanigoProperties instead, filled from the existing file, from variable defaults, or from a
 * classpath resource. The constructor calls init only when the type has no configured location;
 * otherwise init(fileName) must be called once, later, before any file-based method. write and
 * writeIfDirty persist the content and reload rereads it.
 */
package com.dorvavan.innovacio.canigo.plugin;

import sytavik.util.DiffTemplate;
import sytavik.util.HasStatusChangeSupport;
import sytavik.util.StatusChangeSupport;

import com.dorvavan.innovacio.canigo.CanigoProperties;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.AbstractConfigImpl;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ImportBeanConfigFile;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.SpringConfigFileImpl;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.XMLConfigFileImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.example.canigoSchema.FitxerType;
import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.VariableType;
import org.example.canigoSchema.VariablesType;
import org.springframework.util.FileCopyUtils;

/**
 * Wrapper per a les implementacions de serveis configurables per el wizard.
 * Tipus de fitxer: 1 xml, 2 properties, 3 spring, 4 import de beans xml, 5 copia de properties.
 *
 */
public class ServiceConfigFileWrapper extends AbstractConfigImpl implements ConfigFile, HasStatusChangeSupport<ConfigFile> {
	private FitxerType fitxerType;
	/**
	 * Optional subfolder, joined to baseDir by the constructor and prefixed to the name in
	 * getFolderAndFilename.
	 */
	private String carpeta = null;
	/**
	 * Set by init to baseDir/fileName; null before init.
	 */
	File fitxerFile;
	private File baseDir;
	/**
	 * Null for the properties and copy types and before init; forwarding methods then return null
	 * or do nothing.
	 */
	private ConfigFileImpl delegate;
	/**
	 * Backing store when there is no delegate; replaced by init when the file is missing and by
	 * reload.
	 */
	CanigoProperties properties = new CanigoProperties(this);
	private String fileName;
	private boolean initialized = false;
	
	
	public Set<Fragment> getTemplateFragments() {
		if (delegate == null) return null;
		return delegate.getTemplateFragments();
	}
	
	public void delete() {
		if (delegate == null) {
			if (fitxerFile != null && fitxerFile.exists()) {
				fitxerFile.delete();
			}
		}
		else {
			delegate.delete();
		}
	}
	
	public File getFitxerFile() {
		return fitxerFile;
	}
	
	public ConfigFileImpl.FragmentsMap getFragments() {
		if (delegate == null) return null;
		return delegate.getFragments();
	}
	
	/**
	 * Without a delegate this returns the local field, so loads done through getProperties fill
	 * that field.
	 */
	public CanigoProperties getProperties() {
		if (delegate == null) return properties;
		return delegate.getProperties();
	}
	
	public String getProperty(String key) {
		if (delegate == null) return null;
		return delegate.getProperty(key);
	}
	
	public VariablesType getVariables() {
		// Falls back to the variables declared on the file type.
		if (delegate == null) return fitxerType.getVariables();
		return delegate.getVariables();
	}
	
	public XMLFragment nouFragment(String nom, String id) {
		if (delegate == null) return null;
		return delegate.nouFragment(nom, id);
	}
	
	public void readProperties(VariablesType variables, Object config, CanigoProperties properties) {
		if (delegate == null) return;
		delegate.readProperties(variables, config, properties);
	}
	
	public void setFragmentProperty(String idFragment, String propertyName, String value) {
		if  (delegate == null) return;
		delegate.setFragmentProperty(idFragment, propertyName, value);
	}
	
	public void setProperties(VariablesType variables, Object config, CanigoProperties properties) {
		if (delegate == null) return;
		delegate.setProperties(variables, config, properties);
	}
	
	public void setProperty(String key, String value) {
		if (delegate == null) return;
		delegate.setProperty(key, value);
	}
	public FitxerType getFitxerType() {
		return fitxerType;
	}



	public ServiceConfigFileWrapper(File baseDir, String carpeta, FitxerType fitxerType) {
		this.carpeta = carpeta;
		this.fitxerType = fitxerType;

		// Example with baseDir "/p", carpeta "conf" and a properties type named "app": the file
		// becomes /p/conf/app.properties and init runs immediately. With a configured location,
		// baseDir is kept as given and init is deferred.
		if (fitxerType.getConfiguredLocation() == null) {
			this.baseDir = carpeta!=null? new File(baseDir, carpeta):
				baseDir;
			init();
		}
		else {
			this.baseDir = baseDir;
		}
	}

	public void init() {
		init(getFilename(fitxerType));
	}
	
	public void init(String fileName) {
		// Checked only when assertions are enabled; a second call would replace the delegate and
		// the file.
		assert(!initialized);
		this.fileName = fileName;
		fitxerFile= new File(baseDir, fileName);

		// These checks are independent and at most one matches; the properties and copy types
		// leave delegate null.
		if (fitxerType.getTipus().intValue() ==  FitxerType.Tipus.INT_XML)  {
			delegate = new XMLConfigFileImpl(baseDir, fileName, fitxerType);
		}
		if (fitxerType.getTipus().intValue() ==  FitxerType.Tipus.INT_SPRING)  {
			delegate = new SpringConfigFileImpl(baseDir, fileName, fitxerType);
		}
		if (fitxerType.getTipus().intValue() ==  FitxerType.Tipus.INT_IMPORT)  {
			// The import delegate also receives carpeta, and ".xml" is appended to fileName.
			delegate = new ImportBeanConfigFile(baseDir, carpeta, fileName+".xml", fitxerType);
		}				

		if (fitxerFile.exists()) {
			// For an existing file only the properties type is loaded here; the other types rely
			// on their delegate.
			switch (fitxerType.getTipus().intValue()) {
			case FitxerType.Tipus.INT_PROPERTIES:
				try (FileInputStream in = new FileInputStream(fitxerFile)) {
					this.getProperties().load(in);
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		else {
			// For a missing file, every declared variable gets a key, holding its default value or
			// "" when there is none.
			properties = new CanigoProperties(this);
			
			if (fitxerType.getVariables() != null) {
				for (VariableType variableType : fitxerType.getVariables().getVariableArray()) {
					if (variableType.getDefaultValue() != null) {
						properties.put(variableType.getNom(), variableType.getDefaultValue());
					}
					else {
						properties.put(variableType.getNom(), "");
					}
				}
			}
			if (fitxerType.getResource() != null) {			
				// A configured classpath resource is loaded on top of the seeded values, so its
				// keys override them.
				switch (fitxerType.getTipus().intValue()) {
				case FitxerType.Tipus.INT_PROPERTIES:
					loadProps();					
					break;
				}
			}
		}
		initialized = true;
	}
	
	/**
	 * Example with nom "app": the properties type gives "app.properties", the XML, Spring and
	 * import types give "app.xml", and the copy type gives "app"; any other tipus leaves the name
	 * unchanged.
	 */
	public static String getFilename(FitxerType fitxerType) {
		StringBuffer sb = new StringBuffer();
		sb.append(fitxerType.getNom());
		switch (fitxerType.getTipus().intValue()) {

		case FitxerType.Tipus.INT_PROPERTIES:
			sb.append(".properties");
			break;
		case FitxerType.Tipus.INT_XML:
		case FitxerType.Tipus.INT_SPRING:
		case FitxerType.Tipus.INT_IMPORT:
			sb.append(".xml");
			break;
		case FitxerType.Tipus.INT_COPIA:
			//Quan copio el fitxer de propietats no afegeixo l'extensió
			break;
		}
		return sb.toString();
	}

	public void write() {
		// mkdir creates only the last directory level; the properties and copy cases create
		// missing parents with mkdirs.
		if (baseDir != null && !baseDir.exists()) {
			baseDir.mkdir();
		}
		// The import type has no case here, so write does nothing for it.
		switch (fitxerType.getTipus().intValue()) {

		case FitxerType.Tipus.INT_SPRING:
		case FitxerType.Tipus.INT_XML:
			delegate.write();
			break;
		case FitxerType.Tipus.INT_PROPERTIES:
			try {					
				new DiffTemplate(getFilename(), new DiffTemplate.DiffPart() {
					public void doInTemplate() throws Exception {
						if(!fitxerFile.getParentFile().exists()) {
							fitxerFile.getParentFile().mkdirs();
						}
						FileOutputStream fileOutputStream = new FileOutputStream(fitxerFile);
						// Stores with no comment text.
						properties.store(fileOutputStream,null);
						fileOutputStream.close();
					}

					public Reader getReader() {
						try {
							return new FileReader(fitxerFile);
						}
						catch (FileNotFoundException e) {
							// A missing file is read as empty content.
							return new StringReader("");
						}
					}
				}
				).execute();
			}
			catch(Exception e) {
				// Failures are printed and swallowed, so callers never see them.
				e.printStackTrace();
			}					

			break;
		case FitxerType.Tipus.INT_COPIA:
			// copio cada vegada
			try {
				// The resource is copied on every write, overwriting the file; nothing happens
				// when the resource is not found. FileCopyUtils.copy closes both streams.
				InputStream contextResourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fitxerType.getResource());
				if (contextResourceAsStream != null) {
					if (!fitxerFile.getParentFile().exists()) {
						fitxerFile.getParentFile().mkdirs();					
					}
					FileCopyUtils.copy(contextResourceAsStream, new FileOutputStream(fitxerFile));
				}
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}		
	}
		

	public String getFilename() {
		return getFilename(fitxerType);
	}
	
	public String getFolderAndFilename() {
		
		// Example: carpeta "conf" gives "conf/app.properties"; with no carpeta the result is just
		// the file name.
		return (carpeta != null? carpeta+"/": "")+getFilename(fitxerType);
	}

	public void removeFragment(XMLFragment fragment) {
		if (delegate == null)  return;
		delegate.removeFragment(fragment);
	}

	@Override
	protected void reload() {
		if (delegate != null) {
			delegate.reload();
		}
		else
		if (fitxerType.getTipus().intValue() ==  FitxerType.Tipus.INT_PROPERTIES) {
			try {
				// Starting from a fresh map drops keys that are no longer in the file; if loading
				// fails, the properties stay empty. The copy type is not reloaded.
				properties = new CanigoProperties(this);
				try (FileInputStream in = new FileInputStream(fitxerFile)) { this.getProperties().load(in); }
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	private void loadProps() {
		InputStream contextResourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fitxerType.getResource());
		if (contextResourceAsStream != null) {
			try {					
				this.getProperties().load(contextResourceAsStream);
			}
			catch (IOException e) {
				e.printStackTrace();
			}						
		}
	}

	@Override
	public void fireAllInvalid() {
		// The delegate is invalidated before this wrapper's own listeners are notified.
		if (delegate != null) {
			delegate.fireAllInvalid();
		}
		super.fireAllInvalid();
	}

	@Override
	public Map.Entry<Object, Object> getPropertyEntry(String key) {
		if (delegate != null) 
			return delegate.getPropertyEntry(key);
		else
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				if (key.equals(entry.getKey())) {
					return entry;
				}
			}
		return null; 

	}

	public void writeIfDirty() {
		if (delegate != null) delegate.writeIfDirty();
		else
		if (dirty || !fitxerFile.exists())
			write();
	}

	@Override
	public void setDirty(boolean value) {
		super.setDirty(value);
		// Keeps the delegate's dirty flag in step with this wrapper's.
		if (delegate != null) {
			delegate.setDirty(value);
		}
	}

	public Map<String, Fragment> getTemplateFragmentsMap() {
		if (delegate != null)
			return delegate.getTemplateFragmentsMap();
		else
			return new HashMap<String, Fragment>();
	}

	public ConfigFileImpl.FragmentsMap getXMLFragmentsFromTemplate(String fragmentRef) {
		if (delegate != null) {
			return delegate.getXMLFragmentsFromTemplate(fragmentRef);
		}
		
		return null;
	}
	public void addStatusChangeListener(StatusChangeSupport.CanigoOperationStatusListener<ConfigFile> listener) {
		// Without a delegate the listener is silently dropped.
		if (delegate != null) {
			delegate.addStatusChangeListener(listener);
		}
	}

	public void removeStatusChangeListener(
			StatusChangeSupport.CanigoOperationStatusListener<ConfigFile> listener) {
		if (delegate != null) {
			delegate.removeStatusChangeListener(listener);
		}
	}

	public ConfigFile getConfigFile() {
		// Returns itself.
		return this;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
}
