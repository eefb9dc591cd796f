// STAND-IN for the Canigó framework artifact canigo:canigo-core:2.3.0, which can't be had.
package net.brirono.ctti.canigo.core;

/**
 * Marks the core of the framework in the stand-in jar.
 */
public final class CanigoCore {

	public static final String VERSIO = "2.3.0";

	private CanigoCore() {
	}
}
