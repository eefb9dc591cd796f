/*
 * Backs an action that confirms and carries out the deletion of one element through a single-page
 * wizard. While the page is built, the element is read through getElement, its property wrappers
 * are shown as labelled text fields, and any XML fragments attached to those properties are
 * gathered into a set shared with the wizard. On finish, the element is removed through
 * removeElement, each gathered fragment is removed from the fragment list of its own config file,
 * the set is emptied and the master/detail block is refreshed. run empties the set before every
 * new wizard, so fragments from a cancelled dialog never carry over.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public abstract class AbstractDeleteAction<E, F> extends Action {
    private final AbstractCanigoFormPage defaultServiceCanigoFormPage;
    protected ConfigFile configFile;
    protected final GenericMasterDetailBlock<F> masterDetailsBlock;
    /**
     * Filled while the page control is created and emptied on finish and at the start of run; as a
     * set, a fragment referenced by several properties is removed only once.
     */
    private Set<XMLFragment> associatedFragments = new HashSet<XMLFragment>();
    /**
     * Set when the page control is created, so performFinish deletes the element that getElement
     * returned at that moment, not a later selection.
     */
    protected E element;
    protected Logger logger = Logger.getLogger(AbstractDeleteAction.class.getName());

    public AbstractDeleteAction(AbstractCanigoFormPage defaultServiceCanigoFormPage, String text, ImageDescriptor image, ConfigFile configFile, GenericMasterDetailBlock<F> masterDetailsBlock) {
        super(text, image);
        this.defaultServiceCanigoFormPage = defaultServiceCanigoFormPage;
        this.configFile = configFile;
        this.masterDetailsBlock = masterDetailsBlock;
    }

    /**
     * Inner confirmation wizard, distinct from the package-level AddFragmentWizard. It has a
     * single page and only deletes.
     */
    class DeleteElementWizard extends Wizard {

        Text identificador;

        public DeleteElementWizard() {
            setNeedsProgressMonitor(true);
        }

        @Override
        public boolean canFinish() {
            return super.canFinish();
        }

        public void createPageControls(Composite pageContainer) {
        }

        @Override
        public void addPages() {
            // The wizard has exactly this one page, with an empty page name.
            addPage(new WizardPage("") {

                private Composite container;

                public void createControl(Composite parent) {
                    container = new Composite(parent, SWT.NONE);
                    container.setLayout(new GridLayout());

                    setControl(container);

                    // performFinish relies on this assignment, so the page control must have been
                    // created before Finish is pressed.
                    element = getElement();

                    FormToolkit toolkit = new FormToolkit(container
                            .getDisplay());
                    // The toolkit owns SWT resources, so it is disposed together with the
                    // container that hosts the form.
                    container.addDisposeListener(e -> toolkit.dispose());
                    ScrolledForm sform = toolkit.createScrolledForm(container);
                    sform.setLayoutData(new GridData(GridData.FILL_BOTH));
                    ManagedForm mform = new ManagedForm(toolkit, sform);
                    ScrolledForm form = mform.getForm();

                    form.setText("Esborrar");

                    Composite body = form.getBody();

                    GridLayout gridLayout = new GridLayout(1, true);
                    gridLayout.horizontalSpacing = 7;
                    body.setLayout(gridLayout);

                    // One binding context is shared by every text field the section creates for
                    // the element's properties.
                    final DataBindingContext bindingContext = new DataBindingContext();

                    defaultServiceCanigoFormPage.createSection(mform.getToolkit(), body, "Esborrar", new AbstractCanigoFormPage.SectionDefinition() {
                        public void defineSection(Section toBeDefined, Composite sectionComposite) {
                            Collection<PropertyWrapper> propWrappers = wrapProperties(element);
                            for (PropertyWrapper propertyWrapper : propWrappers) {
                                AbstractCanigoFormPage.addLabelAndText(defaultServiceCanigoFormPage, mform.getToolkit(), sectionComposite, bindingContext, propertyWrapper.getKey(), propertyWrapper, "value", defaultServiceCanigoFormPage);
                                // Only properties backed by a fragment wrapper that has an
                                // associated fragment add a fragment to delete; plain properties
                                // add nothing.
                                if (propertyWrapper.getFragmentWrapper() != null && propertyWrapper.getFragmentWrapper().getAssociatedFragment() != null) {
                                    associatedFragments.add(propertyWrapper.getFragmentWrapper().getAssociatedFragment());
                                }
                            }

                        }
                    });
                    mform.getToolkit().paintBordersFor(body);

                }

                @Override
                public IWizardPage getPreviousPage() {
                    // Returning null hides any way back, since the page stands alone.
                    return null;
                }
            });
        }

        @Override
        public boolean performFinish() {

            // The description is built only when FINER logging is on and there is an element to
            // describe.
            if (logger.isLoggable(Level.FINER) && element != null) {
                logger.finer("Esborrat el fragment " + descriuPelLog(element));
            }
            // The element is removed before its associated fragments.
            removeElement(element);
            for (XMLFragment fragmentAssociat : associatedFragments) {
                // Each fragment is removed from the fragment list of the config file it reports
                // through getConfigFileImpl, which may differ from this action's configFile.
                fragmentAssociat.getConfigFileImpl().getFragments().remove(fragmentAssociat);
                if (logger.isLoggable(Level.FINER) && element != null) {
                    logger.finer("Esborrat el fragment associat" + fragmentAssociat.getActualFragmentPath());
                }

            }
            // Emptied so that a later deletion starts without fragments from this one.
            associatedFragments.clear();

            if (masterDetailsBlock != null) {
                masterDetailsBlock.refresh();
            }
            return true;

        }
    }

    @Override
    public void run() {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // A new wizard is built on each run, so getElement is read again every time, and the
        // fragments of a cancelled run are forgotten.
        associatedFragments.clear();
        DeleteElementWizard wizard = new DeleteElementWizard();
        WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.open();

    }

    /**
     * Gives the wrappers shown on the confirmation page; those with an associated fragment decide
     * which fragments are deleted as well.
     */
    public abstract Collection<PropertyWrapper> wrapProperties(E element);
    public abstract E getElement();
    public abstract void removeElement(E selected);
    /**
     * Text used only in the FINER log line that records the deletion.
     */
    public abstract String descriuPelLog(E selected);

}
