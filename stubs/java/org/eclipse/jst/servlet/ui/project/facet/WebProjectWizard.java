/*
 * Stand-in for WTP's org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard (the Web Tools
 * Platform is not served by any registry): a plain new-project wizard that creates and opens a
 * Java web project (src/main/java, src/main/resources, WebContent/WEB-INF) with the name given on
 * its page.
 */
package org.eclipse.jst.servlet.ui.project.facet;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class WebProjectWizard extends Wizard implements INewWizard {

	private WizardNewProjectCreationPage page;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("New Web Project");
	}

	@Override
	public void addPages() {
		page = new WizardNewProjectCreationPage("webProject");
		page.setTitle("Web Project");
		addPage(page);
	}

	public String getProjectName() {
		return page.getProjectName();
	}

	@Override
	public boolean performFinish() {
		try {
			IProject project = page.getProjectHandle();
			IProjectDescription description = project.getWorkspace().newProjectDescription(project.getName());
			if (!page.useDefaults()) {
				description.setLocationURI(page.getLocationURI());
			}
			project.create(description, null);
			project.open(null);
			// Only the Java nature is set. WTP's wizard instead creates a faceted project with the
			// dynamic web module facet and its module natures, so this project has no web facet or
			// server deployment settings.
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			IJavaProject javaProject = JavaCore.create(project);
			IClasspathEntry[] classpath = {
					JavaCore.newSourceEntry(crea(project, "src/main/java").getFullPath()),
					JavaCore.newSourceEntry(crea(project, "src/main/resources").getFullPath()),
					JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) };
			crea(project, "WebContent/WEB-INF");
			javaProject.setRawClasspath(classpath, crea(project, "target/classes").getFullPath(), null);
			return true;
		} catch (CoreException e) {
			page.setErrorMessage(e.getMessage());
			return false;
		}
	}

	private static IFolder crea(IProject project, String path) throws CoreException {
		IFolder folder = project.getFolder(path);
		if (!folder.getParent().exists()) {
			crea(project, folder.getParent().getProjectRelativePath().toString());
		}
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		return folder;
	}
}
