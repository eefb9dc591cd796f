/*
 * Tree viewer over the services configured in a project, with columns Servei, Variable and Valor,
 * where Servei and Valor get editing support. desaConfiguracio runs the given operations through
 * the plugin API and refreshes the tree. It then re-expands and re-selects the top-level element
 * that was selected before, so the user keeps their place.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;

import java.util.Collection;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.SelectionDialog;

public class ConfiguraServeisTreeViewer extends AbstractServeisTreeViewer {

	private PropertyWrapperEditingSupport propertyWrapperEditingSupport;
	private EditingSupport seccioEditingSupport;

	public ConfiguraServeisTreeViewer(final Composite parent,
			final Object model, final IJavaProject javaProject) {
		super(parent, model, javaProject);

	}

	public ConfiguraServeisTreeViewer(final Composite parent, final IJavaProject javaProject) {
		this(parent, null, javaProject);	
		// The model is set after the delegated constructor, which passes null, and is the values
		// of the map from resolServeisConfigurats.
		setModel(this.getPluginApi().resolServeisConfigurats().values());
	}

	@Override
	void defineixColumnes(TreeViewer v) {

		TreeViewerColumn column = new TreeViewerColumn(v, SWT.NONE);
		
		column.getColumn().setWidth(200);
		column.getColumn().setMoveable(true);
		column.getColumn().setText("Servei");
		column.setLabelProvider(getServeiColumnLabelProvider());

		// Both editing supports are created only when defineixColumnes runs, so setClassDialog
		// needs that to have happened first.
		seccioEditingSupport = new SeccioEditingSupport(getTreeViewer());
		column.setEditingSupport(seccioEditingSupport);

	    column = new TreeViewerColumn(v, SWT.NONE);
		column.getColumn().setWidth(200);
		column.getColumn().setMoveable(true);
		column.getColumn().setText("Variable");
		column.setLabelProvider(getPropertyKeyColumnLabelProvider());
		
		column = new TreeViewerColumn(v, SWT.NONE);
		column.getColumn().setWidth(200);
		column.getColumn().setMoveable(true);
		column.getColumn().setText("Valor");
		column.setLabelProvider(getPropertyValueColumnLabelProvider());
	
		propertyWrapperEditingSupport = new PropertyWrapperEditingSupport(
				getTreeViewer(), getTreeViewer().getTree(), null);
		column.setEditingSupport(propertyWrapperEditingSupport);

		// The third property name, "valorProperty", is the one CanigoServeisCellModifier checks
		// before allowing edits of an entry's value.
		v.setColumnProperties(new String[] { "column1", "column2", "valorProperty"});


	}

	public void setClassDialog(SelectionDialog classDialog) {

		propertyWrapperEditingSupport.setClassDialog(classDialog);
	}

	public void desaConfiguracio(Collection<CanigoServiceOperation> operacions) {

		// The selection is read before the operations run and the tree refreshes, since the
		// refresh can rebuild the tree items; only the data object is kept.
		TreeItem[] currentItems = getTreeViewer().getTree().getSelection();
		Object current = null;
		if (currentItems.length > 0) {
			TreeItem currentItem = currentItems[0];
			// Climbs to the root item, so the remembered element is the top-level row even when a
			// child row was selected.
			while (currentItem.getParentItem() != null) {
				currentItem = currentItem.getParentItem();
			}
			current = currentItem.getData();
		}

		getPluginApi().executaOperacions(operacions);
		getTreeViewer().refresh();
		if (current != null) {
			// Expands and selects by data object rather than by item, which works after the
			// refresh as long as the same object is still in the model.
			getTreeViewer().expandToLevel(current, TreeViewer.ALL_LEVELS);
			getTreeViewer().setSelection(
					new TreeSelection(new TreePath(new Object[] { current })));
		}
	}


}
