package com.ibm.relm.productdefapi.internal;

import static org.junit.Assert.assertEquals;

import com.ibm.relm.productdefapi.UpgradeInfo;
import com.ibm.relm.productdefapi.UpgradeStatus;
import com.ibm.relm.productdefapi.UpgradeStepInfo;
import com.ibm.team.jfs.app.ThreadContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.host.RunningHost;

/** The upgrade reports its registered steps in the order they run, and an overall status derived from theirs. */
public class UpgradeThreadTest {

	@Before
	public void startOperation() throws Exception {
		RunningHost.host();
		ThreadContext.set(new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext()));
		ProductDefinitionUtils.startApiOperation(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeThreadTest", null);
	}

	@After
	public void endOperation() {
		ProductDefinitionUtils.finalizeApiOperation();
		ThreadContext.set(null);
	}

	@Test
	public void theWaitsComeFirstAndTheTrackedResourceSetBaseLast() throws Exception {
		List<String> identifiers = new ArrayList<String>();
		for (UpgradeStepInfo step : UpgradeThread.getUpgradeInfo().getUpgradeStepInfos()) {
			identifiers.add(step.getIdentifier());
		}
		assertEquals(new UpgradeStepWaitForJtsIndexer().getIdentifier(), identifiers.get(0));
		assertEquals(new UpgradeStepWaitForVvcToBeAvailable().getIdentifier(), identifiers.get(1));
		assertEquals(new UpgradeStepCreateTrsBase().getIdentifier(), identifiers.get(identifiers.size() - 1));
		assertEquals(identifiers.size(), new HashSet<String>(identifiers).size());
	}

	@Test
	public void aStepLeftInProgressWithoutTheThreadCountsAsFailed() throws Exception {
		String last = new UpgradeStepCreateTrsBase().getIdentifier();
		UpgradeResource upgrade = UpgradeResource.getBuiltInUpgradeResource();
		try {
			upgrade.saveUpgradeStepInfo(new UpgradeStepInfo(last, UpgradeStatus.IN_PROGRESS, new Date(), null));
			ResourceUtils.updateResource(upgrade);
			UpgradeInfo interrupted = UpgradeThread.getUpgradeInfo();
			assertEquals(UpgradeStatus.COMPLETED_WITH_ERROR, interrupted.getStatus());
			List<UpgradeStepInfo> steps = interrupted.getUpgradeStepInfos();
			assertEquals(UpgradeStatus.COMPLETED_WITH_ERROR, steps.get(steps.size() - 1).getStatus());
			assertEquals(UpgradeStatus.COMPLETED_SUCCESSFULLY, steps.get(0).getStatus());

			upgrade.resetAllStepInfosToNotStarted();
			ResourceUtils.updateResource(upgrade);
			assertEquals(UpgradeStatus.NOT_STARTED, UpgradeThread.getUpgradeInfo().getStatus());
		} finally {
			UpgradeThread.setUpgradeStatusCompleteForNewInstall();
		}
		assertEquals(UpgradeStatus.COMPLETED_SUCCESSFULLY, UpgradeThread.getUpgradeInfo().getStatus());
	}
}
