// STAND-IN for the Canigó framework artifact canigo:canigo-services-configuration:2.3.0, which can't be had.
package net.brirono.ctti.canigo.services.configuration;

/**
 * Marks the configuration service in the stand-in jar.
 */
public final class ConfigurationService {

	public static final String VERSIO = "2.3.0";

	private ConfigurationService() {
	}
}
