/*
 * Builds a plain web project with the new web project wizard and writes a jar into it that holds
 * one class file. It then adds the Canigó nature with the toggle action. Finally it checks that
 * the CanigoDeps container lists that jar and that JDT resolves the class through it.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard;
import org.junit.Test;

import com.dorvavan.innovacio.canigo.CanigoProperties;
import com.dorvavan.innovacio.canigo.plugin.CanigoClassPathContainer;

import sytavik.builder.ToggleNatureAction;

/** The CanigoDeps container of a Canigó project lists the jars of .canigoLib, and JDT sees their classes. */
public class LlibreriesTest {

	@Test
	public void containerListsCanigoLibJars() throws Exception {
		IProject project = Projectes.nouProjecte(new WebProjectWizard(), "llibreries");
		// The jar sits one folder below .canigoLib, so the container must also pick up jars in
		// subfolders for the path assertion to pass.
		File jar = new File(project.getLocation().toFile(), ".canigoLib/sub/prova.jar");
		jar.getParentFile().mkdirs();
		// The bytes come from the loaded CanigoProperties class and are stored under its package
		// path, so findType can resolve that name from the jar alone.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				InputStream classe = CanigoProperties.class.getResourceAsStream("CanigoProperties.class")) {
			out.putNextEntry(new ZipEntry("com/dorvavan/innovacio/canigo/CanigoProperties.class"));
			classe.transferTo(out);
		}
		// The jar was written through java.io, so the workspace must be refreshed before the
		// nature is added and the container reads the folder.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		new ToggleNatureAction().toggleNature(project);

		IJavaProject javaProject = JavaCore.create(project);
		IClasspathContainer container = JavaCore.getClasspathContainer(new Path(CanigoClassPathContainer.CANIGO_LIB), javaProject);
		assertEquals("CanigoDeps", container.getDescription());
		// Index 0 assumes the written jar is the container's first entry.
		assertEquals(new Path(jar.getAbsolutePath()), container.getClasspathEntries()[0].getPath());
		assertNotNull(javaProject.findType("com.dorvavan.innovacio.canigo.CanigoProperties"));
	}
}
