/*
 * Exposes a setup wizard step's id, name, order, proxy flag and URL.
 */
package com.ibm.relm.setup;

public interface IWizardStep {

	public String getStepId();
	public String getStepName();
	public int getOrder();
	public boolean getProxy();
	public String getUrl();
}
