// STAND-IN for the Canigó framework artifact canigo:canigo-services-web:2.3.0, which can't be had.
package net.brirono.ctti.canigo.services.web.struts;

/**
 * Base of the application's Struts dispatch actions (the new-class page offers it as the
 * superclass of new actions). The stand-in has no Struts behind it.
 */
public abstract class DispatchActionSupport {
}
