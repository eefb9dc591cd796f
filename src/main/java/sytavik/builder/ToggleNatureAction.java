/*
 * A context-menu action that turns the nature CanigoNature.NATURE_ID on or off for each project in
 * the current selection. The workbench passes in each new selection through selectionChanged. run
 * then walks that stored selection and uses every element that is an IProject or adapts to one.
 * Writing back the changed nature list makes Eclipse call CanigoNature.configure or deconfigure.
 */
package sytavik.builder;

import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Acció del menú contextual dels projectes que afegeix o treu la naturalesa Canigó.
 */
public class ToggleNatureAction implements IObjectActionDelegate {

	private ISelection selection;

	public void run(IAction action) {
		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				Object element = it.next();
				// An element that is neither a project nor adaptable gives null here and is
				// skipped. So does an adaptable one that has no IProject adapter.
				IProject project = element instanceof IProject ? (IProject) element
						: element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(IProject.class) : null;
				if (project != null) {
					toggleNature(project);
				}
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/**
	 * Afegeix la naturalesa Canigó al projecte, o la treu si ja la té.
	 */
	public void toggleNature(IProject project) {
		try {
			IProjectDescription description = project.getDescription();
			String[] natures = description.getNatureIds();
			int index = Arrays.asList(natures).indexOf(CanigoNature.NATURE_ID);
			String[] newNatures;
			// Removal closes the gap left by the nature. Example: with natures [java, canigo, x],
			// index is 1, the first copy keeps [java] and the second moves x to index 1, which
			// gives [java, x] of length 2.
			if (index >= 0) {
				newNatures = new String[natures.length - 1];
				System.arraycopy(natures, 0, newNatures, 0, index);
				System.arraycopy(natures, index + 1, newNatures, index, natures.length - index - 1);
			} else {
				// When the nature is missing it goes on the end of a copy that is one element
				// longer. The existing natures keep their order.
				newNatures = Arrays.copyOf(natures, natures.length + 1);
				newNatures[natures.length] = CanigoNature.NATURE_ID;
			}
			description.setNatureIds(newNatures);
			project.setDescription(description, null);
		} catch (CoreException e) {
			// A failure is only printed, so run goes on with the rest of the selected projects.
			e.printStackTrace();
		}
	}
}
