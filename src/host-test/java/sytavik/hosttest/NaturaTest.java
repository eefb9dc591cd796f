/*
 * Looks up the sytaVik.toggleNature action among the popupMenus contributions and creates its
 * delegate as the workbench does. The delegate is given a new web project as its selection and run
 * twice. The first run must add the Canigó nature, exactly one Canigó builder and the CanigoDeps
 * classpath entry. The second run must remove the nature and every Canigó builder.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard;
import org.eclipse.ui.IObjectActionDelegate;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.plugin.CanigoClassPathContainer;

import sytavik.builder.CanigoBuilder;
import sytavik.builder.CanigoNature;

/** The projects' context-menu action adds the Canigó nature with its builder, and removes it. */
public class NaturaTest {

	@Test
	public void toggleAddsAndRemovesNatureAndBuilder() throws Exception {
		IProject project = Projectes.nouProjecte(new WebProjectWizard(), "natura");
		// get() throws if no contribution declares that id, which fails the test.
		IConfigurationElement accio = Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
				.flatMap(c -> Arrays.stream(c.getChildren("action"))).filter(a -> "sytaVik.toggleNature".equals(a.getAttribute("id")))
				.findFirst().get();
		IObjectActionDelegate delegate = (IObjectActionDelegate) accio.createExecutableExtension("class");
		// The delegate acts on the selection it was last given, so this must come before run.
		delegate.selectionChanged(new Action() {}, new StructuredSelection(project));

		delegate.run(new Action() {});
		assertTrue(project.hasNature(CanigoNature.NATURE_ID));
		// Counting rather than anyMatch also catches a builder added twice.
		assertEquals(1, builders(project));
		assertTrue(Arrays.stream(JavaCore.create(project).getRawClasspath())
				.anyMatch(e -> e.getPath().toString().equals(CanigoClassPathContainer.CANIGO_LIB)));

		delegate.run(new Action() {});
		assertFalse(project.hasNature(CanigoNature.NATURE_ID));
		assertEquals(0, builders(project));
	}

	/**
	 * Counts the build-spec commands with the Canigó builder name: 1 after the first run, 0 after
	 * the second.
	 */
	private static long builders(IProject project) throws Exception {
		ICommand[] spec = project.getDescription().getBuildSpec();
		return Arrays.stream(spec).filter(c -> c.getBuilderName().equals(CanigoBuilder.BUILDER_ID)).count();
	}
}
