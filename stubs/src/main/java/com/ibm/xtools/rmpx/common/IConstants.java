// Stand-in for the platform's shared constants: error codes of RMPS services and the names of the JFS process XML elements.
package com.ibm.xtools.rmpx.common;

import javax.xml.namespace.QName;

public interface IConstants {

	String JFS_PROCESS_NAMESPACE = "http://jazz.net/xmlns/prod/jazz/process/0.6/"; //$NON-NLS-1$

	QName QN_PROCESS_MEMBER = new QName(JFS_PROCESS_NAMESPACE, "member"); //$NON-NLS-1$
	QName QN_PROCESS_USER_URL = new QName(JFS_PROCESS_NAMESPACE, "user-url"); //$NON-NLS-1$
	QName QN_PROCESS_URL = new QName(JFS_PROCESS_NAMESPACE, "url"); //$NON-NLS-1$
	QName QN_PROCESS_DESCRIPTION = new QName(JFS_PROCESS_NAMESPACE, "description"); //$NON-NLS-1$

	/** Codes that tell a client why an RMPS service refused a request. */
	enum RMPS_ERROR_CODES {
		UNKNOWN_SERVICE, INTERNAL_CALL_VIOLATION
	}
}
