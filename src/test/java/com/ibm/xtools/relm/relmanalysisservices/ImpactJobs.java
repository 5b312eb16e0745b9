package com.ibm.xtools.relm.relmanalysisservices;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.relm.ple.service.Products;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;
import standin.impact.Example;

/** Runs the jobs of the impact analysis engine's front service (standin.impact.Example) on the README's sample product. */
final class ImpactJobs {

	private ImpactJobs() {
	}

	private static Map<String, String> sample;

	/**
	 * Stores, once, the README's sample: an "Electric car" with the parts "Engine" and "Battery pack", and a requirement
	 * of another tool implemented by it. "product" -> URI of its configuration version, "range" -> URI of the requirement.
	 */
	static synchronized Map<String, String> sample() throws Exception {
		if (sample == null) {
			BrowserSession admin = new BrowserSession("admin");
			String configVersion = Products.create(admin, "Electric car");
			for (String part : new String[] { "Engine", "Battery pack" }) {
				Products.createItem(admin, configVersion, part, "[]");
			}
			String product = Products.resource(configVersion);
			HttpPost post = new HttpPost(RunningHost.host().getJtsUrl() + "/storage/com.ibm.relm." + Example.SAMPLE_AREA);
			post.setHeader("Name", "range");
			post.setEntity(new StringEntity("@prefix dcterms: <http://purl.org/dc/terms/> . @prefix rm: <http://open-services.net/ns/rm#> . @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
					+ "<> a rm:Requirement ; dcterms:title \"Range\" ; dcterms:description \"Drives 300 km on one charge\" ; rm:implementedBy <" + product + "> .\n"
					+ "rm:Requirement rdfs:label \"Requirement\" . rm:implementedBy rdfs:label \"implemented by\" .", ContentType.create("text/turtle", "UTF-8")));
			assertEquals(201, RunningHost.send(post, "admin", "admin").status);
			sample = Map.of("product", product, "range", RunningHost.url(Example.SAMPLE_AREA + "/range"));
		}
		return sample;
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
