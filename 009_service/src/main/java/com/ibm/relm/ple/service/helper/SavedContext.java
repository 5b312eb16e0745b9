package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.ProcessSecurityData;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.profile.Profiler;
import com.ibm.team.jfs.app.ThreadContext;

import java.util.Locale;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/*
 * Captures the creating thread's HTTP context, security data, locale and profiler so that
 * they can be restored in another thread by calling use().
 */
public class SavedContext {
	
	/**
	 * Fields are captured on the constructing thread. The HTTP context is wrapped as the parent of
	 * a new BasicHttpContext rather than shared directly.
	 */
	private final HttpContext httpContext = new BasicHttpContext(ThreadContext.get());
	private final ProcessSecurityData securityData = SecurityContext.get();
	private final Locale locale = LocaleContext.getFromThreadLocal();
	private final Profiler profiler = Profiler.get();
	
	public void use() {
		// Each use() gets a fresh child context, so attributes set by one thread do not reach the
		// saved context or other threads. Security data, locale and profiler are shared
		// references.
		ThreadContext.set(new BasicHttpContext(httpContext));
		SecurityContext.set(securityData);
		LocaleContext.set(locale);
		Profiler.set(profiler);
	}
}
