package com.dorvavan.innovacio.canigo.plugin;

import static com.dorvavan.innovacio.canigo.plugin.SytaVikUtils.CanigoServiceOperacions.*;
import static org.junit.Assert.*;

import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ServeiContainer;

import java.nio.file.Files;
import java.util.Collections;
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
		ops.get("canigo-services-web").setOperacio(GENERAR);
		SytaVikUtils.creaPomTemporal(pom, null, ops.values(), null);
		assertEquals("[canigo-core, canigo-services-web]", artifacts(pom).toString());
		Dependency web = (Dependency) SytaVikUtils.selectPath(pom.getProject(), "ns", SytaVikUtils.SCHEMA_MAVEN_POM_4_0_0,
				"//ns:dependency[ns:artifactId='canigo-services-web']")[0];
		assertEquals("canigo-core", web.getExclusions().getExclusionArray(0).getArtifactId());
		ops.get("canigo-services-web").setOperacio(IGNORAR);
		SytaVikUtils.creaPomTemporal(pom, null, ops.values(), null);
		assertEquals("[]", artifacts(pom).toString());
	}

	@Test
	public void endsWithEsReescriuEnXPath1() {
		assertEquals("a[substring(@x,string-length(@x) - string-length('1')+1) = '1']/b"
				+ "[substring(.,string-length(.) - string-length('2')+1) = '2']",
				ConfigFileImpl.parseXPathEndsWithExpression("a[ends-with(@x,'1')]/b[ends-with(.,'2')]"));
	}

	@Test
	public void escriureAfegeixITreuFragments() throws Exception {
		ServeisSytaVikApi api = ServeisSytaVikApiTest.init(projecte.getRoot());
		CanigoServiceOperation op = api.resolServeisInicials().get("canigo-services-security");
		op.setOperacio(GENERAR);
		api.executaOperacions(Collections.singletonList(op));
		ServeiContainer seguretat = ServeisSytaVikApiTest.init(projecte.getRoot()).resolServeisConfigurats()
				.get("canigo-services-security").getServeiContainer();
		seguretat.nouFragment("userCache", "userCache");
		seguretat.getFragments().remove(seguretat.getFragments().get("databaseProvider"));
		seguretat.write();
		String xml = new String(Files.readAllBytes(seguretat.getFitxerFile().toPath()), "UTF-8");
		assertTrue(xml.contains("id=\"userCache\""));
		assertFalse(xml.contains("id=\"databaseProvider\""));
	}
}
