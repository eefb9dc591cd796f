/*
 * Shows a dialog with two expandable table sections side by side: the items that are not chosen on
 * the left and the chosen, ordered items on the right. Both lists come from the
 * OrderedSelectionModel that the subclass supplies. The "afegeix" and "treu" buttons, or a default
 * selection (double-click or Enter) on a table row, move the selected row between the lists. The
 * "puja" and "baixa" buttons reorder the selected row in the right list. Every model call receives
 * the row's displayed text, and the affected viewer is then refreshed with the moved row selected
 * again. The button and viewer fields are assigned inside section callbacks during
 * createFormContent, and the listeners rely on them being set by then.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class SelectionOrderDialog<E> extends FormDialog {

	private Button afegeixButton;
	private Button treuButton;

	private Button pujaButton;
	private Button baixaButton;

	private TableViewer viewer;
	private TableViewer rightViewer;

	private IManagedForm managedForm;

	/**
	 * The two titles become the headings of the left and right sections; the field initializers
	 * below run before this body, so these arguments replace the empty defaults.
	 */
	public SelectionOrderDialog(Shell parentShell, String leftTitle, String rightTitle) {
		super(parentShell);
		this.leftTitle = leftTitle;
		this.rightTitle = rightTitle;
	}
	private String leftTitle = ""; //$NON-NLS-1$
	private String rightTitle = ""; //$NON-NLS-1$
	
	public IManagedForm getManagedForm() {
		return managedForm;
	}

	/**
	 * The model is fetched once here and shared by every listener created below, so all moves and
	 * reorders act on the same two lists.
	 */
	protected void createFormContent(IManagedForm mform) {

		// Stored first because prepareViewer and the expansion listener read it through
		// getManagedForm.
		this.managedForm = mform;

		Composite sectionComposite = mform.getForm().getBody();

		// Two columns of equal width, one for each section.
		GridLayout gridLayout = new GridLayout(2, true);
		sectionComposite.setLayout(gridLayout);

		final FormToolkit toolkit = mform.getToolkit();

		final OrderedSelectionModel<E> selectionModel = getOrderedSelectionModel();
		
		// createTableSection calls defineSection before it returns, so afegeixButton, treuButton
		// and viewer are already assigned when the next line uses viewer.
		final Table tableLeft = createTableSection(sectionComposite, toolkit, leftTitle, new TableSectionDefinition() {
			@Override
			public void defineSection(Section section, Composite sectionComposite, final Table t) {
				afegeixButton = toolkit.createButton(sectionComposite, "afegeix", SWT.FLAT);
				GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
				afegeixButton.setLayoutData(gd);

				treuButton = toolkit.createButton(sectionComposite, "treu", SWT.FLAT);
				treuButton.setLayoutData(gd);

				viewer = new TableViewer(t);
				prepareViewer(section, viewer);

			}
		}
		);
		viewer.setInput(selectionModel.getLeftList());

		final Table tableRight = createTableSection(sectionComposite, toolkit, rightTitle, new TableSectionDefinition() {
			@Override
			public void defineSection(Section section, Composite sectionComposite, final Table t) {

				GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);

				pujaButton = toolkit.createButton(sectionComposite, "puja", SWT.FLAT);
				pujaButton.setLayoutData(gd);

				baixaButton = toolkit.createButton(sectionComposite, "baixa", SWT.FLAT);
				baixaButton.setLayoutData(gd);

				rightViewer = new TableViewer(t);

				prepareViewer(section, rightViewer);

			}
		});
		rightViewer.setInput(selectionModel.getRightList());

		afegeixButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				processAddRightEvent(selectionModel, tableLeft);
			}
		});
		
		// widgetDefaultSelected fires on double-click or Enter in the table, giving the same move
		// as the "afegeix" button.
		tableLeft.addSelectionListener((new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				processAddRightEvent(selectionModel, tableLeft);
			};
		}));

		treuButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				processAddLeftEvent(selectionModel, tableRight);
			}
		});
		
		
		tableRight.addSelectionListener((new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				processAddLeftEvent(selectionModel, tableRight);
			};
		}));
		
		pujaButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With no row selected, getSelection()[0] would throw, so the click is ignored.
				if (tableRight.getSelection().length == 0) {
					return;
				}
				final String selected = getSelection(rightViewer);
				// The model is keyed by the row's label text (the file name for a ConfigFileImpl,
				// otherwise toString), not by the element object.
				selectionModel.up(tableRight.getSelection()[0].getText());

				refresh(rightViewer, selected);
			}
		});
		
		baixaButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (tableRight.getSelection().length == 0) {
					return;
				}
				final String selected = getSelection(rightViewer);
				selectionModel.down(tableRight.getSelection()[0].getText());

				refresh(rightViewer, selected);
			}
		});
		
	}

	/**
	 * Registers the section as a part of the managed form and forwards each viewer selection
	 * change to the form, so other parts are notified of which section changed.
	 */
	private void prepareViewer(Section section, final TableViewer viewer) {
		final SectionPart spart = new SectionPart(section);
		getManagedForm().addPart(spart);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() { 
			public void selectionChanged(
					SelectionChangedEvent event) {
				// notify the manager that selection changed in
				// one of the parts
				getManagedForm().fireSelectionChanged(spart,
						event.getSelection());
			}
		});

		// Gives every column the same text and the same shared workbench element icon.
		class ActionLabelProvider extends LabelProvider implements
		ITableLabelProvider {
			
			public String getColumnText(Object obj, int index) {

				if (obj instanceof ConfigFileImpl) {
					return ((ConfigFileImpl)obj).getFilename();
				}

				return obj.toString();
			}

			public Image getColumnImage(Object obj, int index) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
			}
		}

		
		viewer.setLabelProvider(new ActionLabelProvider());

		viewer.setContentProvider(new IStructuredContentProvider() {
			
			public Object[] getElements(Object inputElement) {
				return (Object[])inputElement;
			}

			public void dispose() {
				
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {		
				
			}});

		// Replaces the array provider set just above; a viewer keeps only the last content
		// provider, so the inputs set in createFormContent are read as observable lists.
		viewer.setContentProvider(new ObservableListContentProvider());
	}

	/**
	 * Builds a collapsible section with a two-column client: the table fills the first column
	 * across two rows, and the callback's widgets fill the second column, one per row. The table
	 * is returned so callers can attach listeners.
	 */
	private Table createTableSection(Composite composite, FormToolkit toolkit, String title, TableSectionDefinition sectionDefinition) {
		Section section = toolkit.createSection(composite,
				Section.TWISTIE | Section.DESCRIPTION);
		section.setActiveToggleColor(toolkit.getHyperlinkGroup()
				.getActiveForeground());
		section.setToggleColor(toolkit.getColors().getColor(
				IFormColors.SEPARATOR));
		toolkit.createCompositeSeparator(section);

		Composite client = toolkit.createComposite(section, SWT.WRAP);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		client.setLayout(layout);

		Table t = toolkit.createTable(client, SWT.NULL);

		GridData gd = new GridData(GridData.FILL_BOTH);
		// Size hints of 200 high and 100 wide; FILL_BOTH still lets the table grow with the
		// dialog.
		gd.heightHint = 200;
		gd.widthHint = 100;
		gd.verticalSpan = 2;
		t.setLayoutData(gd);

		toolkit.paintBordersFor(client);

		// Runs before setClient so the callback's buttons are laid out in the client together with
		// the table.
		sectionDefinition.defineSection(section, client, t);

		section.setText(title);
		section.setClient(client);
		section.setExpanded(true);
		section.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				// Re-lays out the form so the other section takes up or gives back the space when
				// one is collapsed or expanded.
				getManagedForm().reflow(false);
			}
		});

		gd = new GridData(GridData.FILL_BOTH);
		section.setLayoutData(gd);
		return t;
	}

	/**
	 * Returns the first selected element cast to String, or null when the viewer has no selection.
	 */
	private String getSelection(TableViewer tableViewer) {
		StructuredSelection selection = (StructuredSelection)tableViewer.getSelection();
		return (String) selection.getFirstElement();
	}

	/**
	 * Refreshes the viewer from its input and then selects the given element again, so the row the
	 * user acted on stays highlighted after it moves.
	 */
	private void refresh(TableViewer tableViewer, final String selected) {
		tableViewer.refresh();
		tableViewer.setSelection(new StructuredSelection(new String[] {selected}));
	}

	/**
	 * Called once per createFormContent; the left and right lists it returns become the viewers'
	 * inputs.
	 */
	public abstract OrderedSelectionModel<E> getOrderedSelectionModel();
	
	/**
	 * Moves the selected left row into the right list, refreshes the left viewer, and selects the
	 * moved item in the right viewer.
	 */
	private void processAddRightEvent(final OrderedSelectionModel<E> selectionModel, final Table tableLeft) {
		if (tableLeft.getSelection().length == 0) {
			return;
		}
		final String selected = getSelection(viewer);
		selectionModel.moveRight(tableLeft.getSelection()[0].getText());
		viewer.refresh();

		refresh(rightViewer, selected);
	}
	
	/**
	 * Moves the selected right row back to the left list and selects it in the left viewer.
	 */
	private void processAddLeftEvent(OrderedSelectionModel<E> selectionModel, final Table tableRight) {
		if (tableRight.getSelection().length == 0) {
			return;
		}
		final String selected = getSelection(rightViewer);
		selectionModel.moveLeft(tableRight.getSelection()[0].getText());

		refresh(viewer, selected);
	}
	
	
	/**
	 * Callback that adds widgets to a section's client after its table exists and before the
	 * client is attached to the section.
	 */
	protected interface TableSectionDefinition {
		void defineSection(Section section, Composite sectionComposite, final Table table);
	}
}
