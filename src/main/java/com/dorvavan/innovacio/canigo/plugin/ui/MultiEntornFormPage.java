/*
 * Builds the left side of a form page where the user picks an environment from the "entorns"
 * fragment of the Canigo XML configuration and then edits that environment's properties files.
 * Choosing an environment fills a master list with the service's "fragmentPropertyFiles" entries
 * that exist under the resources folder at the environment's "path". Choosing one of those files
 * resolves a ServiceConfigFileWrapper, reusing a matching known config file, a cached dirty
 * wrapper or a newly built one, and shows it in a properties table. An Add action opens a wizard
 * that creates a missing file from the root file's properties. Dirty wrappers are kept in
 * modifiedFilesCache so their edits survive switching files.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.CanigoProperties;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;
import com.dorvavan.innovacio.canigo.plugin.ServiceConfigFileWrapper;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.XMLConfigFileImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.Observables;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.example.canigoSchema.FitxerType;
import org.example.canigoSchema.Fragment;

public class MultiEntornFormPage extends DefaultServiceCanigoFormPage {
    /**
     * Shared by every instance; used to report matched and unreadable config files during lookup.
     */
    static Logger logger = Logger.getLogger(MultiEntornFormPage.class.getName());

    /**
     * Stays null until addSectionDetailContents runs, which is why refreshBlock checks it before
     * refreshing.
     */
    GenericMasterDetailBlock<ConfigFileImpl> configurationMasterDetailsBlock;

    public MultiEntornFormPage(SytaVikFormEditor sytaVikFormEditor, CanigoServiceOperation operation) {
        super(sytaVikFormEditor, operation);
    }

    // Dirty configuration files kept while switching between selected files
    Map<String, ServiceConfigFileWrapper> modifiedFilesCache = new HashMap<String, ServiceConfigFileWrapper>();

    @Override
    protected void createLeftSections(final FormToolkit toolkit, final Composite leftComposite, final DataBindingContext bindingContext) {
        XMLConfigFileImpl canigoXmlConfig = getSytaVikApi().getCanigoXmlConfig();
        Fragment fragment = canigoXmlConfig.getTemplateFragmentsMap().get("entorns");
        ObservableFragmentsMap observableFragmentsMap = new ObservableFragmentsMap(canigoXmlConfig, fragment.getNom());
        FragmentSectionDefinition newDefinition = new FragmentSectionDefinition(this, canigoXmlConfig, toolkit, leftComposite,
                fragment,
                observableFragmentsMap) {

            // Returns the environment fragment currently chosen in the environments master block,
            // or null if nothing is selected; the cast assumes the selection holds XMLFragment
            // objects.
            public XMLFragment getFragmentActualSeccio() {
                StructuredSelection structuredSelection = masterDetailsBlock.currentSelection;
                return (XMLFragment) structuredSelection.getFirstElement();
            }

            @Override
            public void refreshBlock(XMLFragment fragment) {
                // The inherited refresh runs first so the environment list is current before the
                // file list is rebuilt from the selected environment.
                super.refreshBlock(fragment);
                if (configurationMasterDetailsBlock != null)
                    configurationMasterDetailsBlock.refresh();
            }

            @Override
            protected void addSectionDetailContents(final FormToolkit toolkit, Composite parent) {
                // Builds the "Configuracions" section, which is filled by its own nested
                // master/details block plus a toolbar with the Add action.
                Section configurationSection = MultiEntornFormPage.this.createSection(toolkit, parent, "Configuracions", null);
                configurationMasterDetailsBlock = new GenericMasterDetailBlock<ConfigFileImpl>(MultiEntornFormPage.this,
                        getOperation().getServeiContainer(), configurationSection, getOperation().getServeiContainer(), MultiEntornFormPage.this){


                    @Override
                    public void refresh() {
                        super.refresh();
                        // After the file list is rebuilt, the current selection is sent to the
                        // details part again so the details page re-resolves its file, for example
                        // after the environment changes.
                        this.detailsPart.selectionChanged(this.detailsPart, this.currentSelection);
                    }

                    @Override
                    public IDetailsPage newDetailForm(final DataBindingContext bindingContext) {
                        return new PropertiesDetailsPage(bindingContext) {
                            private Collection<PropertyWrapper> currentProperties;
                            private PropertiesTableEditorSection propertiesTableEditorSection;
                            ServiceConfigFileWrapper configFileWrapper;

                            // Re-runs the file lookup using the configuration block's current
                            // selection, not a selection passed in.
                            @Override
                            public void refresh() {
                                super.refresh();
                                doSelectionChanged(configurationMasterDetailsBlock.currentSelection);
                            }

                            // The lookup runs only while this page has no wrapper yet; afterwards
                            // the else branch just hands the stored wrapper to the table section.
                            @Override
                            protected void doSelectionChanged(ISelection selection) {
                                XMLFragment fragmentEntorn = getCurrentSubFragment();
                                StructuredSelection structuredSelection = (StructuredSelection) selection;
                                XMLFragment fileFragment = (XMLFragment) structuredSelection.getFirstElement();
                                // Details pages are obtained per key from the provider below, so
                                // one page instance normally serves one environment and file pair.
                                if (fragmentEntorn != null && fileFragment != null && configFileWrapper==null ) {
                                    String entornPath = fragmentEntorn.getProperties().getProperty("path");
                                    String filePath = fileFragment.getProperties().getProperty("propertyFile");
                                    if (entornPath != null && filePath != null){
                                        // Worked example: with entornPath "dev" and propertyFile
                                        // "classpath:app.properties", filePath becomes
                                        // "app.properties" and the file resolves to
                                        // resources/dev/app.properties.
                                        filePath=filePath.replace("classpath:","");
                                        final File resourceFile = new File(getSytaVikApi().getResourcesDirectory(),entornPath + "/" + filePath);
                                        getSytaVikApi().visitConfigFiles(new ServeisSytaVikApi.ConfigFileVisitor() {
								public void visit(ConfigFile file) {
									try {
									String absoluteFilePath = file.getFitxerFile().getCanonicalPath();
									// Canonical paths are compared so the same file matches even
									// if one path holds "." or ".." segments.
									if (absoluteFilePath.equals(resourceFile.getCanonicalPath())
											&& file instanceof ServiceConfigFileWrapper) {
										logger
												.info("Trobat el fitxer de configuraci\u00f3: "
														+ absoluteFilePath);
										configFileWrapper = (ServiceConfigFileWrapper) file;
									}
									} catch (IOException e) {
										logger.log(Level.WARNING, "Fitxer mal definit: "+ file.getFilename(), e);
									}
								}
							});
                                        // Fallback order when no known config file matched: a
                                        // cached dirty wrapper first, then a new wrapper over the
                                        // file on disk, then a new file seeded from the root copy.
                                        if (configFileWrapper == null ){
                                            String absoluteFilePath = resourceFile.getAbsolutePath();
                                            if (modifiedFilesCache.containsKey(absoluteFilePath)){
                                                configFileWrapper =  modifiedFilesCache.get(absoluteFilePath);
                                            } else {
                                                if (resourceFile.exists()) {
                                                    FitxerType fileType = FitxerType.Factory.newInstance();
                                                    fileType.setTipus(FitxerType.Tipus.PROPERTIES);
                                                    // Strips the extension, so "app.properties" gives
                                                    // the name "app".
                                                    fileType.setNom(filePath.replace(".properties", ""));
                                                    fileType.setEditableProperties(true);
                                                    configFileWrapper = new ServiceConfigFileWrapper(getSytaVikApi().getResourcesDirectory(), entornPath, fileType);
                                                    // The new wrapper is registered in the operation's
                                                    // dependent files under its folder-and-filename key.
                                                    getOperation().getDependentFiles().put(configFileWrapper.getFolderAndFilename(), configFileWrapper);
                                                } else {
                                                    configFileWrapper =  creaConfigFile(entornPath, filePath);
                                                }
                                            }
                                        }

                                        // The table section is created once, on the first resolved
                                        // file; later resolutions only swap the file it edits.
                                        if (propertiesTableEditorSection == null) {
                                            propertiesTableEditorSection = new PropertiesTableEditorSection(bindingContext, configFileWrapper, toolkit);
                                            MultiEntornFormPage.this.createSection(toolkit, client, configFileWrapper.getFilename(), propertiesTableEditorSection);
                                        } else {
                                            ConfigFile previousDependentFile = propertiesTableEditorSection.getDependentFile();
                                            // Before switching, a dirty previous file is cached so
                                            // its unsaved edits come back when it is selected
                                            // again.
                                            if (!previousDependentFile.equals(configFileWrapper)) {
                                                if (previousDependentFile.isDirty()){
                                                    modifiedFilesCache.put(previousDependentFile.getFitxerFile().getAbsolutePath(),(ServiceConfigFileWrapper) previousDependentFile);
                                                }
                                                propertiesTableEditorSection.setDependentFile(configFileWrapper);
                                            }

                                         }
                                    }
                                } else {
                                    if (propertiesTableEditorSection != null)
                                        propertiesTableEditorSection.setDependentFile(configFileWrapper);
                                }
                            }

                            @Override
                            public Collection<PropertyWrapper> getWrappedProperties(ISelection selection) {
                                return currentProperties;
                            }
                        };
                    }

                    @Override
                    protected IDetailsPageProvider createDetailsPageProvider() {
                        return new IDetailsPageProvider() {

                            // Every key gets a new page with its own DataBindingContext.
                            public IDetailsPage getPage(Object key) {
                                return newDetailForm(new DataBindingContext());
                            }

                            // Example key: environment path "dev" and propertyFile
                            // "classpath:app.properties" give "dev/classpath:app.properties";
                            // non-fragment objects or a missing environment all share "pageKey".
                            public Object getPageKey(Object object) {
                                if (object instanceof XMLFragment) {
                                    XMLFragment fragmentEntorn = getCurrentSubFragment();
                                    XMLFragment fileFragment = (XMLFragment) object;
                                    if (fragmentEntorn != null && fileFragment != null) {
                                        String entornPath = fragmentEntorn.getProperties().getProperty("path");
                                        String filePath = fileFragment.getProperties().getProperty("propertyFile");
                                        return entornPath + "/" + filePath;
                                    }
                                }
                                return "pageKey";
                            }
                        };
                    }

                    @Override
                    public IObservableList resolveInput(ConfigFileImpl baseModel) {
                        XMLFragment fragmentEntorn = getFragmentActualSeccio();

                        if (fragmentEntorn != null) {
                            String entornPath = fragmentEntorn.getProperties().getProperty("path");
                            List<XMLFragment> existingFiles = new ArrayList<XMLFragment>();
                            List<XMLFragment> values = (List) baseModel.getXMLFragmentsFromTemplate("fragmentPropertyFiles").values();
                            for (XMLFragment fileFragment : values) {
                                String filePath = fileFragment.getProperties().getProperty("propertyFile");
                                filePath=filePath.replace("classpath:","");
                                File resourceFile = new File(getSytaVikApi().getResourcesDirectory(),entornPath + "/" + filePath);
                                if (resourceFile.exists()){
                                    existingFiles.add(fileFragment);
                                }
                            }
                            // The filtered fragments are wrapped in a new WritableList each time,
                            // so the list reflects the disk at refresh time.
                            return new WritableList(existingFiles, XMLFragment.class);

                        }
                        return Observables.emptyObservableList();
                    }
                };

                // Opens a one-page wizard that lets the user pick a properties fragment and create
                // its file for the selected environment.
                Action dependencyAddAction = new Action("Add", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
                        ISharedImages.IMG_TOOL_NEW_WIZARD)) {
                    CCombo combo;
                    ComboViewer comboViewer;

                    @Override
                    public void run() {
                        final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                .getShell();

                        final Wizard wizard = new Wizard() {
                            @Override
                            public void addPages() {

                                final WizardPage wizardPage = new WizardPage("Afegir un fitxer") {
                                    public void createControl(Composite parent) {
                                        // The wizard page reuses the form toolkit, so the combo is
                                        // drawn with form-style borders.
                                        Section section = MultiEntornFormPage.this.createSection(toolkit, parent, "Triar fitxers", null);
                                        setControl(section.getClient());
                                        combo = new CCombo((Composite) section.getClient(), SWT.FLAT);

                                        combo.setData("FormWidgetFactory.drawBorder", "textBorder");
                                        combo.setLayoutData(new GridData());
                                        toolkit.paintBordersFor((Composite) section.getClient());
                                        comboViewer = new ComboViewer(combo);
                                        ObservableListContentProvider observableListContentProvider = new ObservableListContentProvider() {
                                            @Override
                                            public Object[] getElements(Object inputElement) {
                                                return super.getElements(inputElement);
                                            }
                                        };
                                        comboViewer.setContentProvider(observableListContentProvider);
                                        comboViewer.setLabelProvider(new LabelProvider() {
                                            @Override
                                            public String getText(Object element) {
                                                return super.getText(element);
                                            }
                                        });
                                        getOperation().getServeiContainer().getXMLFragmentsFromTemplate("fragmentPropertyFiles").values();
                                        IObservableList observableList = new WritableList();
                                        comboViewer.setInput(observableList);
                                        IObservableList fragmentObservableList = extractXMLFragments(getOperation().getServeiContainer(),"fragmentPropertyFiles");
                                        // Binding keeps the combo's input list in step with the
                                        // fragment list extracted from the service container.
                                        bindingContext.bindList(observableList,fragmentObservableList, null, null);


                                        WidgetProperties.widgetSelection().observe(combo);
                                    }

                                    @Override
                                    public String getTitle() {
                                        return super.getTitle();
                                    }
                                };
                                addPage(wizardPage);
                            }



                            @Override
                            public boolean performFinish() {
                                XMLFragment fileFragment = extractXMLFromSelection(comboViewer.getSelection());

                                XMLFragment fragmentEntorn = getFragmentActualSeccio();
                                String entornPath = fragmentEntorn != null ? fragmentEntorn.getProperties().getProperty("path") : null;
                                String filePath = fileFragment != null ? fileFragment.getProperties().getProperty("propertyFile") : null;
                                // Nothing is created unless both an environment and a file
                                // fragment are chosen and the file is not yet on disk.
                                if (entornPath != null && filePath != null){
                                    filePath=filePath.replace("classpath:","");
                                    File resourceFile = new File(getSytaVikApi().getResourcesDirectory(),entornPath + "/" + filePath);
                                    if (!resourceFile.exists()) {
                                        ServiceConfigFileWrapper configFileWrapper =  creaConfigFile(entornPath, filePath);
                                        // The wrapper is written at once so the file exists on
                                        // disk; resolveInput only lists files that exist.
                                        configFileWrapper.write();
                                        // Calls the overridden refreshBlock, which also refreshes
                                        // the configuration block so the new file appears in the
                                        // list.
                                        refreshBlock(null);
                                    }
                                }
                                return true;
                            }
                        };

                        WizardDialog wizardDialog = new WizardDialog(shell, wizard);
                        wizardDialog.open();
                    }
                };

                // Order matters: the toolbar is attached first, then the managed form is set up,
                // then the master/details content is created inside it.
                Composite toolbarComposite = preparaToolbar(toolkit, configurationSection, new Action[]{dependencyAddAction});
                configurationSection.setTextClient(toolbarComposite);
                ManagedForm configurationManagedForm = configureManagedForm(configurationSection);
                configurationMasterDetailsBlock.createContent(configurationManagedForm);
            }
        };
        // Triggers building the environments section and, through addSectionDetailContents, the
        // whole configuration block.
        newDefinition.createSection(leftComposite);


    }

	@Override
    protected void createRightSections(final FormToolkit toolkit, final Composite right, DataBindingContext bindingContext) {

    }

    @Override
    public CanigoServiceOperation getOperation() {
        // The operation is looked up by the key "canigo-services-configuration".
        return getSytaVikApi().getOperacions().get("canigo-services-configuration");
    }

    /**
     * Builds a PROPERTIES wrapper for entornPath/filePath seeded with every property of the file
     * of the same name in the resources root ("."); it is registered but not written here.
     */
    final ServiceConfigFileWrapper creaConfigFile(String entornPath, String filePath) {
        FitxerType fileType;
        ServiceConfigFileWrapper configFileWrapper;fileType = FitxerType.Factory.newInstance();
        fileType.setTipus(FitxerType.Tipus.PROPERTIES);
        fileType.setNom(filePath.replace(".properties", ""));
        fileType.setEditableProperties(true);
        // The root wrapper is only used as the source of default properties for the new
        // environment file.
        ServiceConfigFileWrapper rootFileWrapper = new ServiceConfigFileWrapper(getSytaVikApi().getResourcesDirectory(), ".", fileType);
        CanigoProperties oldProps = rootFileWrapper.getProperties();

        configFileWrapper = new ServiceConfigFileWrapper(getSytaVikApi().getResourcesDirectory(), entornPath, fileType);
        for (Map.Entry<Object, Object> entry : oldProps.entrySet() ){
            // Each key and value is cast to String, so a non-String entry would throw
            // ClassCastException.
            configFileWrapper.getProperties().setProperty((String)entry.getKey(), (String)entry.getValue());
        }
        // Registering under the folder-and-filename key lets the operation track the new file
        // alongside its other dependent files.
        getOperation().getDependentFiles().put(configFileWrapper.getFolderAndFilename(), configFileWrapper);
        return configFileWrapper;
    }

 }
