/*
 * Shows a project's services in a three-column tree: the service name, its state, and an "apply
 * operation" checkbox. The tree is backed by a collection of CanigoServiceOperation objects. The
 * two-argument constructor builds the viewer with no model and then loads one through initModel,
 * which asks the plugin API for the initial services and installs the map's values as the model.
 * The checkbox column edits each operation's enabled flag in place and refreshes the whole viewer.
 * A second editing support, built by createCanigoOperationEditingSupport, maps a service's
 * operation to and from an index into its state's operation set for a read-only combo.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import at.bestsolution.jface.viewers.EmulatedNativeCheckBoxLabelProvider;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils.CanigoServiceOperacions;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;

import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ModificaServeisTreeViewer extends AbstractServeisTreeViewer {
	public ModificaServeisTreeViewer(Composite parent, Object model,
			IJavaProject project) {
		super(parent, model, project);
	}

	public ModificaServeisTreeViewer(Composite parent, IJavaProject project) {
		// The model is null at this point; initModel, called right after, supplies it from the
		// plugin API.
		this(parent, null, project);
		initModel();
	}

	/**
	 * Retorna una map amb el <em>nom de servei</em> i l'objecte
	 * {@link CanigoServiceOperation} corresponent
	 * 
	 * @return
	 */
	public Map<String, CanigoServiceOperation> initModel() {
		// Keys are service names and only the values become the model, but the whole map is still
		// returned to the caller.
		Map<String, CanigoServiceOperation> novesOperacions = getPluginApi()
				.resolServeisInicials();
		setModel(novesOperacions.values());
		return novesOperacions;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dorvavan.innovacio.canigo.plugin.ui.AbstractServeisTreeViewer#
	 * defineixColumnes(org.eclipse.jface.viewers.TreeViewer)
	 */
	@Override
	void defineixColumnes(final TreeViewer viewer) {

		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(200);
		column.getColumn().setMoveable(true);
		column.getColumn().setText("Servei");
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Rows that are not CanigoServiceOperation get an empty label instead of failing
				// on the cast.
				if (element instanceof CanigoServiceOperation) {
					CanigoServiceOperation canigoServiceOperation = (CanigoServiceOperation) element;
					return canigoServiceOperation.getServeiContainer()
							.getServeiType().getNom();
				} else {
					return "";
				}
			}
		});

		column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(200);
		column.getColumn().setMoveable(true);
		column.getColumn().setText("Estat");
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof CanigoServiceOperation) {
					CanigoServiceOperation canigoServiceOperation = (CanigoServiceOperation) element;
					return canigoServiceOperation.getEstat().toString();
				} else {
					return "";
				}
			}
		});
		
		column = new TreeViewerColumn(viewer, SWT.CENTER);

		column.getColumn().setWidth(50);
		column.getColumn().setMoveable(true);
		column.getColumn().setText("Aplica operació");

		// The label provider draws a checkbox image from isChecked; getText returns an empty
		// string so only the image appears in the cell.
		column.setLabelProvider(new EmulatedNativeCheckBoxLabelProvider(viewer) {
			@Override
			protected boolean isChecked(Object element) {
				if (element instanceof CanigoServiceOperation) {
					return ((CanigoServiceOperation) element).getEnabled();
				} else
					return false;
			}
			@Override
			public String getText(Object element) {
				return "";
			}
		});

		// One checkbox editor is created and shared by every row of this column.
		final CheckboxCellEditor checkboxCellEditor = new CheckboxCellEditor(
				viewer.getTree(), SWT.CENTER);
		column.setEditingSupport(new EditingSupport(viewer) {

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return checkboxCellEditor;
			}

			@Override
			protected Object getValue(Object element) {
				if (element instanceof CanigoServiceOperation) {
					CanigoServiceOperation operation = (CanigoServiceOperation) element;
					// The checkbox editor works with Boolean values; rows that are not operations
					// give null.
					return operation.getEnabled();
				}
				return null;
			}

			@Override
			protected void setValue(Object element, Object value) {
				if (element instanceof CanigoServiceOperation) {
					CanigoServiceOperation operation = (CanigoServiceOperation) element;
					// The editor's value is cast to Boolean, and refresh redraws every row so the
					// checkbox image follows the new flag.
					operation.setEnabled((Boolean) value);
					viewer.refresh();
				}
			}
		});

		// Three property names, one for each of the three columns added above.
		viewer.setColumnProperties(new String[] { "column1", "operacio",
				"habilitat" });
	}

	private EditingSupport createCanigoOperationEditingSupport(
			final TreeViewer viewer) {
		// The combo works with integer indexes, so the operation is translated through the
		// iteration order of the state's operation set in both directions.
		EditingSupport editingSupport = new EditingSupport(viewer) {

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				if (element instanceof CanigoServiceOperation) {
					CanigoServiceOperation canigoServiceOperation = (CanigoServiceOperation) element;

					String[] operacions = getNomsOperacions(canigoServiceOperation);

					// A new read-only combo is built on each edit, listing only the operations the
					// service's current state allows.
					return new ComboBoxCellEditor(
							viewer.getTree(), operacions, SWT.READ_ONLY);
				} else {
					// Rows that are not operations fall back to every CanigoServiceOperacions
					// value.
					return new ComboBoxCellEditor(
							viewer.getTree(), CanigoServiceOperacions
									.stringValues(), SWT.READ_ONLY);
				}
			}

			/**
			 * Retorna l'array d'String amb el valor 'toString()' de totes les
			 * possibles operacions que es poden aplicar al servei a partir del
			 * seu estat original.
			 * 
			 * @param canigoServiceOperation
			 * @return
			 */
			private String[] getNomsOperacions(
					CanigoServiceOperation canigoServiceOperation) {
				Set<CanigoServiceOperacions> operacionsSet = canigoServiceOperation
						.getEstat().getOperacions();
				// The array is filled in the set's iteration order, and getPosicio and
				// getOperacioFromPosition rely on that same order.
				String[] operacions = new String[operacionsSet.size()];

				int i = 0;
				for (CanigoServiceOperacions canigoServiceOperacions : operacionsSet) {
					operacions[i++] = canigoServiceOperacions.toString();
				}
				return operacions;
			}

			/**
			 * retorna la posició de l'operació actual del servei dins el
			 * conjunt d'operacions possibles
			 * 
			 * @param canigoServiceOperation
			 * @return
			 */
			private int getPosicio(
					CanigoServiceOperation canigoServiceOperation) {
				Set<CanigoServiceOperacions> operacionsSet = canigoServiceOperation
						.getEstat().getOperacions();

				// If the state's set iterates as {X, Y, Z} and the current operation is Y, the
				// loop returns 1; an operation absent from the set gives -1.
				int i = 0;
				for (CanigoServiceOperacions canigoServiceOperacions : operacionsSet) {
					if (canigoServiceOperacions.equals(canigoServiceOperation
							.getOperacio()))
						return i;
					i++;
				}
				return -1;
			}

			@Override
			protected Object getValue(Object element) {
				if (element instanceof CanigoServiceOperation) {

					return getPosicio((CanigoServiceOperation) element);
				}
				return -1;
			}

			@Override
			protected void setValue(Object element, Object value) {
				if (element instanceof CanigoServiceOperation) {
					CanigoServiceOperation canigoServiceOperation = (CanigoServiceOperation) element;

					canigoServiceOperation
							.setOperacio(getOperacioFromPosition(value,
									canigoServiceOperation));
					// Only this row is redrawn, unlike the checkbox column, which refreshes the
					// whole tree.
					viewer.update(element, null);
				}
			}

			/**
			 * dóna la {@link CanigoServiceOperacions} de la posició donada
			 * 
			 * @param value
			 * @param canigoServiceOperation
			 * @return
			 */
			private CanigoServiceOperacions getOperacioFromPosition(
					Object value, CanigoServiceOperation canigoServiceOperation) {
				// A negative index clears the operation to null. Otherwise the index is applied to
				// toArray() of the same set, so with {X, Y, Z} an index of 2 yields Z.
				if ((Integer) value < 0)
					return null;
				return (CanigoServiceOperacions) canigoServiceOperation
						.getEstat().getOperacions().toArray()[(Integer) value];
			}
		};
		return editingSupport;
	}

}
