/*
 * Eclipse JDT hook that binds a new CanigoClassPathContainer to a project whenever that project's
 * container needs resolving.
 */
package com.dorvavan.innovacio.canigo.plugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class ClasspathContainerInitializer extends org.eclipse.jdt.core.ClasspathContainerInitializer {

	@Override
	public void initialize(IPath containerPath, IJavaProject project)
			throws CoreException {
		// The container is registered at the fixed CANIGO_LIB path for this one project only,
		// whatever containerPath was requested.
		JavaCore.setClasspathContainer(
                new Path(CanigoClassPathContainer.CANIGO_LIB), 
                new IJavaProject[] { project }, 
                new IClasspathContainer[] { new CanigoClassPathContainer(project)}, 
                new NullProgressMonitor());
	}

}
