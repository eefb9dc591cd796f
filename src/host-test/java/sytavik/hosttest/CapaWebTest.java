/*
 * Drives the editor's web page through the Editors helpers. The first test adds the Struts action
 * "/inici", opens the new-class wizard from the action's "Nova..." button, reads the proposed
 * superclass and closes it, then saves and checks that action-servlet.xml imports the new file and
 * that struts-config.xml maps the path. The second test writes files for the Struts module "admin"
 * straight to disk before opening the editor, then follows the action list, the URL tab and the
 * forwards table down to the module action's forward. Both tests share the one project cached by
 * Editors.projecte, so files written by one remain for the other.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sytavik.hosttest.Editors.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.After;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.plugin.classpages.NewClassDispatchActionSupport;
import com.dorvavan.innovacio.canigo.plugin.ui.AbstractCanigoFormPage;
import com.dorvavan.innovacio.canigo.plugin.ui.SytaVikFormEditor;

/** The web page lists a new Struts action and opens the new-class page with DispatchActionSupport. */
public class CapaWebTest {

	/**
	 * The superclass the wizard must propose; it must also resolve as a type in the project's Java
	 * model.
	 */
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
		afegeix(actions, "/inici");
		Table llista = ui(() -> troba(actions, Table.class, t -> true));
		selecciona(llista, "action-servlet-inici.xml");

		Button nova = ui(() -> troba(actions, Button.class,
				b -> "Nova...".equals(b.getText()) && "actionClass".equals(b.getData(AbstractCanigoFormPage.CLAU_PROPIETAT))));
		// The click is posted asynchronously so the wizard it opens does not block this thread;
		// assistent then polls for the dialog.
		clicaDespres(nova);
		// A one-element array lets the lambda, run on the UI thread, hand back the value, since a
		// captured local must be effectively final.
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

	/** A URL of the Struts module "admin" whose action name starts with the module's name. */
	@Test
	public void moduleUrlShowsTheForwardsOfItsModuleAction() throws Exception {
		// Calling projecte here creates the shared project if no test has yet, because these files
		// must exist before the editor opens.
		File dir = projecte().getLocation().toFile();
		// The replacement text ends with the original opening "<entry key=\"config\" ", so the new
		// config/admin entry is put in front and the existing entry stays as it was.
		escriu("src/main/resources/spring/prototip-servlet.xml", "<entry key=\"config\" ", "<entry key=\"config/admin\" value=\"/WEB-INF/classes/struts/admin/struts-config.xml\"/><entry key=\"config\" ");
		escriu("WebContent/WEB-INF/action-servlet.xml", "</beans>", "<import resource=\"action-servlet-admin.xml\"/></beans>");
		// The bean name "/admin/adminUsers" joins the module prefix "/admin" with the action path
		// "/adminUsers" of the module's struts-config, and is the URL row selected below.
		Files.write(new File(dir, "WebContent/WEB-INF/action-servlet-admin.xml").toPath(), ("<beans xmlns=\"http://www.springframework.org/schema/beans\">"
				+ "<bean name=\"/admin/adminUsers\" class=\"" + DISPATCH + "\"/></beans>").getBytes(StandardCharsets.UTF_8));
		new File(dir, "src/main/resources/struts/admin").mkdirs();
		Files.write(new File(dir, "src/main/resources/struts/admin/struts-config.xml").toPath(), ("<struts-config><action-mappings>"
				+ "<action path=\"/adminUsers\" parameter=\"method\"><forward name=\"llista\" path=\".inici\"/></action>"
				+ "</action-mappings></struts-config>").getBytes(StandardCharsets.UTF_8));

		editor = obre();
		Composite web = pagina(editor, "web");
		Section actions = ui(() -> troba(web, Section.class, s -> s.getText().equals("StrutsActions")));
		selecciona(ui(() -> troba(actions, Table.class, t -> true)), "action-servlet-admin.xml");
		// The URL list is on another tab; the tab folder is found by the tab it holds and then
		// that tab is selected.
		pestanya(ui(() -> troba(actions, CTabFolder.class, f -> pestanyes(f).contains("Urls y Struts Forwards"))), "Urls y Struts Forwards");
		Section urls = ui(() -> troba(web, Section.class, s -> s.getText().equals("Urls y Struts Forwards")));
		selecciona(ui(() -> troba(urls, Table.class, t -> true)), "/admin/adminUsers");
		Section forwards = ui(() -> troba(urls, Section.class, s -> s.getText().equals("Struts Forwards")));
		assertEquals(Arrays.asList("llista"), ui(() -> textos(troba(forwards, Table.class, t -> true))));
	}

	/** Replaces abans by despres in the project's file, read as {@link Editors#llegeix} reads it. */
	private static void escriu(String fitxer, String abans, String despres) throws Exception {
		// String.replace changes every occurrence of abans; if abans is absent the file is written
		// back unchanged.
		Files.write(new File(projecte().getLocation().toFile(), fitxer).toPath(), llegeix(fitxer).replace(abans, despres).getBytes(StandardCharsets.UTF_8));
	}
}
