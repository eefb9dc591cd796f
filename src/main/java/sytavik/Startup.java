package sytavik;

import org.eclipse.ui.IStartup;

/**
 * Loaded by the workbench's early start-up (plugin.xml): loading it starts the lazily activated
 * bundle, so {@link Activator#start} runs and the "Canigo Plugin Console" is there from the start.
 */
public class Startup implements IStartup {

	@Override
	public void earlyStartup() {
		// nothing more: the bundle is active once this class is loaded
	}
}
