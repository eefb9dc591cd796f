package sytavik.hosttest;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

import com.dorvavan.innovacio.canigo.plugin.ui.wizard.CanigoProjectWizard;

/** Projects made as a user makes them: the new web project wizard, with a name typed on its page. */
final class Projectes {

	private Projectes() {
	}

	static IProject nouProjecte(WebProjectWizard wizard, String nom) {
		AtomicReference<Boolean> acabat = new AtomicReference<Boolean>();
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			dialog.create();
			IWizardPage pagina = wizard.getPages()[0];
			Editors.troba((Composite) pagina.getControl(), Text.class, t -> true).setText(nom);
			acabat.set(pagina.isPageComplete() && wizard.performFinish());
			dialog.close();
		});
		if (!acabat.get()) {
			throw new AssertionError("the wizard did not finish " + nom);
		}
		return ResourcesPlugin.getWorkspace().getRoot().getProject(nom);
	}

	/** A project of the Canigó project wizard: a web project with the Canigó nature, once built. */
	static IProject canigo(String nom) throws InterruptedException {
		IProject project = nouProjecte(new CanigoProjectWizard(), nom);
		esperaBuild();
		return project;
	}

	/** Waits for the automatic build and the "Refresh Canigó" job that a full build schedules. */
	static void esperaBuild() throws InterruptedException {
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		espera("the Refresh Canigó job", () -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().startsWith("Refresh Canig")));
	}

	/** Waits up to 60 s for a condition that background jobs make true. */
	static void espera(String que, BooleanSupplier condicio) throws InterruptedException {
		for (int i = 0; i < 600 && !condicio.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condicio.getAsBoolean()) {
			throw new AssertionError("timed out waiting for " + que);
		}
	}
}
