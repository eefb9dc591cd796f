// STAND-IN for the Canigó framework artifact canigo:canigo-services-security:2.3.0, which can't be had.
package net.brirono.ctti.canigo.services.security;

/**
 * Marks the security service in the stand-in jar.
 */
public final class SecurityService {

	public static final String VERSIO = "2.3.0";

	private SecurityService() {
	}
}
