/*
 * Takes the New wizard registered as sytaVik.canigoProjectWizard from the workbench registry, runs
 * it through Projectes.nouProjecte to make the project "assistent", then checks the WEB-INF
 * folder, the project nature and the builder entry in the build spec.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import sytavik.builder.CanigoBuilder;
import sytavik.builder.CanigoNature;

/** File > New > Other... > Canigó > Projecte Canigó gives a web project with the Canigó nature and builder. */
public class AssistentProjecteTest {

	@Test
	public void wizardCreatesCanigoProject() throws Exception {
		// The cast fails with ClassCastException if the registered wizard is not a
		// WebProjectWizard.
		WebProjectWizard wizard = (WebProjectWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("sytaVik.canigoProjectWizard").createWizard();
		IProject project = Projectes.nouProjecte(wizard, "assistent");
		assertTrue(project.getFolder("WebContent/WEB-INF").exists());
		assertTrue(project.hasNature(CanigoNature.NATURE_ID));
		assertTrue(Arrays.stream(project.getDescription().getBuildSpec()).anyMatch(c -> c.getBuilderName().equals(CanigoBuilder.BUILDER_ID)));
	}
}
