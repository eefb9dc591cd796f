package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.FragmentWrapper;
import com.dorvavan.innovacio.canigo.plugin.HasTemplateFragments;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;
import com.dorvavan.innovacio.canigo.plugin.ServiceConfigFileWrapper;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;
import com.dorvavan.innovacio.canigo.plugin.classpages.NewClassDispatchActionSupport;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.conversion.IConverter;
import org.eclipse.core.databinding.observable.Diffs;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.value.AbstractObservableValue;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.example.canigoSchema.FitxerType;
import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.RepetirType;

/**
 * Base de les pàgines de l'editor SytaVik. Construeix el formulari en dues columnes, crea les
 * seccions (o pestanyes, quan el pare és un CTabFolder) i lliga cada PropertyWrapper al seu
 * control. Els canvis de valor passen pel context de desfer de l'editor i marquen la pàgina bruta.
 */
public abstract class AbstractCanigoFormPage extends FormPage implements PropertyChangeListener {

	private static Logger logger = Logger.getLogger(AbstractCanigoFormPage.class.getName());

	/** Dada dels controls lligats: la clau de la propietat que editen. */
	public static final String CLAU_PROPIETAT = "sytaVik.propietat";

	private boolean dirty = false;
	private DataBindingContext bindingContext;
	private Map<String, AssociatedFragmentSection> associatedSectionsMap = new HashMap<String, AssociatedFragmentSection>();
	/** Fitxers que ja tenen secció de propietats editables, per pare. */
	private Map<Composite, Set<ConfigFile>> seccionsEditables = new WeakHashMap<Composite, Set<ConfigFile>>();

	/**
	 * Definició del contingut d'una secció: rep la secció i el seu client.
	 */
	public interface SectionDefinition {
		void defineSection(Section toBeDefined, Composite client);
	}

	public AbstractCanigoFormPage(SytaVikFormEditor editor, String title) {
		this(editor, title, title);
	}

	public AbstractCanigoFormPage(SytaVikFormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	protected abstract void createLeftSections(FormToolkit toolkit, Composite left, DataBindingContext bindingContext);

	protected abstract void createRightSections(FormToolkit toolkit, Composite right, DataBindingContext bindingContext);

	/**
	 * L'operació del servei que edita la pàgina, o null si no n'hi ha cap.
	 */
	public abstract CanigoServiceOperation getOperation();

	/**
	 * Títol, i dues columnes: l'esquerra amb les seccions de la pàgina i la dreta només si en té.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		FormToolkit toolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();
		form.setText(getTitle());
		toolkit.decorateFormHeading(form.getForm());
		Composite body = form.getBody();
		GridLayout layout = new GridLayout(2, true);
		body.setLayout(layout);

		Composite left = toolkit.createComposite(body);
		left.setLayout(new GridLayout(1, false));
		GridData gridData = createGridData();
		gridData.grabExcessVerticalSpace = true;
		left.setLayoutData(gridData);
		Composite right = toolkit.createComposite(body);
		right.setLayout(new GridLayout(1, false));
		GridData rightData = createGridData();
		rightData.grabExcessVerticalSpace = true;
		right.setLayoutData(rightData);

		bindingContext = new DataBindingContext();
		createLeftSections(toolkit, left, bindingContext);
		createRightSections(toolkit, right, bindingContext);

		// Sense res a la dreta, l'esquerra ocupa tota l'amplada.
		if (right.getChildren().length == 0) {
			rightData.exclude = true;
			right.setVisible(false);
			layout.numColumns = 1;
		}
		SytaVikUtils.checkExpandedChildren(left.getChildren());
		form.reflow(true);
	}

	@Override
	public void dispose() {
		if (bindingContext != null) {
			bindingContext.dispose();
		}
		super.dispose();
	}

	@Override
	public boolean isDirty() {
		return dirty || super.isDirty();
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		if (getEditor() != null) {
			getEditor().editorDirtyStateChanged();
		}
	}

	/**
	 * Un canvi de valor d'una propietat editada a la pàgina la deixa bruta.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("value".equals(evt.getPropertyName())) {
			setDirty(true);
		}
	}

	public SytaVikFormEditor getCanigoEditor() {
		return (SytaVikFormEditor) getEditor();
	}

	public ServeisSytaVikApi getSytaVikApi() {
		return getCanigoEditor().getCanigoApi();
	}

	public Map<String, AssociatedFragmentSection> getAssociatedSectionsMap() {
		return associatedSectionsMap;
	}

	// ------------------------------------------------------------------ helpers de layout

	/**
	 * Un GridData nou a cada crida: omple en les dues direccions i només agafa l'espai horitzontal.
	 */
	public static GridData createGridData() {
		return new GridData(SWT.FILL, SWT.FILL, true, false);
	}

	/**
	 * Afegeix una pestanya al folder i en retorna el composite, amb un GridLayout.
	 */
	public static Composite createTabItemComposite(FormToolkit toolkit, CTabFolder folder, String title) {
		if (folder.getLayoutData() == null && folder.getParent().getLayout() instanceof GridLayout) {
			GridData gridData = createGridData();
			gridData.grabExcessVerticalSpace = true;
			folder.setLayoutData(gridData);
		}
		CTabItem item = new CTabItem(folder, SWT.NONE);
		item.setText(title);
		Composite composite = toolkit.createComposite(folder);
		composite.setLayout(new GridLayout(1, false));
		item.setControl(composite);
		return composite;
	}

	/**
	 * Barra d'eines amb les accions, filla de la secció (per fer-la servir de text client).
	 */
	public static Composite preparaToolbar(FormToolkit toolkit, Section section, Action[] actions) {
		final ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
		ToolBar toolBar = toolBarManager.createControl(section);
		for (Action action : actions) {
			toolBarManager.add(action);
		}
		toolBarManager.update(true);
		toolkit.adapt(toolBar, false, false);
		toolBar.addDisposeListener(e -> toolBarManager.dispose());
		return toolBar;
	}

	/**
	 * ManagedForm dins del client de la secció, per a un bloc master/details.
	 */
	public static ManagedForm configureManagedForm(Section section) {
		final ManagedForm managedForm = new ManagedForm((Composite) section.getClient());
		SytaVikUtils.wrapCompositeWithForm(managedForm.getToolkit(), managedForm);
		// El bloc ocupa tota l'alçada de la secció.
		((GridData) managedForm.getForm().getLayoutData()).grabExcessVerticalSpace = true;
		section.addDisposeListener(e -> managedForm.dispose());
		return managedForm;
	}

	public Section createSection(FormToolkit toolkit, Composite parent, String title, SectionDefinition definition) {
		return createSection(toolkit, parent, title, definition, 2);
	}

	public Section createSection(FormToolkit toolkit, CTabFolder parent, String title, SectionDefinition definition) {
		return createSection(toolkit, parent, title, definition, 2);
	}

	public Section createSection(FormToolkit toolkit, CTabFolder parent, String title, SectionDefinition definition, int columns) {
		return createSection(toolkit, (Composite) parent, title, definition, columns);
	}

	/**
	 * Crea una secció amb un client de <code>columns</code> columnes i la defineix. Si el pare és un
	 * CTabFolder (encara que arribi com a Composite) la secció va dins una pestanya nova. La definició
	 * pot ser null: el client es crea igualment.
	 */
	public Section createSection(FormToolkit toolkit, Composite parent, String title, SectionDefinition definition, int columns) {
		Composite container = parent;
		if (parent instanceof CTabFolder) {
			container = createTabItemComposite(toolkit, (CTabFolder) parent, title);
		}
		final Section section = toolkit.createSection(container, Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
		section.setText(title);
		if (container.getLayout() instanceof GridLayout) {
			GridData gridData = createGridData();
			gridData.horizontalSpan = ((GridLayout) container.getLayout()).numColumns;
			gridData.grabExcessVerticalSpace = true;
			section.setLayoutData(gridData);
		}
		section.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				section.getParent().layout(true, true);
				if (getManagedForm() != null) {
					getManagedForm().reflow(true);
				}
			}
		});
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(columns, false));
		section.setClient(client);
		if (definition != null) {
			definition.defineSection(section, client);
		}
		toolkit.paintBordersFor(client);
		return section;
	}

	// ------------------------------------------------------------------ variables i fitxers

	/**
	 * La secció de variables: una pestanya si el pare és un CTabFolder, les files directament si el
	 * pare ja és el client d'una secció, o una secció nova si no. Sense propietats no fa res.
	 */
	protected void preparaVariables(final ConfigFile origen, final FormToolkit toolkit, Composite parent,
			final DataBindingContext bindingContext, final Collection<PropertyWrapper> properties) {
		if (properties == null || properties.isEmpty()) {
			return;
		}
		SectionDefinition definicio = new SectionDefinition() {
			public void defineSection(Section toBeDefined, Composite client) {
				bindProperties(AbstractCanigoFormPage.this, new HashMap<String, Binding>(), properties, bindingContext, client,
						toolkit, origen, AbstractCanigoFormPage.this, true, true);
			}
		};
		if (!(parent instanceof CTabFolder) && parent.getParent() instanceof Section) {
			Composite client = toolkit.createComposite(parent);
			client.setLayout(new GridLayout(3, false));
			GridData gridData = createGridData();
			if (parent.getLayout() instanceof GridLayout) {
				gridData.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
			}
			client.setLayoutData(gridData);
			definicio.defineSection(null, client);
			toolkit.paintBordersFor(client);
		} else {
			createSection(toolkit, parent, "Variables", definicio, 3);
		}
	}

	/**
	 * Les variables del contenidor del servei i les dels seus fitxers de propietats que no tenen
	 * secció editable pròpia. No toca cap control.
	 */
	protected List<PropertyWrapper> getAllProperties(CanigoServiceOperation operation) {
		List<PropertyWrapper> result = new ArrayList<PropertyWrapper>(SytaVikUtils.wrapProperties(operation.getServeiContainer()));
		if (operation.getDependentFiles() != null) {
			for (ConfigFile configFile : operation.getDependentFiles().values()) {
				if (configFile instanceof ServiceConfigFileWrapper) {
					ServiceConfigFileWrapper fitxer = (ServiceConfigFileWrapper) configFile;
					FitxerType fitxerType = fitxer.getFitxerType();
					if (FitxerType.Tipus.PROPERTIES.equals(fitxerType.getTipus()) && !fitxerType.getEditableProperties()) {
						result.addAll(SytaVikUtils.wrapProperties(fitxer));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Si el fitxer té propietats editables, li dona una secció (o pestanya) amb la taula de
	 * propietats, una sola vegada per pare, i retorna true.
	 */
	public boolean checkNeedsEditableSection(FormToolkit toolkit, Composite parent, DataBindingContext bindingContext,
			ConfigFile config, ServiceConfigFileWrapper file) {
		if (file == null || !file.getFitxerType().getEditableProperties()) {
			return false;
		}
		Set<ConfigFile> fets = seccionsEditables.get(parent);
		if (fets == null) {
			fets = new HashSet<ConfigFile>();
			seccionsEditables.put(parent, fets);
		}
		if (fets.add(file)) {
			createSection(toolkit, parent, file.getFilename(), new PropertiesTableEditorSection(bindingContext, file, toolkit), 1);
		}
		return true;
	}

	/**
	 * Seccions dels fragments de plantilla d'un fitxer: amb generaSeccions les ZERO_O_MES visibles,
	 * sense, les ZERO_O_UN i UN_I_PROU visibles.
	 */
	protected void creaSeccioPerConfigFile(FormToolkit toolkit, Composite parent, boolean generaSeccions, ConfigFile file) {
		Collection<Fragment> fragments = file.getTemplateFragments();
		if (fragments == null) {
			return;
		}
		for (Fragment templateFragment : fragments) {
			if (!templateFragment.getIsVisible()) {
				continue;
			}
			RepetirType.Enum repetir = templateFragment.getRepetir();
			if (generaSeccions && RepetirType.ZERO_O_MES.equals(repetir)) {
				creaSeccioPerFragment(file, toolkit, parent, templateFragment, extractXMLFragments(this, file, templateFragment.getNom()));
			}
			if (!generaSeccions && RepetirType.ZERO_O_UN.equals(repetir)) {
				creaFragmentOpcionalSection(file, toolkit, parent, templateFragment, extractXMLFragments(this, file, templateFragment.getNom()));
			}
			if (!generaSeccions && RepetirType.UN_I_PROU.equals(repetir)) {
				creaFragmentMandatorySection(file, toolkit, parent, templateFragment, extractXMLFragments(this, file, templateFragment.getNom()));
			}
		}
	}

	/**
	 * ZERO_O_MES: llista dels fragments amb accions d'afegir i esborrar.
	 */
	protected FragmentSectionDefinition creaSeccioPerFragment(HasTemplateFragments owner, FormToolkit toolkit, Composite parent,
			Fragment templateFragment, ObservableFragmentsMap fragmentsMap) {
		FragmentSectionDefinition definition = new FragmentSectionDefinition(this, owner, toolkit, parent, templateFragment, fragmentsMap);
		definition.createSection(parent, SytaVikUtils.toUpperFirstLetter(templateFragment.getNom()));
		return definition;
	}

	/**
	 * ZERO_O_UN: com la ZERO_O_MES, però només es pot afegir mentre no n'hi ha cap.
	 */
	protected FragmentSectionDefinition creaFragmentOpcionalSection(HasTemplateFragments owner, FormToolkit toolkit, Composite parent,
			Fragment templateFragment, final ObservableFragmentsMap fragmentsMap) {
		final List<Action> afegir = new ArrayList<Action>();
		FragmentSectionDefinition definition = new FragmentSectionDefinition(this, owner, toolkit, parent, templateFragment, fragmentsMap) {
			@Override
			protected AddFragmentAction<CanigoServiceOperation> defineAddAction() {
				AddFragmentAction<CanigoServiceOperation> action = super.defineAddAction();
				afegir.add(action);
				return action;
			}
		};
		definition.createSection(parent, SytaVikUtils.toUpperFirstLetter(templateFragment.getNom()));
		for (final Action action : afegir) {
			action.setEnabled(fragmentsMap.isEmpty());
			fragmentsMap.addListChangeListener(event -> action.setEnabled(fragmentsMap.isEmpty()));
		}
		return definition;
	}

	/**
	 * UN_I_PROU: n'hi ha d'haver exactament un; si no existeix es crea a partir de la plantilla. La
	 * secció el mostra directament, sense llista ni accions.
	 */
	protected FragmentSectionDefinition creaFragmentMandatorySection(HasTemplateFragments owner, FormToolkit toolkit, Composite parent,
			Fragment templateFragment, ObservableFragmentsMap fragmentsMap) {
		if (fragmentsMap.isEmpty()) {
			XMLFragment nou = owner.nouFragment(templateFragment.getNom(), templateFragment.getNom());
			if (nou != null) {
				fragmentsMap.getDelegate().put(nou);
				owner.getConfigFile().setDirty(true);
			}
		}
		FragmentSectionDefinition definition = new FragmentSectionDefinition(this, owner, toolkit, parent, templateFragment, fragmentsMap);
		definition.createSection(parent, SytaVikUtils.toUpperFirstLetter(templateFragment.getNom()));
		return definition;
	}

	/**
	 * El primer element de la selecció com a XMLFragment, o null.
	 */
	public static XMLFragment extractXMLFromSelection(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			if (element instanceof XMLFragment) {
				return (XMLFragment) element;
			}
		}
		return null;
	}

	public ObservableFragmentsMap extractXMLFragments(HasTemplateFragments owner, String templateName) {
		return extractXMLFragments(this, owner, templateName);
	}

	/**
	 * Els fragments de la plantilla <code>templateName</code> del propietari (tots si és null), com a
	 * llista observable. Mai no és null.
	 */
	public static ObservableFragmentsMap extractXMLFragments(AbstractCanigoFormPage page, HasTemplateFragments owner, String templateName) {
		return new ObservableFragmentsMap(owner, templateName);
	}

	// ------------------------------------------------------------------ lligams

	public Text addLabelAndText(FormToolkit toolkit, Composite parent, DataBindingContext bindingContext, String label,
			PropertyWrapper propertyWrapper, String property) {
		return addLabelAndText(this, toolkit, parent, bindingContext, label, propertyWrapper, property, this);
	}

	/**
	 * Etiqueta i camp de text lligat a la propietat <code>property</code> ("value") del wrapper. El
	 * listener rep els canvis de valor.
	 */
	public static Text addLabelAndText(AbstractCanigoFormPage page, FormToolkit toolkit, Composite parent,
			DataBindingContext bindingContext, String label, PropertyWrapper propertyWrapper, String property,
			PropertyChangeListener listener) {
		toolkit.createLabel(parent, label);
		Text text = toolkit.createText(parent, "", SWT.SINGLE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// l'amplada la dona el formulari, no el valor
		gridData.widthHint = 150;
		text.setLayoutData(gridData);
		text.setEditable(propertyWrapper.isEditable());
		text.setData(CLAU_PROPIETAT, propertyWrapper.getKey());
		ValorObservable valor = new ValorObservable(page, propertyWrapper, property, true);
		bindingContext.bindValue(WidgetProperties.text(SWT.Modify).observe(text), valor);
		segueixControl(page, text, valor);
		if (listener != null) {
			propertyWrapper.addPropertyChangeListener(property, listener);
		}
		return text;
	}

	/**
	 * Torna a crear les files del client (3 columnes: etiqueta, control i botons) per a les
	 * propietats visibles, i lliga cada control al valor del seu wrapper.
	 *
	 * @param page           pàgina de l'editor (desfer, selecció, projecte)
	 * @param bindings       lligams anteriors per clau; es descarten i s'hi posen els nous
	 * @param configFile     fitxer de les propietats, on es busquen els fragments de les cerques
	 *                       quan la propietat no en porta cap
	 * @param listener       rep els canvis de valor (pot ser null)
	 * @param recreaControls esborra abans els controls que hi hagi al client
	 * @param desfer         els canvis passen pel context de desfer de l'editor
	 */
	public static void bindProperties(AbstractCanigoFormPage page, Map<String, Binding> bindings,
			Collection<PropertyWrapper> properties, DataBindingContext bindingContext, Composite client,
			FormToolkit toolkit, ConfigFile configFile, PropertyChangeListener listener, boolean recreaControls,
			boolean desfer) {
		for (Binding binding : bindings.values()) {
			if (!binding.getModel().isDisposed()) {
				binding.getModel().dispose();
			}
			if (!binding.isDisposed()) {
				binding.dispose();
			}
		}
		bindings.clear();
		if (recreaControls) {
			for (Control control : client.getChildren()) {
				control.dispose();
			}
		}
		if (properties != null) {
			for (PropertyWrapper propertyWrapper : properties) {
				if (!propertyWrapper.isVisible()) {
					continue;
				}
				Binding binding = creaFila(page, propertyWrapper, bindingContext, client, toolkit, configFile, desfer);
				bindings.put(propertyWrapper.getKey(), binding);
				if (listener != null) {
					propertyWrapper.addPropertyChangeListener("value", listener);
				}
				FragmentWrapper fragmentWrapper = propertyWrapper.getFragmentWrapper();
				if (page != null && fragmentWrapper != null && fragmentWrapper.getFragmentRef() != null
						&& page.getAssociatedSectionsMap().containsKey(propertyWrapper.getKey())) {
					page.getAssociatedSectionsMap().get(propertyWrapper.getKey()).crea(toolkit, client, bindingContext, propertyWrapper);
				}
			}
		}
		client.layout(true, true);
	}

	/**
	 * Una fila: etiqueta, control segons el tipus de la propietat i, si cal, botons de diàleg.
	 */
	private static Binding creaFila(final AbstractCanigoFormPage page, final PropertyWrapper propertyWrapper,
			DataBindingContext bindingContext, Composite client, final FormToolkit toolkit, ConfigFile configFile,
			boolean desfer) {
		toolkit.createLabel(client, propertyWrapper.getKey() + ":");
		final ValorObservable valor = new ValorObservable(page, propertyWrapper, "value", desfer);
		Control control;
		Binding binding;
		FragmentWrapper fragmentWrapper = propertyWrapper.getFragmentWrapper();
		if (propertyWrapper.getPossibleValues() != null && propertyWrapper.getPossibleValues().size() > 0) {
			Combo combo = new Combo(client, SWT.READ_ONLY | SWT.DROP_DOWN);
			toolkit.adapt(combo, true, false);
			combo.setItems(propertyWrapper.getPossibleValues().toArray(new String[0]));
			binding = bindingContext.bindValue(WidgetProperties.text().observe(combo), valor);
			control = combo;
		} else if (propertyWrapper.isBooleanType()) {
			Button check = toolkit.createButton(client, "", SWT.CHECK);
			binding = bindingContext.bindValue(WidgetProperties.buttonSelection().observe(check), valor,
					UpdateValueStrategy.create(IConverter.create(Boolean.class, String.class, (Boolean b) -> String.valueOf(b))),
					UpdateValueStrategy.create(IConverter.create(String.class, Boolean.class, (String s) -> Boolean.valueOf(s))));
			control = check;
		} else if (propertyWrapper.getLookupFragmentType() != null && (fragmentWrapper != null || configFile != null)) {
			Combo combo = new Combo(client, SWT.READ_ONLY | SWT.DROP_DOWN);
			toolkit.adapt(combo, true, false);
			ComboViewer comboViewer = new ComboViewer(combo);
			comboViewer.setContentProvider(new ObservableFragmentListContentProvider(page, fragmentWrapper,
					propertyWrapper.getLookupFragmentType()));
			comboViewer.setLabelProvider(new LabelProvider());
			HasTemplateFragments origen = fragmentWrapper != null ? fragmentWrapper.getConfigFile() : configFile;
			String plantilla = fragmentWrapper != null ? fragmentWrapper.getFragmentRef() : null;
			comboViewer.setInput(extractXMLFragments(page, origen, plantilla));
			binding = bindingContext.bindValue(WidgetProperties.text().observe(combo), valor);
			control = combo;
		} else if (propertyWrapper.isTextarea()) {
			Text text = toolkit.createText(client, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
			binding = bindingContext.bindValue(WidgetProperties.text(SWT.Modify).observe(text), valor);
			control = text;
		} else {
			Text text = toolkit.createText(client, "", SWT.SINGLE);
			int event = propertyWrapper.getForcedSuffix() != null ? SWT.FocusOut : SWT.Modify;
			binding = bindingContext.bindValue(WidgetProperties.text(event).observe(text), valor);
			control = text;
		}
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 150;
		if (propertyWrapper.isTextarea()) {
			gridData.heightHint = 60;
		}
		control.setLayoutData(gridData);
		control.setEnabled(propertyWrapper.isEditable());
		control.setData(CLAU_PROPIETAT, propertyWrapper.getKey());
		segueixControl(page, control, valor);

		Composite botons = toolkit.createComposite(client);
		botons.setLayout(new GridLayout(2, false));
		if (propertyWrapper.getDialogInfo() != null) {
			Button fitxer = toolkit.createButton(botons, "...", SWT.PUSH);
			fitxer.setData(CLAU_PROPIETAT, propertyWrapper.getKey());
			fitxer.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String path = triaFitxer(((Control) e.widget).getShell(), propertyWrapper.getDialogInfo());
					if (path != null) {
						valor.setValue(path);
					}
				}
			});
		}
		if (propertyWrapper.isClassLookup() && page != null) {
			Button cerca = toolkit.createButton(botons, "...", SWT.PUSH);
			cerca.setData(CLAU_PROPIETAT, propertyWrapper.getKey());
			cerca.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String classe = triaClasse(page, propertyWrapper);
					if (classe != null) {
						valor.setValue(classe);
					}
				}
			});
			Button nova = toolkit.createButton(botons, "Nova...", SWT.PUSH);
			nova.setData(CLAU_PROPIETAT, propertyWrapper.getKey());
			nova.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String classe = novaClasse(page, propertyWrapper);
					if (classe != null) {
						valor.setValue(classe);
					}
				}
			});
		}
		return binding;
	}

	/**
	 * Quan el control agafa el focus, la propietat passa a ser la selecció de l'editor (l'ajuda la
	 * segueix); quan el perd, es tanca l'edició en curs per al desfer. El valor observable es
	 * descarta amb el control.
	 */
	private static void segueixControl(final AbstractCanigoFormPage page, Control control, final ValorObservable valor) {
		control.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (page != null && page.getCanigoEditor() != null) {
					page.getCanigoEditor().getEditorSite().getSelectionProvider()
							.setSelection(new StructuredSelection(valor.getPropertyWrapper()));
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				valor.tancaEdicio();
			}
		});
		control.addDisposeListener(e -> {
			if (!valor.isDisposed()) {
				valor.dispose();
			}
		});
	}

	private static String triaFitxer(org.eclipse.swt.widgets.Shell shell, SytaVikUtils.FileDialogInfo dialogInfo) {
		if (dialogInfo.isDirectory()) {
			return new DirectoryDialog(shell).open();
		}
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		if (dialogInfo.getMask() != null) {
			dialog.setFilterExtensions(new String[] { dialogInfo.getMask() });
		}
		return dialog.open();
	}

	/**
	 * Diàleg de tipus de JDT: les subclasses de la classe base de la propietat si se'n troba, o les
	 * classes del projecte.
	 */
	private static String triaClasse(AbstractCanigoFormPage page, PropertyWrapper propertyWrapper) {
		try {
			IJavaProject javaProject = page.getCanigoEditor().getJavaProject();
			IJavaSearchScope scope = SearchEngine.createJavaSearchScope(new IJavaElement[] { javaProject });
			SytaVikUtils.ClassDialogInfo info = propertyWrapper.getClassDialogInfo();
			if (info != null && info.getExtendsClass() != null) {
				IType base = javaProject.findType(info.getExtendsClass());
				if (base != null) {
					scope = SearchEngine.createHierarchyScope(base);
				}
			}
			SelectionDialog dialog = JavaUI.createTypeDialog(page.getSite().getShell(), PlatformUI.getWorkbench().getProgressService(),
					scope, IJavaElementSearchConstants.CONSIDER_CLASSES, false);
			dialog.setTitle(propertyWrapper.getKey());
			if (dialog.open() == Window.OK && dialog.getResult() != null && dialog.getResult().length > 0) {
				return ((IType) dialog.getResult()[0]).getFullyQualifiedName();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "No s'ha pogut obrir el diàleg de classes", e);
		}
		return null;
	}

	/**
	 * Assistent de classe nova (NewClassDispatchActionSupport) al primer directori de fonts del
	 * projecte, al package de la propietat. Retorna el nom de la classe creada.
	 */
	private static String novaClasse(AbstractCanigoFormPage page, PropertyWrapper propertyWrapper) {
		try {
			IJavaProject javaProject = page.getCanigoEditor().getJavaProject();
			final NewClassDispatchActionSupport classPage = new NewClassDispatchActionSupport(page.getSytaVikApi());
			// init posa java.lang.Object com a superclasse: es torna a posar la de la pàgina, o la
			// de la propietat si en té.
			String superclasse = classPage.getSuperClass();
			classPage.init(new StructuredSelection(javaProject));
			SytaVikUtils.ClassDialogInfo info = propertyWrapper.getClassDialogInfo();
			if (info != null && info.getExtendsClass() != null) {
				superclasse = info.getExtendsClass();
			}
			classPage.setSuperClass(superclasse, true);
			IPackageFragmentRoot arrel = classPage.getPackageFragmentRoot();
			if (arrel != null && info != null && info.getPackageSuffix() != null) {
				classPage.setPackageFragment(arrel.getPackageFragment(info.getPackageSuffix()), true);
			}
			Wizard wizard = new Wizard() {
				@Override
				public void addPages() {
					addPage(classPage);
				}

				@Override
				public boolean performFinish() {
					try {
						getContainer().run(false, true, monitor -> {
							try {
								classPage.createType(monitor);
							} catch (Exception e) {
								throw new java.lang.reflect.InvocationTargetException(e);
							}
						});
						return true;
					} catch (Exception e) {
						logger.log(Level.WARNING, "No s'ha pogut crear la classe", e);
						return false;
					}
				}
			};
			wizard.setWindowTitle("Nova classe");
			WizardDialog dialog = new WizardDialog(page.getSite().getShell(), wizard);
			if (dialog.open() == Window.OK && classPage.getCreatedType() != null) {
				return classPage.getCreatedType().getFullyQualifiedName();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "No s'ha pogut obrir l'assistent de classes", e);
		}
		return null;
	}

	// ------------------------------------------------------------------ valor observable

	/**
	 * Canvi de valor d'una propietat, desfer-ho torna el valor anterior.
	 */
	private static final class CanviValor extends AbstractOperation {
		private final PropertyWrapper propertyWrapper;
		private final String anterior;
		private String nou;
		private boolean obert = true;

		CanviValor(PropertyWrapper propertyWrapper, String anterior, String nou) {
			super("Canvi de " + propertyWrapper.getKey());
			this.propertyWrapper = propertyWrapper;
			this.anterior = anterior;
			this.nou = nou;
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			propertyWrapper.setValue(nou);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			obert = false;
			propertyWrapper.setValue(nou);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			obert = false;
			propertyWrapper.setValue(anterior);
			return Status.OK_STATUS;
		}
	}

	/**
	 * El valor d'un PropertyWrapper com a IObservableValue. Escolta el wrapper per nom de propietat
	 * (els esdeveniments porten l'entrada com a font). Amb desfer, cada edició és una operació del
	 * context de l'editor; les tecles seguides sobre el mateix control s'hi acumulen fins que el
	 * control perd el focus.
	 */
	private static final class ValorObservable extends AbstractObservableValue<String> {
		private final AbstractCanigoFormPage page;
		private final PropertyWrapper propertyWrapper;
		private final String property;
		private final boolean desfer;
		private CanviValor darrerCanvi;
		private final PropertyChangeListener escolta = new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
				if (!isDisposed()) {
					getRealm().exec(() -> {
						if (!isDisposed()) {
							fireValueChange(Diffs.createValueDiff((String) evt.getOldValue(), (String) evt.getNewValue()));
						}
					});
				}
			}
		};

		ValorObservable(AbstractCanigoFormPage page, PropertyWrapper propertyWrapper, String property, boolean desfer) {
			super(Realm.getDefault());
			this.page = page;
			this.propertyWrapper = propertyWrapper;
			this.property = property;
			this.desfer = desfer && page != null && page.getCanigoEditor() != null;
			propertyWrapper.addPropertyChangeListener(property, escolta);
		}

		PropertyWrapper getPropertyWrapper() {
			return propertyWrapper;
		}

		void tancaEdicio() {
			if (darrerCanvi != null) {
				darrerCanvi.obert = false;
			}
		}

		@Override
		public Object getValueType() {
			return String.class;
		}

		@Override
		protected String doGetValue() {
			return propertyWrapper.getValue();
		}

		@Override
		protected void doSetValue(String value) {
			String actual = propertyWrapper.getValue();
			if (value == null ? actual == null : value.equals(actual)) {
				return;
			}
			if (!desfer) {
				propertyWrapper.setValue(value);
				return;
			}
			IUndoContext context = page.getCanigoEditor().getUndoContext();
			IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
			if (darrerCanvi != null && darrerCanvi.obert && history.getUndoOperation(context) == darrerCanvi) {
				darrerCanvi.nou = value;
				propertyWrapper.setValue(value);
				return;
			}
			darrerCanvi = new CanviValor(propertyWrapper, actual, value);
			darrerCanvi.addContext(context);
			try {
				history.execute(darrerCanvi, null, null);
			} catch (ExecutionException e) {
				logger.log(Level.WARNING, "No s'ha pogut canviar " + propertyWrapper.getKey(), e);
			}
		}

		@Override
		public synchronized void dispose() {
			propertyWrapper.removePropertyChangeListener(property, escolta);
			super.dispose();
		}
	}

	// ------------------------------------------------------------------ tipus interns

	/**
	 * Els fragments d'una plantilla d'un propietari com a llista observable, en l'ordre del mapa.
	 * Segueix els canvis del mapa (esdeveniments "changed"); quan el mapa és una còpia filtrada de
	 * la plantilla, els fragments que s'hi afegeixen o se'n treuen passen també als fragments del
	 * propietari, que són els que s'escriuen.
	 */
	public static class ObservableFragmentsMap extends WritableList<XMLFragment> {
		private final HasTemplateFragments owner;
		private final ConfigFileImpl.FragmentsMap delegate;
		private final boolean copia;
		private final PropertyChangeListener escolta = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				sincronitza(evt);
			}
		};

		public ObservableFragmentsMap(HasTemplateFragments owner, String templateName) {
			super(new ArrayList<XMLFragment>(), XMLFragment.class);
			this.owner = owner;
			ConfigFileImpl.FragmentsMap fragments = null;
			if (owner != null) {
				fragments = templateName == null ? owner.getFragments() : owner.getXMLFragmentsFromTemplate(templateName);
			}
			this.copia = owner != null && fragments != null && fragments != owner.getFragments();
			this.delegate = fragments != null ? fragments : new ConfigFileImpl.FragmentsMap();
			addAll(this.delegate.values());
			this.delegate.addPropertyChangeListener("changed", escolta);
		}

		public ConfigFileImpl.FragmentsMap getDelegate() {
			return delegate;
		}

		@SuppressWarnings("unchecked")
		private void sincronitza(final PropertyChangeEvent evt) {
			if (copia && owner.getFragments() != null) {
				Collection<XMLFragment> abans = (Collection<XMLFragment>) evt.getOldValue();
				Collection<XMLFragment> ara = (Collection<XMLFragment>) evt.getNewValue();
				for (XMLFragment fragment : ara) {
					if (!abans.contains(fragment) && owner.getFragments().get(fragment) != fragment) {
						owner.getFragments().put(fragment);
					}
				}
				for (XMLFragment fragment : abans) {
					if (!ara.contains(fragment) && owner.getFragments().get(fragment) == fragment) {
						owner.getFragments().remove(fragment);
					}
				}
			}
			final List<XMLFragment> valors = new ArrayList<XMLFragment>(delegate.values());
			if (!isDisposed()) {
				getRealm().exec(() -> {
					if (!isDisposed()) {
						clear();
						addAll(valors);
					}
				});
			}
		}

		@Override
		public synchronized void dispose() {
			delegate.removePropertyChangeListener("changed", escolta);
			super.dispose();
		}
	}

	/**
	 * Secció del fragment associat a una propietat que en referencia un (fragment-ref): mostra les
	 * propietats del fragment referenciat pel valor, o permet crear-lo, i permet desvincular-lo.
	 */
	public static class AssociatedFragmentSection {
		private final AbstractCanigoFormPage page;
		private PropertyWrapper propertyWrapper;

		public AssociatedFragmentSection(AbstractCanigoFormPage page, PropertyWrapper propertyWrapper) {
			this.page = page;
			this.propertyWrapper = propertyWrapper;
		}

		/**
		 * Crea la secció al client (de 3 columnes) per al wrapper actual de la propietat.
		 */
		void crea(final FormToolkit toolkit, final Composite client, final DataBindingContext bindingContext,
				PropertyWrapper actual) {
			this.propertyWrapper = actual;
			final FragmentWrapper fragmentWrapper = propertyWrapper.getFragmentWrapper();
			final Section section = toolkit.createSection(client, Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
			section.setText(propertyWrapper.getKey() + " (" + fragmentWrapper.getFragmentRef() + ")");
			GridData gridData = createGridData();
			gridData.horizontalSpan = 3;
			section.setLayoutData(gridData);
			final Composite contingut = toolkit.createComposite(section);
			contingut.setLayout(new GridLayout(2, false));
			section.setClient(contingut);
			ompla(toolkit, contingut, bindingContext, fragmentWrapper);
		}

		private void ompla(final FormToolkit toolkit, final Composite contingut, final DataBindingContext bindingContext,
				final FragmentWrapper fragmentWrapper) {
			for (Control control : contingut.getChildren()) {
				control.dispose();
			}
			XMLFragment associat = fragmentWrapper.getAssociatedFragment();
			if (associat != null) {
				Collection<PropertyWrapper> references = fragmentWrapper.getReferences();
				if (references != null) {
					for (PropertyWrapper reference : references) {
						if (reference.isVisible()) {
							addLabelAndText(page, toolkit, contingut, bindingContext, reference.getKey() + ":", reference, "value", page);
						}
					}
				}
				toolkit.createHyperlink(contingut, "Desvincula " + associat.getId(), SWT.NONE).addHyperlinkListener(new HyperlinkAdapter() {
					@Override
					public void linkActivated(HyperlinkEvent e) {
						ConfigFile fitxer = fragmentWrapper.getConfigFile();
						fragmentWrapper.setAssociatedFragment(null);
						fitxer.setDirty(true);
						page.setDirty(true);
						ompla(toolkit, contingut, bindingContext, fragmentWrapper);
					}
				});
			} else {
				toolkit.createLabel(contingut, "Sense " + fragmentWrapper.getFragmentRef() + " associat");
				toolkit.createHyperlink(contingut, "Crea", SWT.NONE).addHyperlinkListener(new HyperlinkAdapter() {
					@Override
					public void linkActivated(HyperlinkEvent e) {
						String valor = propertyWrapper.getValue();
						XMLFragment nou = fragmentWrapper.nou(valor != null && valor.length() > 0 ? valor : fragmentWrapper.getId());
						if (nou != null) {
							if (!nou.getId().equals(valor)) {
								propertyWrapper.setValue(nou.getId());
							}
							fragmentWrapper.getConfigFile().setDirty(true);
							page.setDirty(true);
						}
						ompla(toolkit, contingut, bindingContext, fragmentWrapper);
					}
				});
			}
			contingut.getParent().getParent().layout(true, true);
		}
	}

	/**
	 * Secció amb la taula de totes les propietats d'un fitxer de propietats editables. Els valors
	 * s'editen a la cel·la i es poden desfer; setDependentFile la passa a un altre fitxer sense
	 * tornar-la a crear.
	 */
	public class PropertiesTableEditorSection implements SectionDefinition {
		private final FormToolkit toolkit;
		private ConfigFile dependentFile;
		private Section section;
		private TableViewer viewer;

		public PropertiesTableEditorSection(DataBindingContext bindingContext, ServiceConfigFileWrapper dependentFile,
				FormToolkit toolkit) {
			// la taula edita les cel·les amb PropertyWrapperEditingSupport, sense lligams de dades
			this.dependentFile = dependentFile;
			this.toolkit = toolkit;
		}

		public void defineSection(Section toBeDefined, Composite client) {
			this.section = toBeDefined;
			Table table = toolkit.createTable(client, SWT.FULL_SELECTION | SWT.BORDER);
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			GridData gridData = createGridData();
			gridData.heightHint = 200;
			table.setLayoutData(gridData);
			viewer = new TableViewer(table);
			viewer.setContentProvider(ArrayContentProvider.getInstance());

			TableViewerColumn clau = new TableViewerColumn(viewer, SWT.NONE);
			clau.getColumn().setText("Propietat");
			clau.getColumn().setWidth(200);
			clau.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return ((PropertyWrapper) element).getKey();
				}
			});
			TableViewerColumn valor = new TableViewerColumn(viewer, SWT.NONE);
			valor.getColumn().setText("Valor");
			valor.getColumn().setWidth(300);
			valor.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return ((PropertyWrapper) element).getValue();
				}
			});
			valor.setEditingSupport(new PropertyWrapperEditingSupport(viewer, table, AbstractCanigoFormPage.this));
			// La fila seleccionada és la selecció de l'editor, per a l'ajuda.
			viewer.addSelectionChangedListener(event -> {
				if (!event.getSelection().isEmpty()) {
					getCanigoEditor().getEditorSite().getSelectionProvider().setSelection(event.getSelection());
				}
			});
			posaInput();
		}

		public ConfigFile getDependentFile() {
			return dependentFile;
		}

		public void setDependentFile(ServiceConfigFileWrapper dependentFile) {
			this.dependentFile = dependentFile;
			if (section != null && !section.isDisposed()) {
				posaInput();
			}
		}

		private void posaInput() {
			String titol = dependentFile instanceof ServiceConfigFileWrapper
					? ((ServiceConfigFileWrapper) dependentFile).getFolderAndFilename()
					: dependentFile.getFilename();
			section.setText(titol);
			Collection<PropertyWrapper> properties = SytaVikUtils.wrapProperties(dependentFile);
			for (PropertyWrapper propertyWrapper : properties) {
				propertyWrapper.addPropertyChangeListener("value", AbstractCanigoFormPage.this);
			}
			viewer.setInput(properties);
			section.layout(true, true);
		}
	}
}
