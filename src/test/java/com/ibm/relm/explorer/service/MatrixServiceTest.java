/*
 * Checks the matrix settings of a session's user. The first read gives an empty array, a PUT
 * stores a JSON array that is read back verbatim, and a read with reset=true returns the settings
 * to []. The second test saves with the ETag returned by a reset, sent through sendWithETag, and
 * expects the save to be accepted with 200.
 */
package com.ibm.relm.explorer.service;

import static com.ibm.relm.explorer.service.query.ExplorerRequests.sendWithETag;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class MatrixServiceTest {

	@Test
	public void matrixSettingsAreSeededStoredAndReset() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		assertEquals("[]", alice.get("relmui/matrix", null).body);

		String settings = "[{\"name\":\"Requirements by test\",\"relation\":\"dcterms:references\"}]";
		// Settings are sent as text/javascript and stored exactly as sent.
		assertEquals(200, alice.send("PUT", "relmui/matrix", "text/javascript", settings).status);
		assertEquals(settings, alice.get("relmui/matrix", null).body);

		assertEquals("[]", alice.get("relmui/matrix?reset=true", null).body);
		assertEquals("[]", alice.get("relmui/matrix", null).body);
	}

	@Test
	public void settingsSavedWithTheETagOfAResetAreKept() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		alice.get("relmui/matrix", null);
		// The ETag of the reset response is the version the save below is made against.
		String etag = alice.get("relmui/matrix?reset=true", null).header("ETag");
		String settings = "[{\"name\":\"Tests by requirement\",\"relation\":\"dcterms:references\"}]";

		Answer saved = sendWithETag("alice", "PUT", RunningHost.url("relmui/matrix"), etag, new StringEntity(settings, ContentType.create("text/javascript", StandardCharsets.UTF_8)));

		assertEquals(saved.body, 200, saved.status);
		assertEquals(settings, alice.get("relmui/matrix", null).body);
		// Resets again so the saved settings do not carry into other tests.
		alice.get("relmui/matrix?reset=true", null);
	}
}
