/*
 * Wraps one instance of a fragment template from a config file: the constructor fills a
 * CanigoProperties bag with one entry per named template variable, works out the identifier value
 * and indexes the nested templates by name. Child instances sit in a FragmentsMap, and nouFragment
 * creates a child from a nested or file-wide template and links it back as its parent.
 * propertyChange keeps the cached id in step when the id attribute's entry changes and hands every
 * event on to the owning ConfigFileImpl. getActualFragmentPath walks the parent links to build a
 * readable location string.
 */
package com.dorvavan.innovacio.canigo.plugin;

import com.dorvavan.innovacio.canigo.CanigoProperties;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl.FragmentsMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.VariableType;
import org.w3c.dom.Node;

public class XMLFragment implements PropertyChangeListener, HasTemplateFragments { 
	private final ConfigFileImpl configFileImpl;
	private CanigoProperties props;

	private String path;
	private Fragment fragment;
	private String id;
	private XMLFragment parentFragment;
	
	public XMLFragment getParentFragment() {
		return parentFragment;
	}
	public void setParentFragment(XMLFragment parentFragment) {
		this.parentFragment = parentFragment;
	}
	private String idPropertyName = null;

	private boolean saveable = true;

	private Map<String, Fragment> templateFragments = new HashMap<String, Fragment>();
	private FragmentsMap fragments = new FragmentsMap();
	public CanigoProperties getProperties() {
		return props;
	}
	public String getPath() {
		return path;
	}
	public Fragment getFragment() {
		return fragment;
	}

	public XMLFragment(ConfigFileImpl configFileImpl, String path, Fragment fragment, String id) {
		this.configFileImpl = configFileImpl;
		this.path = path;
		this.fragment = fragment;
		this.id = id;
		
		props = new CanigoProperties(this);
		
		// Holds the last variable treated as the identifier, so the forced-suffix step below knows
		// which property to rewrite.
		VariableType idVariable = null;
		if (fragment.getVariables() != null)
		for (VariableType variable : fragment.getVariables().getVariableArray()) {
			if (variable.getNom() != null) {
				// A variable counts as the identifier when it is flagged or when its name matches
				// the id attribute. getIdAttribute reads this.fragment, so the field must be
				// assigned before this loop.
				if (variable.getIsIdentifier() || getIdAttribute().equals(variable.getNom())) {
					idVariable = variable;
					// The chained assignment updates both the local id, used for the property
					// value below, and the field that getId falls back on.
					if (id == null) {
						if (variable.getDefaultValue() != null )
							id = this.id = variable.getDefaultValue();
					}
					if (id == null) {
						props.setProperty(variable.getNom(), "");
						
					} else {
						props.setProperty(variable.getNom(), id);
					}
				} else {
					props.setProperty(variable.getNom(), "");
				}
				// Only a flagged variable sets idPropertyName, so a variable matched just by name
				// never makes getId read from props.
				if (variable.getIsIdentifier()) {
					idPropertyName = variable.getNom();
				}
			}
		}
		// Keyed by template name, so a later nested template with a repeated name replaces the
		// earlier one.
		if (fragment.getFragments() != null) {
			for (Fragment f : fragment.getFragments().getFragmentArray()) {
				templateFragments.put(f.getNom(), f);
			}
		}
		// The suffix is added only once: id "foo" with suffix ".do" becomes "foo.do", while
		// "foo.do" stays as it is. A fragment without an id keeps the empty value.
		if (idVariable != null && idVariable.getForcedSuffix() != null && this.id != null) {
			String forcedSuffix = idVariable.getForcedSuffix();
			if (!this.id.endsWith(forcedSuffix)) {
				this.id = this.id + forcedSuffix;
			}
			props.setProperty(idVariable.getNom(), this.id);
		}
	}

	public void append() {
		configFileImpl.append(this);
	}
	/**
	 * Prefers the live property value of the flagged identifier. For example, with a flagged
	 * variable "name" set to "x" it returns "x", whatever the cached id is; otherwise it returns
	 * the cached id, which may be null.
	 */
	public String getId() {
		if (idPropertyName != null) {
			if (props.containsKey(idPropertyName)) {
				if (props.get(idPropertyName) != null) {
					return props.getProperty(idPropertyName);
				}
			}
		}
		return id;
	}
	/**
	 * Falls back to "id" when the template names no id attribute.
	 */
	public String getIdAttribute() {
		if (getFragment() != null && getFragment().getIdAttribute() != null) {
			return getFragment().getIdAttribute();
		}
		return "id";
	}
	@Override
	public String toString() {
		return getId();
	}
	public ConfigFileImpl getConfigFileImpl() {
		return configFileImpl;
	}
	public FragmentsMap getFragments() {
		return fragments;
	}
	/**
	 * Builds a new map on each call, holding the children whose template name equals templateId.
	 */
	public FragmentsMap getFragments(String templateId) {
		FragmentsMap selectFragments = new FragmentsMap();

		for (XMLFragment child : fragments.values()) {
			if (child.getFragment().getNom().equals(templateId)) {
				selectFragments.put(child);
			}
		}
		return selectFragments;
	}
	
	
	/**
	 * Nested templates are searched first, and if several share the name the last one wins; the
	 * config file's template map is the fallback. The new fragment only gets this one as its
	 * parent and is not put into fragments here. A null parent path becomes "".
	 */
	public XMLFragment nouFragment(String fragmentTemplateId, String id) {
		XMLFragment res = null;
		if (fragment != null && fragment.getFragments() != null) {
			Fragment[] fragmentTemplates = fragment.getFragments().getFragmentArray();
			for (Fragment template : fragmentTemplates) {
				if (fragmentTemplateId.equals(template.getNom())) {
					res = new XMLFragment(configFileImpl, template.getParentPath()!=null? template.getParentPath() : "", template, id);
					res.setParentFragment(this);
				}
			}
		}
		if (res == null && getConfigFileImpl().getTemplateFragmentsMap().containsKey(fragmentTemplateId)) {
			Fragment template = getConfigFileImpl().getTemplateFragmentsMap().get(fragmentTemplateId);
			res = new XMLFragment(configFileImpl, template.getParentPath() != null?template.getParentPath():"", template, id);
			res.setParentFragment(this);				
		}
		if (res == null) {
			// An unknown template id fails with a RuntimeException instead of returning null.
			throw new RuntimeException("No existeix el fragment " + fragmentTemplateId);
		}
		return res;
	}
	/**
	 * Parses this fragment's XML content, extracts the fragments that match the nested templates
	 * and returns the template of the first extracted fragment named templateId. It returns null
	 * when there are no nested templates or no match.
	 */
	public Fragment getFragmentTemplate(String templateId) {
		if (fragment.getFragments() == null) return null;
		Node parent = configFileImpl.convertToNode(fragment.getXmlContent().xmlText());
		
		Fragment[] originalFragments = fragment.getFragments().getFragmentArray();
		FragmentsMap tmpFragmentsMap = new FragmentsMap();
		configFileImpl.extractFragments(parent,	originalFragments, "", tmpFragmentsMap);

		FragmentsMap tmpTemplateFragmentsMap = new FragmentsMap();
		
		for (XMLFragment f : tmpFragmentsMap.values()) {
			if (f.getFragment().getNom().equals(templateId)) {
				return f.getFragment();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the declared nested templates together with the templates of fragments found in the
	 * XML content; the HashSet drops duplicates and leaves the order undefined.
	 */
	public Fragment[] getFragmentTemplates() {
        Set<Fragment> res = new HashSet<Fragment>();

		Node parent = configFileImpl.convertToNode(fragment.getXmlContent().xmlText());
		if (fragment.getFragments() != null) {
			Fragment[] templates = fragment.getFragments().getFragmentArray();
			for (Fragment template : templates) {
				res.add(template);
			}			
			
			FragmentsMap tmpFragmentsMap = new FragmentsMap();
			configFileImpl.extractFragments(parent,	templates, "", tmpFragmentsMap);
			FragmentsMap tmpTemplateFragmentsMap = new FragmentsMap();
			
			for (XMLFragment f : tmpFragmentsMap.values()) {
				res.add(f.getFragment());
			}
		}
		return res.toArray(new Fragment[res.size()]);
	}
	/**
	 * Collects the children whose template equals the one registered under fragmentTemplateId, and
	 * gives an empty map when that id is unknown.
	 */
	public FragmentsMap getXMLFragmentsFromTemplate(String fragmentTemplateId) {
		Map<String, Fragment> templatesMap = getTemplateFragmentsMap();
		FragmentsMap res = new FragmentsMap();
		if (templatesMap.containsKey(fragmentTemplateId)) {
			for (XMLFragment frag : getFragments().values()) {
				if (frag.getFragment().equals(templatesMap.get(fragmentTemplateId))) {
					res.put(frag);
				}
			}
			return res;
		} else {
			return res;
		}
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		// Only "value" events from a map entry whose key is the id attribute update the cached id;
		// every event is still forwarded below.
		if (evt.getPropertyName().equals("value") && evt.getSource() instanceof Map.Entry) {
			Map.Entry source = (Map.Entry) evt.getSource();
			if (source.getKey().equals(getIdAttribute())) {
				this.id = (String) evt.getNewValue();
			}
		}
		configFileImpl.propertyChange(evt);
	}
	public Map<String, Fragment> getTemplateFragmentsMap() {
		return templateFragments;
	}
	/**
	 * Pushes "nom['id']" for each ancestor and, at the root, the file name, so popping gives root
	 * first. For example, file "beans.xml", parent "bean" with id "a" and child "property" with id
	 * "b" give "beans.xml/bean['a']/property['b']/", always with a trailing slash.
	 */
	public static String getActualFragmentPath(XMLFragment fragment) {
		StringBuffer res = new StringBuffer();
		XMLFragment tmpFragment = fragment;
		Stack<String> stack = new Stack<String>();
		while (tmpFragment != null) {
			stack.push(tmpFragment.getFragment().getNom() + "['" + tmpFragment.getId() + "']");
			if (tmpFragment.getParentFragment() == null) {
				stack.push(tmpFragment.getConfigFileImpl().getFilename());
			}
			tmpFragment = tmpFragment.getParentFragment();
		}
		while (!stack.isEmpty()) {
			res.append(stack.pop());
			res.append("/");
		}
		return res.toString();
	}
	public String getActualFragmentPath() {
		return getActualFragmentPath(this);
	}
	public ConfigFile getConfigFile() {
		return this.configFileImpl;
	}
	public boolean isSaveable() {
		return saveable;
	}
	public void setSaveable(boolean saveable) {
		this.saveable = saveable;
	}

}
