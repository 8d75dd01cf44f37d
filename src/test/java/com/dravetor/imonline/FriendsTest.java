/*
 * Robolectric tests for choosing which friends to track, showing them in the main screen's online
 * and offline groups, recording presence changes as history rows, each friend's context menu, and
 * the market links. Each test starts from AppTests.setUpApp, which returns the FacebookServer
 * whose JSON data one test rewrites mid-run. The chosen friends live in the "listSaver"
 * preferences under the signed-in uid "100", as name##uid##picture entries joined by ";". Static
 * helpers open the add-friend screen, tap rows by name, and read group captions, rows and presence
 * dots. Other test classes in the package reuse the package-private helpers.
 */
package com.dravetor.imonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;
import com.dravetor.facebook.friends.ChatFBFriend;
import com.dravetor.facebook.friends.FBFriend;
import com.dravetor.facebook.friends.OnlinePresence;
import com.dravetor.stubs.FacebookServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(AppRunner.class)
public class FriendsTest {
	/**
	 * Server returned by setUpApp; the tracking test points it at a rewritten data file through
	 * setData.
	 */
	private FacebookServer server;
	/**
	 * Holds the rewritten facebook.json, and the rule deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		server = AppTests.setUpApp();
	}

	/**
	 * Reads every adapter item in position order; the cast assumes the add-friend list holds only
	 * FBFriend items.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((FBFriend) list.getAdapter().getItem(i)).GetName());
		return names;
	}

	/** Opens Add a friend from MainActivity's menu and waits for the friends to load. */
	static ActivityController<MainFB> openAddFriends(MainActivity main) throws Exception {
		// Under Robolectric the menu click only records the intent, so the next lines build MainFB
		// from it by hand.
		main.onOptionsItemSelected(AppTests.menuOf(main).findItem(R.id.addAFriend));
		Intent intent = shadowOf(main).getNextStartedActivity();
		// setup() drives the activity through create, start and resume, which is what begins
		// loading the friends.
		ActivityController<MainFB> controller = Robolectric.buildActivity(MainFB.class, intent).setup();
		// Friends load off the main thread, so the adapter is null until they arrive and the list
		// cannot be read before then.
		AppTests.await(() -> controller.get().getListView().getAdapter() != null);
		// The latest dialog must be the loading one, which proves the screen showed progress while
		// fetching.
		assertEquals(main.getString(R.string.loading_friendss), shadowOf((ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage().toString());
		return controller;
	}

	static void tapRow(ListView list, String name) throws Exception {
		// Waits until every item has a laid-out child, so getChildAt(i) is the view for item i;
		// otherwise it could be null or belong to another row.
		AppTests.await(() -> list.getChildCount() == list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((FBFriend) list.getAdapter().getItem(i)).GetName().equals(name)) {
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		}
		// Fails the test when no item carries that name, rather than tapping nothing.
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void addFriendsListsEveryFriendButTheChosenFiltersByNameAndTogglesTheChoice() throws Exception {
		ActivityController<MainActivity> mainController = AppTests.logIn();
		MainActivity main = mainController.get();
		// Pausing main lets the later resume reload the groups with the friends chosen meanwhile.
		mainController.pause();

		ActivityController<MainFB> fb = openAddFriends(main);
		// By now the loading dialog has been dismissed.
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		ListView list = fb.get().getListView();
		// With nothing chosen yet, all four friends are listed.
		assertEquals(List.of("Avi Cohen", "Maya Friedman", "Noa Mizrahi", "Yossi Peretz"), names(list));

		// Tapping picks a friend and a second tap on the same one drops it, so uid 103 ends
		// unchosen and only 102 and 101 stay chosen.
		tapRow(list, "Noa Mizrahi");
		tapRow(list, "Avi Cohen");
		tapRow(list, "Yossi Peretz");
		tapRow(list, "Yossi Peretz");
		String saved = main.getSharedPreferences("listSaver", 0).getString("100", "");
		// Entries follow tap order, not name order (102 before 101), and no ";" trails the last
		// one.
		assertEquals("Noa Mizrahi##102##https://graph.facebook.com/102/picture;Avi Cohen##101##https://graph.facebook.com/101/picture", saved);

		((EditText) fb.get().findViewById(R.id.editText1)).setText("maya");
		// The filter applies after the text change, so this waits until one row is left;
		// lower-case "maya" still matches the capitalised name.
		AppTests.await(() -> list.getAdapter().getCount() == 1);
		assertEquals(List.of("Maya Friedman"), names(list));
		fb.pause().stop().destroy();

		mainController.resume();
		// The resumed main screen must show exactly the two chosen friends, summed across the
		// online and offline groups.
		AppTests.await(() -> main.getExpandableListView().getExpandableListAdapter().getChildrenCount(0) + main.getExpandableListView().getExpandableListAdapter().getChildrenCount(1) == 2);

		ActivityController<MainFB> again = openAddFriends(main);
		// Reopened, the list holds only the two unchosen friends, which is the "every friend but
		// the chosen" rule.
		assertEquals(List.of("Maya Friedman", "Yossi Peretz"), names(again.get().getListView()));

		// A friend saved with no picture address loads back in a new process.
		ListSaver.addFriend(new ChatFBFriend("Maya Friedman", "104", "", OnlinePresence.Offline), main);
		// Clearing statics acts as a fresh process, so ListSaver must read the list back from
		// preferences.
		AppTests.resetStatics();
		// Index 2 is the third entry, the one just added, whose empty picture address must come
		// back empty.
		assertEquals("", ListSaver.get(main, "100").get(2).GetPicSquareUrl());

		// Removing position 3 records it in getPositions, and adding the same position back clears
		// it, leaving the list empty.
		ListSaver.removeFriendFromSelectedFriendsList(main, 3);
		assertEquals(List.of(3), ListSaver.getPositions());
		ListSaver.addFriendFromSelectedFriendsList(main, 3);
		assertTrue(ListSaver.getPositions().isEmpty());
	}

	/** Logs in with friends 103, 101 and 102 already chosen. */
	static ActivityController<MainActivity> logInWithChosenFriends() throws Exception {
		// commit() writes synchronously, so the login below already sees uids 103, 101 and 102 as
		// chosen, in that order.
		RuntimeEnvironment.getApplication().getSharedPreferences("listSaver", 0).edit().putString("100",
				"Yossi Peretz##103##https://graph.facebook.com/103/picture;Avi Cohen##101##https://graph.facebook.com/101/picture;"
						+ "Noa Mizrahi##102##https://graph.facebook.com/102/picture").commit();
		return AppTests.logIn();
	}

	/** Runs ForgroundService as MainActivity starts it, until its first tick has been answered. */
	static ServiceController<ForgroundService> track() throws Exception {
		// Flags 0 and start id 1 mirror a single start by MainActivity.
		ServiceController<ForgroundService> service = Robolectric.buildService(ForgroundService.class).create().startCommand(0, 1);
		// The first tick has been answered once some friend is marked to notify; tests read groups
		// and history only after this.
		AppTests.await(() -> !ListSaver.getFriendsThatNotify().isEmpty());
		return service;
	}

	private static String caption(ExpandableListView list, int group) {
		// The group header is a LinearLayout whose last child is the caption text.
		LinearLayout caption = (LinearLayout) list.getExpandableListAdapter().getGroupView(group, false, null, list);
		return ((TextView) caption.getChildAt(caption.getChildCount() - 1)).getText().toString();
	}

	private static FBFriendView row(ExpandableListView list, int group, int child) {
		// Passing a null convertView makes the adapter build a fresh row each call.
		return (FBFriendView) list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private static int dot(FBFriendView row) {
		// Child 2 of a row is the presence dot, and getCreatedFromResId tells which drawable
		// resource it was made from.
		return shadowOf(((ImageView) row.getChildAt(2)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void chosenFriendsShowInOnlineAndOfflineGroupsSortedWithPicturesAndDots() throws Exception {
		ActivityController<MainActivity> controller = logInWithChosenFriends();
		ExpandableListView list = controller.get().getExpandableListView();
		// Before any tick nobody counts as online, so the caption reads 0 of 3.
		assertEquals("Online (0/3)", caption(list, 0));

		// An empty group takes no click; a full one expands and collapses, and the state outlives the screen.
		list.collapseGroup(0);
		// With both groups collapsed, flat position 0 is the empty online header and flat position
		// 1 is the offline header.
		list.collapseGroup(1);
		list.performItemClick(null, 0, 0);
		assertFalse(list.isGroupExpanded(0));
		list.performItemClick(null, 1, 1);
		assertTrue(list.isGroupExpanded(1));
		// The expansion state is kept in ListSaver's static flags, which is what lets it outlive
		// the screen.
		assertTrue(ListSaver._isOfflinesExpanded);
		assertFalse(ListSaver._isOnlinesExpanded);

		ServiceController<ForgroundService> service = track();
		// After the first tick 2 of the 3 chosen friends are online and 1 is offline.
		assertEquals("Online (2/3)", caption(list, 0));
		assertEquals("Offline (1/3)", caption(list, 1));
		FBFriendView avi = row(list, 0, 0);
		assertEquals("Avi Cohen", avi.getFbFriend().GetName());
		assertEquals("Noa Mizrahi", row(list, 0, 1).getFbFriend().GetName());
		// Online rows get the green dot, offline rows the grey one.
		assertEquals(R.drawable.green, dot(avi));
		assertEquals(R.drawable.grey, dot(row(list, 1, 0)));
		// The picture loads asynchronously into child 0, so the test waits for a BitmapDrawable
		// with a real bitmap.
		AppTests.await(() -> ((ImageView) avi.getChildAt(0)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) avi.getChildAt(0)).getDrawable()).getBitmap() != null);
		service.destroy();

		controller.pause().stop();
		// A new MainActivity must restore the collapsed online and expanded offline groups from
		// the saved flags.
		ExpandableListView again = Robolectric.buildActivity(MainActivity.class).setup().get().getExpandableListView();
		AppTests.await(() -> again.getExpandableListAdapter() != null);
		assertFalse(again.isGroupExpanded(0));
		assertTrue(again.isGroupExpanded(1));
	}

	/**
	 * Inserting each row at index 0 reverses the order readFromDataBase returns; the assertions
	 * below expect the oldest change first.
	 */
	private static List<Boolean> history(String uid) {
		List<Boolean> rows = new ArrayList<Boolean>();
		for (FbFriendHistoryNew row : DataBaseManagerNew.GetInstance(RuntimeEnvironment.getApplication()).readFromDataBase(uid))
			rows.add(0, row.getIsOnline());
		return rows;
	}

	@Test
	public void trackingInFrontWritesOneHistoryRowAtEachChangeAndRefreshesTheGroups() throws Exception {
		ExpandableListView list = logInWithChosenFriends().get().getExpandableListView();
		ServiceController<ForgroundService> service = track();
		// The first tick writes one online row each for 101 and 102 and none for 103, which is
		// offline.
		assertEquals(List.of(true), history("101"));
		assertEquals(List.of(true), history("102"));
		assertEquals(List.of(), history("103"));
		service.destroy();

		// Avi goes offline and Yossi comes online; the next tick (a new service, as each resume starts one) follows.
		JSONObject data = server.data();
		// Indices 1 and 3 of the "users" array swap presence, one going offline and the other
		// coming online.
		data.getJSONArray("users").getJSONObject(1).put("online_presence", "offline");
		data.getJSONArray("users").getJSONObject(3).put("online_presence", "active");
		File changed = tempFolder.newFile("facebook.json");
		// The changed data goes to a temp file, and setData makes the server answer from it.
		Files.write(changed.toPath(), data.toString().getBytes("UTF-8"));
		server.setData(changed);

		// A second start command replaces the service's timer: once destroyed, none of its timers is left polling.
		Set<Thread> timers = timerThreads();
		service = Robolectric.buildService(ForgroundService.class).create().startCommand(0, 1).startCommand(0, 2);
		// Waiting for uid 103's first row ensures the tick after the change has been processed.
		AppTests.await(() -> history("103").size() == 1);
		// 101 gains one offline row after its online row, while unchanged 102 gets no new row:
		// rows are written only on change.
		assertEquals(List.of(true, false), history("101"));
		assertEquals(List.of(true), history("102"));
		assertEquals(List.of(true), history("103"));
		// The groups refresh without reopening the screen, so the online group now shows 102 and
		// 103.
		assertEquals("Noa Mizrahi", row(list, 0, 0).getFbFriend().GetName());
		assertEquals("Yossi Peretz", row(list, 0, 1).getFbFriend().GetName());
		assertEquals("Offline (1/3)", caption(list, 1));
		service.destroy();
		// Timer threads end asynchronously, so this waits until no thread outside the baseline is
		// left.
		AppTests.await(() -> timers.containsAll(timerThreads()));
	}

	private static Set<Thread> timerThreads() {
		// Threads of java.util.Timer get default names starting "Timer-", which is how the
		// service's timers are found.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void aFriendsMenuDeletesOpensFacebookTheProfileAndTheHistory() throws Exception {
		MainActivity main = logInWithChosenFriends().get();
		ExpandableListView list = main.getExpandableListView();
		// Before any tick all three chosen friends are offline, and row 0 of that group is
		// expected to be uid 103.
		FBFriendView yossi = row(list, 1, 0);
		assertEquals("Yossi Peretz", yossi.getFbFriend().GetName());

		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		// The long click records the friend and returns false, leaving the event unconsumed so the
		// context menu can open.
		assertFalse(main.onLongListItemClick(yossi, 3, 2));
		// A null menuInfo is passed, so the header must come from the friend recorded by the long
		// click.
		main.onCreateContextMenu(menu, list, null);
		assertEquals("Yossi Peretz", menu.getHeaderTitle().toString());

		main.onContextItemSelected(menu.findItem(R.id.GoToFacebook));
		assertEquals("facebook:/chat", shadowOf(main).getNextStartedActivity().getDataString());
		main.onContextItemSelected(menu.findItem(R.id.help));
		// The profile link carries the friend's uid, 103.
		assertEquals("fb://profile/103", shadowOf(main).getNextStartedActivity().getDataString());
		main.onContextItemSelected(menu.findItem(R.id.History));
		Intent history = shadowOf(main).getNextStartedActivity();
		assertEquals(HistoryNew.class.getName(), history.getComponent().getClassName());
		// HistoryNew receives the uid and name as the FriendUID and FriendName extras.
		assertEquals("103", history.getStringExtra("FriendUID"));
		assertEquals("Yossi Peretz", history.getStringExtra("FriendName"));

		// With no app for the link, it is logged and nothing breaks.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checks on, the link has no handler and no activity gets started.
		main.onContextItemSelected(menu.findItem(R.id.GoToFacebook));
		assertNull(shadowOf(main).getNextStartedActivity());

		main.onContextItemSelected(menu.findItem(R.id.Delete));
		// After deletion the offline group counts 2 of 2, and the saved list no longer holds
		// ##103##.
		assertEquals("Offline (2/2)", caption(list, 1));
		assertFalse(main.getSharedPreferences("listSaver", 0).getString("100", "").contains("##103##"));
	}

	@Test
	public void rateAndUnlockOpenTheMarket() throws Exception {
		MainActivity main = AppTests.logIn().get();
		Menu menu = AppTests.menuOf(main);
		main.onOptionsItemSelected(menu.findItem(R.id.rate));
		// Rate opens the market page of the app's own package, and unlock opens that of the
		// unlocker package.
		assertEquals("market://details?id=com.dravetor.imonline", shadowOf(main).getNextStartedActivity().getDataString());
		main.onOptionsItemSelected(menu.findItem(R.id.unlock));
		assertEquals("market://details?id=com.dravetor.unlockers.imonline", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
