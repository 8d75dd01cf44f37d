/*
 * Robolectric tests of the two history screens, run on a fresh set of statics each time.
 * HistoryNew reads a friend's rows from DataBaseManagerNew, splits them into Today and Older
 * groups, and on its first visit imports the parseable rows of the older DataBaseManager table
 * with a dialog. Its menu either opens History for a friend with old rows or explains there are
 * none. History itself lists one friend's old rows.
 */
package com.dravetor.imonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
public class HistoryTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Resetting statics keeps database singletons and the first-visit import from carrying
		// over between tests.
		AppTests.resetStatics();
		app = RuntimeEnvironment.getApplication();
	}

	private static Intent forFriend(Class<?> screen, String uid, String name) {
		// Both screens read the friend from these two extras.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("FriendUID", uid).putExtra("FriendName", name);
	}

	private static String caption(ExpandableListView list, int group) {
		LinearLayout caption = (LinearLayout) list.getExpandableListAdapter().getGroupView(group, false, null, list);
		// The group header's last child is the caption, as on the main screen.
		return ((TextView) caption.getChildAt(caption.getChildCount() - 1)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void historyShowsTodayAndOlderRowsAndImportsTheReadableOldRowsOnce() throws Exception {
		// One readable row goes into the old table through its normal writer.
		DataBaseManager.GetInstance(app).writeToDataBase("101", "online");
		ContentValues unreadable = new ContentValues();
		unreadable.put("UID", "101");
		unreadable.put("Time", "last Tuesday");
		unreadable.put("Status", "online");
		// Inserted raw so its Time cannot be parsed; the import must leave it out.
		DataBaseManager.GetInstance(app).getWritableDatabase().insert("ConnectionLogTable", null, unreadable);
		Date older = new SimpleDateFormat("dd MMM yyyy HH:mm").parse("05 Mar 2012 09:15");
		// An offline row dated in the past, then online rows written now for 101 and for 102.
		DataBaseManagerNew.GetInstance(app).writeToDataBase("101", false, older);
		DataBaseManagerNew.GetInstance(app).writeToDataBase("101", true);
		DataBaseManagerNew.GetInstance(app).writeToDataBase("102", true);

		// The first visit runs the import and shows the first-time dialog.
		HistoryNew history = Robolectric.buildActivity(HistoryNew.class, forFriend(HistoryNew.class, "101", "Avi Cohen")).setup().get();
		AlertDialog firstTime = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.history_dialog_title), shadowOf(firstTime).getTitle().toString());
		assertEquals("Avi Cohen", history.getTitle().toString());

		ExpandableListView list = history.getExpandableListView();
		// uid 101 has 3 rows: the imported old row and the row written now count as today, the
		// dated offline row as older, and 102's row and the unreadable row are absent.
		assertEquals("Today (2/3)", caption(list, 0));
		assertEquals("Older (1/3)", caption(list, 1));
		View today = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals("today", text(today, R.id.textHistoryDate));
		// Today's rows show "today" in bold green, while older rows show their date in dark grey.
		assertEquals(0xFF2ABA26, ((TextView) today.findViewById(R.id.textHistoryDate)).getCurrentTextColor());
		assertEquals(Typeface.BOLD, ((TextView) today.findViewById(R.id.textHistoryDate)).getTypeface().getStyle());
		View old = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
		// Older rows split the stored time into a day-month-year date and an HH:mm time.
		assertEquals("05 Mar 2012", text(old, R.id.textHistoryDate));
		assertEquals("09:15", text(old, R.id.textHistoryTime));
		assertEquals(0xFF333333, ((TextView) old.findViewById(R.id.textHistoryDate)).getCurrentTextColor());

		// A second visit neither imports again nor shows the dialog.
		ShadowAlertDialog.reset();
		HistoryNew again = Robolectric.buildActivity(HistoryNew.class, forFriend(HistoryNew.class, "101", "Avi Cohen")).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Still 2 of 3, so the import did not add the old row twice.
		assertEquals("Today (2/3)", caption(again.getExpandableListView(), 0));
	}

	@Test
	public void historyMenuOpensTheOldHistoryOfAFriendWhoHasSomeElseSaysThereIsNone() throws Exception {
		HistoryNew empty = Robolectric.buildActivity(HistoryNew.class, forFriend(HistoryNew.class, "101", "Avi Cohen")).setup().get();
		// With no old rows anywhere the options menu is refused, so it is not shown.
		assertFalse(empty.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(empty)));

		DataBaseManager.GetInstance(app).writeToDataBase("101", "online");
		HistoryNew avi = Robolectric.buildActivity(HistoryNew.class, forFriend(HistoryNew.class, "101", "Avi Cohen")).setup().get();
		avi.onOptionsItemSelected(AppTests.menuOf(avi).findItem(R.id.OldHistory));
		// A friend with an old row gets the History screen, handed the same uid.
		Intent old = shadowOf(avi).getNextStartedActivity();
		assertEquals(History.class.getName(), old.getComponent().getClassName());
		assertEquals("101", old.getStringExtra("FriendUID"));

		HistoryNew noa = Robolectric.buildActivity(HistoryNew.class, forFriend(HistoryNew.class, "102", "Noa Mizrahi")).setup().get();
		noa.onOptionsItemSelected(AppTests.menuOf(noa).findItem(R.id.OldHistory));
		// For 102, who has no old rows, nothing is started and a dialog ending with the friend's
		// name appears instead.
		assertNull(shadowOf(noa).getNextStartedActivity());
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_old_history_for_user_title), shadowOf(none).getTitle().toString());
		assertTrue(shadowOf(none).getMessage().toString().endsWith(" Noa Mizrahi"));
	}

	@Test
	public void oldHistoryListsTheFriendsRowsNewestFirstOnlineInGreen() throws Exception {
		DataBaseManager.GetInstance(app).writeToDataBase("101", "online");
		DataBaseManager.GetInstance(app).writeToDataBase("101", "offline");
		// uid 101 gets two old rows and 102 one; only 101's appear below.
		DataBaseManager.GetInstance(app).writeToDataBase("102", "online");

		History history = Robolectric.buildActivity(History.class, forFriend(History.class, "101", "Avi Cohen")).setup().get();
		ListView list = history.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Position 0 is the newest row, the offline one, and the older online row's status is
		// drawn in green.
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("offline", text(newest, R.id.textHistoryStatus));
		View oldest = list.getAdapter().getView(1, null, list);
		assertEquals("online", text(oldest, R.id.textHistoryStatus));
		assertEquals(Color.GREEN, ((TextView) oldest.findViewById(R.id.textHistoryStatus)).getCurrentTextColor());
	}
}
