/*
 * Checks the elementtypes and linktypes jobs on the stored sample. Each answers types as uri and
 * label maps, including the product's and the requirement's, and sorts them by label ignoring
 * case.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.answer;
import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.sample;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RELMConfigDataServicesProviderTest {

	@Test
	public void elementTypesAndLinkTypesOfTheStoredDataAreListedByLabel() throws Exception {
		// The sample is stored if it is not yet, so the types below exist.
		sample();
		List<Map<String, String>> elementTypes = answer("elementtypes");
		List<Map<String, String>> linkTypes = answer("linktypes");

		// The configuration version type has no label and is named by the text after the last
		// slash of its URI, while the requirement type takes the sample's rdfs:label.
		assertTrue(elementTypes.toString(), elementTypes.contains(Map.of("uri", "http://jazz.net/ns/pd#ConfigurationVersion", "label", "pd#ConfigurationVersion")));
		assertTrue(elementTypes.toString(), elementTypes.contains(Map.of("uri", "http://open-services.net/ns/rm#Requirement", "label", "Requirement")));
		// hasPart is named after its URI's last segment, and implementedBy takes the sample's
		// rdfs:label "implemented by".
		assertTrue(linkTypes.toString(), linkTypes.contains(Map.of("uri", "http://purl.org/dc/terms/hasPart", "label", "hasPart")));
		assertTrue(linkTypes.toString(), linkTypes.contains(Map.of("uri", "http://open-services.net/ns/rm#implementedBy", "label", "implemented by")));
		for (List<Map<String, String>> types : List.of(elementTypes, linkTypes)) {
			// Each adjacent pair must be in order ignoring case, e.g. "hasPart" before
			// "implemented by".
			for (int i = 1; i < types.size(); i++) {
				assertTrue(types.toString(), types.get(i - 1).get("label").compareToIgnoreCase(types.get(i).get("label")) <= 0);
			}
		}
	}
}
