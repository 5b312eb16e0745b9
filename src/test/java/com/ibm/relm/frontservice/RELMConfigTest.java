/*
 * Checks RELMConfig, the configuration singleton of the running host. It tests that service URLs
 * gain only the query parameters asked for and that the static context binds once. It also tests
 * that saved properties reach the configuration properties service. Each test first calls
 * config(), which sends a request so the singleton exists before getInstance is read.
 */
package com.ibm.relm.frontservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import standin.host.RunningHost;

public class RELMConfigTest {

	/** The configuration of the running host, created by its first request. */
	private static RELMConfig config() throws Exception {
		// The response is ignored; only its side effect of creating the configuration matters.
		RunningHost.get("permissions", "alice", "alice");
		return RELMConfig.getInstance();
	}

	@Test
	public void serviceUrlsGetOnlyTheParametersAsked() throws Exception {
		RELMConfig config = config();
		String projectAreas = config.getProjectAreasServiceUrl();
		String member = RunningHost.host().getJtsUrl() + "/users/alice";

		// A null member with a false archive flag gives the bare URL with no query string at all.
		assertEquals(projectAreas, config.getProjectAreasServiceUrl(null, false));
		assertEquals(projectAreas + "?includeArchived=true", config.getProjectAreasServiceUrl(true));
		// Parameters come member first, then the archive flag, joined with & after one ?. The
		// member URL is form-encoded, so its colon and slashes appear escaped.
		assertEquals(projectAreas + "?hasMember=" + URLEncoder.encode(member, "UTF-8") + "&includeArchived=true", config.getProjectAreasServiceUrl(member, true));
		// The boolean picks the parameter name, history.q when true and q when false, each left
		// with an empty value for the caller to append.
		assertEquals(config.getBaseSearchServiceUrl() + "?history.q=", config.getSearchServiceUrl(true));
		assertEquals(config.getBaseSearchServiceUrl() + "?q=", config.getSearchServiceUrl(false));
		// The two banner URLs differ only in the displayBanner value.
		assertEquals(config.getManageProjectAreasUrl(true).replace("?displayBanner=true", "?displayBanner=false"), config.getManageProjectAreasUrl(false));
		// A pair with a null value is written as its name alone with no equals sign, as "flag"
		// shows. Pairs keep their list order.
		assertEquals(config.getPublicRootUrl() + "/service/com.example.IService?id=1&flag",
				config.internalGetServiceUrl("com.example.IService", Arrays.<NameValuePair>asList(new BasicNameValuePair("id", "1"), new BasicNameValuePair("flag", null))));
		assertEquals(new File(config.getApplicationContext().getAppContextConfigDir(), "contents").getAbsolutePath(), config.getRELMContentsPackageFolderPath());
	}

	@Test
	public void theContextIsBoundOnceAndRegistrationFollowsNoInstance() throws Exception {
		RELMConfig config = config();
		// Binding the context the config already holds again succeeds; only a different context is
		// refused afterwards.
		RELMConfig.bindStaticContext(config.getApplicationContext());
		// A proxy whose every method returns null, used only as a context distinct from the bound
		// one.
		IAppStaticContext other = (IAppStaticContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAppStaticContext.class }, (proxy, method, arguments) -> null);
		try {
			RELMConfig.bindStaticContext(other);
			fail("a second context was bound");
		} catch (IllegalStateException expected) {
		}
		try {
			// Registration properties may not be saved once the application is configured, which
			// the earlier request ensured.
			RELMConfig.saveRegistrationProperties(new Properties());
			fail("registration saved over a configured application");
		} catch (IllegalStateException expected) {
		}
		try {
			RELMConfig.getService(Runnable.class);
			fail("a service that is not registered was found");
		} catch (RmpsRuntimeException expected) {
		}
	}

	private static Map<String, String> properties() throws Exception {
		// ensureUpToDate runs before each read so the map reflects the properties just saved.
		ConfigUtil.getConfigurationPropertiesService().ensureUpToDate();
		return ConfigUtil.getConfigurationPropertiesService().getAllProperties();
	}

	@Test
	public void savedPropertiesAreAddedReplacedAndRemoved() throws Exception {
		config();
		// nanoTime gives a key unique to this run, so values left by an earlier run cannot satisfy
		// the assertions.
		String key = "com.ibm.relm.test.RELMConfigTest." + System.nanoTime();

		RELMConfig.saveProperties(Collections.singletonMap(key, "1"));
		assertEquals("1", properties().get(key));
		// Saving an unchanged value must be accepted, and the next save with a new value replaces
		// the old one.
		RELMConfig.saveProperties(Collections.singletonMap(key, "1"));
		RELMConfig.saveProperties(Collections.singletonMap(key, "2"));
		assertEquals("2", properties().get(key));
		// A null value removes the key. Removing it again when it is already absent must not
		// throw.
		RELMConfig.saveProperties(Collections.<String, String>singletonMap(key, null));
		assertFalse(properties().containsKey(key));
		RELMConfig.saveProperties(Collections.<String, String>singletonMap(key, null));
	}
}
