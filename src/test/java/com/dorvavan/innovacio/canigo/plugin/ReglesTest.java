/*
 * JUnit checks, each on a fresh temporary project, of the rules the service operations depend on.
 * They cover how creaPomTemporal fills the pom's dependencies from the operations, and how nested
 * and malformed Spring import files are read and then written back. They also check how
 * parseXPathEndsWithExpression rewrites ends-with into XPath 1, and how a service container writes
 * the fragments added to it or removed from it.
 */
package com.dorvavan.innovacio.canigo.plugin;

import static com.dorvavan.innovacio.canigo.plugin.SytaVikUtils.CanigoServiceOperacions.*;
import static org.junit.Assert.*;

import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ImportBeanConfigFile;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ServeiContainer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;

import org.apache.maven.pom.x400.Dependency;
import org.apache.maven.pom.x400.ProjectDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Regles on reposen les operacions: dependències del pom, XPath ends-with i fragments en escriure.
 */
public class ReglesTest {

	@Rule
	public TemporaryFolder projecte = new TemporaryFolder();

	/**
	 * Gathers the artifactIds into a sorted set, so the toString comparisons below do not depend
	 * on the order of the dependencies.
	 */
	private static TreeSet<String> artifacts(ProjectDocument pom) {
		TreeSet<String> result = new TreeSet<String>();
		for (Dependency dependency : pom.getProject().getDependencies().getDependencyArray()) {
			result.add(dependency.getArtifactId());
		}
		return result;
	}

	@Test
	public void dependenciesIExclusionsDelServei() throws Exception {
		ServeisSytaVikApi api = ServeisSytaVikApiTest.init(projecte.getRoot());
		Map<String, CanigoServiceOperation> ops = api.resolServeisInicials();
		ProjectDocument pom = api.getProjectDocument();
		// Generating only the web service leads to two dependencies, the web service and
		// canigo-core, and canigo-core is listed as an exclusion of the web dependency.
		ops.get("canigo-services-web").setOperacio(GENERAR);
		SytaVikUtils.creaPomTemporal(pom, null, ops.values(), null);
		assertEquals("[canigo-core, canigo-services-web]", artifacts(pom).toString());
		Dependency web = (Dependency) SytaVikUtils.selectPath(pom.getProject(), "ns", SytaVikUtils.SCHEMA_MAVEN_POM_4_0_0,
				"//ns:dependency[ns:artifactId='canigo-services-web']")[0];
		assertEquals("canigo-core", web.getExclusions().getExclusionArray(0).getArtifactId());
		// Rebuilding the same pom after switching to IGNORAR leaves an empty set. This shows that
		// creaPomTemporal replaces the earlier dependencies rather than adding to them.
		ops.get("canigo-services-web").setOperacio(IGNORAR);
		SytaVikUtils.creaPomTemporal(pom, null, ops.values(), null);
		assertEquals("[]", artifacts(pom).toString());
	}

	/** action-servlet.xml importa un fitxer d'imports niuat (mòdul a, que n'importa un altre al mòdul b) i un fitxer mal format. */
	@Test
	public void fitxersDImportsNiuatsIMalFormats() throws Exception {
		ServeisSytaVikApiTest.executa(projecte.getRoot(), "canigo-services-web", GENERAR);
		File webInf = new File(projecte.getRoot(), "src/main/webapp/WEB-INF");
		// The layout on disk: action-servlet.xml imports a/x.xml and m/y.xml, a/x.xml imports
		// b/z.xml, z.xml imports c.xml, which is never written, and m/y.xml has an unclosed bean
		// element.
		new File(webInf, "a/b").mkdirs();
		new File(webInf, "m").mkdirs();
		String beans = "<beans xmlns=\"http://www.springframework.org/schema/beans\">";
		Files.write(new File(webInf, "action-servlet.xml").toPath(), (beans + "<import resource=\"a/x.xml\"/><import resource=\"m/y.xml\"/></beans>").getBytes("UTF-8"));
		Files.write(new File(webInf, "a/x.xml").toPath(), (beans + "<import resource=\"b/z.xml\"/></beans>").getBytes("UTF-8"));
		Files.write(new File(webInf, "a/b/z.xml").toPath(), (beans + "<import resource=\"c.xml\"/></beans>").getBytes("UTF-8"));
		Files.write(new File(webInf, "m/y.xml").toPath(), (beans + "<bean id=\"y\"></beans>").getBytes("UTF-8"));

		ImportBeanConfigFile actionServlet = (ImportBeanConfigFile) ServeisSytaVikApiTest.init(projecte.getRoot()).resolServeisConfigurats()
				.get("canigo-services-web").getDependentFiles().get("action-servlet");
		ImportBeanConfigFile a = (ImportBeanConfigFile) actionServlet.getImportFiles().get("a/x.xml");
		assertEquals("a/b", ((ImportBeanConfigFile) a.getImportFiles().get("b/z.xml")).getModule());
		actionServlet.write();
		// Even after the file tree is written out, the import of the malformed m/y.xml is still in
		// action-servlet.xml.
		assertTrue(new String(Files.readAllBytes(new File(webInf, "action-servlet.xml").toPath()), "UTF-8").contains("resource=\"m/y.xml\""));
	}

	@Test
	public void endsWithEsReescriuEnXPath1() {
		// Each ends-with(s,'v') turns into a substring test on the end of s. For @x = "21":
		// string-length(@x) - string-length('1') + 1 = 2, and substring("21", 2) is "1", so the
		// test holds.
		assertEquals("a[substring(@x,string-length(@x) - string-length('1')+1) = '1']/b"
				+ "[substring(.,string-length(.) - string-length('2')+1) = '2']",
				ConfigFileImpl.parseXPathEndsWithExpression("a[ends-with(@x,'1')]/b[ends-with(.,'2')]"));
	}

	@Test
	public void escriureAfegeixITreuFragments() throws Exception {
		ServeisSytaVikApiTest.executa(projecte.getRoot(), "canigo-services-security", GENERAR);
		ServeiContainer seguretat = ServeisSytaVikApiTest.init(projecte.getRoot()).resolServeisConfigurats()
				.get("canigo-services-security").getServeiContainer();
		// The new fragment must show up in the written file and the one removed from the map must
		// not, so write regenerates the XML from the fragment map.
		seguretat.nouFragment("userCache", "userCache");
		seguretat.getFragments().remove(seguretat.getFragments().get("databaseProvider"));
		seguretat.write();
		String xml = new String(Files.readAllBytes(seguretat.getFitxerFile().toPath()), "UTF-8");
		assertTrue(xml.contains("id=\"userCache\""));
		assertFalse(xml.contains("id=\"databaseProvider\""));
	}
}
