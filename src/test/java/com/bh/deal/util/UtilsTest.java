/*
 * Checks Utils' e-mail check and request signing against the server, and that NetWorkUtil.doGet
 * returns null when a reply is not JSON, is a 404 or cannot be fetched.
 */
package com.bh.deal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bh.deal.activity.AppTestCase;

import org.junit.Test;

public class UtilsTest extends AppTestCase {

	/** Jobs 13, 14 and the signed calls rest on: the e-mail check, a stable signature over the whole query that the server checks, doGet's null on failure. */
	@Test
	public void emailCheckSignatureAndFailedRequests() throws Exception {
		assertTrue(Utils.checkEmail("first.last+tag@mail.deals.example"));
		for (String bad : new String[] {"demo", "demo@deals", "@deals.example", "demo@@deals.example", "de mo@deals.example"}) {
			assertFalse(bad, Utils.checkEmail(bad));
		}

		// The query includes the log info, so the signature covers the whole query that is sent.
		String login = StringConstants.API_HEAD + "/api/login?user_login=demo%40deals.example&password=secret1" + Utils.addLogInfo();
		String signed = Utils.createSignature(login);
		assertEquals(signed, Utils.createSignature(login));
		String other = Utils.createSignature(login.replace("secret1", "secret2"));
		// Only the &sign= tails are compared, since the queries differ anyway by their password.
		assertNotEquals(signed.substring(signed.indexOf("&sign=")), other.substring(other.indexOf("&sign=")));
		assertEquals("1", NetWorkUtil.doGet(signed).getJSONObject("user").getString("user_id"));
		// Putting secret1 back into a query signed for secret2 leaves a sign that no longer
		// matches, so the reply holds no user.
		assertFalse(NetWorkUtil.doGet(other.replace("secret2", "secret1")).has("user"));

		assertNull(NetWorkUtil.doGet(StringConstants.API_HEAD + "/forgot?v=t")); // a page, not JSON
		assertNull(NetWorkUtil.doGet(StringConstants.API_HEAD + "/api/none")); // 404
		// cutServer is undone in finally so that later tests keep a working server.
		cutServer();
		try {
			assertNull(NetWorkUtil.doGet(signed));
		} finally {
			useServer(server);
		}
	}
}
