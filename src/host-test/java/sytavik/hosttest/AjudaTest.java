/*
 * Opens the form editor, gives focus to the authenticationMode combo on the security page and asks
 * the editor's IContextProvider adapter for the help context of that combo. The context's title,
 * HTML text and related topics are then compared with the security service's expected help. The
 * @After hook closes the editor whatever the outcome, so each test starts on a freshly opened
 * editor.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sytavik.hosttest.Editors.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.help.IContext2;
import org.eclipse.help.IContextProvider;
import org.eclipse.help.IHelpResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.plugin.ui.AbstractCanigoFormPage;
import com.dorvavan.innovacio.canigo.plugin.ui.SytaVikFormEditor;

/** The editor's context provider gives the page title, the focused property's help and the topics. */
public class AjudaTest {

	/**
	 * Set by the test and closed by tancaEditor; if opening fails it stays null, and Editors.tanca
	 * skips a null editor.
	 */
	private SytaVikFormEditor editor;

	@After
	public void tancaEditor() {
		tanca(editor);
	}

	@Test
	public void helpFollowsTheSelectedProperty() throws Exception {
		editor = obre();
		Composite seguretat = pagina(editor, "security");
		IContext2 context = ui(() -> {
			// The combo is picked by the property key stored in its data under CLAU_PROPIETAT, not
			// by its position or label.
			Combo mode = troba(seguretat, Combo.class, c -> "authenticationMode".equals(c.getData(AbstractCanigoFormPage.CLAU_PROPIETAT)));
			mode.setFocus();
			mode.notifyListeners(SWT.FocusIn, new Event()); // the focus a click gives, also without a window manager
			return (IContext2) editor.getAdapter(IContextProvider.class).getContext(mode);
		});
		assertEquals("canigo-services-security", ui(context::getTitle));
		String text = ui(context::getText);
		assertTrue(text, text.contains("<b>authenticationMode</b>: Mode d'autenticació dels usuaris"));
		List<String> temes = new ArrayList<String>();
		// The hrefs are collected in the provider's order, and the list comparison below checks
		// both the two hrefs and that order.
		for (IHelpResource tema : ui(context::getRelatedTopics)) {
			temes.add(tema.getHref());
		}
		assertEquals(Arrays.asList("/sytaVik/help/html/canigo-services-security.html",
				"/sytaVik/help/html/confluence/canigo-services-security/index.html"), temes);
	}
}
