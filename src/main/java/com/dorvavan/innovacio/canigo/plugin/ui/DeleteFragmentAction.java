/*
 * Base delete action for XML fragments in a master-detail block; subclasses choose which fragment
 * getElement returns. This class wraps the fragment's properties for display and describes it for
 * the log by its actual fragment path. It deletes the fragment by removing its id from the
 * template's fragments map. setFragmentsDelTemplate can replace that map, so a removal acts on
 * whichever map is current.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;

import java.util.Collection;

import org.eclipse.jface.resource.ImageDescriptor;
import org.example.canigoSchema.Fragment;

public abstract class DeleteFragmentAction<E> extends AbstractDeleteAction<XMLFragment, E> {

	private Fragment templateFragment;
	private ConfigFileImpl.FragmentsMap fragmentsDelTemplate;

	
    public DeleteFragmentAction(final AbstractCanigoFormPage form, String text, 
			ImageDescriptor image, final ConfigFileImpl.FragmentsMap fragmentsDelTemplate, 
			final ConfigFile configFile, final Fragment templateFragment, 
			GenericMasterDetailBlock<E> masterDetailsBlock) 
    {
		super(form, text, image, configFile, masterDetailsBlock);
		this.templateFragment = templateFragment;
		this.fragmentsDelTemplate = fragmentsDelTemplate;
	}
	
	@Override
	public abstract XMLFragment getElement();
	
    @Override
    public Collection<PropertyWrapper> wrapProperties(XMLFragment fragment)
	{
		return SytaVikUtils.wrapProperties(fragment);
	}

	@Override
	public void removeElement(XMLFragment fragment) {
		// The map must be keyed by fragment id, because removal uses the id rather than the
		// fragment object.
		this.fragmentsDelTemplate.remove(fragment.getId());
		
	}
	
	@Override
	public String descriuPelLog(XMLFragment fragment) {
		return fragment.getActualFragmentPath();
	}
	
	public ConfigFileImpl.FragmentsMap getFragmentsDelTemplate() {
		return fragmentsDelTemplate;
	}

	public void setFragmentsDelTemplate(ConfigFileImpl.FragmentsMap fragmentsDelTemplate) {
		this.fragmentsDelTemplate = fragmentsDelTemplate;
	}	

	
	

}
