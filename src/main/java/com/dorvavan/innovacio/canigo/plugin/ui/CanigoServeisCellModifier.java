/*
 * Lets a JFace column viewer edit three kinds of row: a Map.Entry's value under "valorProperty", a
 * PropertyWrapper's value under any column, and a CanigoServiceOperation's operation under
 * "operacio". The operation is exchanged with the editor as its enum ordinal. After each change,
 * the viewer is told to refresh the changed element.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;

import java.util.Map;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TreeItem;

class CanigoServeisCellModifier implements ICellModifier {

	private ColumnViewer viewer;

	public CanigoServeisCellModifier(ColumnViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public boolean canModify(Object element, String property) {
		if ("valorProperty".equals(property) && element instanceof Map.Entry) {
			return true;
		}
		if (element instanceof PropertyWrapper) {
			return true;
		}
		if ("operacio".equals(property)
				&& element instanceof CanigoServiceOperation) {
			return true;
		}
		return false;
	}

	@Override
	public Object getValue(Object element, String property) {
		if ("operacio".equals(property)
				&& element instanceof CanigoServiceOperation) {
			// The editor works with a combo index here, so the ordinal is handed out and modify
			// maps it back through values().
			return ((CanigoServiceOperation) element).getOperacio().ordinal();
		}
		if ("valorProperty".equals(property) && element instanceof Map.Entry) {
			return ((Map.Entry) element).getValue();
		}

		if (element instanceof PropertyWrapper) {
			return ((PropertyWrapper) element).getValue();
		}
		return "";
	}

	@Override
	public void modify(Object element, String property, Object value) {

		// Unlike canModify and getValue, this receives the tree item rather than the model
		// element, so the element is read from getData().
		TreeItem item = (TreeItem) element;

		// The Integer index coming from the combo is turned back into the enum constant; an index
		// outside values() would throw.
		if ("operacio".equals(property)
				&& item.getData() instanceof CanigoServiceOperation) {
			((CanigoServiceOperation) item.getData())
					.setOperacio(SytaVikUtils.CanigoServiceOperacions.values()[(Integer) value]);
		}
		if ("valorProperty".equals(property) && item.getData() instanceof Map.Entry) {
			((Map.Entry) item.getData()).setValue(value);
		}
		// The value is cast to String, so the editor for PropertyWrapper rows must yield text.
		if (item.getData() instanceof PropertyWrapper) {
			((PropertyWrapper) item.getData()).setValue((String) value);
		}
		// Passing null as the properties makes the viewer refresh every label of the element.
		viewer.update(item.getData(), null);

	}

}
