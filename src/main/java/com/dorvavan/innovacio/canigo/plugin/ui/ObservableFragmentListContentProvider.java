/*
 * Supplies a viewer's elements exactly as the observable-list base class does. It also carries the
 * form page, fragment wrapper and lookup fragment type given at construction, so code holding the
 * provider can read them back through the getters.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.FragmentWrapper;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.example.canigoSchema.LookupFragmentType;

public class ObservableFragmentListContentProvider extends
		ObservableListContentProvider {

	private AbstractCanigoFormPage page;
	private FragmentWrapper fragmentWrapper;
	private LookupFragmentType lookupFragmentType;

	public AbstractCanigoFormPage getPage() {
		return page;
	}

	public FragmentWrapper getFragmentWrapper() {
		return fragmentWrapper;
	}

	public LookupFragmentType getLookupFragmentType() {
		return lookupFragmentType;
	}

	public ObservableFragmentListContentProvider(AbstractCanigoFormPage page,
			FragmentWrapper fragmentWrapper, LookupFragmentType lookupFragmentType ) {
		this.page = page;
		this.fragmentWrapper = fragmentWrapper;
		this.lookupFragmentType = lookupFragmentType;
	}

	public Object[] getElements(Object inputElement) {

		// No filtering takes place; the elements come straight from the superclass.
		return super.getElements(inputElement);
	}

}
