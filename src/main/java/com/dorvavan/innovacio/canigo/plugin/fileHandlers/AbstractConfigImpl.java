/*
 * Base for config file handlers that keeps a dirty flag and a PropertyChangeSupport of listeners
 * registered under property keys. A "value" change marks the file dirty. invalidate asks the
 * subclass to reload and then, in a UI job, re-fires a change for each registered key, with "" as
 * the old value and the subclass's current entry as the new one.
 */
package com.dorvavan.innovacio.canigo.plugin.fileHandlers;

import com.dorvavan.innovacio.canigo.plugin.ConfigFile.PropertyInvalidationListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

public abstract class AbstractConfigImpl {
	protected PropertyChangeSupport invalidationSupport = new PropertyChangeSupport(this);
	protected boolean dirty;
	
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("value")) {
			setDirty(true);
		}
		
	}
	/**
	 * Registers the listener under its own key, so it is only told about changes to that key.
	 */
	public void addPropertyInvalidatedListener(PropertyInvalidationListener listener) {
		invalidationSupport.addPropertyChangeListener(listener.getKey(), listener);
	}
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		invalidationSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		invalidationSupport.removePropertyChangeListener(propertyName, listener);
	}
	public void invalidate() {
		reload();
		fireAllInvalid();
	}
	public void fireAllInvalid() {
		
		// The UIJob runs on the display thread and is only scheduled here, so listeners are
		// notified after fireAllInvalid returns.
		new UIJob("invalidant...") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				
				// Listeners added under a name come back wrapped in PropertyChangeListenerProxy,
				// so the first branch handles them. Each fire reaches every listener of that key,
				// which means a key with several listeners is fired once per listener.
				for(PropertyChangeListener listener : invalidationSupport.getPropertyChangeListeners()) {
					
					if (listener instanceof PropertyChangeListenerProxy)
					{
						PropertyChangeListenerProxy listenerProxy = (PropertyChangeListenerProxy) listener;
						invalidationSupport.firePropertyChange(listenerProxy.getPropertyName(), "",getPropertyEntry(listenerProxy.getPropertyName()));	
					}
					if (listener instanceof PropertyInvalidationListener)
					{
						PropertyInvalidationListener invalidationListener = (PropertyInvalidationListener) listener;
						invalidationSupport.firePropertyChange(invalidationListener.getKey(), "",getPropertyEntry(invalidationListener.getKey()));	
					}
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	protected abstract Map.Entry<Object,Object> getPropertyEntry(String key);
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	protected abstract void reload();
}
