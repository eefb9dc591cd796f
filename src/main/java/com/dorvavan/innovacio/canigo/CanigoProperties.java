/*
 * Extends Properties so a property set remembers the ConfigFile it belongs to and, optionally, the
 * XMLFragment it was read from. entrySet hands out PropEntry wrappers, and since PropEntry is an
 * inner class each wrapper reads the enclosing object's fragment and configFile to build a path
 * for its key.
 */
package com.dorvavan.innovacio.canigo;

import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CanigoProperties extends Properties{
	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		// A fresh set of wrappers: setValue on an entry writes through to this map, but adding to
		// or removing from the set leaves the map unchanged.
		Set<Map.Entry<Object, Object>> result = new HashSet<Map.Entry<Object, Object>>();
		for(Map.Entry<Object, Object> entry : super.entrySet()){
			result.add(new PropEntry(entry));
		}
		return result;
	}
	
	public class PropEntry implements Map.Entry<Object, Object>{
		private Map.Entry<Object, Object> delegate;
		
		public Object getKey() {
			return delegate.getKey();
		}
		public Object getValue() {
			return delegate.getValue();
		}
		public Object setValue(Object value) {
			return delegate.setValue(value);
		}
		
		/**
		 * @return the fragment
		 */
		public XMLFragment getFragment() {
			return fragment;
		}
		
		public ConfigFile getConfigFile(){
			return configFile;
		}
		
		/**
		 * Uses the fragment's actual path, or the file name when there is no fragment or that path
		 * is empty, then appends the key after one slash: path "a/b" or "a/b/" with key "x" both
		 * give "a/b/x".
		 */
		public String getPropertyPath(){
			String fragmentPath="";
			if(fragment!=null){
				fragmentPath=fragment.getActualFragmentPath();	
			}
			if(fragmentPath.length()==0){
				fragmentPath+=configFile.getFilename();				
			}
			return fragmentPath+(fragmentPath.endsWith("/")?"":"/")+getKey();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// With no delegate, falls back to Object's identity string.
			return delegate!=null?delegate.toString():super.toString();
		}
		
		public PropEntry(Map.Entry<Object, Object> delegate){
			this.delegate = delegate;
		}
	}
	
	/**
	 * The fragment.
	 */
	private XMLFragment fragment;
	/**
	 * The file.
	 */
	private ConfigFile configFile;
	
	protected CanigoProperties(ConfigFile configFile, XMLFragment fragment){
		this.configFile = configFile;
		this.fragment = fragment;
	}
	
	
	/**
	 * Crea l'objecte amb el {@link ConfigFile} passat.
	 * @param configFile
	 */
	public CanigoProperties(ConfigFile configFile){
		this(configFile,null);
	}
	
	/**
	 * Crea l'objecte CanigoProperties amb el {@link XMLFragment} passat.
	 * @param fragment
	 */
	public CanigoProperties(XMLFragment fragment){
		// Needs a non-null fragment, from which the owning config file is taken.
		this(fragment.getConfigFileImpl(),fragment);
	}
}
