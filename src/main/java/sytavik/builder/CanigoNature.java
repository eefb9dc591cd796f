/*
 * Adds the builder named by CanigoBuilder.BUILDER_ID to a project's build spec and, when the
 * project is also a Java project, puts the classpath container at
 * CanigoClassPathContainer.CANIGO_LIB on its raw classpath. deconfigure takes the builder out
 * again. Eclipse calls setProject before configure or deconfigure, and both of those work on the
 * description of that project. configure returns as soon as it finds the builder already there, so
 * in that case the classpath step does not run either.
 */
package sytavik.builder;

import sytavik.Activator;

import com.dorvavan.innovacio.canigo.plugin.CanigoClassPathContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Naturalesa Canigó: afegeix el builder Canigó i les llibreries Canigó (.canigoLib) al projecte.
 */
public class CanigoNature implements IProjectNature {

	public static final String NATURE_ID = Activator.PLUGIN_ID + ".canigoNature";

	private IProject project;

	public void configure() throws CoreException {
		IProjectDescription desc = project.getDescription();
		// The array is copied into an ArrayList because the list that Arrays.asList returns has a
		// fixed size, and the add further down would throw on it.
		List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(desc.getBuildSpec()));
		for (ICommand command : commands) {
			if (command.getBuilderName().equals(CanigoBuilder.BUILDER_ID)) {
				return;
			}
		}
		ICommand command = desc.newCommand();
		command.setBuilderName(CanigoBuilder.BUILDER_ID);
		commands.add(command);
		desc.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		project.setDescription(desc, null);

		// Only projects with the Java nature get the container. Any other project keeps just the
		// builder.
		if (project.hasNature(JavaCore.NATURE_ID)) {
			IJavaProject javaProject = JavaCore.create(project);
			List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));
			Path containerPath = new Path(CanigoClassPathContainer.CANIGO_LIB);
			for (IClasspathEntry entry : classpath) {
				// An entry counts as present when its whole path equals the container path. This
				// keeps a second container entry off the classpath when configure runs again.
				if (entry.getPath().equals(containerPath)) {
					return;
				}
			}
			classpath.add(JavaCore.newContainerEntry(containerPath));
			javaProject.setRawClasspath(classpath.toArray(new IClasspathEntry[classpath.size()]), null);
		}
	}

	public void deconfigure() throws CoreException {
		IProjectDescription description = getProject().getDescription();
		List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
		for (ICommand command : commands) {
			if (command.getBuilderName().equals(CanigoBuilder.BUILDER_ID)) {
				// The method returns right after it removes the command and saves. Going on with
				// the for-each after a remove would throw ConcurrentModificationException. Only
				// the first matching builder is removed, and the classpath container stays in
				// place.
				commands.remove(command);
				description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
				project.setDescription(description, null);
				return;
			}
		}
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
