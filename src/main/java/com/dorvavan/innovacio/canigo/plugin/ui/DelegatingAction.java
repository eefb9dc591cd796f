/*
 * JFace action whose run passes itself to a pluggable ActionDelegate and ignores the boolean it
 * returns. The delegate is set only by its constructor or by setDelegate, and run requires it to
 * be non-null.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class DelegatingAction extends Action {

	public interface ActionDelegate {
		boolean run (Action action);
	}
	
	private ActionDelegate delegate;
	
	public DelegatingAction () {
		super();		
		
	}
	
	public DelegatingAction(String text, ImageDescriptor image) {
		super(text, image);
	}

	public DelegatingAction(String text, int style) {
		super(text, style);
	}

	public DelegatingAction(String text) {
		super(text);
	}

	public DelegatingAction(ActionDelegate delegate) {
		super();				
		this.delegate = delegate;
	}
	
	@Override
	public void run() 
	{
		this.delegate.run(this);
	}

	public ActionDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(ActionDelegate delegate) {
		this.delegate = delegate;
	}
	
}
