/*
 * Walks one test through the form editor: pojoPath on the General page is edited, undone and
 * redone through the workbench command service, saved and read back from sytaVik.xml. It then adds
 * an "ldap" provider on the security page, saves, deletes it with the section's second tool and
 * the wizard's Finish, and saves again. Last, an unsaved edit is made, the editor closed and
 * reopened. Every save is checked against the file on disk, so each step relies on the state the
 * previous ones left.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sytavik.hosttest.Editors.*;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.plugin.ui.AbstractCanigoFormPage;
import com.dorvavan.innovacio.canigo.plugin.ui.SytaVikFormEditor;

/**
 * In the Canigó editor a value is edited, undone, redone and saved; a section is added and deleted;
 * closing without saving drops an edit.
 */
public class EditorTest {

	private SytaVikFormEditor editor;

	@After
	public void tancaEditor() {
		tanca(editor);
	}

	@Test
	public void editsUndoesSavesAndAddsAndDeletesSections() throws Exception {
		editor = obre();
		Composite general = pagina(editor, "General");
		pestanya(ui(() -> troba(general, CTabFolder.class, f -> true)), "Configuració");
		Text pojoPath = ui(() -> troba(general, Text.class, t -> "pojoPath".equals(t.getData(AbstractCanigoFormPage.CLAU_PROPIETAT))));
		String abans = ui(pojoPath::getText);
		ui(() -> {
			pojoPath.setText("cat.prova.model");
			return null;
		});
		assertTrue(ui(editor::isDirty));
		ordre(IWorkbenchCommandConstants.EDIT_UNDO);
		assertEquals(abans, ui(pojoPath::getText));
		ordre(IWorkbenchCommandConstants.EDIT_REDO);
		assertEquals("cat.prova.model", ui(pojoPath::getText));
		desa(editor);
		assertTrue(llegeix("sytaVik.xml").contains("<pojo-path>cat.prova.model</pojo-path>"));

		Composite seguretat = pagina(editor, "security");
		Section providers = ui(() -> troba(seguretat, Section.class, s -> s.getText().equals("AuthenticationProviders")));
		afegeix(providers, "ldap");
		Table llista = ui(() -> troba(providers, Table.class, t -> true));
		// The list shows the provider as "ldapProvider" for the name "ldap", and the saved XML is
		// checked for the same id.
		assertTrue(ui(() -> textos(llista)).contains("ldapProvider"));
		desa(editor);
		String fitxer = "src/main/resources/spring/canigo-services-security.xml";
		assertTrue(llegeix(fitxer).contains("id=\"ldapProvider\""));

		selecciona(llista, "ldapProvider");
		// Tool 0 of the title bar adds, as afegeix uses it; tool 1 is the one that removes the
		// selected provider.
		accioDeSeccio(providers, 1);
		assistent(d -> prem(d, IDialogConstants.FINISH_LABEL));
		assertFalse(ui(() -> textos(llista)).contains("ldapProvider"));
		desa(editor);
		assertFalse(llegeix(fitxer).contains("ldapProvider"));

		// closing without saving drops the edit: the editor opens again on the saved value
		ui(() -> {
			pojoPath.setText("descartat.model");
			return null;
		});
		// tanca closes with save set to false, so the dirty edit is discarded without a prompt.
		tanca(editor);
		editor = obre();
		Composite altra = pagina(editor, "General");
		// The lookup runs on the reopened editor's page, since the first pojoPath widget was
		// disposed with the first editor.
		assertEquals("cat.prova.model", ui(() -> troba(altra, Text.class,
				t -> "pojoPath".equals(t.getData(AbstractCanigoFormPage.CLAU_PROPIETAT))).getText()));
	}

	/** Runs a command as Edit > Undo / Redo do, once the UI has caught up with the last change. */
	private void ordre(String command) {
		// Without draining the queue first, a handler updated asynchronously may still be in its
		// state from before the last change when executeCommand runs.
		processa();
		ui(() -> editor.getSite().getService(IHandlerService.class).executeCommand(command, null));
	}
}
