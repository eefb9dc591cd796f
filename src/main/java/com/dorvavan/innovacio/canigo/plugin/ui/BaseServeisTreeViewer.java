/*
 * Supplies the shared parts of the service tree viewers for one Java project. These are the
 * project's API, a root node wrapping a collection of operations, an expand listener that re-reads
 * the expanded node, and label providers for the service, variable and value columns.
 * createContents hands back the parent unchanged, so a subclass that builds its own controls
 * overrides it. The label providers return an empty string for any element type they don't handle.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import sytavik.Activator;

import com.dorvavan.innovacio.canigo.SytaVikContentProvider;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;

import java.util.Collection;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Base dels visors de serveis d'un projecte: l'API del projecte, el model arrel i les columnes
 * comunes (servei, variable i valor).
 */
public class BaseServeisTreeViewer {

	protected IJavaProject javaProject;

	public BaseServeisTreeViewer(IJavaProject javaProject) {
		this.javaProject = javaProject;
	}

	public ServeisSytaVikApi getPluginApi() {
		// The API is looked up on the activator each time, so callers get whatever it returns for
		// the project at that moment rather than a value kept in this object.
		return Activator.getDefault().getCanigoApi(javaProject);
	}

	protected Composite createContents(Composite parent) {
		return parent;
	}

	/**
	 * Un cop desplegat un node, en torna a llegir els fills, que poden haver canviat des que es
	 * van mostrar.
	 */
	TreeListener getExpanderTreeListener(final TreeViewer viewer) {
		return new TreeAdapter() {
			@Override
			public void treeExpanded(TreeEvent e) {
				// The node is read from the event item right away, while the event is being
				// handled, and not later inside the deferred runnable.
				final Object element = e.item.getData();
				// The refresh runs after the current event handling finishes. The disposed check
				// covers the viewer being closed in between.
				viewer.getControl().getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (!viewer.getControl().isDisposed()) {
							viewer.refresh(element);
						}
					}
				});
			}
		};
	}

	Object createModel(Collection<CanigoServiceOperation> model) {
		return new SytaVikContentProvider.OperacionsExpandableNode("arrel", "", model);
	}

	CellLabelProvider getServeiColumnLabelProvider() {
		return new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Checks run in this order: an operation shows its service type name, a node its
				// description, a config file its file name and a fragment its id.
				if (element instanceof CanigoServiceOperation) {
					return ((CanigoServiceOperation) element).getServeiType().getNom();
				} else if (element instanceof SytaVikContentProvider.ExpandableNode) {
					return ((SytaVikContentProvider.ExpandableNode<?, ?>) element).getDescripcio();
				} else if (element instanceof ConfigFile) {
					return ((ConfigFile) element).getFilename();
				} else if (element instanceof XMLFragment) {
					return ((XMLFragment) element).getId();
				}
				return "";
			}
		};
	}

	CellLabelProvider getPropertyKeyColumnLabelProvider() {
		return new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Rows that aren't properties get a blank key cell.
				return element instanceof PropertyWrapper ? ((PropertyWrapper) element).getKey() : "";
			}
		};
	}

	CellLabelProvider getPropertyValueColumnLabelProvider() {
		return new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Rows that aren't properties get a blank value cell.
				return element instanceof PropertyWrapper ? ((PropertyWrapper) element).getValue() : "";
			}
		};
	}
}
