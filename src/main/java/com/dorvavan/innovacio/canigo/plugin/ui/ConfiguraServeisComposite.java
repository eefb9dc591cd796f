/*
 * Panel that shows a tree of a Java project's configured services, with a "Genera Configuració"
 * button and a progress bar below it. Pressing the button starts the indicator's animation and
 * reads the viewer's model. It then starts a worker thread that waits 100 ms and, through syncExec
 * on the display, saves with desaConfiguracio and stops the indicator. The worker hands this step
 * back to the UI thread because SWT widgets may only be touched there.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;

import java.util.Collection;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ConfiguraServeisComposite extends Composite {

	private Label status;
	private Composite mainComposite;

	private IJavaProject project;

	public ConfiguraServeisComposite(Composite parent, int style, IJavaProject javaProject) {
		super(parent, style);
		// The project must be set before createContents runs, because it is passed on to the tree
		// viewer.
		this.project = javaProject;
		// createContents fills this composite and returns it, so mainComposite refers to this same
		// object.
		mainComposite = this.createContents(parent);
	}

	public ConfiguraServeisComposite(Composite parent, IJavaProject javaProject) {
		this(parent, SWT.NONE, javaProject);
		this.project = javaProject;
	}

	protected Composite createContents(Composite parent) {

		final Composite composite = this;
		composite.setLayout(new GridLayout(1, false));

		final ConfiguraServeisTreeViewer viewer = new ConfiguraServeisTreeViewer(
				composite, project);
		GridData treeGridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		// The tree gets a fixed width hint of 800 pixels and does not stretch with the window.
		treeGridData.widthHint = 800;
		viewer.getTreeViewer().getTree().setLayoutData(treeGridData);

		Button genera = new Button(composite, SWT.PUSH);
		genera.setText("Genera Configuraci\u00f3");
		genera.setEnabled(true);
		final ProgressIndicator indicator = new ProgressIndicator(composite);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		indicator.setLayoutData(gridData);
		indicator.pack();
		genera.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				
				indicator.beginAnimatedTask();
				
				// The model is read on the UI thread before the worker starts, and the worker only
				// uses this captured collection.
				final Collection<CanigoServiceOperation> operacions = viewer.getModel();
				
				Thread worker = new Thread() 
				{
				  public void run()
				  {
				    try
				    {
				      sleep(100);
				    }
				    catch(InterruptedException e)
				    {
				      e.printStackTrace();
				    }
				    // syncExec runs the save on the display thread and blocks the worker until it
				    // ends, so desaConfiguracio always runs on the UI thread.
				    composite.getDisplay().syncExec(new Runnable()
				    {
				      public void run()
				      {
				    	  viewer.desaConfiguracio(operacions);
				    	  indicator.done();
				      }
				    });
				  }
				};
				worker.start();
			}

		});

		return composite;

	}
}
