/*
 * Supplies the values the web client needs at startup, preferring the RELMConfig singleton
 * whenever getInstance returns non-null. The only shared state is fContextPath, and it is set only
 * by getDiscoveryServiceUrl. Without a config, getFrontsideUrl and getApplicationIconUrl depend on
 * that call having happened first, and return null before it.
 */
package com.ibm.relm.web.app.internal;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.web.app.internal.l10n.Messages;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.productregistry.ProductRegistry;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Locale;

import net.jazz.ajax.AbstractBootstrapProperties;

/**
 * Bootstrap properties of the RELM web application: auth token, discovery service URL, front side URL,
 * localized name and description, identifier, version and icon URL.
 * Values come from the RELM configuration when it is available, otherwise from the context path
 * last passed to {@link #getDiscoveryServiceUrl(String)}.
 */
public class BootstrapProperties extends AbstractBootstrapProperties {

	private static final String APPLICATION_ID = "http://jazz.net/application/relm"; //$NON-NLS-1$

	/**
	 * Holds the most recent context path passed to getDiscoveryServiceUrl; each call overwrites
	 * it.
	 */
	private String fContextPath = null;

	public BootstrapProperties() {

	}

	@Override
	public String getApplicationAuthToken() {
		RELMConfig config = RELMConfig.getInstance();
		if (config != null) {
			return config.getOAuthConsumerProperties().consumerKey;
		} else {
			return super.getApplicationAuthToken();
		}
	}

	public String getDiscoveryServiceUrl(String contextPath) {
		// The context path is stored before the service lookup, so it is kept even when the lookup
		// throws.
		fContextPath = contextPath;

		try {
			IServerDescriptionService service = (IServerDescriptionService) OsgiServicesManager.INSTANCE
					.getServiceByClass(IServerDescriptionService.class);
			return service.getJazzTeamServerDiscoveryService();
		} catch (TeamServiceRegistryException e) {
			// Registry failures are rethrown unchecked, so callers handle no checked exception.
			throw new RmpsRuntimeException(e);
		}
	}

	public String getFrontsideUrl() {
		RELMConfig config = RELMConfig.getInstance();
		if (config != null) {
			return config.getRelmFrontSideUrl();
		} else {
			return fContextPath;
		}

	}

	public String getApplicationName(Locale locale) {
		return Messages.getString(locale, "applicationName"); //$NON-NLS-1$
	}

	public String getApplicationDescription(Locale locale) {
		return Messages.getString(locale, "applicationDescription"); //$NON-NLS-1$
	}

	public String getApplicationIdentifier() {
		return APPLICATION_ID;
	}

	/**
	 * The locale is ignored; every locale gets the same registry version.
	 */
	public String getApplicationVersion(Locale locale) {
		return ProductRegistry.getApplicationVersion();
	}

	public String getApplicationIconUrl() {
		String contextPath;
		RELMConfig config = RELMConfig.getInstance();
		if (config != null) {
			contextPath = config.getRelmFrontSideUrl();
			// String.valueOf turns a null front side URL into "null", giving
			// "null/web/relm.app/graphics/DM_16.png" rather than throwing.
			return new StringBuilder(String.valueOf(contextPath)).append(
					"/web/relm.app/graphics/DM_16.png").toString(); //$NON-NLS-1$
		} else {
			contextPath = fContextPath;

			if (contextPath != null) {
				return new StringBuilder(contextPath).append(
						"/web/relm.app/graphics/DM_16.png").toString(); //$NON-NLS-1$
			}
		}

		// Reached only when there is no config and no context path has been recorded yet.
		return null;

	}
}
