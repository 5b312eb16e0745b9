package com.ibm.relm.frontservice;

import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.exceptions.JfsCommonException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.osgi.util.NLS;

/**
 *
 * A facade over the log4j logging framework; all method invocations of this
 * class are delegated to a log4j logger.
 *
 */
public class RmpsLog
{

	/**
	 * Get an instance of RmpsLog based on the specified Class as defined by
	 * log4j.
	 *
	 * @param clazz
	 *            used to indicate a category defined by log4j.
	 * @return an instance of RmpsLog based on the category as defined by log4j
	 *         with the specified clazz.
	 */
	public static RmpsLog getLog(final Class<?> clazz)
	{
		// Each call returns a new wrapper. log4j hands back the same underlying logger for the
		// same category.
		return new RmpsLog(clazz);
	}

	/**
	 * Get an instance of RmpsLog based on the specified importantName as defined
	 * by log4j.
	 *
	 * @param importantName
	 *            a name denoting a log4j category.
	 * @return an instance of RmpsLog based on the category as defined by log4j
	 *         with the specified importantName.
	 */
	public static RmpsLog getLog(final String importantName)
	{
		return new RmpsLog(importantName);
	}

	// the type of instantiated log4j logger based on the context
	private Logger logger = null;

	/**
	 * Constructor accepting a Class as defined by log4j.
	 *
	 * @param clazz
	 *            denoting a category as defined by log4j
	 */
	private RmpsLog(final Class<?> clazz)
	{
		this.logger = Logger.getLogger(clazz);
	}

	/**
	 * Constructor accepting a name as defined by log4j.
	 *
	 * @param importantName
	 *            a name denoting a category as defined by log4j.
	 */
	private RmpsLog(final String importantName)
	{
		this.logger = Logger.getLogger(importantName);
	}

	/**
	 * @see {@link org.apache.log4j.Logger#isTraceEnabled()}
	 */
	public boolean isTraceEnabled()
	{
		return this.logger.isTraceEnabled();
	}

	/**
	 * @see {@link org.apache.log4j.Category#trace(java.lang.Object)}
	 */
	public void trace(final String message)
	{
      this.logger.trace(message);
	}

	/**
	 * @see {@link org.apache.log4j.Category#isDebugEnabled()}
	 */
	public boolean isDebugEnabled()
	{
		return this.logger.isDebugEnabled();
	}
	/**
	 * @see {@link org.apache.log4j.Category#debug(java.lang.Object)}
	 */
	public void debug(final String message)
	{
      this.logger.debug(message);
	}

	private static String getStackTrace(Throwable t) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		t.printStackTrace(printWriter);
		return writer.toString();
	}

	/**
	 * Writes at ERROR level, but only when DEBUG is enabled. RmpsRuntimeException and JfsException
	 * are reported as RDF with the request string. A JfsException is cast to JfsCommonException to
	 * wrap it. Any other throwable is logged as a stack trace.
	 */
	public void debug(Throwable t, String requestString) {
		if (this.logger.isDebugEnabled() == true) {
			String report;
			if (t instanceof RmpsRuntimeException) {
				report = ((RmpsRuntimeException)t).reportRdf(requestString, null);
			} else if (t instanceof JfsException) {
				JfsException jfsException = (JfsException)t;
				report = new RmpsRuntimeException((JfsCommonException) jfsException).reportRdf(requestString, null);
			} else {
				report = getStackTrace(t);
			}
			this.logger.error(report);
		}
	}

	/**
	 * @see {@link org.apache.log4j.Category#isInfoEnabled()}
	 */
	public boolean isInfoEnabled()
	{
		return this.logger.isInfoEnabled();
	}

	/**
	 * @see {@link org.apache.log4j.Category#info(java.lang.Object)}
	 */
	public void info(final String message, final Object... bindings)
	{
		// The message is a pattern with bindings such as {0}. It is formatted only when the level
		// is enabled, so a disabled level costs no formatting.
		if (this.logger.isInfoEnabled()) {
			final String localizedMessage = NLS.bind(message, bindings);
			this.logger.info(localizedMessage);
		}
	}

	/**
	 * @see {@link org.apache.log4j.Category#isEnabledFor(org.apache.log4j.Priority)}
	 */
	public boolean isWarnEnabled()
	{
		return this.logger.isEnabledFor(Level.WARN);
	}

	/**
	 * @see {@link org.apache.log4j.Category#warn(java.lang.Object)}
	 */
	public void warn(final String message, final Object... bindings)
	{
		if (this.logger.isEnabledFor(Level.WARN)) {
			final String localizedMessage = NLS.bind(message, bindings);
			this.logger.warn(localizedMessage);
		}
	}

	/**
	 * @see {@link org.apache.log4j.Category#warn(java.lang.Object)}
	 */
	public void warn(final String message)
	{
		if (this.logger.isEnabledFor(Level.WARN)) {
			this.logger.warn(message);
		}
	}

	/**
	 * @see {@link org.apache.log4j.Category#isEnabledFor(org.apache.log4j.Priority)}
	 */
	public boolean isErrorEnabled()
	{
		return this.logger.isEnabledFor(Level.ERROR);
	}

	/**
	 * @see {@link org.apache.log4j.Category#error(java.lang.Object)}
	 */
	public void error(final String message, final Object... bindings)
	{
		if (this.logger.isEnabledFor(Level.ERROR)) {
			final String localizedMessage = NLS.bind(message, bindings);
			this.logger.error(localizedMessage);
		}
	}

	/**
	 * @see {@link org.apache.log4j.Category#error(java.lang.Object)}
	 */
	public void error(final String message)
	{
		// There is no level check here; log4j applies its own, and the message is logged as given,
		// without binding.
		this.logger.error(message);
	}

	/**
	 * @see {@link org.apache.log4j.Category#error(java.lang.Object)}
	 */
	public void error(Throwable t, String requestString) {
		if (this.logger.isEnabledFor(Level.ERROR)) {
			String report;
			if (t instanceof RmpsRuntimeException) {
				report = ((RmpsRuntimeException)t).reportRdf(requestString, null);
			} else if (t instanceof JfsException) {
				JfsException jfsException = (JfsException)t;
				report = new RmpsRuntimeException((JfsCommonException) jfsException).reportRdf(requestString, null);
			} else {
				report = getStackTrace(t);
			}
			this.logger.error(report);
		}
	}

}
