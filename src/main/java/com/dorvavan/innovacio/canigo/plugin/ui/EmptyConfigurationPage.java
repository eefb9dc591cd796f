/*
 * Shows, in the left column of a service form page, a centred label saying the service has no
 * configuration, in place of any editable sections.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Permet mostrar que el servei no te configuracio
 *
 */
public class EmptyConfigurationPage extends DefaultServiceCanigoFormPage {

    /**
     * Constructor per defecte
     * 
     * @param editor
     *            editor
     * @param operation
     *            operacio
     */
    public EmptyConfigurationPage(final SytaVikFormEditor editor,
            final CanigoServiceOperation operation) {
        super(editor, operation);
    }

    @Override
    protected void createLeftSections(final FormToolkit toolkit,
            final Composite leftComposite, final DataBindingContext context) {
        // The grid data comes from the inherited helper, and only its alignment is changed
        // afterwards, so any span or grab settings it sets are kept.
        GridData gridData = createGridData();

        Label label = toolkit.createLabel(leftComposite,
                "Aquest servei no té configuració");
        // Centring on both axes keeps the message in the middle of the column, not at its top-left
        // corner.
        gridData.horizontalAlignment = SWT.CENTER;
        gridData.verticalAlignment = SWT.CENTER;
        label.setLayoutData(gridData);
    }

}
