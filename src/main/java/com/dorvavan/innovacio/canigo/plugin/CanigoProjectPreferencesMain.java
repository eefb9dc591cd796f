/*
 * Project property page whose body is an empty composite, with the page element read back as the
 * project.
 */
package com.dorvavan.innovacio.canigo.plugin;

import com.dorvavan.innovacio.canigo.plugin.ui.ConfiguraServeisTreeViewer;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class CanigoProjectPreferencesMain extends PropertyPage {
  
  private ConfiguraServeisTreeViewer viewer;

  @Override
  protected Control createContents(Composite parent) {
    return new Composite(parent, SWT.NORMAL);
  }

  /**
   * The cast requires the page to be shown for IProject elements; any other element throws
   * ClassCastException.
   */
  private IProject getProject() {
    return (IProject) getElement();
  }
}
