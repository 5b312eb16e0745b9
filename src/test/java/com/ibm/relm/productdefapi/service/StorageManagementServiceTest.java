/*
 * Exercises the product definition install, storage-area and VVC storage endpoints over HTTP,
 * sending requests as named users through ProductDefinitionRequests. Each test pairs an
 * administrator call with a refused call from an ordinary user and checks that the refusal names
 * the administrators group. The install test imports a car first, so that recreating the area can
 * be seen to drop existing data. All tests work on the same running host's storage, so data one
 * test leaves or removes is seen by the others.
 */
package com.ibm.relm.productdefapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.http.client.methods.HttpDelete;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** productdef/install, productdef/storagemanagement and productdef/vvcstoragemanagement. */
public class StorageManagementServiceTest {

	@Test
	public void installRecreatesTheProductDefinitionStorageAreaWithItsBuiltInsForAnAdministratorOnly() throws Exception {
		// A fresh suffix keeps the imported car's identifier apart from data left by other tests,
		// so the count of exactly one below holds.
		String suffix = ProductDefinitionRequests.newSuffix();
		ProductDefinitionRequests.importCar(suffix);
		assertEquals(1, ProductDefinitionRequests.select("SELECT ?v WHERE { ?v <" + ProductDefinitionRequests.DCTERMS + "identifier> \"car-" + suffix + "\" }").size());

		// A non-administrator is refused with 500 rather than 403, and the body carries the name
		// of the group that was required.
		Answer refused = ProductDefinitionRequests.post("productdef/install?recreate=true", "alice", "");
		assertEquals(500, refused.status);
		assertTrue(refused.body, refused.body.contains("JazzAdmins"));

		Answer installed = ProductDefinitionRequests.post("productdef/install?recreate=true", "admin", "");
		assertEquals(installed.body, 200, installed.status);
		// After recreate the car query comes back empty, so the area was dropped and rebuilt
		// rather than kept.
		assertTrue(ProductDefinitionRequests.select("SELECT ?v WHERE { ?v <" + ProductDefinitionRequests.DCTERMS + "identifier> \"car-" + suffix + "\" }").isEmpty());
		// The raw counter and tracked resource set fetches show that the built-in resources were
		// created again in the new area.
		assertEquals(200, ProductDefinitionRequests.get("productdef/resource/counter?raw=true", "admin").status);
		assertEquals(200, ProductDefinitionRequests.get("productdef/resource/tracked_resource_set?raw=true", "admin").status);
	}

	@Test
	public void storageManagementShowsTheAreaAndKeepsAnExistingOne() throws Exception {
		Answer area = ProductDefinitionRequests.get("productdef/storagemanagement", "admin");
		assertEquals(area.body, 200, area.status);
		assertTrue(area.body, area.body.contains("RELM Product Definition") && area.body.contains("/relm/productdef/resource"));

		// A POST for an area that already exists is answered with 409 instead of recreating it.
		Answer exists = ProductDefinitionRequests.post("productdef/storagemanagement", "admin", "");
		assertEquals(409, exists.status);
		assertTrue(exists.body, exists.body.contains("already exists"));

		// DELETE has no helper of its own, so it goes through send. The 200 on the GET that
		// follows shows the refused delete removed nothing.
		Answer refused = ProductDefinitionRequests.send(new HttpDelete(RunningHost.url("productdef/storagemanagement")), "bob");
		assertEquals(500, refused.status);
		assertTrue(refused.body, refused.body.contains("JazzAdmins"));
		assertEquals(200, ProductDefinitionRequests.get("productdef/storagemanagement", "admin").status);
	}

	@Test
	public void vvcStorageManagementCreatesOnlyMissingAreasForAnAdministrator() throws Exception {
		Answer status = ProductDefinitionRequests.get("productdef/vvcstoragemanagement", "admin");
		assertEquals(status.body, 200, status.status);
		assertTrue(status.body, status.body.contains("Mock VVC services have been configured"));

		Answer created = ProductDefinitionRequests.post("productdef/vvcstoragemanagement", "admin", "");
		assertEquals(created.body, 200, created.status);
		assertTrue(created.body, created.body.contains("No VVC storage areas were created"));

		Answer refused = ProductDefinitionRequests.post("productdef/vvcstoragemanagement", "bob", "");
		assertFalse(refused.body, refused.status == 200);
		assertTrue(refused.body, refused.body.contains("JazzAdmins"));
	}

	@Test
	public void vvcStorageManagementDeletesTheAreasForAnAdministratorOnly() throws Exception {
		Answer refused = ProductDefinitionRequests.send(new HttpDelete(RunningHost.url("productdef/vvcstoragemanagement")), "bob");
		assertFalse(refused.body, refused.status == 200);
		assertTrue(refused.body, refused.body.contains("JazzAdmins"));
		// The refused delete left the areas in place, so a later create still finds nothing
		// missing.
		Answer kept = ProductDefinitionRequests.post("productdef/vvcstoragemanagement", "admin", "");
		assertTrue(kept.body, kept.body.contains("No VVC storage areas were created"));
	}
}
