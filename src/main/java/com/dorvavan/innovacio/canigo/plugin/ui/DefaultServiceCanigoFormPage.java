/*
 * Editor page for one service operation, titled by its service name. The left side shows the
 * service's variables first, then sections for editable dependent files. Fragment sections follow
 * in two passes: single fragments (ZERO_O_UN, UN_I_PROU) first, then repeating ones (ZERO_O_MES).
 * When comptaFragments counts more than one block, all of these go into a tab folder; otherwise
 * they go straight into the left composite. The operation is looked up by name from the editor's
 * API on every getOperation call rather than being held.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.ServiceConfigFileWrapper;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ImportBeanConfigFile;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ServeiContainer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.example.canigoSchema.FitxerType;
import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.RepetirType;

public class DefaultServiceCanigoFormPage extends AbstractCanigoFormPage {

	protected List<PropertyWrapper> wrappedProps;
	protected String nomOperacio;

	public DefaultServiceCanigoFormPage(
			SytaVikFormEditor sytaVikFormEditor,
			CanigoServiceOperation operation) 
	{
		// Example: a service named "canigo-services-persistence" becomes "persistence". The name
		// is lowercased first, so the prefixes are removed only in their lowercase form. The
		// unchanged name is the last argument.
		super(sytaVikFormEditor,
				operation.getServeiType()
						.getNom()
						.toLowerCase()
						.replace("canigo-services-", "")
						.replace("canigo-connectors-", ""), operation.getServeiType().getNom());
		// Only the name is stored; getOperation uses it to fetch the current operation each time.
		this.nomOperacio = operation.getServeiType().getNom();
		this.wrappedProps = getAllProperties(operation);
		
	}

	@Override
	protected void createLeftSections(FormToolkit toolkit, Composite leftComposite,
			DataBindingContext dbc) {

		// A folder is used only for two or more blocks; with zero or one, the content goes
		// directly into leftComposite.
		if (comptaFragments() >  1) {
			CTabFolder folder = new CTabFolder(leftComposite, SWT.BORDER);
			GridData gridData = AbstractCanigoFormPage.createGridData();
			gridData.grabExcessVerticalSpace = true;
			folder.setLayoutData(gridData);
            super.preparaVariables(this.getOperation().getServeiContainer(), toolkit, folder, dbc, wrappedProps);
            preparaEditableFiles(this.getOperation().getServeiContainer(), toolkit, folder, dbc);
            // The false pass builds optional and mandatory single fragments, and the true pass
            // builds repeating ones, so the single ones come first.
            preparaFragments(toolkit, folder, false);
            preparaFragments(toolkit, folder, true);
			
			folder.setSelection(0);
		} else {
            super.preparaVariables(this.getOperation().getServeiContainer(), toolkit, leftComposite, dbc, wrappedProps);
            preparaEditableFiles(this.getOperation().getServeiContainer(), toolkit, leftComposite, dbc);
            preparaFragments(toolkit, leftComposite, false);
            preparaFragments(toolkit, leftComposite, true);
		
		}

	}

	private void preparaEditableFiles(final ServeiContainer origin,
			final FormToolkit toolkit, final Composite folder,
			DataBindingContext dbc) {

		// Without dependent files there are no editable file sections.
		if (this.getOperation().getDependentFiles()==null) return;
		
		Collection<ConfigFile> dependentFiles = this.getOperation()
				.getDependentFiles().values();

		for (ConfigFile config : dependentFiles) {

			// Only ServiceConfigFileWrapper entries get an editable section check; other
			// ConfigFile types are skipped here.
			if (config instanceof ServiceConfigFileWrapper) 
			{
				final ServiceConfigFileWrapper serviceFile = (ServiceConfigFileWrapper) config;
				
				// config and serviceFile are the same object, passed once under each type.
				checkNeedsEditableSection(toolkit, folder, dbc, config, serviceFile);
				
			}
		}

	}


	@Override
	protected void createRightSections(FormToolkit toolkit, Composite right,
			DataBindingContext dbc) {

		
	}
	
	protected void preparaFragments(FormToolkit toolkit, Composite parent, boolean generaSeccions) {

		
		// The service container's own template fragments are handled first, then those of each
		// dependent file.
		if (this.getTemplateFragments() != null
				&& getTemplateFragments().size() > 0) {

			preparaFragments(toolkit, parent, generaSeccions, getTemplateFragments());

		}
		
		if (this.getOperation().getDependentFiles()==null) return;

		for (ConfigFile configFile : this.getOperation().getDependentFiles().values()) {
			
			// An import-bean file adds a section for each file it imports, not one for itself.
			if (configFile instanceof ImportBeanConfigFile) {
				ImportBeanConfigFile importBeanConfigFile = (ImportBeanConfigFile) configFile;
				Collection<ConfigFileImpl> importedFiles = importBeanConfigFile.getImportFiles().values();
				for (ConfigFileImpl configFileImpl : importedFiles) {
					
					creaSeccioPerConfigFile(toolkit, parent, generaSeccions,
							configFileImpl);
				}
			} else {
				creaSeccioPerConfigFile(toolkit, parent, generaSeccions,
						configFile);
			}
		}
	}

	protected int comptaFragments() {

		// Wrapped properties count as one block, because they are all shown together as the
		// variables.
		int result = wrappedProps != null && wrappedProps.size() > 0 ? 1
				: 0;
		if (getTemplateFragments() != null && getTemplateFragments().size() > 0) {

			Collection<Fragment> fragments = getTemplateFragments();
			int count = 0;
			for (Fragment templateFragment : fragments) {

				ObservableFragmentsMap observableFragmentsMap = new ObservableFragmentsMap(
						this.getOperation().getServeiContainer(),
						templateFragment.getNom());
	
				// Every visible template fragment is counted here, whatever its repetition type,
				// unlike comptaSeccionsPerConfigFile, which counts only ZERO_O_MES.
				if ((templateFragment.getIsVisible())) {
					count++;
				}
				
			}
			
			result += count;
		}
		
		// Example: wrapped properties plus two visible template fragments and no dependent files
		// give 1 + 2 = 3, so a tab folder is used.
		if (this.getOperation().getDependentFiles()==null) return result;

		for (ConfigFile configFile : this.getOperation().getDependentFiles().values()) {
			
			if (configFile instanceof ImportBeanConfigFile) {
				ImportBeanConfigFile importBeanConfigFile = (ImportBeanConfigFile) configFile;
				Collection<ConfigFileImpl> importedFiles = importBeanConfigFile.getImportFiles().values();
				for (ConfigFileImpl configFileImpl : importedFiles) {
					
					result += comptaSeccionsPerConfigFile(configFileImpl);
				}
			} else if (configFile instanceof ServiceConfigFileWrapper) {
				
				ServiceConfigFileWrapper fw = (ServiceConfigFileWrapper) configFile;
				// A PROPERTIES-type service file adds nothing, and other types add their repeating
				// fragments; ConfigFile types not matched above are not counted.
				if (!fw.getFitxerType().getTipus().equals(FitxerType.Tipus.PROPERTIES)) {
					result += comptaSeccionsPerConfigFile(configFile);	
				}
				
			}
		}

		return result;
	}

	protected int comptaSeccionsPerConfigFile(ConfigFile configFile) {

		int result = 0;

		Collection<Fragment> fragments = configFile
				.getTemplateFragments();
		if (fragments != null) 
		{

			int count = 0;
			for (Fragment templateFragment : fragments) {

				// extractXMLFragments is called for every fragment, whether it ends up counted or
				// not.
				extractXMLFragments(
						this,
						configFile,
						templateFragment
								.getNom());

				// Example: one visible ZERO_O_MES fragment and one ZERO_O_UN fragment give 1; a
				// null fragment set gives 0.
				if ((templateFragment.getRepetir()
						.equals(RepetirType.ZERO_O_MES)) && templateFragment.getIsVisible()) {
					count++;
				} 
			}
			
			result = count;
		}

		return result;
	}

	

	@Override
	public CanigoServiceOperation getOperation() {
		// The operation is re-read by name on each call, so this returns whatever the API holds
		// now, or null if it holds none under that name.
		return this.getCanigoEditor().getCanigoApi().getOperacions().get(this.nomOperacio);
	}

	protected void preparaFragments(final FormToolkit toolkit,
			final Composite parent, boolean generaSeccions,
			 Collection<Fragment> fragments) {
		for (Fragment templateFragment : fragments) 
		{

			ObservableFragmentsMap observableFragmentsMap = new ObservableFragmentsMap(
					this.getOperation().getServeiContainer(),
					templateFragment.getNom());

			// generaSeccions decides which group this pass builds, and each fragment matches at
			// most one of the three branches. A hidden fragment, or one with another repetition
			// value, gets no section.
			if (templateFragment.getRepetir().equals(RepetirType.ZERO_O_MES) && templateFragment.getIsVisible() && generaSeccions) {

				creaSeccioPerFragment(
						getOperation().getServeiContainer(), toolkit, parent,
						templateFragment, observableFragmentsMap);

			} 

			if (templateFragment.getRepetir().equals(RepetirType.ZERO_O_UN) && templateFragment.getIsVisible() && !generaSeccions) {
				
				creaFragmentOpcionalSection(
						getOperation().getServeiContainer(), toolkit, parent,
						templateFragment, observableFragmentsMap);

			}
			
			if (templateFragment.getRepetir().equals(RepetirType.UN_I_PROU) && templateFragment.getIsVisible() && !generaSeccions) {
				
				creaFragmentMandatorySection(
						getOperation().getServeiContainer(), toolkit, parent,
						templateFragment, observableFragmentsMap);

			}
			
		}
	}

	/**
	 * comptaFragments and preparaFragments both read this set, so the counted blocks follow the
	 * same fragments that get built.
	 */
	protected Set<Fragment> getTemplateFragments() {
		return this.getOperation().getServeiContainer().getTemplateFragments();
	}

	
}
