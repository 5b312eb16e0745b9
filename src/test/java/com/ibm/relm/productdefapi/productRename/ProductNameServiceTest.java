/*
 * Checks the configure/productName service over HTTP. post sends a JSON body marked as an internal
 * call under the given user, and names reads the current terms back through a GET under a second
 * account. The rename test rewrites every default term and restores the defaults in a finally
 * block. The refusal test checks that a rejected post leaves the Product term unchanged.
 */
package com.ibm.relm.productdefapi.productRename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** GET|POST configure/productName. */
public class ProductNameServiceTest {

	private static Answer post(String user, JSONObject names) throws Exception {
		HttpPost post = new HttpPost(RunningHost.url("configure/productName"));
		post.setHeader("X-ibm-rmps-internal", "true");
		post.setEntity(new StringEntity(names.toString(), ContentType.APPLICATION_JSON));
		return RunningHost.send(post, user, user);
	}

	private static JSONObject names() throws Exception {
		// The GET runs under an account other than the posting one, and its body is parsed as a
		// JSON object of term names.
		return JSONObject.parse(new StringReader(RunningHost.get("configure/productName", "bob", "bob").body));
	}

	@Test
	public void anAdministratorRenamesTheProductTermAndRestoresTheDefault() throws Exception {
		JSONObject renamed = new JSONObject();
		// Both capitalisations are replaced in each default term, so "the Products" becomes "the
		// Vehicles" and "a product" becomes "a vehicle".
		for (Map.Entry<String, String> name : ProductNameUtil.getDefaultNames().entrySet()) {
			renamed.put(name.getKey(), name.getValue().replace("Product", "Vehicle").replace("product", "vehicle"));
		}
		renamed.put("isDefault", "false");
		try {
			assertEquals(200, post("admin", renamed).status);
			JSONObject names = names();
			assertEquals("false", names.get("isDefault"));
			assertEquals("the Vehicles", names.get("theProducts"));
			assertEquals("a vehicle", names.get("aproduct"));
		} finally {
			JSONObject restore = new JSONObject();
			// A body holding only isDefault=true restores the default terms, which the two reads
			// after the block confirm.
			restore.put("isDefault", "true");
			assertEquals(200, post("admin", restore).status);
		}
		assertEquals("true", names().get("isDefault"));
		assertEquals("the Products", names().get("theProducts"));
	}

	@Test
	public void missingTermsAndNonAdministratorsAreRefused() throws Exception {
		JSONObject incomplete = new JSONObject();
		incomplete.put("isDefault", "false");
		// Only one term is given, so the service answers 409 with a message that a term is
		// missing.
		incomplete.put("Product", "Vehicle");
		Answer missing = post("admin", incomplete);
		assertEquals(409, missing.status);
		assertTrue(missing.body, missing.body.contains("is missing"));

		// The same body from a non-administrator gets 500 with a message naming JazzAdmins, and
		// the Product term still reads as the default.
		Answer refused = post("alice", incomplete);
		assertEquals(500, refused.status);
		assertTrue(refused.body, refused.body.contains("JazzAdmins"));
		assertEquals("Product", names().get("Product"));
	}
}
