package com.dorvavan.innovacio.canigo.plugin;

import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;

import java.util.Map;
import java.util.Properties;

import org.example.canigoSchema.Fragment;

/**
 * Interface per per tenir una forma de resoldre aquelles classes que tenen referencies a un
 * projecte i fragments d'un template/plantilla.
 * Les classes extretes XMLFragment es mantenen amb una classe interna: {@link ConfigFileImpl.FragmentsMap}.
 *
 */
public interface HasTemplateFragments {
	/**
	 * Els fragments del projecte
	 * @return
	 */
	public ConfigFileImpl.FragmentsMap getFragments();

	/**
	 *
	 * @param fragmentRef el nom del fragment del que vols la referéncia
	 * @param id per identificar el nou fragment
	 * @return new Fragment
	 */
	XMLFragment nouFragment(String fragmentRef, String id);


	/**
	 * mapa amb els fragments del template principal
	 * @return
	 */
	Map<String, Fragment> getTemplateFragmentsMap();

	/**
	 * The file that owns the fragments. FragmentWrapper falls back to it when no fragment is
	 * associated, and casts it to ConfigFileImpl when it builds an unregistered fragment.
	 */
	ConfigFile getConfigFile();

	/**
	 * Permet obtenir tots els fragments que estan asociats al fragment d'una template (<fragment-ref>).
	 *
	 * @param fragmentRef
	 * @return
	 */
	public ConfigFileImpl.FragmentsMap getXMLFragmentsFromTemplate(String fragmentRef);

	/**
	 * Las propietats del HasTemplateFragment
	 *
	 * @return
	 */
	public Properties getProperties();

}
