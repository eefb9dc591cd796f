package sytavik.hosttest;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.ide.IDE;

import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;
import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.ui.SytaVikFormEditor;

import sytavik.Activator;

/**
 * The Canigó editor as a user drives it: a Canigó project whose visible services were generated
 * (Properties > Canigó > Serveis, Generar), its sytaVik.xml opened with the editor, and the
 * editor's widgets found, clicked and typed into on the UI thread.
 */
final class Editors {

	private static IProject project;

	private Editors() {
	}

	/** The project "editor" with every visible service generated, made once for all editor tests. */
	static synchronized IProject projecte() throws Exception {
		if (project == null) {
			IProject nou = Projectes.canigo("editor");
			IJavaProject javaProject = JavaCore.create(nou);
			// as the Serveis property page does: the API and its services on the UI thread, the
			// operations in a job
			ServeisSytaVikApi api = ui(() -> Activator.getDefault().getCanigoApi(javaProject));
			assertTrue(api.isInitialized());
			List<CanigoServiceOperation> operacions = ui(() -> new ArrayList<CanigoServiceOperation>(api.resolServeisInicials().values()));
			for (CanigoServiceOperation operacio : operacions) {
				operacio.setOperacio(SytaVikUtils.CanigoServiceOperacions.GENERAR);
				operacio.setEnabled(true);
			}
			Job genera = Job.create("Genera serveis", monitor -> {
				try {
					api.executaOperacionsAltNivell(operacions, null);
					api.save();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			genera.schedule();
			genera.join();
			assertTrue(String.valueOf(genera.getResult()), genera.getResult().isOK());
			ui(() -> {
				api.postExecucio();
				return null;
			});
			// the editor reads the generated project from disk
			Activator.getDefault().closeApi(javaProject);
			project = nou;
		}
		return project;
	}

	static SytaVikFormEditor obre() throws Exception {
		IProject projecte = projecte();
		return ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			return (SytaVikFormEditor) IDE.openEditor(page, projecte.getFile("sytaVik.xml"), SytaVikFormEditor.ID);
		});
	}

	static void tanca(SytaVikFormEditor editor) {
		if (editor != null) {
			ui(() -> editor.getSite().getPage().closeEditor(editor, false));
		}
	}

	/** Activates the page and returns its control. */
	static Composite pagina(SytaVikFormEditor editor, String id) {
		return ui(() -> {
			editor.setActivePage(id);
			return (Composite) editor.findPage(id).getPartControl();
		});
	}

	/** Saves as File > Save does, then checks the editor is clean. */
	static void desa(SytaVikFormEditor editor) {
		ui(() -> editor.getSite().getPage().saveEditor(editor, false));
		assertTrue(!ui(editor::isDirty));
	}

	static String llegeix(String fitxer) throws Exception {
		return new String(Files.readAllBytes(new File(project.getLocation().toFile(), fitxer).toPath()), StandardCharsets.UTF_8);
	}

	/** Clicks the n-th tool of the section's title bar; the dialog it opens is left to {@link #assistent}. */
	static void accioDeSeccio(Section section, int n) {
		clicaDespres(ui(() -> ((ToolBar) section.getTextClient()).getItem(n)));
	}

	/** Clicks later on the UI thread, so that a dialog opened by the click does not block the test. */
	static void clicaDespres(org.eclipse.swt.widgets.Widget widget) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> widget.notifyListeners(SWT.Selection, new Event()));
	}

	interface AccioDialeg {
		void fes(WizardDialog dialog) throws Exception;
	}

	/** Waits for the wizard dialog that a click opened and acts on it on the UI thread. */
	static void assistent(AccioDialeg accio) throws Exception {
		for (int i = 0; i < 200; i++) {
			WizardDialog dialog = ui(() -> {
				for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells()) {
					if (shell.isVisible() && shell.getData() instanceof WizardDialog) {
						return (WizardDialog) shell.getData();
					}
				}
				return null;
			});
			if (dialog != null) {
				ui(() -> {
					accio.fes(dialog);
					return null;
				});
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no wizard opened");
	}

	/** Adds an element named nom to the section: its add tool, the name, Next, Finish. */
	static void afegeix(Section section, String nom) throws Exception {
		accioDeSeccio(section, 0);
		assistent(d -> {
			troba(d.getShell(), Text.class, t -> true).setText(nom);
			prem(d, IDialogConstants.NEXT_LABEL);
			prem(d, IDialogConstants.FINISH_LABEL);
		});
	}

	static void prem(WizardDialog dialog, String text) {
		Button boto = troba(dialog.getShell(), Button.class, b -> b.getText().equals(text));
		assertTrue(text, boto.isEnabled());
		boto.notifyListeners(SWT.Selection, new Event());
	}

	/** Selects the row with the given text as a click does. */
	static void selecciona(Table table, String text) {
		ui(() -> {
			List<String> files = textos(table);
			assertTrue(text + " not in " + files, files.contains(text));
			table.setSelection(files.indexOf(text));
			Event event = new Event();
			event.item = table.getItem(files.indexOf(text));
			table.notifyListeners(SWT.Selection, event);
			return null;
		});
	}

	static void pestanya(CTabFolder folder, String text) {
		ui(() -> {
			folder.setSelection(pestanyes(folder).indexOf(text));
			folder.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	static List<String> textos(Table table) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < table.getItemCount(); i++) {
			result.add(table.getItem(i).getText());
		}
		return result;
	}

	static List<String> pestanyes(CTabFolder folder) {
		List<String> result = new ArrayList<String>();
		for (CTabItem item : folder.getItems()) {
			result.add(item.getText());
		}
		return result;
	}

	/** The first control of the type under the root (depth first) that meets the condition. */
	@SuppressWarnings("unchecked")
	static <T extends Control> T troba(Composite arrel, Class<T> tipus, Predicate<T> condicio) {
		for (Control control : arrel.getChildren()) {
			if (tipus.isInstance(control) && condicio.test((T) control)) {
				return (T) control;
			}
			if (control instanceof Composite) {
				T trobat = troba((Composite) control, tipus, condicio);
				if (trobat != null) {
					return trobat;
				}
			}
		}
		return null;
	}

	/** Lets the UI thread run what is pending (e.g. the undo actions' updates), as between two clicks. */
	static void processa() {
		ui(() -> {
			Display display = PlatformUI.getWorkbench().getDisplay();
			while (display.readAndDispatch()) {
			}
			return null;
		});
	}

	interface Feina<T> {
		T fes() throws Exception;
	}

	/** Runs on the UI thread; assertion errors and exceptions come back to the test. */
	static <T> T ui(Feina<T> feina) {
		Object[] resultat = new Object[1];
		Throwable[] error = new Throwable[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				resultat[0] = feina.fes();
			} catch (Throwable t) {
				error[0] = t;
			}
		});
		if (error[0] instanceof AssertionError) {
			throw (AssertionError) error[0];
		}
		if (error[0] != null) {
			throw new RuntimeException(error[0]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) resultat[0];
		return t;
	}
}
