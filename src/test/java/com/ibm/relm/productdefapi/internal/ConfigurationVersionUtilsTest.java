/*
 * Calls the product-definition API in-process against a freshly created product. Before each test
 * the product is created through a browser session, the thread's HTTP context is set from the
 * admin context, and the admin HTTP client is taken. The context is cleared after each test. The
 * tests cover refusing updates from stale copies, keeping baselines unchanged and undeletable, and
 * deleting an item version after a check-out.
 */
package com.ibm.relm.productdefapi.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.relm.ple.service.Products;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.host.BrowserSession;

/** Rules of the product-definition API on configuration versions, called in the server as the server's own scripts call it. */
public class ConfigurationVersionUtilsTest {

	private final ProductDefinitionApi api = ProductDefinitionApiFactory.getProductDefinitionApi();
	private HttpClient client;
	private Uri product;

	@Before
	public void createProductAndActAsServer() throws Exception {
		// Products.resource turns the new product id into its resource URI, which the tests load
		// as a ConfigurationVersionResource.
		product = new Uri(Products.resource(Products.create(new BrowserSession("admin"), "Bicycle")));
		// The context is set on this thread before any API call and reset to null in clearContext,
		// so it does not carry over to a later test on the same thread.
		ThreadContext.set(new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext()));
		client = ProductDefinitionUtils.getAdminHttpClient();
	}

	@After
	public void clearContext() {
		ThreadContext.set(null);
	}

	@Test
	public void anUpdateFromAStaleCopyIsRefusedAsChangedSinceViewed() throws Exception {
		// These are two separate reads of the same version. The first one is updated, which leaves
		// the second out of date.
		ConfigurationVersionResource first = api.getResource(client, product, ConfigurationVersionResource.class);
		ConfigurationVersionResource stale = api.getResource(client, product, ConfigurationVersionResource.class);
		first.setTitleString("Racing bicycle");
		api.updateConfigurationVersion(client, first, null);

		stale.setTitleString("Mountain bicycle");
		try {
			// The stale copy no longer matches the stored version. The refusal carries the
			// modified-since-viewed error first and the etag mismatch as its second error.
			api.updateConfigurationVersion(client, stale, null);
			fail();
		} catch (ProductDefinitionException e) {
			assertEquals(e.getMessage(), ErrorDefinition.CONFIGURATION_VERSION_HAS_BEEN_MODIFIED_SINCE_VIEWED, e.getFirstErrorDefinition());
			assertEquals(ErrorDefinition.MISMATCHING_ETAG, e.getErrors().get(1).getErrorDefinition());
		}
		// The refused update wrote nothing, so the title from the first update remains.
		assertEquals("Racing bicycle", api.getResource(client, product, ConfigurationVersionResource.class).getTitleString());
	}

	@Test
	public void aBaselineCanBeNeitherChangedNorDeleted() throws Exception {
		// createBaseline returns the URI of the new baseline, which is a separate version from the
		// product.
		Uri baseline = api.createBaseline(client, product, "First release");
		ConfigurationVersionResource frozen = api.getResource(client, baseline, ConfigurationVersionResource.class);
		frozen.setTitleString("Changed");
		try {
			api.updateConfigurationVersion(client, frozen, null);
			fail();
		} catch (ProductDefinitionException e) {
			assertEquals(e.getMessage(), ErrorDefinition.CONFIGURATION_VERSION_IS_IMMUTABLE_FOR_USER, e.getFirstErrorDefinition());
		}
		try {
			api.deleteConfigurationVersion(client, baseline);
			fail();
		} catch (ProductDefinitionException e) {
			assertEquals(e.getMessage(), ErrorDefinition.CANNOT_DELETE_BASELINE, e.getFirstErrorDefinition());
		}
		// The baseline still has the title the product had when the baseline was created.
		assertEquals("Bicycle", api.getResource(client, baseline, ConfigurationVersionResource.class).getTitleString());
		// The product can still be deleted, unlike its baseline.
		api.deleteConfigurationVersion(client, product);
	}

	@Test
	public void aProductUsedInACheckOutCanStillBeDeleted() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// The product id is the last path segment of its resource URI.
		String productId = product.asUriString().substring(product.asUriString().lastIndexOf('/') + 1);
		Products.createItem(admin, productId, "Wheel", "[]");
		// The only child in the product's tree is the Wheel item just created, and its uri is read
		// from the tree JSON.
		Uri wheel = new Uri((String) ((JSONObject) ((JSONArray) Products.tree(admin, productId).get("children")).get(0)).get("uri"));
		// The product is checked out first. The test passes as long as deleting the wheel then
		// throws nothing.
		api.checkOutConfigurationVersion(client, null, product, null, null);
		api.deleteItemVersion(client, wheel);
	}
}
