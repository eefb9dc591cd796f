/*
 * Backs a toolbar or menu action that opens a wizard dialog on the active workbench window's shell
 * to create one new element. The anonymous AddFragmentWizard forwards element creation,
 * initialization, property wrapping and adding to this action's abstract methods, so subclasses
 * supply only those four steps. When the wizard finishes, the master/detail block, if present, is
 * refreshed and the element last created is selected in it.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * E is the type of element the wizard creates; F is the item type of the master/detail block that
 * is refreshed afterwards.
 */
public abstract class AbstractAddAction<E, F> extends Action {
    private final AbstractCanigoFormPage defaultServiceCanigoFormPage;
    protected ConfigFile configFile;
    protected final GenericMasterDetailBlock<F> masterDetailsBlock;
    private Set<XMLFragment> associatedFragments = new HashSet<XMLFragment>();
    /**
     * Holds the element returned by the wizard's last nouElement call, so performFinish can select
     * it once the block has been refreshed.
     */
    protected E nouElement;
    protected Logger logger = Logger.getLogger(AbstractAddAction.class.getName());

    public AbstractAddAction(AbstractCanigoFormPage defaultServiceCanigoFormPage, String text, ImageDescriptor image, ConfigFile configFile, GenericMasterDetailBlock<F> masterDetailsBlock) {
        super(text, image);
        this.defaultServiceCanigoFormPage = defaultServiceCanigoFormPage;
        this.configFile = configFile;
        this.masterDetailsBlock = masterDetailsBlock;
    }

    @Override
    public void run() {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().
                getShell();
        // Each override calls through AbstractAddAction.this because the wizard's methods share
        // the outer names; an unqualified call such as addElement(nouElement) would call the
        // override itself and recurse.
        AddFragmentWizard<E> wizard = new AddFragmentWizard<E>(defaultServiceCanigoFormPage, null) {
            /**
             * @see com.dorvavan.innovacio.canigo.plugin.ui.AddFragmentWizard#addElement(java.lang.Object)
             */
            @Override
            public void addElement(E nouElement) {
                AbstractAddAction.this.addElement(nouElement);
            }

            /**
             * @see com.dorvavan.innovacio.canigo.plugin.ui.AddFragmentWizard#initialize(java.lang.Object)
             */
            @Override
            public void initialize(E nouElement) {
                AbstractAddAction.this.initialize(nouElement);
            }

            /**
             * @see com.dorvavan.innovacio.canigo.plugin.ui.AddFragmentWizard#getText()
             */
            @Override
            protected String getText() {
                // Action.getText returns the label passed to the constructor, so the wizard shows
                // the same text as the action.
                return AbstractAddAction.this.getText();
            }

            /**
             * @see com.dorvavan.innovacio.canigo.plugin.ui.AddFragmentWizard#nouElement(java.lang.String)
             */
            @Override
            public E nouElement(String nom) {
                // The created element is stored as well as returned, because performFinish below
                // needs it after the wizard has added it.
                nouElement = AbstractAddAction.this.nouElement(nom);
                return nouElement;
            }

            /**
             * @see com.dorvavan.innovacio.canigo.plugin.ui.AddFragmentWizard#wrapProperties(java.lang.Object)
             */
            @Override
            public Collection wrapProperties(E nouElement) {
                return AbstractAddAction.this.wrapProperties(nouElement);
            }

            /**
             * @see com.dorvavan.innovacio.canigo.plugin.ui.AddFragmentWizard#performFinish()
        */
            @Override
            public boolean performFinish() {
                // super.performFinish runs first so the element has been added before the refresh;
                // selecting before the refresh could target an item the viewer does not show yet.
                boolean result = super.performFinish();
                if (AbstractAddAction.this.masterDetailsBlock != null) {
                    AbstractAddAction.this.masterDetailsBlock.refresh();
                    AbstractAddAction.this.masterDetailsBlock.setSelection(nouElement);
                }
                return result;
            }

        };
        WizardDialog dialog = new WizardDialog(shell, wizard);
        // The dialog's return code is ignored; all changes happen inside performFinish.
        dialog.open();
    }

    /**
     * Retorna el nouElement creat a partir del nom
     * @param nom
     * @return
     */
    public abstract E nouElement(String nom);
    /**
     * Afegeix nouElement a la llista
     * @param nouElement
     */
    public abstract void addElement(E nouElement);

    /**
     * Inicialitzar el nouElement abans que es mostri per pantalla
     * @param nouElement
     */
    public abstract void initialize(E nouElement);

    /**
     * Supplies the property wrappers the wizard shows for the new element.
     */
    public abstract Collection<PropertyWrapper> wrapProperties(E nouElement);

}
