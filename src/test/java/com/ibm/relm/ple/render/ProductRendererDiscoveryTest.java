package com.ibm.relm.ple.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.Test;

import standin.host.RunningHost;

/** The product renderers that the bundles contribute are found by the media type they render. */
public class ProductRendererDiscoveryTest {

	@Test
	public void renderersAreFoundUnderTheMediaTypeTheyRender() throws Exception {
		RunningHost.host();
		Map<String, IProductRenderer> renderers = ProductRendererDiscovery.getProductRenderers();
		assertEquals(2, renderers.size());
		for (Map.Entry<String, IProductRenderer> renderer : renderers.entrySet()) {
			assertEquals(renderer.getKey(), renderer.getValue().getAcceptType());
		}
		assertNotNull(renderers.get("text/html"));
	}
}
