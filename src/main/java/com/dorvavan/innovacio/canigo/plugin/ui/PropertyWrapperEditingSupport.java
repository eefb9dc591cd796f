/*
 * Edits PropertyWrapper rows of a column viewer, choosing for each row a combo of allowed values,
 * a file dialog, a class-selection dialog or plain text. Values are written through doActualSet,
 * which passes them through the delegate editor last chosen by getCellEditor and then stores the
 * resulting string in the wrapper. When a form page is supplied, each write is wrapped in an
 * undoable operation and run through the workbench operation history under the editor's undo
 * context. Without a page the write happens directly.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Editing Strategy For {@link PropertyWrapper}
 */
public class PropertyWrapperEditingSupport extends EditingSupport {

	private ComboBoxCellEditor combo = new ComboBoxCellEditorExt();

	private TextCellEditor textCellEditor = new TextCellEditor();

	private FileDialogCellEditor fileDialogCellEditor = new FileDialogCellEditor();

	private DialogCellEditor classDialogCellEditor;

	private SelectionDialog classDialog;

	/**
	 * The editor whose setValue/getValue round trip converts a value before it is stored;
	 * getCellEditor only ever sets it to the text editor or the combo.
	 */
	private CellEditor delegate = textCellEditor;

	private ColumnViewer viewer;
	private Composite composite;
	private IOperationHistory operationHistory;
	private AbstractCanigoFormPage page;

	public PropertyWrapperEditingSupport( final ColumnViewer viewer, final Composite composite,
			final AbstractCanigoFormPage page ) {
		super( viewer );
		this.viewer = viewer;
		this.composite = composite;
		// The shared editors get their controls once, on the given composite, and are reused for
		// every row.
		combo.create( composite );
		textCellEditor.create( composite );
		fileDialogCellEditor.create( composite );
		// Without a page there is no operation history, and setValue falls back to a direct write.
		if ( page != null ) {
			IWorkbench workbench = page.getSite().getWorkbenchWindow().getWorkbench();
			this.operationHistory = workbench.getOperationSupport().getOperationHistory();
			this.page = page;

		}
	}

	@Override
	protected boolean canEdit( final Object element ) {
		if ( !( element instanceof PropertyWrapper ) ) {
			return false;
		}

		PropertyWrapper propertyWrapper = (PropertyWrapper) element;

		// Rows that are not wrappers, and wrappers not marked editable, are read-only.
		return propertyWrapper.isEditable();
	}

	@Override
	protected CellEditor getCellEditor( final Object element ) {
		if ( !( element instanceof PropertyWrapper ) ) {
			return null;
		}

		// The reset on each call means that any row which is not a combo row converts through the
		// text editor rather than a combo left over from an earlier row.
		delegate = textCellEditor;

		PropertyWrapper wrapper = (PropertyWrapper) element;

		// A non-empty list of possible values takes precedence over dialog info and class lookup,
		// and the combo items are replaced for each such row.
		if ( wrapper.getPossibleValues().size() > 0 ) {
			combo.setItems( wrapper.getPossibleValues().toArray( new String[0] ) );
			delegate = combo;
			return combo;
		}

		if ( wrapper.getDialogInfo() != null ) {
			return fileDialogCellEditor;
		}

		// Class lookup needs a dialog set through setClassDialog first; without one the row falls
		// back to the text editor.
		if ( wrapper.isClassLookup() && getClassDialog() != null ) {

			// A new dialog editor is built each time such a row is edited; the previous one is
			// disposed.
			if ( classDialogCellEditor != null ) {
				classDialogCellEditor.dispose();
			}
			DialogCellEditor dialogCellEditor = new DialogCellEditor() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see
				 * org.eclipse.jface.viewers.DialogCellEditor#openDialogBox(
				 * org.eclipse.swt.widgets.Control)
				 */
				@Override
				protected Object openDialogBox( final Control control ) {
					// Returning null on cancel or on an empty result leaves the cell value
					// unchanged; otherwise the first selected type's fully qualified name becomes
					// the value.
					if ( getClassDialog().open() == Window.CANCEL ) {
						return null;
					}
					Object[] types = getClassDialog().getResult();
					if ( types == null || types.length == 0 ) {
						return null;
					}
					IType type = (IType) types[0];

					return type.getFullyQualifiedName();
				}

			};

			dialogCellEditor.create( composite );
			classDialogCellEditor = dialogCellEditor;

			return dialogCellEditor;
		}
		return textCellEditor;
	}

	@Override
	protected Object getValue( final Object element ) {
		if ( !( element instanceof PropertyWrapper ) ) {
			return null;
		}
		PropertyWrapper wrapper = (PropertyWrapper) element;
		return wrapper.getValue();

	}

	@Override
	protected void setValue( final Object element, final Object value ) {
		if ( !( element instanceof PropertyWrapper ) ) {
			return;
		}

		final PropertyWrapper wrapper = (PropertyWrapper) element;
		// Captured before the write so that undo can restore it.
		final Object oldValue = wrapper.getValue();

		if ( page != null ) {
			AbstractOperation operation = new AbstractOperation( "" ) {

				/*
				 * (non-Javadoc)
				 * 
				 * @see org.eclipse.core.commands.operations.IUndoableOperation#
				 * execute(org.eclipse.core.runtime.IProgressMonitor,
				 * org.eclipse.core.runtime.IAdaptable)
				 */
				public IStatus execute( IProgressMonitor monitor, IAdaptable info )
						throws ExecutionException {
					doActualSet( element, value, wrapper );
					return Status.OK_STATUS;
				}

				/*
				 * (non-Javadoc)
				 * 
				 * @see org.eclipse.core.commands.operations.IUndoableOperation#
				 * redo(org.eclipse.core.runtime.IProgressMonitor,
				 * org.eclipse.core.runtime.IAdaptable)
				 */
				public IStatus redo( IProgressMonitor monitor, IAdaptable info )
						throws ExecutionException {
					doActualSet( element, value, wrapper );
					return Status.OK_STATUS;
				}

				/*
				 * (non-Javadoc)
				 * 
				 * @see org.eclipse.core.commands.operations.IUndoableOperation#
				 * undo(org.eclipse.core.runtime.IProgressMonitor,
				 * org.eclipse.core.runtime.IAdaptable)
				 */
				public IStatus undo( IProgressMonitor monitor, IAdaptable info )
						throws ExecutionException {
					doActualSet( element, oldValue, wrapper );
					return Status.OK_STATUS;
				}
			};

			// Tagging the operation with the editor's undo context makes the change appear in that
			// editor's undo and redo.
			operation.addContext( page.getCanigoEditor().getUndoContext() );

			try {
				// The history calls execute, which performs the write; an ExecutionException is
				// only printed.
				operationHistory.execute( operation, null, null );
			} catch ( ExecutionException e ) {
				e.printStackTrace();
			}
		} else {
			doActualSet( element, value, wrapper );
		}
	}

	public SelectionDialog getClassDialog() {
		return classDialog;
	}

	public void setClassDialog( final SelectionDialog classDialog ) {
		this.classDialog = classDialog;
	}

	private void doActualSet( final Object element, final Object value, final PropertyWrapper wrapper ) {
		// The value is run through the delegate editor and cast to String, so the delegate must
		// report a String. The viewer then redraws the row and reselects it.
		delegate.setValue( value );
		wrapper.setValue( (String) delegate.getValue() );
		viewer.update( element, null );
		viewer.setSelection( new StructuredSelection( element ) );
	}

}
