/*
 * Checks, inside a running workbench, that some org.eclipse.ui.startup contribution names the
 * plug-in's Startup class, that the plug-in's bundle is ACTIVE with a default instance, and that
 * the console manager lists a console with the plug-in's name once the Console view has been shown
 * on the UI thread. All checks run in sequence in one test, so the first failing one stops the
 * rest.
 */
package sytavik.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.junit.Test;
import org.osgi.framework.Bundle;

import sytavik.Activator;
import sytavik.Startup;

/** The plug-in has started, and the Console view is there and lists the plug-in's console. */
public class ActivatorConsoleTest {

	@Test
	public void activatorStartsAndConsoleIsListed() {
		// a user's start activates it through its own early start-up (this fragment's classes would too)
		assertTrue(Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
				.anyMatch(e -> Startup.class.getName().equals(e.getAttribute("class"))));
		assertEquals(Bundle.ACTIVE, Platform.getBundle(Activator.PLUGIN_ID).getState());
		assertNotNull(Activator.getDefault());

		// showView must run on the display thread; syncExec waits for it, so the console list read
		// next is taken after the view was shown.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView(IConsoleConstants.ID_CONSOLE_VIEW);
			} catch (PartInitException e) {
				// The Runnable cannot throw the checked PartInitException, so it is rethrown as an
				// unchecked AssertionError that fails the test.
				throw new AssertionError(e);
			}
		});
		List<String> names = Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.map(IConsole::getName).collect(Collectors.toList());
		// The message carries the console names found, so a failure shows what was listed instead.
		assertTrue("consoles: " + names, names.contains("Canigo Plugin Console"));
	}
}
