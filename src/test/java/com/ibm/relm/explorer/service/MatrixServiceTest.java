package com.ibm.relm.explorer.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.host.BrowserSession;

public class MatrixServiceTest {

	@Test
	public void matrixSettingsAreSeededStoredAndReset() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		assertEquals("[]", alice.get("relmui/matrix", null).body);

		String settings = "[{\"name\":\"Requirements by test\",\"relation\":\"dcterms:references\"}]";
		assertEquals(200, alice.send("PUT", "relmui/matrix", "text/javascript", settings).status);
		assertEquals(settings, alice.get("relmui/matrix", null).body);

		assertEquals("[]", alice.get("relmui/matrix?reset=true", null).body);
		assertEquals("[]", alice.get("relmui/matrix", null).body);
	}
}
