package com.dorvavan.innovacio.canigo.plugin;

import com.dorvavan.innovacio.canigo.CanigoProperties;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.VariablesType;

/**
 * Config file of a service. CanigoServiceOperation calls write, writeIfDirty and delete on it.
 */
public interface ConfigFile extends PropertyChangeListener, HasTemplateFragments {
	
	/**
	 * retorna el fitxer on va el fitxer de configuracio.
	 * @return
	 */
	public File getFitxerFile();

	/**
	 * Retorna la llista de variables.
	 * @return
	 */
	public VariablesType getVariables();

	/**
	 * Fills the variables from doc into canigoProperties.
	 */
	public void setProperties(VariablesType variables, Object doc, CanigoProperties canigoProperties);
	
	/**
	 * Reads the variables from doc into canigoProperties.
	 */
	public void readProperties(VariablesType variables, Object doc, CanigoProperties canigoProperties);

	/**
	 * Assigna una propietat d'un fragment.
	 * @param xmlFragmentName
	 * @param key
	 * @param value
	 */
	public void setFragmentProperty(String xmlFragmentName, String key, String value);
	
	/**
	 * retorna el valor d'una propietat
	 * @param key
	 * @return
	 */
	public String getProperty(String key);
	
	/**
	 * Assigna el valor d'una propietat
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value);


	/**
	 * Retorna les properties.
	 * @return
	 */
	public CanigoProperties getProperties();
	
	/**
	 * Escriu el fitxer de configuracio.
	 */
	public void write();

	/**
	 * Esborra el fitxer de configuracio.
	 */
	public void delete();

	/**
	 * Esborrar un fragment d'un collection.
	 * 
	 * @param xmlFragment
	 */
	public void removeFragment(XMLFragment xmlFragment);

	/**
	 * Retorna la llista de fragments amb les propietats per defecte.
	 * @return
	 */
	public Collection<Fragment> getTemplateFragments();
	
	public String getFilename();

	public void addPropertyInvalidatedListener(PropertyInvalidationListener l);

	public void invalidate();

	public Map.Entry<Object, Object> getPropertyEntry(String key);

	/**
	 * Used by the MANTENIR operation, while GENERAR calls write.
	 */
	public void writeIfDirty();

	public ConfigFileImpl.FragmentsMap getXMLFragmentsFromTemplate(String templateName);

	public void setDirty(boolean isDirty);

	public boolean isDirty();

	/**
	 * Invalidation listener tied to the property key returned by getKey.
	 */
	public interface PropertyInvalidationListener extends PropertyChangeListener {
		String getKey();
	}
	
}
