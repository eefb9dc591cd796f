/*
 * Implements the Eclipse IScope factory, but create returns null and ignores its arguments.
 */
package com.dorvavan.innovacio.canigo.plugin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScope;

public class ProjectPreferences implements IScope {

	public IEclipsePreferences create(IEclipsePreferences parent,
			String name) {
		return null;
	}
}
