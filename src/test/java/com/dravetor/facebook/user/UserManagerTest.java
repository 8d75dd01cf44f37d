/*
 * Tests GetLoggedInUserInformation, which answers through a callback with the id
 * "GetLoggedInUserInformation", an ok flag and a table of the asked fields keyed by their column
 * names.
 */
package com.dravetor.facebook.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class UserManagerTest {
	private final List<Object[]> results = new ArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		AppTests.setUpApp();
	}

	@SuppressWarnings("unchecked")
	private Hashtable<String, String> ask(String... fields) throws InterruptedException {
		int count = results.size() + 1;
		UserManager.GetLoggedInUserInformation(fields, (id, ok, extra) -> results.add(new Object[] { id, ok, extra }));
		AppTests.await(() -> results.size() == count);
		Object[] result = results.get(count - 1);
		assertEquals("GetLoggedInUserInformation", result[0]);
		return (Boolean) result[1] ? (Hashtable<String, String>) result[2] : null;
	}

	@Test
	public void theLoggedInUsersFieldsWithEmptyForAFieldTheRowLacks() throws Exception {
		// No session is saved yet, so the call fails.
		assertNull("logged out", ask(UserManager.UID_FIELD));

		AppTests.session("token-100", "100", "Dana Levi");
		Hashtable<String, String> dana = ask(UserManager.UID_FIELD, UserManager.NAME_FIELD, UserManager.GENDER_FIELD);
		assertEquals("100", dana.get("uid"));
		assertEquals("Dana Levi", dana.get("name"));
		// GENDER_FIELD's column is "sex"; the values come from the server's row for uid 100.
		assertEquals("female", dana.get("sex"));

		AppTests.session("token-102", "102", "Noa Mizrahi");
		Hashtable<String, String> noa = ask(UserManager.NAME_FIELD, UserManager.INTRESTED_IN_FIELD);
		assertEquals("Noa Mizrahi", noa.get("name"));
		// The row for uid 102 has no meeting_sex value, and the test expects an empty string for
		// it rather than a missing key.
		assertEquals("", noa.get("meeting_sex"));
	}
}
