/*
 * Tests chat login against the test chat server, and the X-FACEBOOK-PLATFORM SASL mechanism on its
 * own. The first two tests save a session, call Initialize on the shared XMPPManager and read each
 * uid's presence. The third drives the mechanism through a connection whose sendPacket records
 * packets instead of sending them, so the auth and the challenge response can be decoded and
 * checked field by field.
 */
package com.dravetor.facebook.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;
import com.dravetor.facebook.Session;
import com.dravetor.facebook.friends.OnlinePresence;
import com.dravetor.stubs.ChatServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class XMPPManagerTest {

	@Before
	public void setUp() throws Exception {
		// Clears the statics, among them XMPPManager's instance, so GetInstance builds a fresh
		// manager.
		AppTests.setUpApp();
		ChatServer.start();
		Session.SetAppName("I'm Online");
	}

	@Test
	public void chatLogsInWithTheTokenAndAnswersWhichFriendsAreOnline() {
		AppTests.session("token-100", "100", "Dana Levi");
		XMPPManager chat = XMPPManager.GetInstance();
		chat.Initialize();
		assertTrue(chat.IsInitialized());
		assertEquals(OnlinePresence.Active, chat.GetOnlinePresence("101"));
		assertEquals(OnlinePresence.Active, chat.GetOnlinePresence("102"));
		assertEquals(OnlinePresence.Offline, chat.GetOnlinePresence("103"));
		String[] online = chat.GetOnlineFriendsUIDs();
		// The order of the UIDs is not fixed, so they are sorted before comparing.
		Arrays.sort(online);
		assertArrayEquals(new String[] { "101", "102" }, online);
	}

	@Test
	public void aRefusedTokenLeavesChatUninitializedWithEveryoneOffline() {
		// A token the chat server refuses, so the SASL login fails.
		AppTests.session("token-unknown", "100", "Dana Levi");
		XMPPManager chat = XMPPManager.GetInstance();
		chat.Initialize();
		assertFalse(chat.IsInitialized());
		assertEquals(OnlinePresence.Offline, chat.GetOnlinePresence("101"));
		assertEquals(0, chat.GetOnlineFriendsUIDs().length);

		// A later Initialize may retry.
		AppTests.session("token-100", "100", "Dana Levi");
		// The same instance logs in once a valid token is saved.
		chat.Initialize();
		assertTrue(chat.IsInitialized());
	}

	@Test
	public void theMechanismAnswersTheChallengeWithEveryFieldAndEchoesNonceAndMethod() throws Exception {
		List<Packet> sent = new ArrayList<Packet>();
		// Overriding sendPacket captures what the mechanism sends without opening a network
		// connection.
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("chat.facebook.com", 5222)) {
			@Override
			public void sendPacket(Packet packet) {
				sent.add(packet);
			}
		};
		SASLXFacebookPlatformMechanism mechanism = new SASLXFacebookPlatformMechanism(connection.getSASLAuthentication());
		mechanism.authenticate("app-id", "chat.facebook.com", "token/100");
		// The first packet is the auth element naming the mechanism.
		assertTrue(sent.get(0).toXML().contains("mechanism=\"X-FACEBOOK-PLATFORM\""));

		// A challenge with version, method and nonce; version is read but not echoed back.
		mechanism.challengeReceived(StringUtils.encodeBase64("version=1&method=auth.xmpp_login&nonce=8a6f2c"));
		String xml = sent.get(1).toXML();
		// The response's text sits between the first '>' and the last '<' of its XML, and is
		// Base64 of the URL-encoded answer.
		String answer = new String(StringUtils.decodeBase64(xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf('<'))), "UTF-8");
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : answer.split("&"))
			fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		assertEquals("auth.xmpp_login", fields.get("method"));
		assertEquals("8a6f2c", fields.get("nonce"));
		// The slash in the token is URL-encoded as %2F, so the field is checked in its encoded
		// form.
		assertEquals("token%2F100", fields.get("access_token"));
		assertEquals("app-id", fields.get("api_key"));
		// call_id is the current time in milliseconds, so only that it is all digits is checked.
		assertTrue(fields.get("call_id").matches("\\d+"));
		assertEquals("1.0", fields.get("v"));
	}
}
