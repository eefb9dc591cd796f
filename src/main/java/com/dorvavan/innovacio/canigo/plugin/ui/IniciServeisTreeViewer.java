/*
 * Builds a panel for choosing services to configure, with a check-list table of the initial
 * services, a configuration tree viewer, "Prepara" and "Genera" buttons and a progress indicator.
 * Checking any row enables "Prepara", which marks the checked service operations as GENERAR. A
 * background thread then resolves the services they depend on through Maven, and the UI thread
 * loads the prepared operations into the tree and enables "Genera". "Genera" can therefore run
 * only after a successful preparation, and it saves the tree's model on the UI thread.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.SytaVikContentProvider;
import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.maven.embedder.MavenEmbedderException;
import org.apache.xmlbeans.XmlException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IniciServeisTreeViewer extends BaseServeisTreeViewer{

	private Label status;
	private Composite mainComposite;
	
	public IniciServeisTreeViewer(final Shell shell, IJavaProject iJavaProject) {
		super(iJavaProject);
		// The whole panel is built at construction time, directly on the given shell.
		mainComposite = createContents(shell);
	}


	@Override
	protected Composite createContents(Composite parent) {
		Composite composite=new Composite(parent, SWT.NONE);
		// Two columns: the table and tree share a row, the buttons share the next row, and the
		// progress indicator spans both columns below them.
		composite.setLayout(new GridLayout(2,false));
		final CheckboxTableViewer ctv = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
		GridData tableGridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
		ctv.getTable().setLayoutData(tableGridData);
		ctv.setContentProvider(new SytaVikContentProvider());
		defineixColumnes(ctv);
		// The root node, "arrel", wraps the values of the initial-services map returned by the
		// plugin API.
		ctv.setInput(createModel());
		final ConfiguraServeisTreeViewer viewer=new ConfiguraServeisTreeViewer(composite,javaProject);
		GridData treeGridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
		treeGridData.heightHint=800;
		treeGridData.widthHint=800;
		viewer.getTreeViewer().getTree().setLayoutData(treeGridData);
		final Button prepara = new Button(composite, SWT.PUSH);
		prepara.setText("Prepara Configuració");
		prepara.setEnabled(false);//disabled until check something
		final Button genera = new Button(composite, SWT.PUSH);
		genera.setText("Genera Configuració");
		genera.setEnabled(false);//disabled until operations are ready
		ctv.addCheckStateListener(new ICheckStateListener() {
			
			
			public void checkStateChanged(CheckStateChangedEvent checkEvent) {
				// The button's state follows whether any row is still checked, so unchecking every
				// row disables it again.
				prepara.setEnabled(isChecked(checkEvent));
			}
			private boolean isChecked(CheckStateChangedEvent checkEvent) {
				if (((CheckboxTableViewer) checkEvent.getSource()).getCheckedElements().length>0) return true;
				return false;
			}
		});
		
		
		// operation indicator
		final ProgressIndicator indicator=new ProgressIndicator(composite);
		final GridData progressGridData = new GridData(GridData.FILL_HORIZONTAL);
		// A span of two lets the indicator cover the full width of the grid.
		progressGridData.horizontalSpan=2;
		indicator.setLayoutData(progressGridData);
		indicator.pack();
		prepara.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {

					indicator.beginAnimatedTask();
					// analitzar configuració actual
					Object[] serveis = ctv.getCheckedElements();
					if (serveis.length>0){
						final List<CanigoServiceOperation> operacions=new ArrayList<CanigoServiceOperation>();
						// algun servei per configurar
						for (Object object : serveis) {
							 // Only CanigoServiceOperation elements are collected; each one is
							 // changed in place to the GENERAR operation.
							 if (object instanceof CanigoServiceOperation){
								 final CanigoServiceOperation operacio = (CanigoServiceOperation)object;
								 operacio.setOperacio(SytaVikUtils.CanigoServiceOperacions.GENERAR);
								 operacions.add(operacio);
							 }	
						}
						
						// The Maven dependency lookup runs off the UI thread; widget updates are
						// pushed back with syncExec because SWT widgets may only be touched from
						// the UI thread.
						Thread worker=new Thread(){

							@Override
							public void run() {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// 1. obtenir llista de serveis a configurar tenint en compte maven
								// Add maven dependencies to user selection
								try {
									// Extends the user's choice with the services those choices
									// depend on through Maven.
									final Set<String> serveisSeleccionats = getPluginApi().getServeisDependentsPerMaven(operacions);
									composite.getDisplay().syncExec(new Runnable(){
										public void run() {
											// 2. Preparar operacions necessàries
											viewer.setModel(getPluginApi().prepareOperacions(getPluginApi().resolServeisInicials(), serveisSeleccionats));
											indicator.done();
											// the configuration can be stored now !!!
											genera.setEnabled(true);
										}
									});
								} catch (IOException e) {
									e.printStackTrace();
								} catch (MavenEmbedderException e) {
									e.printStackTrace();
								} catch (XmlException e) {
									e.printStackTrace();
								}
							}
							
						};
						worker.start();

					}
				}

		});
		genera.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				indicator.beginAnimatedTask();
				viewer.getModel();
				// The thread immediately hands the save back to the UI thread, so desaConfiguracio
				// runs on the UI thread and blocks it.
				Thread worker=new Thread(){

					@Override
					public void run() {
						
						
						composite.getDisplay().syncExec(new Runnable(){
							public void run() {
								// Do the configuration file modifications 
								viewer.desaConfiguracio(viewer.getModel());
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


	/**
	 * Builds a bordered three-column row of label, text field and "..." button, where the button
	 * fills the field from a directory dialog; the text field is returned so the caller can read
	 * the chosen path.
	 */
	private Text createFilePanelHelper(Composite composite, String labelText){
		Composite panel = new Composite(composite, SWT.BORDER);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
		GridLayout layout = new GridLayout(3, false);
		panel.setLayout(layout);
		
		Label label = new Label(panel, SWT.LEFT);
		label.setText(labelText);
		
		Text text = new Text(panel, SWT.BORDER);
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		text.setLayoutData(textData);
		Button browseButton = new Button(panel, SWT.PUSH);
		browseButton.setText("...");
		browseButton.addSelectionListener(new DirectoryBrowser(text));
		return text;
	}

	
	
	
	
	
	/* ******************************************
	 * Assistent de disseny de la UI del plugin 
	 ****************************************** */
	
	private void defineixColumnes(TableViewer v){
		
		// A single movable column, "Servei", 200 pixels wide, whose text comes from the base
		// class's label provider.
		TableViewerColumn column = new TableViewerColumn(v, SWT.NONE);
		column.getColumn().setWidth(200);
		column.getColumn().setMoveable(true);
    	column.getColumn().setText("Servei");
		column.setLabelProvider(getServeiColumnLabelProvider());

	}
	


	private Object createModel() {
		return new SytaVikContentProvider.OperacionsExpandableNode("arrel","",getPluginApi().resolServeisInicials().values());
	}

	private void showMessage(String msg){
		status.setText(msg);
	}
	
	/**
	 * Opens a directory dialog starting at the field's current path and writes the choice back
	 * into the field.
	 */
	class DirectoryBrowser extends SelectionAdapter {
		private Text text;

		public DirectoryBrowser(Text text) {
			this.text = text;
		}

		
		public void widgetSelected(SelectionEvent event) {
			// Display.getCurrent returns a display only on the UI thread, where selection
			// listeners run.
			DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
			dlg.setFilterPath(text.getText());
			String dir = dlg.open();
			// A cancelled dialog returns null and leaves the field unchanged.
			if (dir != null)
				text.setText(dir);
		}
		
	}



}
