/*
 * Builds the "General" editor page, whose left area is a bordered tab folder with three sections.
 * The first two bind editable property rows from the project's POM configuration and from the
 * Canigo XML configuration. The third embeds the service-selection preferences control for the
 * editor's Java project. The right area is left empty and the page reports no operation, so it is
 * not tied to any single service.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.CanigoProjectPreferencesServeis;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class CanigoPomFormPage extends AbstractCanigoFormPage {

	public CanigoPomFormPage(SytaVikFormEditor sytaVikFormEditor) {
		super(sytaVikFormEditor, "General");
	}
	
	@Override
	protected void createLeftSections(final FormToolkit toolkit,
			Composite leftComposite, final DataBindingContext bindingContext) {
        // This folder is passed as the parent to each createSection call below, so it must exist
        // before them.
        CTabFolder folder = new CTabFolder(leftComposite, SWT.BORDER);

        createSection(toolkit, folder, "Maven", new SectionDefinition()
        {
            public void defineSection(Section toBeDefined, Composite sectionComposite)
            {
      
            	// The same config file is both the binding target and the source of the wrapped
            	// properties, so the rows shown are that file's own properties.
            	preparaVariables(getSytaVikApi().getPomConfigFile(), toolkit,
    		            sectionComposite, 
    		            bindingContext, 
    		            SytaVikUtils.wrapProperties(getSytaVikApi().getPomConfigFile()));
            }
        });
        
        createSection(toolkit, folder, "Configuració", new SectionDefinition()
        {
            public void defineSection(Section toBeDefined, Composite sectionComposite)
            {

            	preparaVariables(getSytaVikApi().getCanigoXmlConfig(), toolkit,
            			sectionComposite, 
            			bindingContext,
            			SytaVikUtils.wrapProperties(getSytaVikApi().getCanigoXmlConfig()));
            			

            }
        });
        
        createSection(toolkit, folder, "Selecció de Serveis", new SectionDefinition()
        {
            public void defineSection(Section toBeDefined, Composite sectionComposite)
            {
            	// The anonymous subclass asks the editor for the project each time getJavaProject
            	// is called, instead of capturing it when the section is built.
            	CanigoProjectPreferencesServeis serveisPreferences = new CanigoProjectPreferencesServeis() 
            	{
            		@Override
            		public IJavaProject getJavaProject() throws CoreException {
            			return getCanigoEditor().getJavaProject();
            		}
            	};
            	
            	serveisPreferences.createControl(sectionComposite);
            }
        });

		// Selects index 0, so one section is showing when the page opens.
		folder.setSelection(0);


	}

	

	@Override
	protected void createRightSections(FormToolkit toolkit,
			Composite right, DataBindingContext dbc) {
		

	}


	@Override
	public CanigoServiceOperation getOperation() {
		// This page has no service operation, so any caller of getOperation must cope with null
		// here.
		return null;
	}

}
