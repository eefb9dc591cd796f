// STAND-IN for the Canigó framework artifact canigo:canigo-services-webservices:2.3.0, which can't be had.
package net.brirono.ctti.canigo.services.webservices;

/**
 * Marks the web services service in the stand-in jar.
 */
public final class WebServicesService {

	public static final String VERSIO = "2.3.0";

	private WebServicesService() {
	}
}
