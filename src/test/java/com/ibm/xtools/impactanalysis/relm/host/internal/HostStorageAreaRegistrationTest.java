/*
 * Registers one public and one private storage area through HostStorageAreaManager, runs
 * RELMStorageAreaManager's initialization, and reads both back with
 * RHStorageAreaManagerTest.declaration. It checks that the indexer kind and history flag given at
 * registration reach the storage service. It also checks that the public area gets a front side
 * URL and the private one does not.
 */
package com.ibm.xtools.impactanalysis.relm.host.internal;

import static com.ibm.xtools.impactanalysis.common.frontservice.RHStorageAreaManagerTest.declaration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.xtools.impactanalysis.hostintegration.IndexerKind;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import standin.host.RunningHost;

public class HostStorageAreaRegistrationTest {

	@Test
	public void areasRegisteredThroughTheHostKeepTheirIndexerAndVisibility() throws Exception {
		RunningHost.host();
		String publicArea = "hostpublic" + UUID.randomUUID().toString().substring(0, 8);
		String privateArea = "hostprivate" + UUID.randomUUID().toString().substring(0, 8);
		HostStorageAreaManager manager = new HostStorageAreaManager();

		// The flag true is stored as historyMode "single", as the assertion on the shared area
		// shows.
		manager.registerPublicStorageArea("Host public", publicArea, true, IndexerKind.all);
		manager.registerPrivateStorageArea("Host private", privateArea, false, IndexerKind.text);
		RELMStorageAreaManager.enableInitialize();
		// The declarations are read only after initialize has run.
		RELMStorageAreaManager.initialize();

		// getStorageAreaId gives the id the storage service holds the area under, so the prefix
		// rule is not repeated here.
		Map<String, String> shared = declaration(manager.getStorageAreaId(publicArea));
		assertEquals("all", shared.get("indexer"));
		assertEquals("single", shared.get("historyMode"));
		assertEquals(RunningHost.host().getApplicationUrl() + "/" + publicArea, shared.get("frontsideURL"));
		Map<String, String> own = declaration(manager.getStorageAreaId(privateArea));
		assertEquals("Host private", own.get("label"));
		assertEquals("text", own.get("indexer"));
		// The whole declaration is the failure message if a frontsideURL appears.
		assertFalse(own.toString(), own.containsKey("frontsideURL"));
	}
}
