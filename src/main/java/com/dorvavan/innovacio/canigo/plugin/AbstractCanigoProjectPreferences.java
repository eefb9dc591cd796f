/*
 * Base class for project property pages. The page element is treated as the project, and the
 * project's Java nature supplies the IJavaProject. extreuPath initialises the service API from a
 * resources folder that it chooses by looking at the project layout.
 */
package com.dorvavan.innovacio.canigo.plugin;

import com.dorvavan.innovacio.canigo.plugin.ui.ConfiguraServeisTreeViewer;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

public abstract class AbstractCanigoProjectPreferences extends PropertyPage {
  
  private ConfiguraServeisTreeViewer viewer;

  @Override
  protected Control createContents(Composite parent) {
    return new Composite(parent, SWT.NORMAL);
  }
   
  public IProject getProject() {
    return (IProject) getElement();
  }
  
  public void extreuPath(){
    // Any exception during the lookup or the init call is swallowed, so the page still opens but
    // the API has not been initialised.
    try{
      List<IClasspathEntry> entries = Arrays.asList(getJavaProject().getRawClasspath());
      // If src/main/resources/spring/canigo-services.xml exists, src/main/resources is used;
      // otherwise canigoResources is used. The matching raw classpath entry is then looked up.
      IClasspathEntry container = SytaVikUtils.getEntry(entries,getProject().getFile("src/main/resources/spring/canigo-services.xml").exists() ? getProject().getFolder("src/main/resources") : getProject().getFolder("canigoResources"));
      getCanigoApi().init(PlatformUI.getPreferenceStore().getString("defaultGroupdId"), getProject().getName(), getProject().getLocation().toPortableString(), resolveRelativePath(container));
    }catch (Exception e) {
    }
  }
  
  /**
   * Returns null if the Java project cannot be obtained.
   */
  protected ServeisSytaVikApi getCanigoApi(){
    try {
      return sytavik.Activator.getDefault().getCanigoApi(getJavaProject());
    } catch (CoreException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * For example, entry path /demo/src/main/resources with project path /demo gives
   * /src/main/resources.
   */
  private String resolveRelativePath(IClasspathEntry container)throws CoreException {
    return container.getPath().toPortableString().replace(getJavaProject().getPath().toPortableString(),"");
  }
  
  /**
   * For example, location /ws/demo with project path /demo gives /ws, and appending entry
   * /demo/src yields /ws/demo/src.
   */
  protected String resolveAbsolutePath(IClasspathEntry container) throws CoreException {
    return new StringBuilder(getProject().getLocation().toPortableString().replace(getJavaProject().getPath().toPortableString(),"")).append(container.getPath().toPortableString()).toString();
  }
  
  public IJavaProject getJavaProject() throws CoreException{
    return (IJavaProject) getProject().getNature(JavaCore.NATURE_ID);
  }
  
}
