package com.dorvavan.innovacio.canigo.plugin.ui;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

/**
 * {@link DialogCellEditor} que mostra un quadre de dialeg de tipus FileDialog
 * per seleccionar un fitxer
 *
 */
public class FileDialogCellEditor extends DialogCellEditor {

    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        // SWT.MULTI allows several files to be picked, but open() returns only the first chosen
        // path, or null when cancelled.
        FileDialog fileDialog = new FileDialog(cellEditorWindow.getShell(),
                SWT.MULTI);
        String[] filterExt = { "*.*" };
        fileDialog.setFilterExtensions(filterExt);
        return fileDialog.open();
    }

}
