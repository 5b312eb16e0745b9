/*
 * Checks how SetupWizardManager orders contributed steps, and how the wizard builds its base and
 * step URLs. For the ordering test, each extension contribution is a proxy IConfigurationElement,
 * and register is reached by reflection on a manager made through its private constructor. The URL
 * test reads the wizard's JSON as the administrator, optionally sending a Referer header.
 */
package com.ibm.relm.setup;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.eclipse.core.runtime.IConfigurationElement;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class SetupRulesTest {

	/** A contributed element of the setup wizard extension point with the name and the attributes (names and values in turn). */
	private static IConfigurationElement element(String name, String... attributes) {
		Map<String, String> values = new HashMap<String, String>();
		// Attributes are read as name-value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < attributes.length; i += 2) {
			values.put(attributes[i], attributes[i + 1]);
		}
		// getName returns the element name, getAttribute looks up its first argument, and every
		// other method returns null.
		return (IConfigurationElement) Proxy.newProxyInstance(SetupRulesTest.class.getClassLoader(), new Class<?>[] { IConfigurationElement.class },
				(proxy, method, arguments) -> "getName".equals(method.getName()) ? name : "getAttribute".equals(method.getName()) ? values.get(arguments[0]) : null);
	}

	private static Map<?, ?> wizard(String query, String referer) throws Exception {
		HttpGet get = new HttpGet(RunningHost.url("relmsetup" + query));
		if (referer != null) {
			get.setHeader("Referer", referer);
		}
		Answer answer = RunningHost.send(get, "admin", "admin");
		assertEquals(answer.body, 200, answer.status);
		return JSONObject.parse(new StringReader(answer.body));
	}

	@Test
	public void contributedStepsAreKeptInTheOrderTheyGiveAndOtherElementsAreSkipped() throws Exception {
		RunningHost.host();
		Constructor<SetupWizardManager> constructor = SetupWizardManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		SetupWizardManager manager = constructor.newInstance();
		Method register = SetupWizardManager.class.getDeclaredMethod("register", IConfigurationElement[].class);
		register.setAccessible(true);

		// The description element is skipped. The step late (order 25) and the step early (order
		// 5) are placed among the built-in steps by their order values, giving early, the two
		// finalize steps, late, then the sample step.
		register.invoke(manager, (Object) new IConfigurationElement[] { element("step", "id", "late", "order", "25"),
				element("description", "id", "note", "order", "1"), element("step", "id", "early", "order", "5") });
		List<String> ids = new ArrayList<String>();
		for (IWizardStep step : manager.getRegisteredSteps()) {
			ids.add(step.getStepId());
		}
		assertEquals(List.of("early", "relm.jafFinalizeSetupStep", "relm.finalizeSetupStep", "late", "relm.createSampleStep"), ids);
	}

	@Test
	public void aDebuggingWizardKeepsDebuggingAndTheExpressFilterListsTheStepUrls() throws Exception {
		String setup = RunningHost.url("relmsetup");
		assertEquals(setup + "?embed=true#", wizard("", null).get("baseSetupURL"));
		// A Referer that carries debug=true makes the base setup URL keep debug=true, placed
		// before embed=true.
		assertEquals(setup + "?debug=true&embed=true#", wizard("", "https://localhost/jts/setup?debug=true").get("baseSetupURL"));

		// Under the EXPRESS filter the second step carries its own URL and proxy set to false.
		Map<?, ?> step = (Map<?, ?>) ((List<?>) wizard("?filter=EXPRESS", null).get("steps")).get(1);
		assertEquals(setup + "?pageId=relm.finalizeSetupStep", step.get("url"));
		assertEquals(Boolean.FALSE, step.get("proxy"));
	}
}
