package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sytavik.hosttest.Editors.*;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.After;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.plugin.classpages.NewClassDispatchActionSupport;
import com.dorvavan.innovacio.canigo.plugin.ui.AbstractCanigoFormPage;
import com.dorvavan.innovacio.canigo.plugin.ui.SytaVikFormEditor;

/** J10: the web page lists a new Struts action and opens the new-class page with DispatchActionSupport. */
public class CapaWebTest {

	private static final String DISPATCH = "net.brirono.ctti.canigo.services.web.struts.DispatchActionSupport";

	private SytaVikFormEditor editor;

	@After
	public void tancaEditor() {
		tanca(editor);
	}

	@Test
	public void listsActionsAndOpensNewClassPage() throws Exception {
		editor = obre();
		Composite web = pagina(editor, "web");
		Section actions = ui(() -> troba(web, Section.class, s -> s.getText().equals("StrutsActions")));
		accioDeSeccio(actions, 0);
		assistent(d -> {
			troba(d.getShell(), Text.class, t -> true).setText("/inici");
			prem(d, IDialogConstants.NEXT_LABEL);
			prem(d, IDialogConstants.FINISH_LABEL);
		});
		Table llista = ui(() -> troba(actions, Table.class, t -> true));
		selecciona(llista, "action-servlet-inici.xml");

		Button nova = ui(() -> troba(actions, Button.class,
				b -> "Nova...".equals(b.getText()) && "actionClass".equals(b.getData(AbstractCanigoFormPage.CLAU_PROPIETAT))));
		clicaDespres(nova);
		String[] superclasse = new String[1];
		assistent(d -> {
			superclasse[0] = ((NewClassDispatchActionSupport) d.getCurrentPage()).getSuperClass();
			d.close();
		});
		assertEquals(DISPATCH, superclasse[0]);
		// the superclass comes from the service jars in .canigoLib
		assertNotNull(JavaCore.create(editor.getJavaProject().getProject()).findType(DISPATCH));

		desa(editor);
		assertTrue(llegeix("WebContent/WEB-INF/action-servlet.xml").contains("action-servlet-inici.xml"));
		assertTrue(llegeix("src/main/resources/struts/struts-config.xml").contains("path=\"/inici\""));
	}
}
