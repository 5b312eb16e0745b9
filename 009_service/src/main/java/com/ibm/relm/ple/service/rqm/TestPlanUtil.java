package com.ibm.relm.ple.service.rqm;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** QM test plan utilities */
public class TestPlanUtil {
	private static final Logger log = Logger.getLogger(TestPlanUtil.class);

	/**
	 * Check whether a test plan is baselined.
	 *
	 * @param testPlanUri
	 *            The test plan URL
	 * @param baselinedTestPlans
	 *            Map of RQM server urls to baselined test plan URIs
	 * @return <code>true</code> if the test plan is baselined
	 */
	public static boolean isBaselined(String testPlanUri, Map<String, Set<String>> baselinedTestPlans) {
		// Keys of the map must be in the form serverForTestPlan returns; an unknown server counts
		// as not baselined.
		String server = serverForTestPlan(testPlanUri);
		Set<String> baselineUris = baselinedTestPlans.get(server);
		return baselineUris == null ? false : baselineUris.contains(testPlanUri);
	}


	private static final Pattern RQM_SERVER = Pattern.compile("[a-z]+://[^:/]+(?::\\d+)?/[a-z0-9]+");

	/**
	 * Get the server <tt>context-url</tt> from a test plan URI. This url is <tt>scheme://host[:port]/context-root</tt>.
	 *
	 * @param testPlanUri Resolve the contextUrl
	 * @return The server URL, or the given URI if no context root is found
	 */
	public static String serverForTestPlan(String testPlanUri) {
		Matcher m = RQM_SERVER.matcher(testPlanUri);
		// find takes the first match anywhere in the string; a context root with uppercase letters
		// does not match, so the full URI is returned.
		if (m.find()) {
			return m.group();
		}
		log.warn("Unsure how to get the QM context root from the URL " + testPlanUri + '.');
		return testPlanUri;
	}
}
