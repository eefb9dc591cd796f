/*
 * Runs the service operations that need Maven against a temporary project called demo. The
 * plugin's bundled repository is the only remote, and the local repository is deleted before each
 * test. The tests check that the dependency plugin gets fetched, and that generating the web
 * service copies four service jars into .canigoLib and adds it to the pom. They also check that
 * save keeps later edits made through the pom's properties, and that an artifact which cannot be
 * resolved comes out as the code's RuntimeException. The plugin settings file is read before the
 * class runs and written back after it.
 */
package com.dorvavan.innovacio.canigo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.maven.artifact.resolver.MultipleArtifactsNotFoundException;
import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.pom.x400.Dependency;
import org.codehaus.plexus.util.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils.CanigoServiceOperacions;

/**
 * L'embedder de Maven sobre un projecte temporal, amb només el repositori del plugin
 * (target/classes/repository) i un repositori local buit a cada prova.
 */
public class ServeisSytaVikApiMavenTest {

	private static final String WEB = "canigo-services-web";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** El codi reescriu els settings del plugin (hi posa el mirror); el bundle els ha de tornar a tenir com surten del build. */
	private static File settings;
	/**
	 * The settings text is read once in desaSettings and written back to disk in restauraSettings
	 * after all tests, whatever the code under test has put in it.
	 */
	private static String settingsDelBuild;

	private File dir;
	private ServeisSytaVikApi api;

	@BeforeClass
	public static void desaSettings() throws Exception {
		settings = new File(SytaVikUtils.getResource(ServeisSytaVikApi.SETTINGS).toURI());
		settingsDelBuild = FileUtils.fileRead(settings, "UTF-8");
	}

	@AfterClass
	public static void restauraSettings() throws Exception {
		FileUtils.fileWrite(settings.getPath(), "UTF-8", settingsDelBuild);
	}

	@Before
	public void setUp() throws Exception {
		File local = MavenEmbedder.defaultUserLocalRepository;
		// The default local repository is deleted on the next line, so this check stops the run
		// unless that path lies under the test home.
		assertTrue("surefire posa user.home a target/: " + local, local.getPath().contains("test-home"));
		FileUtils.deleteDirectory(local);
		dir = tmp.newFolder("demo");
		api = new ServeisSytaVikApi();
		api.setWebappDir(new File(dir, "canigoResources"));
		api.init("", "demo", dir.getAbsolutePath(), "src/main/resources");
		// The URL comes from the bundled repository folder and ends in a slash.
		api.setPluginRepoURL(SytaVikUtils.getResource("repository/").toExternalForm());
	}

	/**
	 * Returns a one-element list with only the web operation, set to GENERAR and enabled. The
	 * other services from the catalogue are left out.
	 */
	private List<CanigoServiceOperation> generaWeb() {
		Map<String, CanigoServiceOperation> operacions = api.resolServeisInicials();
		CanigoServiceOperation web = operacions.get(WEB);
		web.setOperacio(CanigoServiceOperacions.GENERAR);
		web.setEnabled(true);
		return new ArrayList<CanigoServiceOperation>(Arrays.asList(web));
	}

	@Test
	public void initLocalRepoPortaElPluginDeDependenciesAlRepositoriLocal() {
		api.initLocalRepo();
		// el plugin i les seves dependències, que Maven resol quan el carrega
		for (String jar : new String[] { "org/apache/maven/plugins/maven-dependency-plugin/2.0/maven-dependency-plugin-2.0.jar",
				"org/codehaus/plexus/plexus-archiver/1.0-alpha-9/plexus-archiver-1.0-alpha-9.jar" }) {
			assertTrue(jar, new File(MavenEmbedder.defaultUserLocalRepository, jar).isFile());
		}
	}

	@Test
	public void generarElServeiWebCopiaElsJarsIPosaLaDependenciaAlPom() throws Exception {
		api.executaOperacionsAltNivell(generaWeb(), null);
		api.save();
		for (String servei : new String[] { WEB, "canigo-services-security", "canigo-services-configuration", "canigo-core" }) {
			// Generating the web service alone must bring in the three services it depends on as
			// well, each copied as a 2.3.0 jar.
			assertTrue(servei, new File(dir, ".canigoLib/" + servei + "-2.3.0.jar").isFile());
		}
		List<String> dependencies = new ArrayList<String>();
		for (Dependency dependency : SytaVikUtils.getPom(dir).getProject().getDependencies().getDependencyArray()) {
			dependencies.add(dependency.getGroupId() + ":" + dependency.getArtifactId() + ":" + dependency.getVersion());
		}
		assertTrue(dependencies.toString(), dependencies.contains("canigo:" + WEB + ":2.3.0"));
		// demo is the name passed to init in setUp.
		assertEquals("demo", SytaVikUtils.getPom(dir).getProject().getGroupId());
		// la pestanya Maven edita el pom desat, no la plantilla
		for (PropertyWrapper propietat : SytaVikUtils.wrapProperties(api.getPomConfigFile())) {
			if ("version".equals(propietat.getKey())) {
				propietat.setValue("1.1-SNAPSHOT");
			}
		}
		api.save();
		assertEquals("demo", SytaVikUtils.getPom(dir).getProject().getGroupId());
		assertEquals("demo", SytaVikUtils.getPom(dir).getProject().getArtifactId());
		assertEquals("1.1-SNAPSHOT", SytaVikUtils.getPom(dir).getProject().getVersion());
	}

	@Test
	public void elServeiWebNecessitaLaSeguretatLaConfiguracioIElNucli() throws Exception {
		assertEquals(new HashSet<String>(Arrays.asList(WEB, "canigo-services-security", "canigo-services-configuration", "canigo-core")),
				api.getServeisDependentsPerMaven(generaWeb()));
	}

	@Test
	public void unArtifactQueNoHiEsAcabaAlCamiDErrorDelCodi() throws Exception {
		List<CanigoServiceOperation> operacions = generaWeb();
		// Version 9.9.9 cannot be found in the bundled repository, so resolution fails. The test
		// expects the code's own message and Maven's MultipleArtifactsNotFoundException as the
		// cause.
		operacions.get(0).getServeiType().setVersion("9.9.9");
		try {
			api.getServeisDependentsPerMaven(operacions);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Falten dependencies, mireu el log ", e.getMessage());
			assertTrue(e.getCause() instanceof MultipleArtifactsNotFoundException);
		}
	}
}
