package com.dorvavan.innovacio.canigo.plugin.ui;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.custom.CCombo;

/**
 * Combo cell editor whose value is the combo's text rather than an index; setting an Integer
 * selects by index, and any other value is written as text.
 */
public class ComboBoxCellEditorExt extends ComboBoxCellEditor {

	@Override
	protected Object doGetValue() {
		return getCombo().getText();
	}

	@Override
	protected void doSetValue(Object value) {
		if (value instanceof Integer) {
			super.doSetValue(value);
		} else {
			super.setValue(-1);
			getCombo().setText((String) value);
		}
	}

	private CCombo getCombo() {
		return (CCombo) getControl();
	}
}
