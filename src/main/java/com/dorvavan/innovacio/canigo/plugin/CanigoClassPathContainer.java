/*
 * Classpath container that exposes each jar found at any depth under the project's /.canigoLib
 * folder as a library entry, identified by the CANIGO_LIB path. The folder is walked again on
 * every getClasspathEntries call. If a CoreException occurs during the walk, it is printed and the
 * entries collected so far are returned, possibly none.
 */
package com.dorvavan.innovacio.canigo.plugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class CanigoClassPathContainer implements IClasspathContainer {
  
  public static final String CANIGO_PROJECT_LIB = "/.canigoLib";
  public static final String PLUGIN_ID = CanigoClassPathContainer.class.getPackage().getName();
  /**
   * Container id, e.g. "com.dorvavan.innovacio.canigo.plugin.CANIGO_CLASSPATH_CONTAINER". It is
   * derived from the package name, so moving the class changes the id getPath returns.
   */
  public static final String CANIGO_LIB = PLUGIN_ID+".CANIGO_CLASSPATH_CONTAINER";
  
  private  IProject project;
  
  public CanigoClassPathContainer(IProject project) {
    this.project = project;
  }
  
  /**
   * Only the underlying IProject is kept, so both constructors produce equivalent containers.
   */
  public CanigoClassPathContainer(IJavaProject javaProject) {
    this.project = javaProject.getProject();
  }
  
  public IClasspathEntry[] getClasspathEntries() {
    final List<IClasspathEntry> libClassPath = new ArrayList<IClasspathEntry>();
    try {
      IFolder folder = project.getFolder(CANIGO_PROJECT_LIB);
      folder.accept(new IResourceVisitor() {
        public boolean visit(IResource resource) throws CoreException {
          // Only resources whose extension is exactly jar are added; a file ending in .JAR is
          // skipped because the comparison is case-sensitive.
          if (resource!=null && resource.getFileExtension()!=null && resource.getFileExtension().equals("jar")){
            // The entry path is absolute on disk, formed as project location plus project-relative
            // path, e.g. /ws/demo + / + .canigoLib/a.jar. No source attachment is given.
            libClassPath.add(JavaCore.newLibraryEntry(new Path(project.getLocation()+"/"+resource.getProjectRelativePath().toPortableString()), null, null));
          }
          // Returning true makes the visitor descend into subfolders, so jars in nested folders
          // are included too.
          return true;
        }
      }, IResource.DEPTH_INFINITE, false);
    } catch (CoreException e) {
      e.printStackTrace();
    }
    return libClassPath.toArray(new IClasspathEntry[libClassPath.size()]);
  }

  public String getDescription() {
    return "CanigoDeps";
  }
  public int getKind() {
    return K_APPLICATION;
  }

  public IPath getPath() {
    return new Path(CANIGO_LIB);
  }

}
