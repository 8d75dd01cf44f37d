/*
 * Tests of FriendsManager's async calls: each call reports an id, an ok flag and an extra value
 * through a callback that appends to a shared list, and the test runs the main looper until enough
 * results have arrived. A logged-in session is saved before each test.
 */
package com.dravetor.facebook.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;
import com.dravetor.facebook.definitions.FacebookAdapterError;
import com.dravetor.facebook.definitions.FacebookErrorTypes;
import com.dravetor.stubs.FacebookServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class FriendsManagerTest {
	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();
	private FacebookServer server;
	/**
	 * Each callback result as {ok, extra}, in the order they arrive.
	 */
	private final List<Object[]> results = new ArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		server = AppTests.setUpApp();
		AppTests.session("token-100", "100", "Dana Levi");
	}

	/**
	 * Waits up to ten seconds for at least count results, then returns the count-th, so await(2)
	 * gives the second one.
	 */
	private Object[] await(int count) throws InterruptedException {
		AppTests.await(() -> results.size() >= count);
		return results.get(count - 1);
	}

	@Test
	public void onlineFriendsAreFilteredByUidAndCarryTheirPresence() throws Exception {
		// Two candidates are asked about; the test expects only uid 102 back, with Idle presence.
		FriendsManager.GetOnlineFriends((id, ok, extra) -> results.add(new Object[] { ok, extra }),
				new FBFriend[] { new FBFriend("102"), new FBFriend("103") });
		Object[] result = await(1);
		assertTrue((Boolean) result[0]);
		@SuppressWarnings("unchecked")
		List<ChatFBFriend> friends = (List<ChatFBFriend>) result[1];
		assertEquals(1, friends.size());
		assertEquals("102", friends.get(0).GetUid());
		assertEquals(OnlinePresence.Idle, friends.get(0).GetOnlinePresence());
	}

	@Test
	public void aBadRowARefusedTokenAndAPendingRequestEachFail() throws Exception {
		JSONObject data = server.data();
		// Removes the name from the third user row so the reply can no longer be read as a friend
		// list; the edited data is then served from a temporary file.
		data.getJSONArray("users").getJSONObject(2).remove("name");
		File broken = tempFolder.newFile("facebook.json");
		Files.write(broken.toPath(), data.toString().getBytes("UTF-8"));
		server.setData(broken);

		// Two requests back to back: the second starts while the first is still pending, so it
		// fails first with ProcessingPendingRequest, and the first then fails with an FQL error
		// from the broken row.
		FriendsManager.GetFriends((id, ok, extra) -> results.add(new Object[] { ok, extra }), true);
		FriendsManager.GetFriends((id, ok, extra) -> results.add(new Object[] { ok, extra }), true);
		assertFalse((Boolean) await(1)[0]);
		assertEquals(FacebookErrorTypes.ProcessingPendingRequest, ((FacebookAdapterError) results.get(0)[1]).GetErrorType());
		assertFalse((Boolean) await(2)[0]);
		assertEquals(FacebookErrorTypes.FQL, ((FacebookAdapterError) results.get(1)[1]).GetErrorType());

		server.setData(null);
		// The normal data again, but with a token the server refuses; the failure is only checked
		// to carry a FacebookAdapterError.
		AppTests.session("token-unknown", "100", "Dana Levi");
		FriendsManager.GetFriends((id, ok, extra) -> results.add(new Object[] { ok, extra }), false);
		assertFalse((Boolean) await(3)[0]);
		assertTrue(results.get(2)[1] instanceof FacebookAdapterError);
	}
}
