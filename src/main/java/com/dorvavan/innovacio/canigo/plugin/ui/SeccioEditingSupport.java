/*
 * Edits a tree of section groups and sections through dialogs rather than cell values. Group rows
 * (FragmentsExpandableNode) open a name prompt that adds a new section, and section rows
 * (XMLFragment) open a confirmation that deletes the selected section. Both editors change the
 * model and the viewer directly inside openDialogBox, so setValue does nothing and getValue only
 * supplies the text shown in the cell.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.SytaVikContentProvider.FragmentsExpandableNode;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

public class SeccioEditingSupport extends EditingSupport {

	private TreeViewer viewer;

	DialogCellEditor novaSeccioCellEditor = new DialogCellEditor() {

		protected Object openDialogBox( final Control cellEditorWindow ) {

			InputDialog dialog = new InputDialog( cellEditorWindow.getShell(),
					"Afegir Secci\u00f3", //$NON-NLS-1$
					"El nom de la nova secci\u00f3 ha de ser \u00fanic", null, null ) { //$NON-NLS-1$

				FragmentsExpandableNode grupNode;

				@Override
				protected Control createContents( final Composite parent ) {
					// The group is taken from the viewer's current selection when the dialog
					// builds its contents; okPressed depends on that selection having been a group
					// row.
					ITreeSelection selection = (ITreeSelection) viewer.getSelection();
					Object row = selection.getFirstElement();

					if ( row instanceof FragmentsExpandableNode ) {
						grupNode = (FragmentsExpandableNode) row;
					}
					return super.createContents( parent );
				}

				@Override
				protected void okPressed() {

					// The new fragment is made from the group's fragment name and the typed text
					// and appended to the group's children. The tree is then refreshed, expanded
					// twelve levels below the group, and the new fragment is selected.
					XMLFragment nou = grupNode.getNode().getNode().nouFragment(
							grupNode.getFragment().getNom(), getText().getText() );

					grupNode.getChildren().add( nou );
					viewer.refresh( grupNode, true );
					viewer.expandToLevel( grupNode, 12 );
					viewer.setSelection( new TreeSelection( new TreePath( new Object[] { nou } ) ) );

					super.okPressed();
				}

			};
			// open returns the window's return code, which becomes the editor's value; setValue
			// ignores it.
			return dialog.open();
		}

	};

	DialogCellEditor esborraSeccioCellEditor = new DialogCellEditor() {

		protected Object openDialogBox( final Control cellEditorWindow ) {

			if ( MessageDialog.openQuestion( cellEditorWindow.getShell(), "Esborra Secció", "Esborra?" ) ) { //$NON-NLS-1$ //$NON-NLS-2$

				// Works on the first selected tree item, whose parent item's data is cast to the
				// group node.
				TreeItem[] currentItems = viewer.getTree().getSelection();
				TreeItem currentItem = currentItems[0];
				if ( currentItem.getData() instanceof XMLFragment ) {
					Object parent = currentItem.getParentItem().getData();
					if ( parent != null ) {
						FragmentsExpandableNode expandableNode = (FragmentsExpandableNode) parent;
						// The section is removed both from the group's child list and from the
						// underlying node, and the tree is then refreshed from that node down.
						expandableNode.getChildren().remove( currentItem.getData() );

						expandableNode.getNode().getNode()
								.removeFragment( (XMLFragment) currentItem.getData() );
						viewer.refresh( expandableNode.getNode(), true );
						viewer.update( expandableNode.getNode(), null );
						viewer.expandToLevel( expandableNode.getNode(), 12 );

					}
				}

			}
			// Returns true whether or not the user confirmed; setValue discards the value.
			return true;
		}

	};

	public SeccioEditingSupport( final TreeViewer viewer ) {
		super( viewer );
		this.viewer = viewer;
		// Both dialog editors get their controls on the tree once and are reused for every row.
		novaSeccioCellEditor.create( viewer.getTree() );
		esborraSeccioCellEditor.create( viewer.getTree() );

	}

	@Override
	protected boolean canEdit( final Object element ) {
		// Only group and section rows are editable, matching the two editors that getCellEditor
		// returns.
		if ( element instanceof FragmentsExpandableNode ) {
			return true;
		} else if ( element instanceof XMLFragment ) {
			return true;
		}
		return false;
	}

	@Override
	protected CellEditor getCellEditor( final Object element ) {
		if ( element instanceof FragmentsExpandableNode ) {
			return novaSeccioCellEditor;
		} else if ( element instanceof XMLFragment ) {
			return esborraSeccioCellEditor;
		}
		return null;
	}

	@Override
	protected Object getValue( final Object element ) {
		if ( element instanceof FragmentsExpandableNode ) {
			return ( (FragmentsExpandableNode) element ).getDescripcio();
		} else if ( element instanceof XMLFragment ) {
			return ( (XMLFragment) element ).getId();
		}
		return "";
	}

	@Override
	protected void setValue( final Object element, final Object value ) {

	}

	@Override
	public TreeViewer getViewer() {
		return viewer;
	}

}
