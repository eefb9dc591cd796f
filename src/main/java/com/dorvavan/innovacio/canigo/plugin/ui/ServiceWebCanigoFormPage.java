/*
 * Builds the editor page for a Canigo web-service operation: a tab folder of sections on the left,
 * and nothing on the right. The struts-actions tab is a master/detail block that lists the
 * imported action-servlet files of the operation's "action-servlet" import bean. Its add and
 * delete actions keep that import list and the matching struts-config action fragment in step.
 * Choosing an action builds a detail page with BO, URL and tag sections. The URL section picks the
 * struts-config file for the action's module and nests a forwards section, whose link can add a
 * tiles definition. These nested classes share state: the block's current selection, the
 * strutsConfigFile chosen by resetStrutsConfigFile, and the section-definition fields that refresh
 * reads.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.HasTemplateFragments;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.ServiceConfigFileWrapper;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl.FragmentsKey;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl.FragmentsMap;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ImportBeanConfigFile;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ImportBeanConfigFile.ImportedConfigFile;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.Observables;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.AbstractHyperlink;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.example.canigoSchema.Fragment;

/**
 * Pàgina del canigo pel SERVEI WEB
 * 
 */
public class ServiceWebCanigoFormPage extends DefaultServiceCanigoFormPage {

    /**
     * Set only when the struts-actions section is defined. The add and delete actions and every
     * nested section read its currentSelection, so it must exist before any of them run.
     */
    private GenericMasterDetailBlock<CanigoServiceOperation> masterDetailsBlock;

    /**
     * Forwards section nested in the URL section. It is assigned in
     * UrlsSectionDefinition.addSectionDetailContents, which is why refreshBlock checks it for
     * null.
     */
    FragmentSectionDefinition strutsSectionDefinition;

    /**
     * Business-object section of the action detail page, created in addMoreContents and refreshed
     * on each detail refresh.
     */
    FragmentSectionDefinition bosSectionDefinition;

    /**
     * Tags section of the action detail page, created in addMoreContents alongside the BO and URL
     * sections.
     */
    FragmentSectionDefinition tagsSectionDefinition;

    /**
     * Tab over tiles/current/tiles-definitions.xml, created in createLeftSections.
     */
    private FragmentSectionDefinition tilesSectionDefinition;

    /**
     * Tab over spring/canigo-services-web-options-lists.xml, labelled "llistes".
     */
    private FragmentSectionDefinition optionsSectionDefinition;

    /**
     * URL section of the action detail page. Its refresh adds a non-saveable candidate fragment
     * before delegating.
     */
    FragmentSectionDefinition urlsSectionDefinition;

    /**
     * Tab over spring/canigo-services-web-lists.xml, labelled "Queries".
     */
    private FragmentSectionDefinition listsSectionDefinition;

    /**
     * The operation passed here supplies the dependent config files map that every lookup in this
     * page reads.
     */
    public ServiceWebCanigoFormPage(SytaVikFormEditor sytaVikFormEditor, CanigoServiceOperation operation) {
        super(sytaVikFormEditor, operation);
    }

    /**
     * Fills the left column with one tab folder, in this order: struts actions, queries, option
     * lists, tiles definitions, Tomcat.
     */
    @Override
    protected void createLeftSections(FormToolkit toolkit, Composite leftComposite, DataBindingContext bindingContext) {

        CTabFolder folder = new CTabFolder(leftComposite, SWT.BORDER);

        // The struts section is kept in a local so that it can be re-expanded once all tabs exist.
        Section strutsSection = createSection(toolkit, folder, "StrutsActions", createStrutsActionSection(toolkit), 1);

        // extractDependentConfigFile returns null when the operation has no dependent files, so
        // the section definition can receive null here.
        listsSectionDefinition = new FragmentSectionDefinition(this, extractDependentConfigFile("spring/canigo-services-web-lists.xml"), toolkit, leftComposite, "Queries");
        listsSectionDefinition.createSection(folder);
        optionsSectionDefinition = new FragmentSectionDefinition(this, extractDependentConfigFile("spring/canigo-services-web-options-lists.xml"), toolkit, leftComposite, "llistes");
        optionsSectionDefinition.createSection(folder);
        // tiles section
        tilesSectionDefinition = new FragmentSectionDefinition(this, extractDependentConfigFile("tiles/current/tiles-definitions.xml"), toolkit, leftComposite, "tiles-definitions");
        tilesSectionDefinition.createSection(folder);

        // The Tomcat tab edits the properties of META-INF/context.xml directly.
        createTomcatSection(toolkit, folder, bindingContext);

        // Makes the first tab of the folder the visible one after all tabs are added.
        folder.setSelection(0);
        // Collapsing and then expanding forces a real change of expansion state, even if the
        // section already started expanded.
        strutsSection.setExpanded(false);
        strutsSection.setExpanded(true);
    }

    /**
     * Returns a definition whose defineSection does the real work when the section is built. It
     * creates the block first, then the add and delete actions that refer to it, then the toolbar,
     * and finally the managed-form content.
     */
    private SectionDefinition createStrutsActionSection(final FormToolkit toolkit) {
        return new SectionDefinition() {
            public void defineSection(Section toBeDefined, Composite artifactComposite) {

                // el bloc mostra tots els action servlet
                masterDetailsBlock = new StrutsActionMasterDetailBlock(ServiceWebCanigoFormPage.this, getOperation().getServeiContainer(), toBeDefined, getOperation(),
                        ServiceWebCanigoFormPage.this, toolkit);

                // The add action creates an imported config file from the name typed by the user
                // and registers it in the action-servlet import bean.
                Action dependencyAddAction = new AbstractAddAction<ImportedConfigFile, CanigoServiceOperation>(ServiceWebCanigoFormPage.this, nomOperacio,
                        PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_NEW_WIZARD), null, masterDetailsBlock) {

                    @Override
                    public ImportedConfigFile nouElement(String text) {
                        // New entry from the import bean's factory, carrying the typed text as its
                        // actionName property.
                        ImportedConfigFile configFile = getActionServletImportBean(getOperation()).newImportedConfigFileInstance();
                        configFile.setProperty("actionName", text);
                        return configFile;
                    }

                    // Normalises the name to start with '/', and derives the file name by dropping
                    // only the first slash. For example, "clients/alta" becomes "/clients/alta"
                    // with file "action-servlet-clients/alta.xml", and "alta" becomes "/alta" with
                    // file "action-servlet-alta.xml".
                    public void addElement(ImportedConfigFile nouElement) {
                        String actionName = nouElement.getProperty("actionName");
                        if (!actionName.startsWith("/")) {
                            actionName = "/" + actionName;
                            nouElement.setProperty("actionName", actionName);
                        }
                        nouElement.setFileName("action-servlet-" + actionName.replaceFirst("/", "") + ".xml");
                        // Marking the import bean dirty after adding is what gets the new import
                        // written when the page saves.
                        getActionServletImportBean(getOperation()).addImportedConfigFile(nouElement);
                        getActionServletImportBean(getOperation()).setDirty(true);
                        String[] splittedActionName = actionName.split("/");

                        // amb tota probabilitat no existirà. per si de cas
                        // preparem les coses per afegir una acció ben buida
                        // a struts-config
                        ConfigFile strutsConfig = getStrutsConfigFile(actionName);
                        // Only when struts-config has no fragment under this action name is an
                        // empty strutsActions fragment created. Its children are cleared and its
                        // path is set to the normalised action name, so an existing action
                        // definition is never overwritten.
                        if (!strutsConfig.getFragments().containsKey(actionName)) {
                            Fragment fragment = strutsConfig.getTemplateFragmentsMap().get("strutsActions");
                            XMLFragment xmlFragment = strutsConfig.nouFragment("strutsActions", actionName);
                            xmlFragment.getFragments().clear();
                            xmlFragment.getProperties().setProperty("path", actionName);
                            strutsConfig.setDirty(true);
                        }
                    }

                    public void initialize(ImportedConfigFile nouElement) {
                    }

                    public Collection<PropertyWrapper> wrapProperties(ImportedConfigFile nouElement) {
                        return SytaVikUtils.wrapProperties(nouElement);
                    }

                };

                // The delete action removes the selected import together with its struts-config
                // action fragment.
                dependencyAddAction.setEnabled(true);
                Action dependencyDeleteAction = new AbstractDeleteAction<ImportedConfigFile, CanigoServiceOperation>(ServiceWebCanigoFormPage.this, nomOperacio,
                        PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE), null, masterDetailsBlock) {

                    // The log description is an empty string for every element.
                    public String descriuPelLog(ImportedConfigFile selected) {
                        return "";
                    }

                    // Takes the first element of the block's current selection; with an empty
                    // selection this yields null.
                    public ImportedConfigFile getElement() {
                        return (ImportedConfigFile) masterDetailsBlock.currentSelection.getFirstElement();
                    }

                    // Repeats the name normalisation and file-name derivation of addElement, so
                    // the removed entry carries the same actionName and file name that adding
                    // would have given it.
                    public void removeElement(ImportedConfigFile selected) {
                        String actionName = selected.getProperty("actionName");
                        if (!actionName.startsWith("/")) {
                            actionName = "/" + actionName;
                            selected.setProperty("actionName", actionName);
                        }
                        selected.setFileName("action-servlet-" + actionName.replaceFirst("/", "") + ".xml");
                        getActionServletImportBean(getOperation()).removeImportedConfigFile(selected);
                        getActionServletImportBean(getOperation()).setDirty(true);
                        String[] splittedActionName = actionName.split("/");
                        // The page itself is marked dirty here as well, not just the import bean.
                        ServiceWebCanigoFormPage.this.setDirty(true);
                        ConfigFile strutsConfig = getStrutsConfigFile(actionName);
                        // The struts action is looked up among the fragments of the strutsActions
                        // template, keyed by the normalised action name. If no such action exists,
                        // only the import is removed.
                        FragmentsMap fragmentsMap = strutsConfig.getXMLFragmentsFromTemplate("strutsActions");
                        XMLFragment strutsAction = fragmentsMap.get(actionName);
                        if (strutsAction != null) {
                            strutsConfig.removeFragment(strutsAction);
                            strutsConfig.setDirty(true);
                        }
                    }

                    // Properties of the selected import are wrapped for display the same way the
                    // add action wraps them.
                    public Collection<PropertyWrapper> wrapProperties(ImportedConfigFile element) {
                        return SytaVikUtils.wrapProperties(element);
                    }
                };

                // Both actions go into a toolbar placed in the section header, beside its title.
                Composite toolbarComposite = preparaToolbar(toolkit, toBeDefined, new Action[] { dependencyAddAction, dependencyDeleteAction });
                toBeDefined.setTextClient(toolbarComposite);
                // The managed form must be configured on this section before the block can create
                // its master and detail parts inside it.
                ManagedForm managedForm = configureManagedForm(toBeDefined);
                masterDetailsBlock.createContent(managedForm);
            }
        };
    }

    /**
     * This page puts nothing in the right column.
     */
    @Override
    protected void createRightSections(FormToolkit toolkit, Composite right, DataBindingContext bindingContext) {
    }

    /**
     * Adds one label and text pair per wrapped property of META-INF/context.xml. Each label is the
     * property key followed by a colon, and each text is bound to the wrapper's "value" property
     * through the shared binding context.
     */
    private void createTomcatSection(FormToolkit toolkit, Composite parent, final DataBindingContext bindingContext) {
        createSection(toolkit, parent, "Tomcat", new SectionDefinition() {
            public void defineSection(Section toBeDefined, Composite sectionComposite) {
                ConfigFile contextFile = extractDependentConfigFile("META-INF/context.xml");
                Collection<PropertyWrapper> wrappedProps = SytaVikUtils.wrapProperties(contextFile);
                for (PropertyWrapper entry : wrappedProps) {
                    addLabelAndText(toolkit, sectionComposite, bindingContext, entry.getKey() + ":", entry, "value");
                }
            }
        });
    }

    /**
     * Returns null when the operation has no dependent-files map at all. Otherwise it returns the
     * plain map lookup, which is null for a key that is not present.
     */
    final ConfigFile extractDependentConfigFile(String key) {
        if (getOperation().getDependentFiles() == null)
            return null;

        return getOperation().getDependentFiles().get(key);
    }

    /**
     * All config files imported by the action-servlet import bean, taken from the values of its
     * import map.
     */
    private Collection<ConfigFileImpl> getImportFiles(CanigoServiceOperation operation) {
        ImportBeanConfigFile actionServletConfig = getActionServletImportBean(operation);
        return actionServletConfig.getImportFiles().values();
    }

    /**
     * The dependent file stored under "action-servlet" is cast to ImportBeanConfigFile, so any
     * other type stored there fails with a ClassCastException.
     */
    final ImportBeanConfigFile getActionServletImportBean(CanigoServiceOperation operation) {
        return (ImportBeanConfigFile) operation.getDependentFiles().get("action-servlet");

    }

    /**
     * Keeps only the imports whose file name starts with "action-servlet". Because a HashSet
     * collects them, their order is not kept and entries that are equal collapse into one.
     */
    private Set<ConfigFileImpl> extractActionServlets(CanigoServiceOperation operation) {
        Collection<ConfigFileImpl> importFiles = getImportFiles(operation);
        Set<ConfigFileImpl> actionServlets = new HashSet<ConfigFileImpl>();
        for (ConfigFileImpl importFile : importFiles) {
            if (importFile.getFilename().startsWith("action-servlet")) {
                actionServlets.add(importFile);
            }
        }
        return actionServlets;
    }

    /**
     * Troba el fitxer de configuració del module corresponent. Si no trobes
     * res, et retornarà struts-config.xml. Si encara no existeix, el crea
     */
    final ConfigFile getStrutsConfigFile(String module) {
        // Resolution goes through the "strutsLocations" fragments of spring/prototip-servlet.xml,
        // using the key "config/" + module. A null module therefore gives "config/null". If the
        // servlet file, the template map or the key is missing, the base struts/struts-config.xml
        // is returned.
        Map<String, ConfigFile> dependentFiles = getOperation().getDependentFiles();

        ServiceConfigFileWrapper mainServletConfig = (ServiceConfigFileWrapper) dependentFiles.get("spring/prototip-servlet.xml");
        if (mainServletConfig != null) {
            FragmentsMap strutsLocationsMap = mainServletConfig.getXMLFragmentsFromTemplate("strutsLocations");
            if (strutsLocationsMap != null) {
                String key = "config/" + module;
                if (strutsLocationsMap.containsKey(key)) {
                    XMLFragment fragment = strutsLocationsMap.get(key);
                    // Worked example: a location of
                    // "/WEB-INF/classes/struts/admin/struts-config.xml" becomes the dependent-file
                    // key "struts/admin/struts-config.xml".
                    String location = (String) fragment.getProperties().get("location");
                    location = location.replace("/WEB-INF/classes/", "");
                    ConfigFile configFile = dependentFiles.get(location);
                    if (configFile == null) {

                        // If no file is registered under the location yet, a new wrapper is made
                        // in the folder left after removing "struts-config.xml" ("struts/admin/"
                        // in the example). It reuses the file type of the base struts-config.
                        ServiceConfigFileWrapper strutsBase = (ServiceConfigFileWrapper) dependentFiles.get("struts/struts-config.xml");
                        String carpeta = location.replace("struts-config.xml", "");
                        ServiceConfigFileWrapper serviceConfigFile = new ServiceConfigFileWrapper(getSytaVikApi().getResourcesDirectory(), carpeta, strutsBase.getFitxerType());
                        // Registering the new wrapper in the shared dependent-files map lets later
                        // calls and saves find the same instance instead of creating another one.
                        dependentFiles.put(serviceConfigFile.getFolderAndFilename(), serviceConfigFile);
                        return serviceConfigFile;
                    } else {
                        return configFile;
                    }
                }
            }
        }
        return dependentFiles.get("struts/struts-config.xml");
    }

    /**
     * Master/detail block whose master list holds the action-servlet imports. The toolkit is kept
     * so that detail sections can build their widgets with it.
     */
    protected final class StrutsActionMasterDetailBlock extends GenericMasterDetailBlock<CanigoServiceOperation> {

        final FormToolkit toolkit;

        protected StrutsActionMasterDetailBlock(AbstractCanigoFormPage page, ConfigFile configFile, Section toBeDefined, CanigoServiceOperation baseModel, PropertyChangeListener delegate,
                FormToolkit toolkit) {
            super(page, configFile, toBeDefined, baseModel, delegate);
            this.toolkit = toolkit;
        }

        /**
         * Flattens the action-servlet files into one writable list. An ImportBeanConfigFile
         * contributes each of its imported files, and any other file is added as it is. The order
         * follows HashSet iteration, so it is unspecified.
         */
        public IObservableList resolveInput(CanigoServiceOperation operation) {
            Set<ConfigFileImpl> actionServlets = extractActionServlets(operation);
            WritableList writableList = new WritableList();
            for (ConfigFileImpl cfi : actionServlets) {
                if (cfi instanceof ImportBeanConfigFile) {
                    ImportBeanConfigFile ibcf = (ImportBeanConfigFile) cfi;

                    for (ConfigFile configFile : ibcf.getImportFiles().values()) {
                        writableList.add(configFile);
                    }
                } else {
                    writableList.add(cfi);
                }
            }
            return writableList;
        }

        /**
         * Fragments show their "path" property. Imported files whose parent has a module show
         * "module/filename", for example "admin/action-servlet-alta.xml". Everything else,
         * including imports without a module, falls back to the superclass text.
         */
        public String getColumnText(Object obj) {
            if (obj instanceof XMLFragment) {
                return (String) ((XMLFragment) obj).getProperties().get("path");
            }
            if (obj instanceof ImportedConfigFile) {
                ImportedConfigFile importedConfigFile = (ImportedConfigFile) obj;
                String module = importedConfigFile.getParent().getModule();
                if (module != null) {
                    return module + "/" + importedConfigFile.getFilename();
                }
            }
            return super.getColumnText(obj);
        }

        /**
         * Each detail form is a fresh StrutsActionDetailsPage sharing the block's binding context.
         */
        public IDetailsPage newDetailForm(DataBindingContext bindingContext) {
            return new StrutsActionDetailsPage(bindingContext);
        }

        /**
         * Pàgina de detall d'un action servlet
         * 
         */
        final class StrutsActionDetailsPage extends PropertiesDetailsPage {

            ConfigFile file;

            /**
             * Composite for tiles controls, created by the forwards section's
             * addSectionDetailContents.
             */
            Composite tilesComposite;

            private DataBindingContext tilesContext = new DataBindingContext();

            private Map<String, Binding> bindings = new HashMap<String, Binding>();

            StrutsActionDetailsPage(DataBindingContext bindingContext) {
                super(bindingContext);

            }

            /**
             * Before returning the wrapped properties of the selected file, the class-picker
             * packages are preset. The actionClass, pojoClass and boClass properties get their
             * package suffix from the actionPath, pojoPath and boPath properties of the Canigo XML
             * config.
             */
            public Collection<PropertyWrapper> getWrappedProperties(ISelection selection) {
                Collection<PropertyWrapper> propWrappers = wrapConfigSelection(selection);
                for (PropertyWrapper propertyWrapper : propWrappers) {
                    if (propertyWrapper.getKey().equals("actionClass")) {
                        String property = getSytaVikApi().getCanigoXmlConfig().getProperty("actionPath");
                        propertyWrapper.getClassDialogInfo().setPackageSuffix(property);
                    }
                    if (propertyWrapper.getKey().equals("pojoClass")) {
                        String property = getSytaVikApi().getCanigoXmlConfig().getProperty("pojoPath");
                        propertyWrapper.getClassDialogInfo().setPackageSuffix(property);
                    }
                    if (propertyWrapper.getKey().equals("boClass")) {
                        String property = getSytaVikApi().getCanigoXmlConfig().getProperty("boPath");
                        propertyWrapper.getClassDialogInfo().setPackageSuffix(property);
                    }
                }
                return propWrappers;
            }

            /**
             * The three extra sections are assigned in addMoreContents, so that must run before a
             * refresh. Each one is then pointed at the action file that is currently selected.
             */
            public void refresh() {

                super.refresh();
                tagsSectionDefinition.refresh(getConfigFileFromSelection(getCurrentSelection()));
                bosSectionDefinition.refresh(getConfigFileFromSelection(getCurrentSelection()));
                urlsSectionDefinition.refresh(getConfigFileFromSelection(getCurrentSelection()));
            }

            /*
             * Afegeix les seccions de BO, urls i struts forwards, i tags
             */
            protected void addMoreContents(CTabFolder parent) {
                // The selection must be an ImportedConfigFile: the cast below fails for any other
                // ConfigFile.
                ConfigFile actionServletConfigFile = getConfigFileFromSelection(getCurrentSelection());
                String module = actionServletConfigFile.getProperty("actionName");
                module = ((ImportedConfigFile) actionServletConfigFile).getParent().getModule();

                // The BO section edits "businessObjects" fragments of the selected action-servlet
                // file itself.
                bosSectionDefinition = new BoSectionDefinition(ServiceWebCanigoFormPage.this, actionServletConfigFile, toolkit, parent, "businessObjects");
                bosSectionDefinition.createSection(parent, "Objectes de Negoci (BO)");
                // The URL section reads "actionCandidateWithParent" fragments from the whole
                // import bean, not just from the selected file. It receives this page so that its
                // nested forwards section can reach the selected action.
                urlsSectionDefinition = new UrlsSectionDefinition(ServiceWebCanigoFormPage.this, getActionServletImportBean(getOperation()), toolkit, parent, "actionCandidateWithParent",
                        this);
                urlsSectionDefinition.createSection(parent, "Urls y Struts Forwards");
                // The tags section edits "tagsConfiguration" fragments of the selected
                // action-servlet file.
                tagsSectionDefinition = new FragmentSectionDefinition(ServiceWebCanigoFormPage.this, actionServletConfigFile, toolkit, parent, "tagsConfiguration");
                tagsSectionDefinition.createSection(parent);
            }

            /**
             * Linear search returning the first template fragment whose name equals templateName,
             * or null when none matches or the array is empty.
             */
            private Fragment extreuFragmentTemplatePerNom(Fragment[] fragments, String templateName) {
                for (Fragment templateFragment : fragments) {
                    if (templateFragment.getNom().equals(templateName)) {
                        return templateFragment;
                    }
                }
                return null;
            }

            /**
             * Looks up the action fragment keyed by the selection's actionName. It returns that
             * fragment's children, or null when the action or its children are missing.
             */
            private FragmentsMap extractFragments(ConfigFile file, Object selection) {
                ConfigFileImpl selectedFile = (ConfigFileImpl) selection;
                XMLFragment actionFragment = file.getFragments().get(selectedFile.getProperty("actionName"));
                if (actionFragment != null && actionFragment.getFragments() != null) {
                    return actionFragment.getFragments();
                } else {
                    return null;
                }

            }

            /**
             * Same lookup as extractFragments, but returns the action fragment itself, which may
             * be null.
             */
            private XMLFragment extractXMLFragment(ConfigFile file, Object selection) {
                ConfigFileImpl selectedFile = (ConfigFileImpl) selection;
                return file.getFragments().get(selectedFile.getProperty("actionName"));

            }

            /**
             * StructuredSelection gives null for an empty selection, so callers receive null in
             * that case.
             */
            private ConfigFile getConfigFileFromSelection(StructuredSelection currentSelection) {
                return (ConfigFile) currentSelection.getFirstElement();
            }

            /**
             * Secció per managir les relacions entre actions i businessObjects
             * 
             */
            final class BoSectionDefinition extends FragmentSectionDefinition {

                /**
                 * BO section whose only change is the class-picker package for business-object
                 * implementations.
                 */
                BoSectionDefinition(AbstractCanigoFormPage formPage, HasTemplateFragments templateSource, FormToolkit toolkit, Composite parent, String templateName) {
                    super(formPage, templateSource, toolkit, parent, templateName);
                }

                /**
                 * The suffix is set before delegating because the superclass binds the wrappers as
                 * it receives them.
                 */
                protected void bindDetailProperties(Collection<PropertyWrapper> propWrappers) {
                    for (PropertyWrapper propertyWrapper : propWrappers) {
                        if (propertyWrapper.getKey().equals("Bo Implementation")) {
                            String property = getSytaVikApi().getCanigoXmlConfig().getProperty("boPath");
                            propertyWrapper.getClassDialogInfo().setPackageSuffix(property);

                        }
                    }
                    super.bindDetailProperties(propWrappers);
                }

            }

            /**
             * Secció  "link url-struts forwards" en la part inferior de la detailpage ampliat
             */
            final class UrlsSectionDefinition extends FragmentSectionDefinition {

                /**
                 * Written by resetStrutsConfigFile and read by the forwards section and its add
                 * and delete actions. It holds whichever struts-config file was resolved last.
                 */
                ConfigFile strutsConfigFile;

                // el detailspage sempre es el detailspage de actionServletImport
                private final PropertiesDetailsPage actionDetailsPage;

                /**
                 * Keeps the action detail page so that the forwards section created later can read
                 * the selected action.
                 */
                UrlsSectionDefinition(AbstractCanigoFormPage formPage, HasTemplateFragments templateSource, FormToolkit toolkit, Composite parent, String templateName,
                        PropertiesDetailsPage actionDetailsPage) {
                    super(formPage, templateSource, toolkit, parent, templateName);
                    this.actionDetailsPage = actionDetailsPage;
                }

                public IObservableList resolveInput(CanigoServiceOperation operation) {
                    return super.resolveInput(operation);

                }

                /**
                 * Afegeix un fragment no desable per l'action seleccionat
                 * abans de refrescar
                 */
                public void refresh(ConfigFile configFile) {
                    // Only action names starting with '/' get a candidate fragment under
                    // "actionCandidateWithParent". Marking it non-saveable lets the URL list show
                    // the action without it being stored.
                    String actionName = configFile.getProperties().getProperty("actionName");
                    if (actionName != null && actionName.startsWith("/")) {
                        XMLFragment candidate = configFile.nouFragment("actionCandidateWithParent", actionName);
                        candidate.setSaveable(false);
                    }
                    super.refresh(configFile);
                }

                /**
                 * After the block refreshes, the struts-config file is resolved again for this
                 * fragment's module. The forwards section is refreshed only if it has already been
                 * built.
                 */
                public void refreshBlock(XMLFragment fragment) {

                    super.refreshBlock(fragment);
                    resetStrutsConfigFile(fragment);
                    if (strutsSectionDefinition != null) {
                        strutsSectionDefinition.refreshBlock(fragment);
                    }
                }

                /**
                 * ajusta el configfile en funcio del fragment que ens passen
                 */
                final XMLFragment resetStrutsConfigFile(XMLFragment fragment) {
                    // Worked example: the id "/admin/clients/alta" splits into ["", "admin",
                    // "clients", "alta"], so the module is "admin" and the path becomes
                    // "/clients/alta". The id "/alta" splits into only two parts, so the base
                    // struts-config is used and the path stays "/alta".
                    String[] parts = fragment.getId().split("/");
                    String path = fragment.getId();

                    if (parts.length > 2) {
                        strutsConfigFile = getStrutsConfigFile(parts[1]);
                        path = path.replaceFirst(Pattern.quote("/" + parts[1]), "");
                    } else {
                        strutsConfigFile = getStrutsConfigFile(null);
                    }

                    // ara, fem regexp amb els struts path i caçar qui és el
                    // que es pareix a la url en questió
                    Set<Entry<FragmentsKey, XMLFragment>> entrySet = strutsConfigFile.getFragments().entrySet();
                    Iterator<Entry<FragmentsKey, XMLFragment>> iterator = entrySet.iterator();
                    while (iterator.hasNext()) {
                        Entry<FragmentsKey, XMLFragment> entry = iterator.next();
                        FragmentsKey fragKey = entry.getKey();
                        String xmlFragmentKey = fragKey.getXmlFragmentKey();
                        xmlFragmentKey = xmlFragmentKey.replaceAll("\\*", ".*");
                        if (path.matches(xmlFragmentKey)) {
                            return entry.getValue();
                        }
                    }
                    return null;
                }

                /**
                 * The struts-config file must be resolved from the selected fragment before the
                 * forwards section is built, because that section is constructed over
                 * strutsConfigFile. It is then registered as a detail section of this one.
                 */
                protected void addSectionDetailContents(FormToolkit toolkit, Composite parent) {
                    StructuredSelection currentSelection = masterDetailsBlock.currentSelection;
                    XMLFragment fragment = extractXMLFromSelection(currentSelection);

                    resetStrutsConfigFile(fragment);
                    strutsSectionDefinition = new StrutsActionsSectionDefinition(ServiceWebCanigoFormPage.this, strutsConfigFile, toolkit, parent, "strutsActions", actionDetailsPage);
                    strutsSectionDefinition.createSection(parent, "Struts Forwards");
                    addDetailSectionDefinition(strutsSectionDefinition);
                }

                /**
                 * Forwards section over the "strutsActions" fragments of the resolved
                 * struts-config file, with add and delete actions and a link that adds the
                 * selected path to tiles.
                 */
                final class StrutsActionsSectionDefinition extends FragmentSectionDefinition {

                    /**
                     * The link is created in addSectionDetailContents, so it can still be null
                     * while properties are being bound.
                     */
                    private AbstractHyperlink tiles;

                    // el detailspage sempre es el detailspage de
                    // actionServletImport
                    private final PropertiesDetailsPage actionDetailsPage;

                    StrutsActionsSectionDefinition(AbstractCanigoFormPage formPage, HasTemplateFragments templateSource, FormToolkit toolkit, Composite parent, String templateName,
                            PropertiesDetailsPage actionDetailsPage) {
                        super(formPage, templateSource, toolkit, parent, templateName);
                        this.actionDetailsPage = actionDetailsPage;
                    }

                    /**
                     * Mostra l'enllaç d'afegir a tiles només si el path no té
                     * cap fragment associat
                     */
                    protected void bindDetailProperties(Collection<PropertyWrapper> propWrapers) {
                        // The tiles link is shown only when the "path" property has a fragment
                        // wrapper with no associated fragment.
                        for (PropertyWrapper propertyWrapper : propWrapers) {
                            if (propertyWrapper.getKey().equals("path") && propertyWrapper.getFragmentWrapper() != null) {
                                if (tiles != null)
                                    tiles.setVisible(propertyWrapper.getFragmentWrapper().getAssociatedFragment() == null);
                            }
                        }
                        super.bindDetailProperties(propWrapers);
                    }

                    /**
                     * Lists the child fragments of the struts action that matches the current
                     * fragment. It returns an empty observable list when there is no current
                     * fragment, no matching action, or no children.
                     */
                    public IObservableList resolveInput(CanigoServiceOperation operation) {
                        Object parentFragment = actionDetailsPage.getCurrentSelection().getFirstElement();
                        XMLFragment strutsAction = null;
                        if (getCurrentFragment() != null)
                            strutsAction = resetStrutsConfigFile(getCurrentFragment());

                        if (strutsAction != null && strutsAction.getFragments() != null && strutsAction.getFragments().values() != null) {
                            return new ObservableFragmentsMap(strutsAction, null);
                        } else {
                            return Observables.emptyObservableList();
                        }

                    }

                    protected void addSectionDetailContents(FormToolkit toolkit, Composite parent) {
                        // The selected action in the detail page must be an ImportedConfigFile for
                        // this cast to succeed.
                        ImportedConfigFile currentActionConfig = (ImportedConfigFile) actionDetailsPage.getCurrentSelection().getFirstElement();

                        String actionName = currentActionConfig.getProperty("actionName");
                        FragmentsMap fragments = strutsConfigFile.getFragments();
                        if (fragments.containsKey(actionName)) {
                            XMLFragment fragment = fragments.get(actionName);
                            String path = (String) fragment.getProperties().get("path");
                        }

                        // A three-column grid that fills its parent and takes extra space in both
                        // directions.
                        tilesComposite = toolkit.createComposite(parent);
                        tilesComposite.setLayout(new GridLayout(3, false));
                        tilesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

                        // The link text stays in the page's language. Clicking it runs
                        // AddToTilesLinkListener.
                        tiles = toolkit.createHyperlink(parent, "Afegir a tiles", SWT.NONE);
                        tiles.addHyperlinkListener(new AddToTilesLinkListener());

                        // The superclass adds the standard detail contents after the tiles
                        // controls.
                        super.addSectionDetailContents(toolkit, parent);
                    }

                    /**
                     * Listener pel link de "afegir a tiles"
                     * 
                     */
                    final class AddToTilesLinkListener extends HyperlinkAdapter {

                        /**
                         * Adds a tiles-definitions fragment keyed by the "path" property of the
                         * selected forward. When the tiles file already holds that path, or the
                         * path is null, nothing is added. Afterwards the section is refreshed and
                         * the same fragment is reselected so that the view stays on it.
                         */
                        public void linkActivated(HyperlinkEvent e) {
                            ConfigFile tilesDependentConfigFile = extractDependentConfigFile("tiles/current/tiles-definitions.xml");
                            Fragment tilesFragment = tilesDependentConfigFile.getTemplateFragmentsMap().get("tiles-definitions");
                            FragmentsMap tilesFragmentsFromTemplate = tilesDependentConfigFile.getXMLFragmentsFromTemplate("tiles-definitions");
                            XMLFragment currFragment = null;
                            String fragmentPath = null;

                            // The fragment comes from the block's current selection, the same
                            // source addSectionDetailContents uses.
                            XMLFragment fragment = extractXMLFromSelection(masterDetailsBlock.currentSelection);
                            // Without a selected forward there is no path to add.
                            if (fragment == null) return;
                            if (fragment != null) {
                                currFragment = fragment;
                                if (currFragment != null) {
                                    fragmentPath = (String) currFragment.getProperties().get("path");
                                }
                            } else {
                                fragmentPath = fragment.getId();
                            }
                            if (tilesFragmentsFromTemplate != null && fragmentPath != null && tilesFragmentsFromTemplate.containsKey(fragmentPath)) {
                                FragmentsKey key = new FragmentsKey(tilesFragment, fragmentPath);
                                XMLFragment forwardFragment = tilesFragmentsFromTemplate.get(key);
                            } else {
                                if (fragmentPath != null) {
                                    // The tiles file and the page are both marked dirty, so the
                                    // new definition is saved with the page.
                                    tilesDependentConfigFile.nouFragment("tiles-definitions", fragmentPath);
                                    tilesDependentConfigFile.setDirty(true);
                                    ServiceWebCanigoFormPage.this.setDirty(true);

                                }
                            }

                            // configFile here is the field inherited from the section definition,
                            // not the tiles file.
                            StrutsActionsSectionDefinition.this.refresh(configFile);
                            masterDetailsBlock.setSelection(fragment);
                            super.linkActivated(e);
                        }
                    }

                    /**
                     * Both actions are built over the inherited fragment map, config file and
                     * template fragment, and they refresh through the page's master/detail block.
                     */
                    protected DeleteFragmentAction<CanigoServiceOperation> defineDeleteAction() {
                        return new StrutsForwardDeleteAction(ServiceWebCanigoFormPage.this, "Remove", PlatformUI.getWorkbench().getSharedImages()
                                .getImageDescriptor(ISharedImages.IMG_TOOL_DELETE), fragmentsDelTemplate, configFile, templateFragment, masterDetailsBlock);
                    }

                    protected AddFragmentAction<CanigoServiceOperation> defineAddAction() {
                        return new StrutsForwardAddAction(ServiceWebCanigoFormPage.this, "Add", PlatformUI.getWorkbench().getSharedImages()
                                .getImageDescriptor(ISharedImages.IMG_TOOL_NEW_WIZARD), fragmentsDelTemplate, configFile, templateFragment, masterDetailsBlock);
                    }

                    /**
                     * Afegeix struts forwards a l'action seleccionat
                     * 
                     */
                    final class StrutsForwardAddAction extends AddFragmentAction<CanigoServiceOperation> {

                        /**
                         * Adds a forward under the struts action that matches the current
                         * fragment's id. If that action is missing from strutsConfigFile, it is
                         * created first.
                         */
                        StrutsForwardAddAction(AbstractCanigoFormPage formPage, String label, ImageDescriptor imageDescriptor, FragmentsMap fragments, ConfigFile configFile,
                                Fragment templateFragment, GenericMasterDetailBlock masterDetailsBlock) {
                            super(formPage, label, imageDescriptor, fragments, configFile, templateFragment, masterDetailsBlock);
                        }

                        /**
                         * New forwards get actionPath set to the current fragment's id. The
                         * default initialisation is used only when the fragment has no properties
                         * object.
                         */
                        public void initialize(XMLFragment fragment) {
                            XMLFragment currentFragment = getCurrentFragment();
                            String actionName = currentFragment.getId();
                            if (fragment.getProperties() != null) {
                                fragment.getProperties().setProperty("actionPath", actionName);
                            } else {
                                super.initialize(fragment);
                            }
                        }

                        private FragmentsMap getActionFragmentsMap() {
                            return strutsConfigFile.getFragments();
                        }

                        /**
                         * Returns the children of the action keyed by the current fragment's id,
                         * or a fresh empty map when no such action exists.
                         */
                        private FragmentsMap getActionForwardsFragmentsMap() {
                            String actionName = getCurrentFragment().getId();
                            FragmentsMap actionFragments = strutsConfigFile.getFragments();
                            if (actionFragments.containsKey(actionName)) {
                                return actionFragments.get(actionName).getFragments();

                            } else {
                                return new FragmentsMap();
                            }
                        }

                        /**
                         * The forward must appear both under the action and among the struts
                         * forwards. The action is created under "strutsActions" if missing, and
                         * the forward is created as a "strutsActionForwards" child of it. The
                         * superclass creation is used when the id is null or the action is still
                         * not found.
                         */
                        public XMLFragment nouFragment(String nom) {
                            // ha d'afegir simultaniament als 2 mapes:
                            // action i struts forwards
                            XMLFragment currentFragment = getCurrentFragment();
                            FragmentsMap actionFragments = getActionFragmentsMap();

                            String actionName = currentFragment.getId();
                            if (!actionFragments.containsKey(actionName)) {
                                strutsConfigFile.nouFragment("strutsActions", actionName);
                            }
                            if (actionName != null && actionFragments.get(actionName) != null) {
                                return actionFragments.get(actionName).nouFragment("strutsActionForwards", nom);
                            } else {
                                return super.nouFragment(nom);
                            }
                        }

                        /**
                         * Puts the fragment into the forwards map of the current action instead of
                         * the section's own map.
                         */
                        protected void addFragment(XMLFragment fragment) {
                            getActionForwardsFragmentsMap().put(fragment);
                        }

                    }

                    /**
                     * Deletes a forward both from the section's map, through the superclass, and
                     * from the forwards of the current action.
                     */
                    final class StrutsForwardDeleteAction extends FragmentSectionDeleteFragmentAction {

                        StrutsForwardDeleteAction(AbstractCanigoFormPage formPage, String label, ImageDescriptor imageDescriptor, FragmentsMap fragments, ConfigFile configFile,
                                Fragment templateFragment, GenericMasterDetailBlock masterDetailsBlock) {
                            super(formPage, label, imageDescriptor, fragments, configFile, templateFragment, masterDetailsBlock);
                        }

                        private FragmentsMap getActionForwardsFragmentsMap() {
                            String actionName = getCurrentFragment().getId();
                            FragmentsMap actionFragments = strutsConfigFile.getFragments();
                            if (actionFragments.containsKey(actionName)) {
                                return actionFragments.get(actionName).getFragments();

                            } else {
                                return new FragmentsMap();
                            }
                        }

                        /**
                         * After both removals, the block is refreshed so that the deleted forward
                         * leaves the list.
                         */
                        public void removeElement(XMLFragment selected) {
                            super.removeElement(selected);
                            // esborres també l'entrada forward
                            getActionForwardsFragmentsMap().remove(selected);
                            masterDetailsBlock.refresh();

                        }

                    }
                }

            }

        }
    }
}
