/*
 * Ties a template fragment reference name to an optional concrete XMLFragment and to an owner
 * implementing HasTemplateFragments, and exposes that fragment's properties as PropertyWrapper
 * objects. Associating a fragment rewraps its properties, and clearing the association removes the
 * old fragment from the owner's fragments. The nou methods build a fragment through the owner when
 * the reference is in the template map, or from the local Fragment otherwise, and then copy each
 * non-null default value into its property. getFragment and getConfigFile use the associated
 * fragment first and fall back to the owner.
 */
package com.dorvavan.innovacio.canigo.plugin;

import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;

import java.util.Collection;

import org.example.canigoSchema.Fragment;

public class FragmentWrapper {
	/**
	 * Key looked up in the owner's template fragments map; the constructor asserts it is non-null.
	 */
	private String fragmentRef = null;
	/**
	 * Marked transient, so Java serialization skips it.
	 */
	private transient XMLFragment associatedFragment = null;
	/**
	 * Wrapped properties of associatedFragment, rebuilt on each non-null association and set to
	 * null when the association is cleared.
	 */
	private Collection<PropertyWrapper> references = null;

	private String id;
	/**
	 * Fallback definition, used when no associated fragment supplies one and by nou when
	 * fragmentRef is not in the template map.
	 */
	private Fragment fragment;
	private HasTemplateFragments hasTemplateFragments;

	public FragmentWrapper(String fragmentRef, HasTemplateFragments hasTemplateFragments) {
		assert (fragmentRef != null);

		this.fragmentRef = fragmentRef;
		this.hasTemplateFragments = hasTemplateFragments;
	}

	public String getFragmentRef() {
		return fragmentRef;
	}

	public void setFragmentRef(String fragmentRef) {
		this.fragmentRef = fragmentRef;
	}

	public XMLFragment getAssociatedFragment() {
		return associatedFragment;
	}

	public void setAssociatedFragment(XMLFragment associatedFragment) {
		// In this branch the previous fragment stays registered with the owner; only references is
		// replaced.
		if (associatedFragment != null) {
			references = SytaVikUtils.wrapProperties(associatedFragment);
		}
		else {
			// Clearing detaches the previously associated fragment from the owner's fragments.
			if (this.associatedFragment != null) {
				hasTemplateFragments.getFragments().remove(this.associatedFragment);
			}
			this.references = null;
		}
		// Assigned last so the removal above still sees the previous fragment.
		this.associatedFragment = associatedFragment;
	}


	/**
	 * Referencies del template configfile d'aquest xmlConfigIml
	 * @return
	 */
	public Collection<PropertyWrapper> getReferences() {
		return references;
	}

	public void setReferences(Collection<PropertyWrapper> references) {
		this.references = references;
	}

	public String getId() {
		if (id == null) {
			id = "tmp_" + System.currentTimeMillis();
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ConfigFile getConfigFile() {
		if (associatedFragment != null) {
			return associatedFragment.getConfigFileImpl();
		}
		else {
			return hasTemplateFragments.getConfigFile();
		}
	}

	public Fragment getFragment() {
		// Resolution order: the associated fragment's definition, then the template map entry for
		// fragmentRef (only while no local fragment is set and an owner exists), then the local
		// fragment field.
		if (associatedFragment != null && associatedFragment.getFragment() != null) {
			return associatedFragment.getFragment();
		}
		else
			if (fragment == null && hasTemplateFragments != null) {
				return hasTemplateFragments.getTemplateFragmentsMap().get(fragmentRef);
			}
			else {
				return fragment;
			}
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Reuses an existing id, so repeated calls create fragments with the same id.
	 */
	public XMLFragment nou() {
		if (id == null)
			id = "tmp_" + System.currentTimeMillis();
		return nou(id);
	}

	public XMLFragment nou(String nouId) {
		assert (hasTemplateFragments != null && nouId != null);

		if (hasTemplateFragments.getTemplateFragmentsMap().containsKey(fragmentRef)) {
			XMLFragment nouFragment = hasTemplateFragments.nouFragment(fragmentRef, nouId);
			// Associating first repopulates references, so the loop below applies defaults to the
			// new fragment's properties through setValue.
			setAssociatedFragment(nouFragment);
			for (PropertyWrapper propertyWrapper : references) {
				if (propertyWrapper.getDefaultValue() != null)
					propertyWrapper.setValue(propertyWrapper.getDefaultValue());
			}
			// Only this branch registers the new fragment with the owner.
			hasTemplateFragments.getFragments().put(nouFragment);

			return nouFragment;
		}
		else {
			// Built from the local fragment field with an empty second argument; the owner's
			// config file must be a ConfigFileImpl for the cast to succeed.
			XMLFragment nouFragment = new XMLFragment((ConfigFileImpl)hasTemplateFragments.getConfigFile(), "", fragment, nouId);
			setAssociatedFragment(nouFragment);
			for (PropertyWrapper propertyWrapper : references) {
				if (propertyWrapper.getDefaultValue() != null)
					propertyWrapper.setValue(propertyWrapper.getDefaultValue());
			}
			return nouFragment;
		}
	}

	public XMLFragment nouDesconnectat() {
		// Creates the fragment with a fresh timestamp id, then unregisters it from the owner while
		// leaving it associated with this wrapper.
		XMLFragment tmp = nou("tmp_" + System.currentTimeMillis());
		if (tmp != null) {
			hasTemplateFragments.getFragments().remove(tmp);
		}
		return tmp;
	}

	public void remove(XMLFragment fragment) {
		hasTemplateFragments.getFragments().remove(fragment);
	}

	public Collection<PropertyWrapper> getInitialValues() {
		// Es crea un xmlFragment temporal, que només existeix en aquest moment, es wrapeja i es destrueix
		String nouId = "tmp_" + System.currentTimeMillis();
		// Uses getConfigFile rather than the owner directly, and does not apply default values,
		// unlike nou.
		XMLFragment nouFragment = getConfigFile().nouFragment(fragmentRef, nouId);
		getConfigFile().getFragments().remove(nouFragment);
		return SytaVikUtils.wrapProperties(nouFragment);
	}

}
