/*
 * Checks how VersionScanner finds a version in jars built on the fly. When there is a pom under
 * META-INF/maven/canigo/canigo-core, the parent's version is taken over the project's own. Without
 * a pom, readVersion falls back to the manifest's Implementation-Version. readCanigoVersion fails
 * when the jar's folder entry is something other than net/brirono/ctti/canigo/.
 */
package net.brirono.ctti.canigo.version.scanner;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionScannerTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/** Un jar amb el manifest (versió 1.0-manifest), el pom donat (si n'hi ha) i la carpeta donada. */
	private JarFile jar(String pom, String carpetaCanigo) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "1.0-manifest");
		File file = carpeta.newFile();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		if (pom != null) {
			out.putNextEntry(new JarEntry("META-INF/maven/canigo/canigo-core/pom.xml"));
			// The given text goes between modelVersion and artifactId, for example
			// <groupId>canigo</groupId><version>2.2.1</version>.
			out.write(("<project><modelVersion>4.0.0</modelVersion>" + pom + "<artifactId>canigo-core</artifactId></project>").getBytes("UTF-8"));
		}
		if (carpetaCanigo != null) {
			// Writes only a folder entry with no content. The trailing slash marks it as a
			// directory.
			out.putNextEntry(new JarEntry(carpetaCanigo));
		}
		// Closing the stream writes the jar's central directory, which JarFile needs in order to
		// open the file.
		out.close();
		return new JarFile(file);
	}

	@Test
	public void pomAmbParent() throws Exception {
		JarFile jar = jar("<parent><groupId>canigo</groupId><artifactId>canigo</artifactId><version>2.3.0</version></parent><version>9</version>",
				"net/brirono/ctti/canigo/");
		// The parent says 2.3.0 and the project says 9, and the parent's version is the one
		// returned.
		assertEquals("2.3.0", new VersionScanner().readCanigoVersion(jar));
	}

	@Test
	public void pomSenseParent() throws Exception {
		assertEquals("2.2.1", VersionScanner.readVersion(jar("<groupId>canigo</groupId><version>2.2.1</version>", null)));
	}

	@Test
	public void nomesManifest() throws Exception {
		assertEquals("1.0-manifest", VersionScanner.readVersion(jar(null, null)));
	}

	@Test(expected = RuntimeException.class)
	public void estructuraDesconeguda() throws Exception {
		// The pom has a valid version, but the com/altre/ folder alone is enough to make
		// readCanigoVersion throw.
		new VersionScanner().readCanigoVersion(jar("<groupId>canigo</groupId><version>2.3.0</version>", "com/altre/"));
	}
}
