/*
 * Checks the properties job. Asking for shortName and iconUri of the sample product answers its
 * title and a URL of the service's image job. Fetching that URL as bob gives a PNG.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.answer;
import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.encoded;
import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.sample;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

import standin.host.RunningHost;

public class RELMInfoServiceProviderTest {

	@Test
	public void requestedPropertiesOfAnElementPointAtItsImage() throws Exception {
		String product = sample().get("product");
		// The answer maps each requested URI to a list of property maps, of which the first is
		// used.
		Map<String, List<Map<String, String>>> answer = answer("properties?property=shortName&property=iconUri&uri=" + encoded(product));
		Map<String, String> properties = answer.get(product).get(0);

		assertEquals(answer.toString(), Map.of("shortName", "Electric car", "iconUri",
				RunningHost.url("impactanalysis/image?icon=" + encoded(product))), properties);
		RunningHost.Answer image = RunningHost.send(new HttpGet(properties.get("iconUri")), "bob", "bob");
		// The icon URL must be fetchable with a 200 status.
		assertEquals(200, image.status);
		assertEquals("image/png", image.header("Content-Type"));
	}
}
