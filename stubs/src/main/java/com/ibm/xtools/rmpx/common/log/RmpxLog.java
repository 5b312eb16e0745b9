// Stand-in for the platform's logger: hands every call on to a log4j logger of the given class.
package com.ibm.xtools.rmpx.common.log;

import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class RmpxLog {

	private final Logger logger;

	private RmpxLog(Logger logger) {
		this.logger = logger;
	}

	public static RmpxLog getLog(Class<?> clazz) {
		return new RmpxLog(Logger.getLogger(clazz));
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return logger.isEnabledFor(org.apache.log4j.Level.ERROR);
	}

	public void trace(String message) {
		logger.trace(message);
	}

	/** Logs the throwable at debug level; an RMPS exception is written as its RDF report. */
	public void debug(Throwable throwable, Object request) {
		if (!logger.isDebugEnabled()) {
			return;
		}
		String requestString = request == null ? null : String.valueOf(request);
		if (throwable instanceof RmpsRuntimeException) {
			logger.debug(((RmpsRuntimeException) throwable).reportRdf(requestString, null));
		} else if (throwable instanceof JfsException) {
			logger.debug(new RmpsRuntimeException(throwable).reportRdf(requestString, null));
		} else {
			logger.debug(requestString, throwable);
		}
	}

	public void error(String message) {
		logger.error(message);
	}

	/** Fills {0}, {1}, ... of the message with the arguments; a throwable argument is logged with its stack trace. */
	public void error(String message, Object[] arguments) {
		Throwable throwable = null;
		if (arguments != null) {
			for (Object argument : arguments) {
				if (argument instanceof Throwable) {
					throwable = (Throwable) argument;
				}
			}
		}
		String text = arguments == null || arguments.length == 0 ? message : MessageFormat.format(message, arguments);
		logger.error(text, throwable);
	}
}
