/*
 * Opens the Canigó property pages of projects made by the Canigó project wizard, each in a
 * non-blocking dialog. The first test only checks the main page. The second ticks
 * canigo-services-web on the Serveis page, applies it and polls until the background work has
 * filled .canigoLib, the pom, canigo-services.xml, struts-config and the console. The third moves
 * the resources source folder to canigoResources and checks that the project's API reports the new
 * folder.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.plugin.CanigoProjectPreferencesMain;
import com.dorvavan.innovacio.canigo.plugin.CanigoProjectPreferencesServeis;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;

import sytavik.Activator;

/** The project's Canigó property pages; Serveis applies Generar to a ticked service. */
public class PropietatsTest {

	/**
	 * Dialogs are created and opened on the display thread. setBlockOnOpen(false) lets open
	 * return, so the test thread can go on. The AtomicReference carries the dialog out of
	 * syncExec.
	 */
	private static PreferenceDialog obre(IProject project, String pagina) {
		AtomicReference<PreferenceDialog> dialog = new AtomicReference<PreferenceDialog>();
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			dialog.set(PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					project, pagina, null, null));
			dialog.get().setBlockOnOpen(false);
			dialog.get().open();
		});
		return dialog.get();
	}

	@Test
	public void canigoPageOpens() throws Exception {
		// The page id passed to obre decides which page is selected when the dialog opens.
		PreferenceDialog dialog = obre(Projectes.canigo("propietats"), "sytaVik.canigo");
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			assertTrue(dialog.getSelectedPage() instanceof CanigoProjectPreferencesMain);
			dialog.close();
		});
	}

	@Test
	public void serveisPageGeneratesTickedService() throws Exception {
		IProject project = Projectes.canigo("serveis");
		PreferenceDialog dialog = obre(project, "sytaVik.canigo.serveis");
		AtomicReference<Tree> tree = new AtomicReference<Tree>();
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			CanigoProjectPreferencesServeis page = (CanigoProjectPreferencesServeis) dialog.getSelectedPage();
			tree.set(Editors.troba((Composite) page.getControl(), Tree.class, t -> true));
			((CanigoServiceOperation) item(tree.get(), "canigo-services-web").getData()).setEnabled(true);
			// performOk returns at once; what it triggers is checked afterwards by polling, not
			// here.
			assertTrue(page.performOk());
		});
		File dir = project.getLocation().toFile();
		// Both the jar and the CONNECTAT status must be present, each polled for up to 60 s
		// through Projectes.espera.
		Projectes.espera("the services job", () -> new File(dir, ".canigoLib/canigo-services-security-2.3.0.jar").exists()
				&& estat(tree.get(), "canigo-services-web").equals("CONNECTAT"));
		String pom = new String(Files.readAllBytes(new File(dir, "pom.xml").toPath()));
		// The checked groupId equals the project name given to Projectes.canigo.
		assertTrue(pom, pom.contains("<artifactId>canigo-services-web</artifactId>") && pom.contains("<groupId>serveis</groupId>"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "src/main/resources/spring/canigo-services.xml").toPath()))
				.contains("resource=\"canigo-services-web.xml\""));
		assertTrue(new File(dir, "src/main/resources/struts/struts-config.xml").exists());
		// The console receives operation status lines, so this waits until the message for the
		// added service appears.
		Projectes.espera("the console", () -> Activator.getDefault().getCanigoConsole().getDocument().get()
				.contains("Afegit el Servei 'canigo-services-web'"));
		PlatformUI.getWorkbench().getDisplay().syncExec(dialog::close);
	}

	@Test
	public void serveisPageTakesTheCanigoResourcesFolder() throws Exception {
		IProject project = Projectes.canigo("recursos");
		IJavaProject javaProject = JavaCore.create(project);
		// the project keeps its resources in canigoResources instead of src/main/resources
		IFolder recursos = project.getFolder("canigoResources");
		recursos.create(true, true, null);
		IClasspathEntry[] entries = javaProject.getRawClasspath();
		// Only the entry whose path is src/main/resources is replaced, in place; every other entry
		// keeps its position.
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].getPath().equals(project.getFolder("src/main/resources").getFullPath())) {
				entries[i] = JavaCore.newSourceEntry(recursos.getFullPath());
			}
		}
		javaProject.setRawClasspath(entries, null);
		// The build triggered by the classpath change is waited for before the Serveis page is
		// opened.
		Projectes.esperaBuild();
		PreferenceDialog dialog = obre(project, "sytaVik.canigo.serveis");
		PlatformUI.getWorkbench().getDisplay().syncExec(dialog::close);
		// getResourcesDirectory is the project directory joined with the resources path given to
		// init, so it must be the canigoResources location.
		assertEquals(recursos.getLocation().toFile(), Editors.ui(() -> Activator.getDefault().getCanigoApi(javaProject)).getResourcesDirectory());
	}

	/**
	 * Column 1 holds the status. The read runs on the display thread because SWT widgets may only
	 * be touched there, and the one-element array carries the text out of the lambda.
	 */
	private static String estat(Tree tree, String servei) {
		String[] text = new String[1];
		tree.getDisplay().syncExec(() -> text[0] = item(tree, servei).getText(1));
		return text[0];
	}

	/**
	 * Matches the service name in column 0; get() throws if the tree has no such service. Callers
	 * invoke it on the display thread.
	 */
	private static TreeItem item(Tree tree, String servei) {
		return Arrays.stream(tree.getItems()).filter(i -> i.getText(0).equals(servei)).findFirst().get();
	}
}
