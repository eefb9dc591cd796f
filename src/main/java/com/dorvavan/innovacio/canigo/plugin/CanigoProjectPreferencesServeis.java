/*
 * Property page where the user picks an operation in a combo and the tree shows only model
 * operations whose state allows that operation. Each filter change, and page creation, resets
 * every model operation to disabled with the selected operation. On Apply or OK, the enabled
 * operations run through the service API in a background job, which saves. A UI job then runs
 * postExecucio, rebuilds and refilters the model, refreshes the tree and resets the API's
 * operations.
 */
package com.dorvavan.innovacio.canigo.plugin;

import com.dorvavan.innovacio.canigo.plugin.ui.ModificaServeisTreeViewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class CanigoProjectPreferencesServeis extends AbstractCanigoProjectPreferences {
  
  private ModificaServeisTreeViewer viewer;
  /**
   * Starts as GENERAR, and the combo text is set from it so the combo and the filter agree when
   * the page opens.
   */
  private SytaVikUtils.CanigoServiceOperacions filter = SytaVikUtils.CanigoServiceOperacions.GENERAR;
  
  @Override
  protected Control createContents(Composite parent) {
    // Initialises the service API before any control is built.
    extreuPath();
    Composite wrapper = new Composite(parent, SWT.NORMAL);
    GridLayout gridLayout = new GridLayout(1,true);
    wrapper.setLayout(gridLayout);
    
    
    Composite comboWrapper = new Composite(wrapper, SWT.NORMAL);
    GridLayout comboLayout = new GridLayout(2,true);
    comboWrapper.setLayout(comboLayout);
    
    final Combo actionCombo = new Combo(comboWrapper, SWT.READ_ONLY);
    actionCombo.setItems(SytaVikUtils.CanigoServiceOperacions.toString(SytaVikUtils.CanigoServiceOperacions.getOperacionsQueModifiquen()));
    actionCombo.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent arg0) {
      }
      public void widgetSelected(SelectionEvent arg0) {
        // The combo text is mapped back to an operation. applyFilter then resets the whole model
        // to it before the tree is refreshed.
        filter = SytaVikUtils.CanigoServiceOperacions.getOperacio(actionCombo.getText());
        applyFilter();
        viewer.getTreeViewer().refresh();
      }
    });
    actionCombo.setText(filter.toString());
    

    try {
      viewer = new ModificaServeisTreeViewer(wrapper,  getJavaProject());
      viewer.getTreeViewer().addFilter(new ViewerFilter() {
        public boolean select(Viewer viewer, Object parentElement, Object element) {
          if (element instanceof CanigoServiceOperation){
            // A null filter shows every operation; otherwise an operation is visible only if its
            // state lists the selected operation. Any other element type is hidden.
            if (filter == null) return true;
            CanigoServiceOperation canigoServiceOperation = (CanigoServiceOperation)element;
            return canigoServiceOperation.getEstat().getOperacions().contains(filter);
          } else {
            return false;
          }
        }
      });
      GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
      // Keeps the tree at least 300 pixels tall so it stays usable on a small page.
      gridData.minimumHeight = 300;
      viewer.getTreeViewer().getTree().setLayoutData(gridData);
    } catch (CoreException e) {
      e.printStackTrace();
    }
    // Must run after the viewer is created because it reads the viewer's model; it disables every
    // operation and assigns the initial filter.
    applyFilter();
    return wrapper;
  }

  
  protected void performApply() {
    doApply();
  }
  
  public boolean performOk() {
    doApply();
    return true;
  }
  
  private void doApply(){
    PlatformUI.getWorkbench().getProgressService();
    Collection<CanigoServiceOperation> operacions = viewer.getModel();
    boolean hiHaCanvis = false;
    final List<CanigoServiceOperation> operacionsList = new ArrayList<CanigoServiceOperation>();
    // Collects only the operations the user enabled; the job works from this snapshot list.
    for (CanigoServiceOperation canigoServiceOperation : operacions) {
      if (canigoServiceOperation.getEnabled()) {
        operacionsList.add(canigoServiceOperation);
      }
    }
    // A job is scheduled only if some enabled operation is neither MANTENIR nor IGNORAR. For
    // example, two enabled operations both set to MANTENIR schedule nothing.
    for (CanigoServiceOperation canigoServiceOperation : operacionsList) {
      if (!canigoServiceOperation.getOperacio().equals(SytaVikUtils.CanigoServiceOperacions.MANTENIR) && !canigoServiceOperation.getOperacio().equals(SytaVikUtils.CanigoServiceOperacions.IGNORAR)){
        hiHaCanvis = true;
      }
    }
    if (hiHaCanvis){
      Job afegeixJob = new Job("Modifica Serveis Canigó "){
        public IStatus run(IProgressMonitor monitor) {
          try {
            monitor.beginTask("Modifica Serveis Canigó", 10);
            // If execution or saving fails, the exception is rethrown as RuntimeException and the
            // refresh job is never scheduled.
            getCanigoApi().executaOperacionsAltNivell(operacionsList, null);
            monitor.subTask("Actualització...");
            getCanigoApi().save();
            // Model and tree updates run in a UIJob because they touch SWT widgets, which must be
            // accessed on the UI thread.
            UIJob refreshJob = new UIJob("Actualitza Serveis"){
              @Override
              public IStatus runInUIThread(IProgressMonitor monitor) {
                getCanigoApi().postExecucio();
                Map<String, CanigoServiceOperation> novesOperacions = viewer.initModel();
                applyFilter();
                // The tree may have been disposed if the page closed while the job ran, so the
                // refresh is skipped in that case.
                if (!viewer.getTreeViewer().getTree().isDisposed()) viewer.getTreeViewer().refresh();
                monitor.done();
                // The API's operations are reset from the map returned by the rebuilt model.
                getCanigoApi().resetOperacions(novesOperacions);
                return Status.OK_STATUS;
              }
            };
            refreshJob.schedule();
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          return Status.OK_STATUS;
        }
    };
    // A user job is reported to the user with progress feedback, unlike a silent background job.
    afegeixJob.setUser(true);
    afegeixJob.schedule();
    }
    
  }
  
  
  /*
   * Desmarca totes les operacions del model i els assigna l'operació seleccionada al filtre
   * */
  private void applyFilter() {
    // Because every operation is disabled here, switching the combo discards earlier checkbox
    // choices.
    Collection<CanigoServiceOperation> modelOperations = viewer.getModel();
    for (CanigoServiceOperation canigoServiceOperation : modelOperations) {
      canigoServiceOperation.setEnabled(Boolean.FALSE);
      canigoServiceOperation.setOperacio(filter);
    }
  }
  
}
