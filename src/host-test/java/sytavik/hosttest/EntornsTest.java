/*
 * On the configuration page, checks the environments read from sytaVik.xml and the properties
 * files of the root environment ".", and that finishing the add-file wizard without a choice adds
 * nothing. It then edits the first property's value through the table's cell editor, saves and
 * reads the properties file, and last adds the environment "qa" and checks sytaVik.xml. The page's
 * tables are told apart by their shape: the first in depth-first order holds the environments, the
 * files table has no columns and the properties table has two.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sytavik.hosttest.Editors.*;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.After;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.plugin.ui.SytaVikFormEditor;

/** The environments page lists the environments of sytaVik.xml, edits an environment's properties file and adds an environment. */
public class EntornsTest {

	private SytaVikFormEditor editor;

	@After
	public void tancaEditor() {
		tanca(editor);
	}

	@Test
	public void listsEnvironmentsAndEditsPropertiesFile() throws Exception {
		editor = obre();
		Composite pagina = pagina(editor, "configuration");
		// The first Table found depth-first is taken, which relies on the environment list coming
		// before the other tables in widget order.
		Table entorns = ui(() -> troba(pagina, Table.class, t -> true));
		assertEquals(Arrays.asList(".", "int", "pre", "pro"), ui(() -> textos(entorns)));
		selecciona(entorns, ".");
		pestanya(ui(() -> troba(pagina, CTabFolder.class, f -> pestanyes(f).contains("Configuracions"))), "Configuracions");
		// Excluding entorns keeps the environment table from matching in case it too has no
		// columns.
		Table fitxers = ui(() -> troba(pagina, Table.class, t -> t != entorns && t.getColumnCount() == 0));
		assertEquals(Arrays.asList("classpath:application.properties"), ui(() -> textos(fitxers)));
		// Finish in the add-file wizard without choosing a file closes it and adds nothing
		accioDeSeccio(ui(() -> troba(pagina, Section.class, s -> s.getText().equals("Configuracions"))), 0);
		assistent(d -> {
			prem(d, IDialogConstants.FINISH_LABEL);
			// After Finish the dialog has closed, so its shell is gone and getShell returns null.
			assertNull(d.getShell());
		});
		assertEquals(Arrays.asList("classpath:application.properties"), ui(() -> textos(fitxers)));
		selecciona(fitxers, "classpath:application.properties");

		Table propietats = ui(() -> troba(pagina, Table.class, t -> t.getColumnCount() == 2));
		// The first row's key is read back rather than fixed, so the later file check does not
		// depend on which properties the file holds.
		String clau = ui(() -> propietats.getItem(0).getText(0));
		selecciona(propietats, clau);
		ui(() -> {
			// a click on the value cell of the selected row opens its editor
			Rectangle cella = propietats.getItem(0).getBounds(1);
			Event clic = new Event();
			// Adding 2 to the cell's corner places the press just inside column 1 of row 0, so the
			// table opens that cell's editor.
			clic.x = cella.x + 2;
			clic.y = cella.y + 2;
			clic.button = 1;
			propietats.notifyListeners(SWT.MouseDown, clic);
			// The cell editor is a Text child of the table; the visible one is taken, and
			// DefaultSelection (Enter) commits its value to the row.
			Text valor = troba(propietats, Text.class, t -> t.isVisible());
			valor.setText("valorEntorn");
			valor.notifyListeners(SWT.DefaultSelection, new Event());
			return null;
		});
		assertEquals("valorEntorn", ui(() -> propietats.getItem(0).getText(1)));
		assertTrue(ui(editor::isDirty));
		desa(editor);
		assertTrue(llegeix("src/main/resources/application.properties").contains(clau + "=valorEntorn"));

		Section seccio = ui(() -> troba(pagina, Section.class, s -> s.getText().equals("entorns")));
		afegeix(seccio, "qa");
		// The new environment is appended after the existing four.
		assertEquals(Arrays.asList(".", "int", "pre", "pro", "qa"), ui(() -> textos(entorns)));
		desa(editor);
		assertTrue(llegeix("sytaVik.xml").contains("path=\"qa\""));
	}
}
