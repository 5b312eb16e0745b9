/*
 * Builds RtcStream objects in memory from baselines made by the baseline helper. One test renders
 * a stream through LoadRulesGenerator with the default_load_rules.stg template and checks the XML
 * escaping. The other checks throwIfMultipleBaselinesForSingleComponent and which baselines the
 * stream keeps.
 */
package com.ibm.relm.ple.service.rtc.loadrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.ple.service.rtc.RtcComponentBaseline;
import com.ibm.relm.ple.service.rtc.RtcStream;

import org.junit.Test;

import standin.host.RunningHost;

/** Load rules are generated from a stream's direct baselines; a component with two baselines is refused first. */
public class LoadRulesGeneratorTest {

	/**
	 * Ids are the names plus "-id", e.g. baseline("Pads", "Pads <1.0>", ...) has baselineItemId
	 * "Pads <1.0>-id".
	 */
	private static RtcComponentBaseline baseline(String component, String baseline, String path) {
		return new RtcComponentBaseline.Builder(component + "-id", component, baseline + "-id", baseline).setPathInProductTree(path).build();
	}

	@Test
	public void eachComponentBecomesOneEscapedLoadRule() {
		RtcStream stream = new RtcStream("stream-id", "Brakes & <Axles>");
		stream.addComponentBaseline(baseline("Pads", "Pads <1.0>", "Truck/Brakes"));
		stream.addComponentBaseline(baseline("Discs", "Discs 2", "Truck/Discs"));

		// The template is looked up next to the LoadRulesGenerator class.
		String xml = new LoadRulesGenerator(LoadRulesGenerator.class.getResource("default_load_rules.stg")).generate(stream);

		// &, < and > in stream and baseline names come out as &amp;, &lt; and &gt; inside
		// attributes.
		assertTrue(xml, xml.contains("<stream name=\"Brakes &amp; &lt;Axles&gt;\" itemId=\"stream-id\">"));
		assertTrue(xml, xml.contains("<component name=\"Pads\" itemId=\"Pads-id\" baselineName=\"Pads &lt;1.0&gt;\" baselineItemId=\"Pads &lt;1.0&gt;-id\" path=\"Truck/Brakes\"/>"));
		assertTrue(xml, xml.contains("<component name=\"Discs\" itemId=\"Discs-id\" baselineName=\"Discs 2\" baselineItemId=\"Discs 2-id\" path=\"Truck/Discs\"/>"));
	}

	@Test
	public void aComponentWithTwoBaselinesIsRefusedAndOnlyItsFirstWouldLoad() throws Exception {
		RunningHost.host();
		RtcStream stream = new RtcStream("stream-id", "Brakes");
		stream.addComponentBaseline(baseline("Pads", "Pads 1", null));
		stream.addComponentBaseline(baseline("Discs", "Discs 1", null));
		// Two baselines of two different components pass without an exception.
		stream.throwIfMultipleBaselinesForSingleComponent();
		stream.addComponentBaseline(baseline("Pads", "Pads <2>", null));
		try {
			stream.throwIfMultipleBaselinesForSingleComponent();
			fail();
		} catch (MessageBoxException e) {
			// The explanation lists both Pads baselines as HTML list items with the baseline icon,
			// escaping "<2>", and leaves out Discs, which has only one baseline.
			assertTrue(e.getExplanation(), e.getExplanation().contains("Pads 1</li><li><img class=\"ple-icon ple-icon-baseline\" src=\""));
			assertTrue(e.getExplanation(), e.getExplanation().contains("Pads &lt;2&gt;</li>"));
			assertFalse(e.getExplanation(), e.getExplanation().contains("Discs"));
		}
		// After the refusal the stream still has two direct baselines and Pads is still on "Pads
		// 1", so a later baseline of the same component does not replace the first; an equal,
		// freshly built baseline is found by contains.
		assertEquals(2, stream.getDirectBaselines().size());
		assertTrue(stream.getDirectBaselines().contains(baseline("Pads", "Pads 1", null)));
	}
}
