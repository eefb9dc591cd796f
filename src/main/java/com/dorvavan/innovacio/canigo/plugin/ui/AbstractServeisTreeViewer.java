/*
 * Builds a bordered, full-row-selection tree viewer inside the given parent and shows a collection
 * of service operations in it. The constructor adds an expander listener, lets the subclass define
 * the columns, installs a cell modifier with no cell editors, and sets the content provider before
 * any model is applied. setModel keeps the raw collection and gives the tree the structure built
 * from it by createModel. setOperacioComboEditor lets a column edit each operation's operacio
 * value through a read-only combo box.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.SytaVikContentProvider;
import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;

import java.util.Collection;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public abstract class AbstractServeisTreeViewer extends
        BaseServeisTreeViewer {

    protected TreeViewer treeViewer;
    /**
     * The raw collection last passed to setModel; the tree's input is the structure createModel
     * builds from it, not this collection.
     */
    private Collection<CanigoServiceOperation> model;

    public AbstractServeisTreeViewer(Composite parent, Object model,
            IJavaProject javaProject) {
        super(javaProject);
        final TreeViewer viewer = new TreeViewer(parent, SWT.BORDER
                | SWT.FULL_SELECTION);
        treeViewer = viewer;
        Tree tree = viewer.getTree();
        tree.addTreeListener(getExpanderTreeListener(viewer));
        // Columns are defined before the content provider and input are set, so the first
        // rendering already has its columns.
        defineixColumnes(viewer);
        viewer.setCellModifier(new CanigoServeisCellModifier(viewer));
        final CellEditor[] noEditors = new CellEditor[0];
        // No editors are registered through the viewer-wide cell editor array; a column gets
        // editing only through setOperacioComboEditor.
        viewer.setCellEditors(noEditors);
        tree.setLinesVisible(true);
        tree.setHeaderVisible(true);
        viewer.setContentProvider(new SytaVikContentProvider());
        // The model arrives as Object and is cast without a check; setModel runs last, since it
        // only sets input once a content provider exists.
        if (model != null) setModel((Collection<CanigoServiceOperation>) model);

    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract void defineixColumnes(TreeViewer viewer);

    public TreeViewer getTreeViewer() {
        return this.treeViewer;
    }

    /**
     * Assigna un nou model i el mostra en el Tree
     * @param model
     */
    public void setModel(Collection<CanigoServiceOperation> model) {
        this.model = model;
        // Without a content provider the model is stored but not shown.
        if (this.treeViewer.getContentProvider() != null) {
            this.treeViewer.setInput(null);
            this.treeViewer.setInput(createModel(model));
        }
    }

    public Collection<CanigoServiceOperation> getModel() {
        return this.model;
    }

    void setOperacioComboEditor(final TreeViewer viewer,
            TreeViewerColumn column) {
        // getValue hands the combo an ordinal and setValue indexes values() with the chosen index,
        // so item i of stringValues must stand for values()[i].
        final ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(
                viewer.getTree(), SytaVikUtils.CanigoServiceOperacions
                        .stringValues(), SWT.READ_ONLY);
        column.setEditingSupport(new EditingSupport(viewer) {

            @Override
            protected boolean canEdit(Object element) {
                return true;
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                return comboBoxCellEditor;
            }

            @Override
            protected Object getValue(Object element) {
                // Rows that are not service operations give -1, which leaves the combo with no
                // selection.
                return element instanceof CanigoServiceOperation ? ((CanigoServiceOperation) element)
                        .getOperacio().ordinal()
                        : -1;
            }

            @Override
            protected void setValue(Object element, Object value) {
                if (element instanceof CanigoServiceOperation) {
                    ((CanigoServiceOperation) element)
                            .setOperacio(SytaVikUtils.CanigoServiceOperacions
                                    .values()[((Integer) value).intValue()]);
                    // Refreshes the edited row so its labels show the new operation.
                    viewer.update(element, null);
                }
            }
        });
    }

}
