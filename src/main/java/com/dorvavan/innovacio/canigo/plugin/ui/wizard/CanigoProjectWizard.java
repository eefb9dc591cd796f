/*
 * After the standard web project wizard finishes, each workspace project named like the wizard's
 * project is passed to ToggleNatureAction.toggleNature, and the superclass result is returned
 * unchanged.
 */
package com.dorvavan.innovacio.canigo.plugin.ui.wizard;

import sytavik.builder.ToggleNatureAction;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard;

public class CanigoProjectWizard extends WebProjectWizard {

	public boolean performFinish() {
		
		boolean result = super.performFinish();
		
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		// Projects are matched by exact, case-sensitive name across the whole workspace root.
		for (IProject project : projects) {
			if (project.getName().equals(this.getProjectName())) {
				ToggleNatureAction toggleNature = new ToggleNatureAction();
				toggleNature.toggleNature(project);
			}
		}
		return result;
	}
	
	
}
