/*
 * Creates a project, loads its API through the activator, and attaches a java.util.logging handler
 * to the builder's logger that keeps each message. After pojo-path in sytaVik.xml is rewritten, an
 * incremental build must log the changed file's absolute path yet leave the loaded API's pojoPath
 * unchanged. A full build must then bring the API's pojoPath to the new value, which is polled for
 * because it arrives through a job. The handler is removed in finally so it does not keep
 * collecting in later tests.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;

import sytavik.Activator;
import sytavik.builder.CanigoBuilder;

/** An incremental build logs a changed configuration file; a full build reloads the project's API. */
public class BuilderTest {

	@Test
	public void incrementalLogsChangeAndFullBuildReloads() throws Exception {
		IProject project = Projectes.canigo("constructor");
		ServeisSytaVikApi api = Activator.getDefault().getCanigoApi(JavaCore.create(project));
		assertTrue(api.isInitialized());
		List<String> log = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger(CanigoBuilder.class.getName()).addHandler(handler);
		try {
			// Refreshing and waiting first lets pending builds of the new project run before the
			// file is changed.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			Projectes.esperaBuild();
			IFile config = project.getFile("sytaVik.xml");
			String text = new String(config.getContents().readAllBytes(), StandardCharsets.UTF_8);
			// The pattern also takes the next "<", so "<pojo-path>constructor.model<" becomes
			// "<pojo-path>canviat.model<" and the closing tag stays intact.
			config.setContents(new ByteArrayInputStream(text.replaceFirst("<pojo-path>[^<]*<", "<pojo-path>canviat.model<")
					.getBytes(StandardCharsets.UTF_8)), true, false, null);
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			assertTrue(log.toString(), log.contains("Changed: " + config.getLocation().toFile().getAbsolutePath()));
			assertEquals("constructor.model", api.getCanigoXmlConfig().getProperty("pojoPath"));

			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
			// A single assert right after the build could run before the refresh job has reloaded
			// the configuration, so the value is polled for instead.
			Projectes.espera("the Refresh Canigó job", () -> "canviat.model".equals(api.getCanigoXmlConfig().getProperty("pojoPath")));
		} finally {
			Logger.getLogger(CanigoBuilder.class.getName()).removeHandler(handler);
		}
	}
}
