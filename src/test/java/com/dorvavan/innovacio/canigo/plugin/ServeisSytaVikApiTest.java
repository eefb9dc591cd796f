/*
 * Exercises ServeisSytaVikApi operations on an empty temporary project using the plugin's service
 * catalogue. Each operation goes through a new api built by init, the same as when the project is
 * reopened, so the only state carried between steps is the files on disk. The tests then look at
 * sytaVik.xml, the imports in spring/canigo-services.xml and the files that were generated or
 * deleted. ReglesTest reuses the static init and executa.
 */
package com.dorvavan.innovacio.canigo.plugin;

import static com.dorvavan.innovacio.canigo.plugin.SytaVikUtils.CanigoServiceOperacions.*;
import static org.junit.Assert.*;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils.CanigoServiceOperacions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

/**
 * Operacions sobre els serveis tal com les fa el plugin: un projecte buit i el catàleg del plugin.
 */
public class ServeisSytaVikApiTest {

	@Rule
	public TemporaryFolder projecte = new TemporaryFolder();

	/**
	 * The webapp lives in src/main/webapp and resources in src/main/resources. Calling init is
	 * enough to write sytaVik.xml, as initCreaElsEntorns checks.
	 */
	static ServeisSytaVikApi init(File projecte) {
		ServeisSytaVikApi api = new ServeisSytaVikApi();
		api.setWebappDir(new File(projecte, "src/main/webapp"));
		api.init("", "demo", projecte.getAbsolutePath(), "src/main/resources");
		return api;
	}

	/** Cada operació es fa amb una API nova, com quan es torna a obrir el projecte. */
	private void executa(String servei, CanigoServiceOperacions operacio) {
		executa(projecte.getRoot(), servei, operacio);
	}

	/**
	 * The operation object comes from the same new api that runs it, and only that single
	 * operation is executed.
	 */
	static void executa(File projecte, String servei, CanigoServiceOperacions operacio) {
		ServeisSytaVikApi api = init(projecte);
		CanigoServiceOperation op = api.resolServeisInicials().get(servei);
		op.setOperacio(operacio);
		api.executaOperacions(Collections.singletonList(op));
	}

	private boolean existeix(String path) {
		return new File(projecte.getRoot(), path).exists();
	}

	/**
	 * Import detection is a plain substring test. For canigo-services-web it looks for
	 * resource="canigo-services-web.xml", which the import of canigo-services-webservices.xml does
	 * not match.
	 */
	private boolean importat(String servei) throws Exception {
		byte[] serveis = Files.readAllBytes(new File(projecte.getRoot(), "src/main/resources/spring/canigo-services.xml").toPath());
		return new String(serveis, "UTF-8").contains("resource=\"" + servei + ".xml\"");
	}

	@Test
	public void initCreaElsEntorns() throws Exception {
		init(projecte.getRoot());
		NodeList entorns = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(projecte.getRoot(), "sytaVik.xml")).getElementsByTagName("entorn");
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < entorns.getLength(); i++) {
			paths.add(entorns.item(i).getAttributes().getNamedItem("path").getNodeValue());
		}
		// The environments must come back in file order, with the current folder "." first.
		assertEquals(Arrays.asList(".", "int", "pre", "pro"), paths);
	}

	@Test
	public void refrescarLlegeixElsEntornsDelDiscSenseRepetirNiGuardarElsTrets() throws Exception {
		ServeisSytaVikApi api = init(projecte.getRoot());
		Path sytaVik = new File(projecte.getRoot(), "sytaVik.xml").toPath();
		// The produccio environment is taken out of the file on disk. After refresh the fragments
		// must be the three that are left, not the earlier four plus these.
		Files.write(sytaVik, new String(Files.readAllBytes(sytaVik), "UTF-8").replace("<entorn nomEntorn=\"produccio\" path=\"pro\"/>", "").getBytes("UTF-8"));
		api.refresh();
		List<String> entorns = new ArrayList<String>();
		for (XMLFragment entorn : api.getCanigoXmlConfig().getFragments().values()) {
			entorns.add(entorn.getId());
		}
		assertEquals(Arrays.asList(".", "int", "pre"), entorns);
	}

	@Test
	public void unFitxerDeServeiMalFormatNoAturaLInitNiEsReescriu() throws Exception {
		executa("canigo-services-security", GENERAR);
		File fitxer = new File(projecte.getRoot(), "src/main/resources/spring/canigo-services-security.xml");
		// The file is overwritten with XML that has an unclosed bean. init must still finish, and
		// write must leave the bytes exactly as they are.
		Files.write(fitxer.toPath(), "<beans><bean id='x'></beans>".getBytes("UTF-8"));
		ServeisSytaVikApi api = init(projecte.getRoot());
		assertTrue(api.isInitialized());
		api.getOperacions().get("canigo-services-security").getServeiContainer().write();
		assertEquals("<beans><bean id='x'></beans>", new String(Files.readAllBytes(fitxer.toPath()), "UTF-8"));
	}

	@Test
	public void elCatalegEsConsultaCadaCop() {
		ServeisSytaVikApi api = init(projecte.getRoot());
		api.resolServeisInicials();
		// A second call on the same api still returns 4 services, not 8, so the catalogue is read
		// again instead of piling up.
		assertEquals(4, api.resolServeisInicials().size());
	}

	@Test
	public void generarAfegeixImportIFitxers() throws Exception {
		executa("canigo-services-web", GENERAR);
		assertTrue(importat("canigo-services-web"));
		assertTrue(existeix("src/main/resources/spring/canigo-services-web.xml"));
		assertTrue(existeix("src/main/resources/struts/struts-config.xml"));
		assertTrue(existeix("src/main/webapp/WEB-INF/action-servlet.xml"));
		// estructura copiada
		assertTrue(existeix("src/main/webapp/WEB-INF/jsp/inici.jsp"));
	}

	@Test
	public void eliminarEsborraFitxersIImport() throws Exception {
		executa("canigo-services-security", GENERAR);
		// ELIMINAR removes the import along with the service XML and seguretat.properties.
		executa("canigo-services-security", ELIMINAR);
		assertFalse(importat("canigo-services-security"));
		assertFalse(existeix("src/main/resources/spring/canigo-services-security.xml"));
		assertFalse(existeix("src/main/resources/seguretat.properties"));
	}

	@Test
	public void desconnectarIReconnectar() throws Exception {
		executa("canigo-services-security", GENERAR);
		// DESCONNECTAR takes only the import away and keeps both files. RECONNECTAR then brings
		// the import back.
		executa("canigo-services-security", DESCONNECTAR);
		assertFalse(importat("canigo-services-security"));
		assertTrue(existeix("src/main/resources/spring/canigo-services-security.xml"));
		assertTrue(existeix("src/main/resources/seguretat.properties"));
		executa("canigo-services-security", RECONNECTAR);
		assertTrue(importat("canigo-services-security"));
	}
}
