/*
 * Runs as a project context-menu action and opens a separate window with one of two service views
 * for the selected project. The workbench calls setActivePart and selectionChanged before run.
 * These store the part, whose shell becomes the parent, and the project. run reads both fields, so
 * it needs those calls to have happened first.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Acció del menú contextual d'un projecte que obre, en una finestra pròpia, l'inici de serveis
 * ({@link IniciServeisTreeViewer}, acció "sytaVik.iniciServeis") o la configuració dels serveis
 * connectats ({@link ConfiguraServeisComposite}).
 */
public class FinestraServeisAction implements IObjectActionDelegate {

	private IWorkbenchPart part;
	private IProject project;

	public void run(IAction action) {
		IJavaProject javaProject = JavaCore.create(project);
		// A child shell with normal trim, so it can be moved and resized. FillLayout lets the
		// single view fill it.
		Shell shell = new Shell(part.getSite().getShell(), SWT.SHELL_TRIM);
		shell.setLayout(new FillLayout());
		shell.setText(action.getText() + " - " + project.getName());
		// Only this exact id opens the start-up tree. Any other action id opens the configuration
		// view.
		if ("sytaVik.iniciServeis".equals(action.getId())) {
			new IniciServeisTreeViewer(shell, javaProject);
		} else {
			new ConfiguraServeisComposite(shell, javaProject);
		}
		// pack sizes the window to its contents' preferred size before it is shown.
		shell.pack();
		shell.open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// The project is replaced only when the first selected element is adaptable. Otherwise the
		// previous project stays.
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).getFirstElement() instanceof IAdaptable) {
			project = ((IAdaptable) ((IStructuredSelection) selection).getFirstElement()).getAdapter(IProject.class);
		}
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		part = targetPart;
	}
}
