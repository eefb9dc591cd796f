/*
 * Tests the windows opened by the project's popup menu actions. obre finds the action by id among
 * the popupMenus contributions, creates its delegate and gives it part, selection and run as a
 * menu click would, then returns the shell whose title ends with " - " and the project name. The
 * tests drive these windows through buttons, table checks and tree items on the UI thread, wait
 * with Projectes.espera for the background work, and check the generated files on disk. A separate
 * test builds the services tree viewer directly and compares its row count with the API's
 * operations.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;
import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils.CanigoServiceOperacions;
import com.dorvavan.innovacio.canigo.plugin.ui.ModificaServeisTreeViewer;

import sytavik.Activator;

/** The services set-up windows that the project's context menu opens. */
public class FinestresServeisTest {

	/** Runs the project action as its menu item does and returns the window it opened. */
	private static Shell obre(IProject project, String id) throws Exception {
		// Every popupMenus contribution's action children are searched for the id; get throws
		// NoSuchElementException if none matches.
		IConfigurationElement element = Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
				.flatMap(c -> Arrays.stream(c.getChildren("action"))).filter(a -> id.equals(a.getAttribute("id"))).findFirst().get();
		IObjectActionDelegate delegate = (IObjectActionDelegate) element.createExecutableExtension("class");
		// The delegate's calls need an IAction and Action is abstract, so an empty subclass
		// carrying the contribution's label and the id is passed.
		Action action = new Action(element.getAttribute("label")) {
		};
		action.setId(id);
		return Editors.ui(() -> {
			delegate.setActivePart(action, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart());
			delegate.selectionChanged(action, new StructuredSelection(project));
			delegate.run(action);
			// The window is looked up right after run on the same UI call; get throws if no shell
			// title ends with " - " plus the project name.
			return Arrays.stream(PlatformUI.getWorkbench().getDisplay().getShells())
					.filter(s -> s.getText().endsWith(" - " + project.getName())).findFirst().get();
		});
	}

	private static void prem(Shell shell, String text) {
		Editors.ui(() -> {
			// troba returns null when no button has that text, so a missing button ends in a
			// NullPointerException.
			Editors.troba(shell, Button.class, b -> b.getText().equals(text)).notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	private static boolean actiu(Shell shell, String text) {
		return Editors.ui(() -> Editors.troba(shell, Button.class, b -> b.getText().equals(text)).isEnabled());
	}

	private static TreeItem item(TreeItem[] items, String text) {
		// Items are matched on the text of column 0; get throws if none matches.
		return Arrays.stream(items).filter(i -> i.getText(0).equals(text)).findFirst().get();
	}

	/** Expands the item as a click on its twistie does (the viewer builds the children). */
	private static TreeItem[] desplega(TreeItem item) {
		Event event = new Event();
		event.item = item;
		// The Expand event comes before setExpanded so the children exist when getItems is read.
		item.getParent().notifyListeners(SWT.Expand, event);
		item.setExpanded(true);
		return item.getItems();
	}

	@Test
	public void iniciPreparesDependentServicesAndGenerates() throws Exception {
		IProject project = Projectes.canigo("inici");
		Shell shell = obre(project, "sytaVik.iniciServeis");
		Editors.ui(() -> {
			Table table = Editors.troba(shell, Table.class, t -> true);
			TableItem web = Arrays.stream(table.getItems()).filter(i -> i.getText().equals("canigo-services-web")).findFirst().get();
			// setChecked alone notifies nobody; the Selection event with detail CHECK is what a
			// checkbox click sends, so the window's listeners see the change.
			web.setChecked(true);
			Event event = new Event();
			event.item = web;
			event.detail = SWT.CHECK;
			table.notifyListeners(SWT.Selection, event);
			return null;
		});
		prem(shell, "Prepara Configuració");
		// The generate button only gets enabled once preparation has finished in the background,
		// so it is polled for.
		Projectes.espera("Prepara Configuració", () -> actiu(shell, "Genera Configuració"));
		Editors.ui(() -> {
			TreeItem[] items = Editors.troba(shell, Tree.class, t -> true).getItems();
			// Checking the web service must make preparation mark security for generation as a
			// dependency while webservices stays ignored.
			assertEquals(CanigoServiceOperacions.GENERAR, ((CanigoServiceOperation) item(items, "canigo-services-security").getData()).getOperacio());
			assertEquals(CanigoServiceOperacions.IGNORAR, ((CanigoServiceOperation) item(items, "canigo-services-webservices").getData()).getOperacio());
			return null;
		});
		prem(shell, "Genera Configuració");
		File spring = new File(project.getLocation().toFile(), "src/main/resources/spring");
		// Waiting on the security file, then checking the web file and the absence of the
		// webservices file, confirms generation followed the prepared operations.
		Projectes.espera("Genera Configuració", () -> new File(spring, "canigo-services-security.xml").exists());
		assertTrue(new File(spring, "canigo-services-web.xml").exists());
		assertFalse(new File(spring, "canigo-services-webservices.xml").exists());
		Editors.ui(() -> {
			shell.close();
			return null;
		});
	}

	@Test
	public void treeShowsTheOperationsItIsGiven() throws Exception {
		IJavaProject javaProject = JavaCore.create(Projectes.canigo("arbre"));
		Editors.ui(() -> {
			// A child shell of the workbench window hosts the viewer and is disposed at the end so
			// no window is left open.
			Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			Collection<CanigoServiceOperation> model = Activator.getDefault().getCanigoApi(javaProject).resolServeisInicials().values();
			// One root item is expected per operation passed to the viewer.
			assertEquals(model.size(), new ModificaServeisTreeViewer(shell, model, javaProject).getTreeViewer().getTree().getItemCount());
			shell.dispose();
			return null;
		});
	}

	@Test
	public void configuraWritesEditedProperty() throws Exception {
		IProject project = Projectes.canigo("configura");
		ServeisSytaVikApi api = Editors.ui(() -> Activator.getDefault().getCanigoApi(JavaCore.create(project)));
		// Security is generated first so that the configure window has its properties to show and
		// edit.
		CanigoServiceOperation seguretat = api.resolServeisInicials().get("canigo-services-security");
		seguretat.setOperacio(CanigoServiceOperacions.GENERAR);
		api.executaOperacions(Collections.singletonList(seguretat));

		Shell shell = obre(project, "sytaVik.configuraServeis");
		Editors.ui(() -> {
			TreeItem servei = item(Editors.troba(shell, Tree.class, t -> true).getItems(), "canigo-services-security");
			// The path runs from the service item to its "Properties" child and then to the row
			// whose column 1 reads loginPage.
			TreeItem loginPage = Arrays.stream(desplega(item(desplega(servei), "Properties")))
					.filter(i -> i.getText(1).equals("loginPage")).findFirst().get();
			((PropertyWrapper) loginPage.getData()).setValue("/entrada.do");
			return null;
		});
		prem(shell, "Genera Configuració");
		File fitxer = new File(project.getLocation().toFile(), "src/main/resources/spring/canigo-services-security.xml");
		Projectes.espera("Genera Configuració", () -> {
			try {
				// The quotes around /entrada.do match it as a whole quoted value rather than as
				// part of a longer string.
				return new String(Files.readAllBytes(fitxer.toPath()), StandardCharsets.UTF_8).contains("\"/entrada.do\"");
			} catch (IOException e) {
				// The condition lambda cannot throw a checked exception, so the read failure is
				// wrapped unchecked.
				throw new UncheckedIOException(e);
			}
		});
		Editors.ui(() -> {
			shell.close();
			return null;
		});
	}
}
