/*
 * Builds the left side of a service form page as a tab folder with two tabs. "Importats" edits the
 * service container's "importedInterfaces" XML fragment, and "Exportats" edits the container
 * itself, under the "importedWebService" and "exportedWebService" keys respectively.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class WebServicesPage extends DefaultServiceCanigoFormPage {

	/**
	 * Creates the page.
	 * @param formEditor l'editor que conté el page
	 * @param operation l'operació que mostrarà
	 */
	public WebServicesPage(SytaVikFormEditor formEditor,
			CanigoServiceOperation operation) {
		super(formEditor, operation);
	}

	@Override
	protected void createLeftSections(FormToolkit toolkit,
			Composite leftComposite, DataBindingContext bindingContext) {

		// The tab folder holds both fragment sections as tabs.
		CTabFolder folder = new CTabFolder(leftComposite, SWT.BORDER);
		// necessitem agafar tota la altura
		
		GridData gridData = AbstractCanigoFormPage.createGridData();
		// Makes the folder take all the spare height of the left column.
		gridData.grabExcessVerticalSpace = true;
		folder.setLayoutData(gridData);
		
		// Looks the fragment up by key in the container's fragment map, so the imported tab
		// depends on a fragment being registered under "importedInterfaces".
		XMLFragment importedFragment = getOperation().getServeiContainer().getFragments().get("importedInterfaces");
		FragmentSectionDefinition importedSectionDefinition = new FragmentSectionDefinition(
				this,
				importedFragment, toolkit, leftComposite, "importedWebService");

		importedSectionDefinition.createSection(folder, "Importats");		
		
		// Unlike the imported tab, this tab is built on the whole service container rather than on
		// a single fragment.
		FragmentSectionDefinition exportedSectionDefinition = new FragmentSectionDefinition(
				this,
				getOperation().getServeiContainer(), toolkit,
				leftComposite, "exportedWebService");
		
		exportedSectionDefinition.createSection(folder, "Exportats");
		
		// Opens the dialog on the first tab created, "Importats".
		folder.setSelection(0);

	}
}
