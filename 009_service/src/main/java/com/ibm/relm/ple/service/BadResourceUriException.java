/*
 * Passes its message-box type and summary straight to MessageBoxException.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;

public class BadResourceUriException extends MessageBoxException {

	public BadResourceUriException(Type type, String summary) {
		super(type, summary);
	}

}
