package com.ibm.xtools.relm.relmanalysisservices;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.util.Map;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;
import standin.impact.Example;

/** Runs the jobs of the impact analysis engine's front service (standin.impact.Example) on the sample product. */
final class ImpactJobs {

	private ImpactJobs() {
	}

	/** "product" -> URI of the sample product's configuration version, "range" -> URI of a requirement on it. */
	static Map<String, String> sample() throws Exception {
		return Example.storeSample(RunningHost.host().getApplicationUrl(), "admin", "admin", "relm-sample");
	}

	static String encoded(String uri) throws Exception {
		return URLEncoder.encode(uri, "UTF-8");
	}

	/** The JSON answer of the job (e.g. "locate?pattern=x") as bob, who only reads. */
	@SuppressWarnings("unchecked")
	static <T> T answer(String job) throws Exception {
		Answer answer = RunningHost.get("impactanalysis/" + job, "bob", "bob");
		assertEquals(answer.body, 200, answer.status);
		return (T) new ObjectMapper().readValue(answer.body, Object.class);
	}
}
