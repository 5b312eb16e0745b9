/*
 * Reads two rename services as JSON. On the running host the rename status reports initialized
 * with no mappings. The verification URL service returns the application's own URL as the fronting
 * home URL.
 */
package com.ibm.relm.serverrename;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class ServerRenameStatusServiceTest {

	@Test
	public void renameStatusComesFromTheMappingServiceAndVerificationUrlIsTheFrontSide() throws Exception {
		Answer status = RunningHost.get("service/com.ibm.team.jfs.app.util.renamestatus.BaseServerRenameStatusService", "admin", "admin");
		assertEquals(status.body, 200, status.status);
		JSONObject json = JSONObject.parse(new StringReader(status.body));
		// Comparing with Boolean.TRUE and Boolean.FALSE requires the parser to yield Boolean
		// values, not strings.
		assertEquals(Boolean.TRUE, json.get("initialized"));
		assertEquals(Boolean.FALSE, json.get("hasMappings"));

		Answer url = RunningHost.get("service/com.ibm.team.jfs.app.util.renameurlprovider.BaseRenameVerificationURLProviderService", "admin", "admin");
		assertEquals(url.body, 200, url.status);
		assertEquals(RunningHost.host().getApplicationUrl(), JSONObject.parse(new StringReader(url.body)).get("frontingAppHomeUrl"));
	}
}
