/*
 * Holds the static domain URI constant and returns the domain's display label, localized for the
 * current thread's locale.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

public final class RELMCommonDomainConstants {

	public static final String DOMAIN_URI = "http://ibm.com/relm/static/domain"; //$NON-NLS-1$

	private RELMCommonDomainConstants() {
		// Do not instantiate.
	}

	public static String getDomainLabel() {
		return Messages.getClientString("RELMCommonDomainConstants.label"); //$NON-NLS-1$
	}

}
