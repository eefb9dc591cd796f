/*
 * Builds one form section that lists the XML fragments of a single template fragment in a
 * master/details block, with Add and Delete toolbar actions acting on the same fragments map.
 * Selecting a row fills a details page with the fragment's properties, and any property that
 * points to a not yet loaded fragment is resolved by visiting every config file. For each
 * repeatable child template of the selected fragment, the details page nests a new section of this
 * same class and registers it as a child. refreshBlock then pushes the selected fragment down to
 * those children, so their lists and actions work on that fragment's children rather than on the
 * config file. defineSection must run before refresh(ConfigFile) or refresh(ConfigFile,
 * FragmentsMap), because both use the block or the actions it creates.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.FragmentWrapper;
import com.dorvavan.innovacio.canigo.plugin.HasTemplateFragments;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.RepetirType;

/**
 * Implements the page's section contract, so the page can build a section and hand it back to
 * defineSection.
 */
class FragmentSectionDefinition implements AbstractCanigoFormPage.SectionDefinition {

    /**
     * Acció d'afegir fragment fill
     *
     */
    protected class FragmentSectionAddFragmentAction extends
            AddFragmentAction<CanigoServiceOperation> {

        protected FragmentSectionAddFragmentAction(
                final AbstractCanigoFormPage defaultServiceCanigoFormPage,
                final String text, final ImageDescriptor image,
                final ConfigFileImpl.FragmentsMap fragmentsDelTemplate,
                final ConfigFile configFile,
                final Fragment templateFragment,
                final GenericMasterDetailBlock<CanigoServiceOperation> masterDetailsBlock) {
            super(defaultServiceCanigoFormPage, text, image,
                    fragmentsDelTemplate, configFile, templateFragment,
                    masterDetailsBlock);
        }

        /**
         * Inside a nested section, currentFragment is the parent fragment picked in the enclosing
         * section, so the new fragment is built as its child under this section's template name; a
         * top-level section, whose currentFragment stays null, falls back to the superclass.
         */
        public XMLFragment nouFragment(final String id) {
            XMLFragment xmlFragment;
            if (FragmentSectionDefinition.this.getCurrentFragment() != null) {
                xmlFragment = FragmentSectionDefinition.this.getCurrentFragment().nouFragment(
                        FragmentSectionDefinition.this.templateFragment.getNom(), id);
            } else {
                xmlFragment = super.nouFragment(id);
            }
            return xmlFragment;
        }

        /**
         * Adds under the parent fragment when nested and through the superclass otherwise, then
         * flags the fragment's own file, when it has one, and the page as dirty so the editor sees
         * unsaved changes.
         */
        protected void addFragment(final XMLFragment xmlFragment) {
            if (FragmentSectionDefinition.this.getCurrentFragment() != null) {
                FragmentSectionDefinition.this.getCurrentFragment().getFragments().put(xmlFragment.getId(),
                        xmlFragment);
            } else {
                super.addFragment(xmlFragment);
            }
            if (xmlFragment.getConfigFileImpl() != null) {
                xmlFragment.getConfigFileImpl().setDirty(true);
            }
            FragmentSectionDefinition.this.defaultServiceCanigoFormPage.setDirty(true);
        }
    }

    /**
     * Acció d'eliminar fragment fill
     *
     */
    protected class FragmentSectionDeleteFragmentAction extends
            DeleteFragmentAction<CanigoServiceOperation> {

        protected FragmentSectionDeleteFragmentAction(
                final AbstractCanigoFormPage defaultServiceCanigoFormPage,
                final String text, final ImageDescriptor image,
                final ConfigFileImpl.FragmentsMap fragmentsDelTemplate,
                final ConfigFile configFile, final Fragment templateFragment,
                final GenericMasterDetailBlock<CanigoServiceOperation> masterDetailsBlock) {
            super(defaultServiceCanigoFormPage, text, image,
                    fragmentsDelTemplate, configFile, templateFragment,
                    masterDetailsBlock);
        }

        /**
         * The element to delete is the row last selected in this section's details page, recorded
         * by FragmentSectionDetails.refresh.
         */
        public XMLFragment getElement() {
            return FragmentSectionDefinition.this.currentSubFragment;
        }

        /**
         * Dirty flags are set before any removal, and the key pairs the fragment's template with
         * its id so it matches the maps' keys. The fragment is taken out of the shown map and then
         * from its owner: the parent fragment when nested, otherwise the config file.
         */
        public void removeElement(XMLFragment selected) {
            selected.getConfigFileImpl().setDirty(true);
            FragmentSectionDefinition.this.defaultServiceCanigoFormPage.setDirty(true);
            ConfigFileImpl.FragmentsKey fk = new ConfigFileImpl.FragmentsKey(selected.getFragment(), selected.getId());
            if (FragmentSectionDefinition.this.fragmentsDelTemplate.containsKey(fk)) {
                FragmentSectionDefinition.this.fragmentsDelTemplate.remove(fk);
            }
            if (FragmentSectionDefinition.this.getCurrentFragment() != null) {
                if (FragmentSectionDefinition.this.getCurrentFragment().getFragments().containsKey(fk)) {
                    FragmentSectionDefinition.this.getCurrentFragment().getFragments().remove(fk);
                }
            } else {
                // Unqualified configFile here is the action's inherited field, kept in step by
                // refresh(ConfigFile); refresh(ConfigFile, FragmentsMap) changes only the
                // section's field, which is why the section's file is tried next.
                if (configFile.getFragments().containsKey(fk)) {
                    configFile.getFragments().remove(fk);
                    configFile.setDirty(true);
                } else {
                    if (FragmentSectionDefinition.this.configFile.getFragments().containsKey(fk)) {
                        FragmentSectionDefinition.this.configFile.getFragments().remove(fk);
                        FragmentSectionDefinition.this.configFile.setDirty(true);
                    }
                }
            }
        }
        
    }

    /**
     * Bloc Master/Details per un fragment
     *
     */
    protected final class FragmentSectionMDBlock extends
            GenericMasterDetailBlock<CanigoServiceOperation> {

        /**
         * Pàgina Detalls per un fragment
         *
         */
        private final class FragmentSectionDetails extends PropertiesDetailsPage {

            private FragmentSectionDetails(final DataBindingContext context) {
                super(context);
            }

            @Override
            public Collection<PropertyWrapper> getWrappedProperties(
                    final ISelection selection) {
                // The selection is expected to hold an XMLFragment first, so the properties always
                // belong to the selected row.
                XMLFragment xmlFragment = extractXMLFragmentFromSelection(selection);
                Collection<PropertyWrapper> propWrappers = SytaVikUtils.wrapProperties(xmlFragment);
                for (final PropertyWrapper propertyWrapper : propWrappers) {
                    final String value = propertyWrapper.getValue();
                    // Only properties that reference a fragment whose wrapper has no fragment
                    // loaded yet trigger the search below.
                    if (propertyWrapper.getFragmentWrapper() != null && propertyWrapper.getFragmentWrapper().getFragment() == null) {
                        // Cerca el fragment referenciat entre tots els fitxers de configuració
                        ServeisSytaVikApi.HasTemplateFragmentsVisitor visitor = new ServeisSytaVikApi.HasTemplateFragmentsVisitor() {
                            private boolean trobat = false;
                            public void visit(final ConfigFile configFile) {
                            }
                            public void visit(final HasTemplateFragments hasTemplateFragments) {
                                if (!trobat) {
                                    
                                    final FragmentWrapper fragmentWrapper = propertyWrapper.getFragmentWrapper();
                                    Fragment fragment = hasTemplateFragments.getTemplateFragmentsMap().get(fragmentWrapper.getFragmentRef());
                                    if (fragment == null) {
                                        fragment = hasTemplateFragments.getConfigFile().getTemplateFragmentsMap().get(fragmentWrapper.getFragmentRef());
                                    }
                                    if (fragment != null) {
                                        trobat = true;
                                        hasTemplateFragments.getConfigFile().getFitxerFile().getAbsolutePath();
                                        // The property's value is passed to identify which
                                        // referenced fragment to extract from the holder's
                                        // fragments before it is processed.
                                        XMLFragment fragmentReferenciat = SytaVikUtils.extractFragmentReferenciat(hasTemplateFragments, hasTemplateFragments.getFragments(), fragmentWrapper, value);
                                        SytaVikUtils.processFragmentReferenciat(hasTemplateFragments, null, fragmentWrapper, fragmentReferenciat);
                                    }
                                }
                            }
                        };
                        FragmentSectionDefinition.this.defaultServiceCanigoFormPage.getSytaVikApi().visitConfigFiles(visitor);
                    }
                }
                return propWrappers;
            }

            /**
             * After the superclass refresh, the newly selected fragment becomes currentSubFragment
             * and is pushed to every child section, so nested lists follow the selection.
             */
            public void refresh() {
                super.refresh();
                FragmentSectionDefinition.this.currentSubFragment = extractXMLFragmentFromSelection();
                FragmentSectionDefinition.this.refreshBlock(FragmentSectionDefinition.this.currentSubFragment);
            }

            private XMLFragment extractXMLFragmentFromSelection(
                    final ISelection selection) {
                // Casts without checks: the selection must be a StructuredSelection whose first
                // element, if any, is an XMLFragment; an empty selection gives null.
                return (XMLFragment) ((StructuredSelection) selection).getFirstElement();
            }

            protected XMLFragment extractXMLFragmentFromSelection() {
                return extractXMLFragmentFromSelection(getCurrentSelection());
            }

            protected void bindProperties(
                    final Collection<PropertyWrapper> propWrapers) {
                // Subclasses get their extra bindings through bindDetailProperties only after the
                // standard property bindings exist.
                super.bindProperties(propWrapers);
                FragmentSectionDefinition.this.bindDetailProperties(propWrapers);
            }

            /**
             * Afegir continguts al detall que ens permeti afegir Fragments
             * 
             */
            protected void addMoreContents(final CTabFolder parent) {
                // The selection must be non-empty here, since the selected fragment's templates
                // are read at once.
                final XMLFragment selectedFragment = extractXMLFragmentFromSelection();
                for (final Fragment fragment : selectedFragment
                        .getFragmentTemplates()) {
                    // Templates repeating ZERO_O_UN or UN_I_PROU get no nested section; any other
                    // repetition gets its own list of children.
                    if (!fragment.getRepetir().equals(RepetirType.ZERO_O_UN)
                            && !fragment.getRepetir().equals(
                                    RepetirType.UN_I_PROU)) {
                        // The child list shows only the selected fragment's children that belong
                        // to this template's name.
                        AbstractCanigoFormPage.ObservableFragmentsMap observableFragmentsMap = new AbstractCanigoFormPage.ObservableFragmentsMap(
                                selectedFragment, fragment.getNom());
                        // Uses the constructor that keeps the details page's managed form, and the
                        // shared page, config file and toolkit, so the nested section behaves like
                        // its parent.
                        FragmentSectionDefinition newSectionDefinition = new FragmentSectionDefinition(
                                (ManagedForm) getForm(), FragmentSectionDefinition.this.defaultServiceCanigoFormPage,
                                FragmentSectionDefinition.this.configFile, FragmentSectionDefinition.this.toolkit,
                                parent, fragment, observableFragmentsMap);
                        // Registering before creating the section puts it in children, so later
                        // refreshBlock calls reach it.
                        FragmentSectionDefinition.this.addDetailSectionDefinition(newSectionDefinition);
                        newSectionDefinition.createSection(parent);
                    }
                }
                // Subclass hook that runs after all nested sections have been added to the tab
                // folder.
                FragmentSectionDefinition.this.addSectionDetailContents(FragmentSectionDefinition.this.toolkit, parent);
            }

        }

        private FragmentSectionMDBlock(
                final AbstractCanigoFormPage canigoFormPage,
                final ConfigFile configFile, final Section section,
                final CanigoServiceOperation baseModel,
                final PropertyChangeListener propertyChangeListener) {
            super(canigoFormPage, configFile, section, baseModel,
                    propertyChangeListener);
        }

        /**
         * The block takes its rows from the enclosing definition, so replacing that definition's
         * observable map changes what the block shows.
         */
        public IObservableList resolveInput(CanigoServiceOperation baseModel) {
            return FragmentSectionDefinition.this.resolveInput(baseModel);
        }

        /**
         * The page is kept so getDetailsPage can return it; it stays null until the block asks for
         * a details form.
         */
        public IDetailsPage newDetailForm(DataBindingContext context) {
            detailsPage = new FragmentSectionDetails(context);
            return detailsPage;
        }

        private PropertiesDetailsPage detailsPage;

        public PropertiesDetailsPage getDetailsPage() {
            return detailsPage;
        }

    }

    /**
     * Nested sections created by the details page; refreshBlock walks them recursively.
     */
    private List<FragmentSectionDefinition> children = new ArrayList<FragmentSectionDefinition>();
    private final AbstractCanigoFormPage defaultServiceCanigoFormPage;
    /**
     * Null until defineSection runs; refresh(ConfigFile) checks for that, but refresh(ConfigFile,
     * FragmentsMap) does not.
     */
    protected FragmentSectionMDBlock masterDetailsBlock;
    /**
     * Backing map of the fragments listed here; it starts as the delegate of
     * observableFragmentsMap and is replaced by refreshBlock on a parent or by either refresh
     * method.
     */
    protected ConfigFileImpl.FragmentsMap fragmentsDelTemplate;
    protected ConfigFile configFile;
    protected Fragment templateFragment;
    /**
     * Parent fragment selected in the enclosing section; stays null for a top-level section and is
     * set only by the parent's refreshBlock.
     */
    private XMLFragment currentFragment;
    private FormToolkit toolkit;
    private XMLFragment currentSubFragment;
    /**
     * Set only by the constructors taking a fragment name; refresh(ConfigFile) uses it to look the
     * fragments up again in the new file.
     */
    private String fragmentName;
    /**
     * Both actions are created in defineSection and are null before it runs.
     */
    private AddFragmentAction<CanigoServiceOperation> dependencyAddAction;
    private DeleteFragmentAction<CanigoServiceOperation> deleteAction;
    private AbstractCanigoFormPage.ObservableFragmentsMap observableFragmentsMap;
    private ManagedForm form;

    /**
     * Constructor
     * 
     * @param canigoFormPage
     *            pàgina
     * @param hasTemplateFragments
     *            configfile
     * @param toolkit
     *            toolkit
     * @param parent
     *            pare
     * @param templateFragment
     *            fragment template
     * @param observableFragmentsMap
     *            fragments associats
     */
    public FragmentSectionDefinition(
            final AbstractCanigoFormPage canigoFormPage,
            final HasTemplateFragments hasTemplateFragments,
            final FormToolkit toolkit, final Composite parent,
            final Fragment templateFragment,
            final AbstractCanigoFormPage.ObservableFragmentsMap observableFragmentsMap) {
        this.defaultServiceCanigoFormPage = canigoFormPage;
        // The backing map and the observable list start out sharing the same data.
        this.fragmentsDelTemplate = observableFragmentsMap.getDelegate();
        this.configFile = hasTemplateFragments.getConfigFile();
        this.templateFragment = templateFragment;
        this.toolkit = toolkit;
        this.observableFragmentsMap = observableFragmentsMap;
    }

    /**
     * Constructor
     * 
     * @param canigoFormPage
     *            pàgina
     * @param hasTemplateFragments
     *            configfile
     * @param toolkit
     *            toolkit
     * @param parent
     *            pare
     * @param fragmentName
     *            fragment
     */
    public FragmentSectionDefinition(
            final AbstractCanigoFormPage canigoFormPage,
            final HasTemplateFragments hasTemplateFragments,
            final FormToolkit toolkit, final Composite parent,
            final String fragmentName) {
        // The template is looked up by name in the holder and is null when the name is unknown;
        // the fragments are extracted from the page and holder for the same name.
        this(canigoFormPage, hasTemplateFragments, toolkit, parent,
                extractFragment(hasTemplateFragments, fragmentName),
                AbstractCanigoFormPage.extractXMLFragments(canigoFormPage, hasTemplateFragments,
                        fragmentName));
        // Assigned after chaining, since a this(...) call must come first; it lets
        // refresh(ConfigFile) look the fragments up again.
        this.fragmentName = fragmentName;
    }

    /**
     * Constructor
     * 
     * @param canigoFormPage
     *            pàgina
     * @param hasTemplateFragments
     *            configfile
     * @param toolkit
     *            toolkit
     * @param parent
     *            pare
     * @param fragmentName
     *            fragment
     * @param observableFragmentsMap
     *            fragment associat
     */
    public FragmentSectionDefinition(
            final AbstractCanigoFormPage canigoFormPage,
            final HasTemplateFragments hasTemplateFragments,
            final FormToolkit toolkit, final Composite parent,
            final String fragmentName,
            final AbstractCanigoFormPage.ObservableFragmentsMap observableFragmentsMap) {
        this(canigoFormPage, hasTemplateFragments, toolkit, parent,
                extractFragment(hasTemplateFragments, fragmentName),
                observableFragmentsMap);
        this.fragmentName = fragmentName;
    }

    /**
     * Constructor
     * 
     * @param managedForm
     *            formulari
     * @param canigoFormPage
     *            pàgina
     * @param hasTemplateFragments
     *            configfile
     * @param toolkit
     *            toolkit
     * @param parent
     *            pare
     * @param templateFragment
     *            fragment template
     * @param observableFragmentsMap
     *            fragment associat
     */
    public FragmentSectionDefinition(
            final ManagedForm managedForm,
            final AbstractCanigoFormPage canigoFormPage,
            final HasTemplateFragments hasTemplateFragments,
            final FormToolkit toolkit, final Composite parent,
            final Fragment templateFragment,
            final AbstractCanigoFormPage.ObservableFragmentsMap observableFragmentsMap) {
        this(canigoFormPage, hasTemplateFragments, toolkit, parent,
                templateFragment, observableFragmentsMap);
        this.form = managedForm;
    }

    public XMLFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Refreshes this block, then, if a fragment is given, points each child's map, observable list
     * and parent at that fragment's children; each child is then refreshed with null, so its own
     * children keep their targets. Example: selecting fragment F gives child C the map
     * F.getFragments() and currentFragment F, and C's children are only refreshed.
     */
    public void refreshBlock(final XMLFragment currentFragment) {
        if (masterDetailsBlock != null) {
            masterDetailsBlock.refresh();
        }
        for (FragmentSectionDefinition child : children) {
            if (currentFragment != null) {
                child.fragmentsDelTemplate = currentFragment
                        .getFragments();
                child.observableFragmentsMap = new AbstractCanigoFormPage.ObservableFragmentsMap(
                        currentFragment, null);
                child.currentFragment = currentFragment;
            }
            child.refreshBlock(null);
        }
    }

    public IObservableList resolveInput(final CanigoServiceOperation baseModel) {
        // The base model is ignored; the rows always come from the current observable map,
        // whatever it is at the time of the call.
        return observableFragmentsMap;
    }

    public void defineSection(final Section section, final Composite parent) {
        // The page itself is given as the property change listener, so edits in the block reach
        // the page.
        masterDetailsBlock = new FragmentSectionMDBlock(
                defaultServiceCanigoFormPage, configFile, section,
                defaultServiceCanigoFormPage.getOperation(),
                defaultServiceCanigoFormPage);
        // The actions are made after the block because both factories pass masterDetailsBlock on;
        // made earlier they would get null.
        dependencyAddAction = defineAddAction();
        dependencyAddAction.setEnabled(true);
        deleteAction = defineDeleteAction();
        Composite toolbar = AbstractCanigoFormPage.preparaToolbar(toolkit, section,
                new Action[] { dependencyAddAction, deleteAction });
        // UN_I_PROU templates get no add/delete toolbar, nor does a null template, whose add
        // action would have no template to build from.
        if (templateFragment != null && !templateFragment.getRepetir().equals(RepetirType.UN_I_PROU)) {
            section.setTextClient(toolbar);
        }
        // The block's content goes into a managed form set up for this section.
        ManagedForm managedForm = AbstractCanigoFormPage.configureManagedForm(section);
        this.masterDetailsBlock.createContent(managedForm);
        // A UN_I_PROU template hides the master list and selects the viewer's first element, so
        // the single fragment's details show straight away.
        if (templateFragment != null && templateFragment.getRepetir().equals(RepetirType.UN_I_PROU)) {
            masterDetailsBlock.getMasterClient().setVisible(false);
            masterDetailsBlock.setSelection(masterDetailsBlock.getViewer().getElementAt(0));
        }
    }

    /**
     * Factory that subclasses can override; it captures the map, file, template and block as they
     * stand when defineSection calls it.
     */
    protected DeleteFragmentAction<CanigoServiceOperation> defineDeleteAction() {
        return new FragmentSectionDeleteFragmentAction(
                defaultServiceCanigoFormPage, "Delete", PlatformUI
                        .getWorkbench().getSharedImages()
                        .getImageDescriptor(ISharedImages.IMG_TOOL_DELETE),
                fragmentsDelTemplate, configFile, templateFragment,
                masterDetailsBlock);
    }

    /**
     * Called from the details page right after its standard bindings, with the same property
     * wrappers.
     */
    protected void bindDetailProperties(
            final Collection<PropertyWrapper> propWrapers) {
        // No fem res per defecte
    }

    /**
     * Overridable like defineDeleteAction; only the add action is explicitly enabled in
     * defineSection.
     */
    protected AddFragmentAction<CanigoServiceOperation> defineAddAction() {
        return new FragmentSectionAddFragmentAction(
                defaultServiceCanigoFormPage, "Add", PlatformUI.getWorkbench()
                        .getSharedImages().getImageDescriptor(
                                ISharedImages.IMG_TOOL_NEW_WIZARD),
                fragmentsDelTemplate, configFile, templateFragment,
                masterDetailsBlock);
    }

    /**
     * Gives null when the holder, its template map or the name is missing, and the createSection
     * overloads then fall back to an empty title.
     */
    private static Fragment extractFragment(
            final HasTemplateFragments hasTemplateFragments,
            final String fragmentName) {
        Fragment innerTemplateFragment = null;
        if (hasTemplateFragments != null
                && hasTemplateFragments.getTemplateFragmentsMap() != null) {
            innerTemplateFragment = hasTemplateFragments
                    .getTemplateFragmentsMap().get(fragmentName);
        }
        return innerTemplateFragment;
    }

    /**
     * Hands this definition to the page, which builds the section with the given title and column
     * count.
     */
    public Section createSection(final Composite parent, final String sectionTitle,
            final int columns) {
        return defaultServiceCanigoFormPage.createSection(toolkit, parent,
                sectionTitle, this, columns);
    }

    public Section createSection(final CTabFolder parent, final String sectionTitle,
            final int columns) {
        return defaultServiceCanigoFormPage.createSection(toolkit, parent,
                sectionTitle, this, columns);
    }

    public Section createSection(final Composite parent, final String sectionTitle) {
        return createSection(parent, sectionTitle, 1);
    }
    
    /**
     * With no template the title is empty; otherwise it is the template's name, in a single
     * column.
     */
    public Section createSection(final Composite parent) {
        String template = templateFragment != null ? templateFragment.getNom() : "";
        return createSection(parent, template, 1);
    }
    
    public Section createSection(final Composite parent, final int columns) {
        String template = templateFragment != null ? templateFragment.getNom() : "";
        return createSection(parent, template, columns);
    }

    public Section createSection(final CTabFolder parent, final String sectionTitle) {
        return createSection(parent, sectionTitle, 1);
    }

    public Section createSection(final CTabFolder parent) {
        String template = templateFragment != null ? templateFragment.getNom() : "";
        return createSection(parent, template, 1);
    }

    public Section createSection(final CTabFolder parent, final int columns) {
        String template = templateFragment != null ? templateFragment.getNom() : "";
        return createSection(parent, template, columns);
    }

    /**
     * Acts only when a different ConfigFile instance is given, tested by identity, not equals; it
     * then looks the fragments up again by fragmentName and gives the new map and file to both
     * actions, so defineSection must already have run.
     */
    public void refresh(final ConfigFile configFile) {
        if (configFile != this.configFile) {
            this.configFile = configFile;
            this.observableFragmentsMap = AbstractCanigoFormPage.extractXMLFragments(defaultServiceCanigoFormPage, configFile, fragmentName);
            this.fragmentsDelTemplate = observableFragmentsMap.getDelegate();
            this.dependencyAddAction.setFragmentsDelTemplate(this.fragmentsDelTemplate);
            this.dependencyAddAction.configFile = configFile;
            this.deleteAction.setFragmentsDelTemplate(this.fragmentsDelTemplate);
            this.deleteAction.configFile = configFile;
        }
        if (masterDetailsBlock != null) {
            this.masterDetailsBlock.refresh();
        }
    }
    
    /**
     * Replaces the file and map with no identity check and leaves the observable list and the
     * actions as they were; the block must already exist.
     */
    public void refresh(final ConfigFile configFile, final ConfigFileImpl.FragmentsMap fragments) {
        this.configFile = configFile;
        this.fragmentsDelTemplate = fragments;
        this.masterDetailsBlock.refresh();
    }

    /**
     * Called at the end of the details page's addMoreContents, after any nested sections.
     */
    protected void addSectionDetailContents(final FormToolkit toolkit,
            final Composite parent) {
        // No fem res per defecte
    }

    public XMLFragment getCurrentSubFragment() {
        return currentSubFragment;
    }

    public boolean addDetailSectionDefinition(FragmentSectionDefinition newSectionDefinition) {
        // Returns the result of ArrayList.add, which is always true.
        return children.add(newSectionDefinition);
    }
}
