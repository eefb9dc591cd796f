/*
 * Specialises the add action to XML fragments built from one template fragment. nouElement asks
 * the config file for a fragment named after the template and removes it from the config file's
 * fragment list straight away, so nothing is registered there while the wizard is open.
 * addElement, reached only when the wizard finishes, puts the fragment into fragmentsDelTemplate
 * under its id; initialize does nothing, and the wizard's properties come from
 * SytaVikUtils.wrapProperties.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;

import java.util.Collection;
import java.util.logging.Level;

import org.eclipse.jface.resource.ImageDescriptor;
import org.example.canigoSchema.Fragment;

@SuppressWarnings("unchecked")
public class AddFragmentAction<E> extends AbstractAddAction<XMLFragment, E> {

    private Fragment templateFragment;
    /**
     * The collection new fragments go into; since a setter can replace it, addElement uses
     * whichever collection is current when the wizard finishes.
     */
    private ConfigFileImpl.FragmentsMap fragmentsDelTemplate;

    public AddFragmentAction(AbstractCanigoFormPage defaultServiceCanigoFormPage, String text, ImageDescriptor image, ConfigFileImpl.FragmentsMap fragmentsDelTemplate, ConfigFile configFile, Fragment templateFragment, GenericMasterDetailBlock<E> masterDetailsBlock) {
        super(defaultServiceCanigoFormPage, text, image, configFile, masterDetailsBlock);
        this.templateFragment = templateFragment;
        this.fragmentsDelTemplate = fragmentsDelTemplate;
    }

    /**
     * Afegeix un fragment al FragmentsMap
     * @param fragment
     */
    protected void addFragment(XMLFragment fragment) {
        fragmentsDelTemplate.put(fragment.getId(), fragment);
    }

    /**
     * Crea un nou fragment a partir del template, però no l'afegeix al projecte.
     * @return
     */
    public XMLFragment nouFragment(String nom) {
        // Removing the result from configFile's fragment list keeps the new fragment out of the
        // config file, so cancelling the wizard leaves that list as it was.
        XMLFragment result = configFile.nouFragment(templateFragment.getNom(), nom);
        configFile.getFragments().remove(result);
        return result;
    }

    /**
     * @see com.dorvavan.innovacio.canigo.plugin.ui.AbstractAddAction#initialize(java.lang.Object)
     */
    @Override
    public void initialize(XMLFragment nouElement) {
    }

    /**
     * @see com.dorvavan.innovacio.canigo.plugin.ui.AbstractAddAction#nouElement(java.lang.String)
     */
    @Override
    public XMLFragment nouElement(String nom) {
        XMLFragment nouFragment = nouFragment(nom);
        // The null check avoids reading the path of a fragment that configFile could not create.
        if (logger.isLoggable(Level.FINER) && nouFragment != null) {
            logger.finer("Creat nou fragment " + nouFragment.getActualFragmentPath());
        }
        return nouFragment;
    }

    /**
     * @see com.dorvavan.innovacio.canigo.plugin.ui.AbstractAddAction#wrapProperties(java.lang.Object)
     */
    @Override
    public Collection<PropertyWrapper> wrapProperties(XMLFragment nouElement) {
        return SytaVikUtils.wrapProperties(nouElement);
    }

    /**
     * @see com.dorvavan.innovacio.canigo.plugin.ui.AbstractAddAction#addElement(java.lang.Object)
     */
    @Override
    public void addElement(XMLFragment nouElement) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Afegit nou fragment " + nouElement.getActualFragmentPath());
        }
        addFragment(nouElement);
    }

    public ConfigFileImpl.FragmentsMap getFragmentsDelTemplate() {
        return fragmentsDelTemplate;
    }

    public void setFragmentsDelTemplate(ConfigFileImpl.FragmentsMap fragmentsDelTemplate) {
        this.fragmentsDelTemplate = fragmentsDelTemplate;
    }

}
