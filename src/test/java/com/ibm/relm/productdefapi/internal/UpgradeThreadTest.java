/*
 * Checks the built-in upgrade's step report through UpgradeThread.getUpgradeInfo, and runs one
 * item-upgrade step directly. Each test runs inside an API operation. startOperation opens it
 * under the administrator's HTTP context, and endOperation finalizes it and then clears the thread
 * context. The second test writes step state into the built-in upgrade resource, then marks the
 * upgrade complete in a finally block, so later tests see a finished upgrade. The third test
 * builds an item whose extra branch makes the step throw, removes that branch and runs the step
 * again, checking the mapping count after each run.
 */
package com.ibm.relm.productdefapi.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.relm.ple.service.Products;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.UpgradeInfo;
import com.ibm.relm.productdefapi.UpgradeStatus;
import com.ibm.relm.productdefapi.UpgradeStepInfo;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;

/** The upgrade reports its registered steps in the order they run, and an overall status derived from theirs. */
public class UpgradeThreadTest {

	@Before
	public void startOperation() throws Exception {
		RunningHost.host();
		// The thread gets a fresh BasicHttpContext whose parent is the admin context, so
		// attributes set during a test land in the child and the admin context itself is left
		// alone.
		ThreadContext.set(new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext()));
		ProductDefinitionUtils.startApiOperation(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeThreadTest", null);
	}

	@After
	public void endOperation() {
		// The operation is finalized while the thread context is still set, and only then is the
		// context cleared, so the next test starts with none.
		ProductDefinitionUtils.finalizeApiOperation();
		ThreadContext.set(null);
	}

	@Test
	public void theWaitsComeFirstAndTheTrackedResourceSetBaseLast() throws Exception {
		List<String> identifiers = new ArrayList<String>();
		// Identifiers are collected in the order getUpgradeStepInfos reports them, and are
		// compared with the identifiers of fresh step instances rather than with literal strings.
		for (UpgradeStepInfo step : UpgradeThread.getUpgradeInfo().getUpgradeStepInfos()) {
			identifiers.add(step.getIdentifier());
		}
		assertEquals(new UpgradeStepWaitForJtsIndexer().getIdentifier(), identifiers.get(0));
		assertEquals(new UpgradeStepWaitForVvcToBeAvailable().getIdentifier(), identifiers.get(1));
		assertEquals(new UpgradeStepCreateTrsBase().getIdentifier(), identifiers.get(identifiers.size() - 1));
		// If the set is as large as the list, no identifier repeats; for example, 12 steps with
		// one identifier used twice would give a set of 11.
		assertEquals(identifiers.size(), new HashSet<String>(identifiers).size());
	}

	@Test
	public void aStepLeftInProgressWithoutTheThreadCountsAsFailed() throws Exception {
		// The tracked-resource-set-base step is the last one reported, as the first test checks,
		// so it is the one marked as left in progress.
		String last = new UpgradeStepCreateTrsBase().getIdentifier();
		UpgradeResource upgrade = UpgradeResource.getBuiltInUpgradeResource();
		try {
			upgrade.saveUpgradeStepInfo(new UpgradeStepInfo(last, UpgradeStatus.IN_PROGRESS, new Date(), null));
			// updateResource stores the changed upgrade resource before getUpgradeInfo reads the
			// state back.
			ResourceUtils.updateResource(upgrade);
			UpgradeInfo interrupted = UpgradeThread.getUpgradeInfo();
			// A saved IN_PROGRESS state is reported as COMPLETED_WITH_ERROR, both for that step
			// and for the whole upgrade, while the first step still reads COMPLETED_SUCCESSFULLY.
			assertEquals(UpgradeStatus.COMPLETED_WITH_ERROR, interrupted.getStatus());
			List<UpgradeStepInfo> steps = interrupted.getUpgradeStepInfos();
			assertEquals(UpgradeStatus.COMPLETED_WITH_ERROR, steps.get(steps.size() - 1).getStatus());
			assertEquals(UpgradeStatus.COMPLETED_SUCCESSFULLY, steps.get(0).getStatus());

			// Once every step is reset to NOT_STARTED and stored, the overall status reads
			// NOT_STARTED too.
			upgrade.resetAllStepInfosToNotStarted();
			ResourceUtils.updateResource(upgrade);
			assertEquals(UpgradeStatus.NOT_STARTED, UpgradeThread.getUpgradeInfo().getStatus());
		} finally {
			// This runs even when an assertion above fails. The resource is then marked complete
			// as on a new install, and the check after the block confirms that it reads back as
			// COMPLETED_SUCCESSFULLY.
			UpgradeThread.setUpgradeStatusCompleteForNewInstall();
		}
		assertEquals(UpgradeStatus.COMPLETED_SUCCESSFULLY, UpgradeThread.getUpgradeInfo().getStatus());
	}

	@Test
	public void anItemUpgradeRunAgainAfterAFailureMapsEachVersionOnce() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Tricycle");
		Products.createItem(admin, product, "Saddle", "[]");
		// The item is the first child of the product tree, and its conceptUri gives the item URI
		// that every later read and query uses.
		JSONObject saddle = (JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(0);
		Uri itemUri = new Uri((String) saddle.get("conceptUri"));

		// An item from before 5.0: its branch names an owner value, and a later branch's tip is not found.
		InternalItemResource item = ResourceUtils.getResource(itemUri, ItemResource.class);
		Branch branch = item.getBranches().iterator().next();
		// The owner value is attached to the relative URI of the item's existing branch.
		item.addStatement(branch.getRelativeBranchUri().asResource(), RdfConstants.PD_EXT_OWNER_VVC_ENUMERATION_VALUE.asProperty(),
				new Uri("http://example.org/owner").asResource());
		// The second branch is relative to the item. It is dated one day (86,400,000 ms) after the
		// current time, and its tip is set to the existing branch's tip version URI.
		Uri laterBranchUri = new Uri("#branch_later");
		item.addStatementForObjectUri(RdfConstants.PD_EXT_BRANCH, laterBranchUri);
		item.addStatement(laterBranchUri.asResource(), RdfConstants.DCTERMS_CREATED.asProperty(),
				ModelUtils.createTypedLiteralFromDate(new Date(System.currentTimeMillis() + 86400000L)));
		new Branch(item, laterBranchUri).setTipItemVersion(branch.getTipItemVersionUri());
		ResourceUtils.updateResource(item);
		// This is the mapping count before any upgrade run, the baseline for both later checks.
		int mappings = mappingsFor(itemUri);

		UpgradeStepItemsAndItemVersions step = new UpgradeStepItemsAndItemVersions();
		try {
			// The step must throw ProductDefinitionException here; fail() is reached only if it
			// returns normally.
			step.performUpgrade();
			fail();
		} catch (ProductDefinitionException expected) {
		}
		// The HTTP client is set back to the admin client after each performUpgrade call, before
		// mappings are queried.
		ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
		// The failed run has still added one mapping.
		assertEquals(mappings + 1, mappingsFor(itemUri));

		item = ResourceUtils.getResource(itemUri, ItemResource.class);
		// The branch is removed by its absolute URI, the item URI followed by #branch_later.
		item.removeBranch(new Uri(itemUri.asUriString() + laterBranchUri.asUriString()));
		ResourceUtils.updateResource(item);
		step.performUpgrade();
		ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
		// The second run succeeds and the count is still baseline plus one, so the mapping from
		// the failed run is not added a second time.
		assertEquals(mappings + 1, mappingsFor(itemUri));
	}

	/**
	 * Counts the rows of the VVC_MAPPINGS_FOR_CONCEPT query with concept bound to the given URI
	 * and ?mapping left as a query variable.
	 */
	private static int mappingsFor(Uri conceptUri) throws Exception {
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("concept", conceptUri);
		arguments.put("mapping", new SparqlVariable("mapping"));
		return ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.VVC_MAPPINGS_FOR_CONCEPT, arguments).size();
	}
}
