/*
 * Builds an Eclipse Forms master/details block whose master side is a table of elements resolved
 * from a model and whose details side is a single shared page that binds the property wrappers of
 * the selected element. A table selection records the previous and current selection, then fires a
 * form selection event that reaches the page's selectionChanged. The page wraps each rebind in an
 * undoable operation in the editor's undo context, and its skip flag stops undo and redo from
 * recording new operations when they re-select rows. Subclasses supply the table input, the
 * details page and the property list, and property change events received by the block are
 * forwarded to the delegate listener.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.FragmentWrapper;
import com.dorvavan.innovacio.canigo.plugin.HasTemplateFragments;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.ServiceConfigFileWrapper;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Generic Master Detail Block that used in the default property-based Canigo page.
 * 
 *
 * @param <E> the element type for the table viewer model
 */
public abstract class GenericMasterDetailBlock<E> extends MasterDetailsBlock implements PropertyChangeListener{

	/**
	 * Used only for fine-level trace messages from the undo and redo paths.
	 */
	private static Logger logger=Logger.getLogger(GenericMasterDetailBlock.class.getName());

	/**
	 * Wrapped in a SectionPart registered with the managed form, and that part is the source of
	 * every selection event fired from the table.
	 */
	private Section toBeDefined;
	private E baseModel;
	private PropertyChangeListener delegate;
	private TableViewer viewer;

	/**
	 * One instance serves every element, because the page provider returns a constant key; after
	 * each rebind it fires a "refresh" event to the listeners registered through support.
	 */
	protected abstract class PropertiesDetailsPage implements IDetailsPage {

		private final DataBindingContext bindingContext;
		protected Composite client;
		private IManagedForm form;
		/**
		 * Handed to AbstractCanigoFormPage.bindProperties on every rebind, so bindings persist in
		 * this map across selections of the page.
		 */
		private Map<String,Binding> bindings=new HashMap<String,Binding>();
		PropertyChangeSupport support=new PropertyChangeSupport(this);
		private Collection<PropertyWrapper> currentPropertyWrappers;
		/**
		 * True while undo or redo push a selection into the viewer; the viewer then calls back
		 * into selectionChanged, which returns early instead of recording a second operation.
		 */
		private boolean skip;
		private Composite additionalContents;
		private boolean inited;
		private CTabFolder folder;

		protected PropertiesDetailsPage(DataBindingContext bindingContext){
			this.bindingContext=bindingContext;
		}
		/**
		 * Creates the detail page layout: a tab folder whose first tab hosts the property controls.
		 * 
		 */

		public void createContents(Composite parent) {
			// The page is an outer one-column grid holding a tab folder; the first tab, "Detalls",
			// contains a scrolled form whose body hosts the client composite where bindProperties
			// places its controls.
			GridLayout layout = new GridLayout();
			layout.marginTop = 5;
			layout.marginLeft = 5;
			layout.marginRight = 2;
			layout.marginBottom = 2;

			layout.numColumns = 1;
			GridData gridData=AbstractCanigoFormPage.createGridData();
			parent.setLayoutData(gridData);
			parent.setLayout(layout);

			// Relies on initialize having stored the managed form before this method runs.
			FormToolkit toolkit = form.getToolkit();


			folder = new CTabFolder(parent, SWT.BORDER);
			gridData = AbstractCanigoFormPage.createGridData();
			gridData.grabExcessVerticalSpace = true;
			folder.setLayoutData(gridData);
			// define a tab area

			Composite firstTabclient=AbstractCanigoFormPage.createTabItemComposite(toolkit, folder, "Detalls");

			ScrolledForm scrolledForm = toolkit.createScrolledForm(firstTabclient);
			gridData =AbstractCanigoFormPage.createGridData();
			scrolledForm.setLayoutData(gridData);
			Composite body = scrolledForm.getBody();
			body.setLayoutData(gridData);
			body.setLayout(new GridLayout(1, true));
	
			// Now create client Composite that will host controls

			client=toolkit.createComposite(body, SWT.NONE);
			gridData =AbstractCanigoFormPage.createGridData();
			gridData.grabExcessVerticalSpace = true;
			gridData.verticalAlignment = SWT.NONE;
			client.setLayoutData(gridData);
			layout = new GridLayout();
			// Three columns in the client; bindProperties lays its controls out in this grid.
			layout.numColumns = 3;
			client.setLayout(layout);


			toolkit.paintBordersFor(client);
			
			// Subclass tabs are added after "Detalls", which is why the first tab is selected
			// explicitly afterwards.
			addMoreContents(folder);

			// always set first tab as default selection
			folder.setSelection(0);
			folder.layout(true);


		}

		/**
		 * Casts the first element to ConfigFileImpl, so any other element type throws
		 * ClassCastException; an empty selection gives a null first element and the method returns
		 * null.
		 */
		protected Collection<PropertyWrapper> wrapConfigSelection(ISelection selection) {
			ConfigFileImpl selectedFile = (ConfigFileImpl)((StructuredSelection)selection).getFirstElement();
			Collection<PropertyWrapper> propWrappers=null;
			
			if (selectedFile!=null){
				
				// only for ConfigFiles
				propWrappers = SytaVikUtils.wrapProperties(selectedFile);
			}
			return propWrappers;
		}

		// Template methods

		/**
		 * Template method for adding custom contents.
		 * <p>To be overridden by subclasses to add some contents
		 * </p>
		 */
		protected void addMoreContents(CTabFolder composite) {

		}

		public void commit(boolean onSave) {

		}

		public void dispose() {
			// client exists only once createContents has run.
			client.dispose();
			if (additionalContents != null) {
				additionalContents.dispose();
			}
		}

		public void initialize(IManagedForm form) {
			this.form =form;

		}

		public boolean isDirty() {

			return false;
		}

		public boolean isStale() {

			return false;
		}

		public void refresh() {

		}

		public void setFocus() {

		}

		public boolean setFormInput(Object input) {

			return false;
		}

		public void selectionChanged(IFormPart part, ISelection selection) {
			// Set during undo and redo so their own viewer updates do not create new operations.
			if (skip) return;

			// Captured now because previousSelection is overwritten by later selections; the
			// viewer listener has already copied the old currentSelection into it before firing
			// this event.
			final StructuredSelection prev = previousSelection;
			// perform the changes in the detail section and create an Undo operation for it
			IWorkbench workbench = page.getSite().getWorkbenchWindow().getWorkbench();
			IOperationHistory operationHistory = workbench.getOperationSupport().getOperationHistory();

			final ISelection theSelection=selection;
			// execute runs the rebind the first time; redo and undo replay it against the captured
			// selections.
			AbstractOperation rebindOperation = new AbstractOperation("") {

				public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
					doSelectionChanged(theSelection);
					return Status.OK_STATUS;
				}

				public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

					Object object = ((StructuredSelection) theSelection).getFirstElement();
					logger.fine("Redo :" + object);
					StructuredSelection newSel = new StructuredSelection(object);
					doSelectionChanged(newSel);
					// The viewer update fires its listener again, which updates the block's
					// selection fields and fires a form event; skip makes this method ignore that
					// event.
					skip=true;
					getViewer().setSelection(newSel, true);
					skip=false;
					
					return Status.OK_STATUS;
				}

				public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

					// With no earlier selection, undo changes nothing and still reports OK.
					if (prev!=null) {
						Object object = prev.getFirstElement();
						previousSelection = currentSelection;
						StructuredSelection newSel = new StructuredSelection(object);
						logger.fine("Undo :" + object);
						// Here the viewer is updated first, under skip, and the rebind runs
						// afterwards, whereas redo rebinds before updating the viewer.
						skip=true;
						getViewer().setSelection(newSel);
						skip=false;
						doSelectionChanged(newSel);
					}
					return Status.OK_STATUS;
				}
			};

			// Adding the editor's undo context puts the operation on the same undo and redo stack
			// as the editor's other changes.
			rebindOperation.addContext(page.getCanigoEditor().getUndoContext());
			try {
				// run the new Operation doing the rebind
				operationHistory.execute(rebindOperation, null, null);
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		/**
		 * For a HasTemplateFragments element whose config file is a ServiceConfigFileWrapper, the
		 * page is first asked to create or join an editable section in the folder. In every case
		 * the properties are then wrapped by the subclass and bound, listeners are notified and
		 * the form body is re-laid out.
		 */
		protected void doSelectionChanged(ISelection selection){
			boolean bindProperties=true;
			currentSelection = (StructuredSelection) selection;
			// Sometimes we are selecting HasTemplateFragments elements !!!
			if (currentSelection.getFirstElement() instanceof HasTemplateFragments){
				
				HasTemplateFragments hasTemplateFragments = (HasTemplateFragments) currentSelection.getFirstElement();
				if (hasTemplateFragments.getConfigFile() instanceof ServiceConfigFileWrapper){
					ServiceConfigFileWrapper filewrapper = (ServiceConfigFileWrapper) hasTemplateFragments.getConfigFile();
					// for Services that are new, we must create / join the editable template fragments that are to be used later
					if (page.checkNeedsEditableSection(page.getCanigoEditor().getToolkit(), folder, bindingContext, hasTemplateFragments.getConfigFile(), filewrapper)){
						bindProperties=true;
					}
				}
			}
			if (bindProperties){
				currentPropertyWrappers=getWrappedProperties(selection);
				bindWrappedProperties(currentPropertyWrappers);
			}
			
			// Make sure all detail page refresh
			support.firePropertyChange("refresh", "false", "true");
			refresh();
			// Re-layout makes the controls just added by binding visible.
			form.getForm().getBody().layout(true);
		}

		/**
		 * Binds the <code>propertyWrappers</code> 
		 * 
		 * @param currentPropertyWrappers the properties coming from the selection
		 */
		protected void bindWrappedProperties(
				Collection<PropertyWrapper> currentPropertyWrappers) {
			
			// add a section for every propertywrapper that has a FragmentWrapper
			for (PropertyWrapper propertyWrapper:currentPropertyWrappers){
				// A section is created at most once per property key; wrappers whose key is
				// already in the page's map are skipped, so re-selecting an element adds no
				// duplicates. A null collection throws NullPointerException in this loop.
				FragmentWrapper fragmentWrapper = propertyWrapper.getFragmentWrapper();
				if (fragmentWrapper!=null && fragmentWrapper.getFragmentRef()!=null){
					AbstractCanigoFormPage.AssociatedFragmentSection section=null;
					if (!page.getAssociatedSectionsMap().containsKey(propertyWrapper.getKey())){
						section = new AbstractCanigoFormPage.AssociatedFragmentSection(page,propertyWrapper);
						page.getAssociatedSectionsMap().put(propertyWrapper.getKey(),section);
					}
				}
			}
			bindProperties(currentPropertyWrappers);
		}

		/**
		 * Binds the properties in the <code>client</code> based on the received Collection
		 * 
		 * @param propWrapers a Collection of property wrappers to host the connection between PropertyWrappers, Widgets and DataBinding
		 */
		protected void bindProperties(Collection<PropertyWrapper> propWrapers) {
			// Passes the outer block as the PropertyChangeListener argument; its propertyChange
			// forwards every event to delegate.
			AbstractCanigoFormPage.bindProperties(page, bindings,propWrapers, bindingContext, client, form.getToolkit(), configFile,GenericMasterDetailBlock.this,true,true);
		}

		/**
		 * Builds and returns a Collection of property wrappers associated with selected <code>selection</code> elements.
		 * 
		 * @param selection
		 * @return the collection of property wrappers associated with the <code>selection</code> argument
		 */
		public abstract Collection<PropertyWrapper> getWrappedProperties(ISelection selection);

		public StructuredSelection getCurrentSelection(){
			return currentSelection;
		}

		public Map<String, Binding> getBindings() {
			return bindings;
		}

		/**
		 * Listeners registered here receive the "refresh" event fired after each rebind.
		 */
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			support.addPropertyChangeListener(listener);			
		}

		public void addPropertyChangeListener(String propertyName,
				PropertyChangeListener listener) {
			support.addPropertyChangeListener(propertyName, listener);			
		}
		public void removePropertyChangeListener(PropertyChangeListener listener) {
			support.removePropertyChangeListener(listener);			
		}

		public void removePropertyChangeListener(String propertyName,
				PropertyChangeListener listener) {
			support.removePropertyChangeListener(propertyName, listener);			
		}
		public IManagedForm getForm(){
			return form;
		}

	}

	/**
	 * Applied to the sash in createToolBarActions.
	 */
	private int orientation = SWT.HORIZONTAL;
	/**
	 * Written by the table's selection listener and read by the details page's undo and redo,
	 * which is why both fields live in the outer block.
	 */
	protected StructuredSelection currentSelection;
	private AbstractCanigoFormPage page;
	private ConfigFile configFile;
	private Composite masterClient;
	protected StructuredSelection previousSelection;

	/**
	 * Defaults to a horizontal layout.
	 */
	public GenericMasterDetailBlock(final AbstractCanigoFormPage abstractCanigoFormPage, ConfigFile configFile, Section toBeDefined, E baseModel,PropertyChangeListener delegate)
	{
		this(abstractCanigoFormPage,configFile, toBeDefined, baseModel,delegate, SWT.HORIZONTAL);
	}
	
	public GenericMasterDetailBlock(final AbstractCanigoFormPage page,
			ConfigFile configFile,Section toBeDefined, E baseModel,PropertyChangeListener delegate,int orientation) {
		super();
		this.toBeDefined = toBeDefined;
		this.baseModel = baseModel;
		this.delegate=delegate;
		this.orientation = orientation ;
		this.page = page;
		this.configFile=configFile;
	}

	
	/**
	 * Builds the master side: a composite holding the table, its viewer with label and content
	 * providers and optional input, and a further composite handed to subclasses.
	 */
	@Override
	protected void createMasterPart(final IManagedForm managedForm,
			Composite parent) {
		
		final FormToolkit toolkit = managedForm.getToolkit();

		parent.setLayout(new GridLayout(1,true));
		masterClient=toolkit.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.horizontalSpacing = 2;
		layout.marginTop = 2;
		masterClient.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 200;
		masterClient.setLayoutData(gd);

		final Table t = toolkit.createTable(masterClient, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.minimumHeight = 100;
		t.setLayoutData(AbstractCanigoFormPage.createGridData());
		toolkit.paintBordersFor(masterClient);

		viewer = new TableViewer(t);
		final SectionPart spart = new SectionPart(toBeDefined);
		managedForm.addPart(spart);
		// previousSelection must be updated before currentSelection, or undo would lose the row it
		// returns to.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				previousSelection = currentSelection;
				currentSelection = (StructuredSelection) event.getSelection();
				// The details part routes this event to the page's selectionChanged.
				managedForm.fireSelectionChanged(spart, event.getSelection());
			}
		});

		// Every column shows the same text from getColumnText and the workbench's shared element
		// icon.
		class ActionLabelProvider extends LabelProvider implements ITableLabelProvider {
			public String getColumnText(Object obj, int index) {
				return GenericMasterDetailBlock.this.getColumnText(obj);
			}
			public Image getColumnImage(Object obj, int index) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
			}
		}

		viewer.setLabelProvider(new ActionLabelProvider());
		// This provider requires an IObservableList input, which resolveInput supplies.
		viewer.setContentProvider(new ObservableListContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				return super.getElements(inputElement);
			}
			
		});
		// With a null model no input is set and the table stays empty.
		if (baseModel != null)
			viewer.setInput(resolveInput(baseModel));
		final Composite additionalClient=toolkit.createComposite(masterClient, SWT.NONE);
		GridLayout additionalLayout = new GridLayout();
		additionalLayout.numColumns = 1;
		additionalClient.setLayout(additionalLayout);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		
		// Subclasses add their controls below the table here.
		createAdditionalContentMasterPart(additionalClient);
	}

	public void setSelection(Object selected){
		// Fires the viewer's selection listener and therefore the undoable rebind path.
		viewer.setSelection(new StructuredSelection(selected));
	}
	
	/**
	 * Method to be overwritten to create additional Controls in the Master Part of the block
	 * 
	 * @param client the composite hosting the additional controls
	 */
	protected void createAdditionalContentMasterPart(Composite client){
		
	}

	public void refresh(){
		// Does nothing until createMasterPart has created the viewer; a null list from
		// resolveInput clears the table.
		if (baseModel != null && viewer!=null){
			IObservableList resolveInput = resolveInput(baseModel);
			if (resolveInput!=null ){
				viewer.setInput(resolveInput);
			}else viewer.setInput(null);
		}
	}
	/**
	 * Resolves the observable list shown in the master table for the given model.
	 * 
	 * @param baseModel the model of the block
	 * @return the list to present in the master table, or null
	 */
	public abstract IObservableList resolveInput(E baseModel);

	protected void createToolBarActions(IManagedForm managedForm) {
		// sashForm is inherited from MasterDetailsBlock; the weights give the master 30 parts and
		// the details 70 parts of the space.
		sashForm.setOrientation(orientation);

		this.sashForm.setWeights(new int[] {30, 70});
	}

	protected void registerPages(DetailsPart detailsPart) {
		
		detailsPart.setPageProvider(createDetailsPageProvider());
	}

	protected IDetailsPageProvider createDetailsPageProvider() {
		return new IDetailsPageProvider(){
			public IDetailsPage getPage(Object key) {
				// Each page gets its own new DataBindingContext.
				return newDetailForm(new DataBindingContext());
			}

			// A constant key means the details part asks for a page once and reuses it for every
			// selected element.
			public Object getPageKey(Object object) {
				//the Page is the same for all with the same bindings, so ...
				return "pageKey";
			}
			
		};

	}

	public abstract IDetailsPage newDetailForm(DataBindingContext bindingContext);

	public void propertyChange(PropertyChangeEvent evt) {
		// A null delegate throws NullPointerException here.
		delegate.propertyChange(evt);
	}

	public String getColumnText(Object obj) {
		// ConfigFileImpl rows show their file name and other rows their toString; a null element
		// throws NullPointerException.
		if (obj instanceof ConfigFileImpl) return ((ConfigFileImpl) obj).getFilename();
		return obj.toString();
	}
	
	public Composite getMasterClient(){
		return masterClient;
	}
	public TableViewer getViewer(){
		return viewer;
	}

}
