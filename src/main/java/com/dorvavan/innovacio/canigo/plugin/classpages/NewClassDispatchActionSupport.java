/*
 * Eclipse new-class wizard page whose superclass is preset to the Struts DispatchActionSupport
 * class, and the true argument leaves that field editable.
 */
package com.dorvavan.innovacio.canigo.plugin.classpages;

import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;

import org.eclipse.jdt.ui.wizards.NewClassWizardPage;

public class NewClassDispatchActionSupport extends NewClassWizardPage {

	private ServeisSytaVikApi pluginApi;

	public NewClassDispatchActionSupport(ServeisSytaVikApi pluginApi) {
		super();
		this.pluginApi = pluginApi;
		setSuperClass("net.brirono.ctti.canigo.services.web.struts.DispatchActionSupport", true);
		if (pluginApi != null) {
			String project = pluginApi.getProjectDocument().getProject().getGroupId() + pluginApi.getProjectDocument().getProject().getArtifactId();
		}
	}

}
