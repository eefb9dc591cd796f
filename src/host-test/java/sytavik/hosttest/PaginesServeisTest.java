/*
 * Opens the form editor through the Editors helpers and checks three of its pages. On webservices,
 * a service is added to the Importats table. canigo-core shows the no-configuration label. On
 * security, a combo and a check box are changed, each found by the property key in its data. The
 * edits must make the editor dirty, and saving must write both values into the security Spring
 * file and the new service into the webservices Spring file.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sytavik.hosttest.Editors.*;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.After;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.plugin.ui.AbstractCanigoFormPage;
import com.dorvavan.innovacio.canigo.plugin.ui.DefaultServiceCanigoFormPage;
import com.dorvavan.innovacio.canigo.plugin.ui.EmptyConfigurationPage;
import com.dorvavan.innovacio.canigo.plugin.ui.SytaVikFormEditor;
import com.dorvavan.innovacio.canigo.plugin.ui.WebServicesPage;

/** The web services, empty and default pages open; the default page edits a combo and a check box. */
public class PaginesServeisTest {

	private SytaVikFormEditor editor;

	@After
	public void tancaEditor() {
		tanca(editor);
	}

	@Test
	public void otherPagesShowAndEditTheirServices() throws Exception {
		editor = obre();
		assertTrue(ui(() -> editor.findPage("webservices")) instanceof WebServicesPage);
		Composite webservices = pagina(editor, "webservices");
		// Both tab names are compared in order, so a missing, extra or reordered tab fails.
		assertEquals(Arrays.asList("Importats", "Exportats"), ui(() -> pestanyes(troba(webservices, CTabFolder.class, f -> true))));
		Section importats = ui(() -> troba(webservices, Section.class, s -> s.getText().equals("Importats")));
		afegeix(importats, "serveiProva");
		assertEquals(Arrays.asList("serveiProva"), ui(() -> textos(troba(importats, Table.class, t -> true))));

		assertTrue(ui(() -> editor.findPage("canigo-core")) instanceof EmptyConfigurationPage);
		Composite core = pagina(editor, "canigo-core");
		assertNotNull(ui(() -> troba(core, Label.class, l -> l.getText().equals("Aquest servei no té configuració"))));

		// Comparing the exact class, rather than instanceof, makes a subclass of the default page
		// fail.
		assertEquals(DefaultServiceCanigoFormPage.class, ui(() -> editor.findPage("security")).getClass());
		Composite seguretat = pagina(editor, "security");
		ui(() -> {
			// Widgets are located by the property key stored under CLAU_PROPIETAT, not by label
			// text, so relabelling does not break the test.
			Combo mode = troba(seguretat, Combo.class, c -> "authenticationMode".equals(c.getData(AbstractCanigoFormPage.CLAU_PROPIETAT)));
			mode.select(mode.indexOf("BASIC"));
			// The events are sent by hand so the page's listeners react as if a user made the
			// change; SWT's setSelection sends no Selection event.
			mode.notifyListeners(SWT.Modify, new Event());
			Button enabled = troba(seguretat, Button.class, b -> "enabled".equals(b.getData(AbstractCanigoFormPage.CLAU_PROPIETAT)));
			enabled.setSelection(false);
			enabled.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		// Dirty before saving shows the listeners marked the editor, so desa has something to
		// write.
		assertTrue(ui(editor::isDirty));
		desa(editor);
		String serveisWeb = llegeix("src/main/resources/spring/canigo-services-webservices.xml");
		// The file content is the assertion message, so a failure prints what was actually
		// written.
		assertTrue(serveisWeb, serveisWeb.contains("key=\"serveiProva\""));
		String fitxer = llegeix("src/main/resources/spring/canigo-services-security.xml");
		assertTrue(fitxer, fitxer.contains("\"authenticationMode\" value=\"BASIC\""));
		assertTrue(fitxer, fitxer.contains("\"enabled\" value=\"false\""));
	}
}
