/*
 * Drives the app's member features through Host against the local forum server: message folders
 * and their context actions, loading messages across a recreate and after a refused connection,
 * xen conversations, profiles and their searches, banning, the online list, and registration. Each
 * test opens the forum with openForum, then taps labels or context items by row position. It
 * checks the rows, the screen text, the extras of the intent on top, and the parameters of the
 * server's last request. Actions that first answer "not registered" are checked again after
 * Branding.IS_LIMITED is set to false.
 */
package net.dradebex.android.forumrunner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import java.util.List;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumTestCase;
import net.dradebex.android.forumrunner.Host;
import net.dradebex.android.forumrunner.R;

import org.junit.Test;

/** Private messages, profiles, who's online and registration. */
public class MembersTest extends ForumTestCase {
	/**
	 * Reads the list of the activity Host reports as showing rather than the top of the stack, so
	 * after a tab is tapped it follows that tab's screen; each row is one string whose fields the
	 * assertions expect joined by " | ".
	 */
	private List<String> rows() {
		return Host.rows((ListView) host.showing().findViewById(R.id.list));
	}

	@Test
	public void privateMessagesListByFolderAndTheirActionsStayBehindTheLicenceCheck() {
		openForum("alice", "alice");
		host.tap("Messages");
		assertTrue(host.showing() instanceof PMActivity);
		// The inbox is requested as folder 0. Row 0 is the folder switcher and the first message
		// starts at row 1, which is why the context taps below use position 1.
		assertEquals("0", server.lastRequest().get("folderid"));
		assertTrue(rows().toString(), rows().get(0).equals("Inbox | Sent Items") && rows().get(1).startsWith("Lunch? | bob"));

		// While the licence flag is set, delete only shows the notice and the message stays, which
		// is why it can be deleted again further down.
		host.contextTap(1, R.id.delete);
		assertTrue(host.screen(), host.screen().contains("not registered"));
		host.tap("OK");

		Branding.IS_LIMITED = false;
		// Reply opens the editor with the title prefixed by "Re: " and the original sender as
		// recipient.
		host.contextTap(1, R.id.reply);
		assertTrue(host.top() instanceof EditorActivity);
		assertEquals("Re: Lunch?", host.top().getIntent().getStringExtra("title"));
		assertEquals("bob", host.top().getIntent().getStringExtra("recipients"));
		// Finishing and settling removes the editor before the next context tap, so that tap
		// reaches the message list and not the editor.
		host.top().finish();
		host.settle();
		host.contextTap(1, R.id.delete);
		assertFalse(rows().toString(), rows().toString().contains("Lunch?"));

		host.tap("Sent Items");
		// The sent folder is requested with id -1.
		assertEquals("-1", server.lastRequest().get("folderid"));
		assertTrue(rows().toString(), rows().get(1).startsWith("Re: Lunch? | bob"));
		// Back from the messages tab lands on the forum browser, not on an earlier screen.
		host.back();
		assertTrue(host.showing() instanceof ForumBrowserActivity);
	}

	@Test
	public void messagesTurnedWhileLoadingAreAskedForAgainAndAFailedLoadSaysSo() {
		openForum("alice", "alice");
		// Built through Robolectric rather than Host.start, so the test controls when setup and
		// recreate run relative to the server's lock.
		org.robolectric.android.controller.ActivityController<PMActivity> messages = org.robolectric.Robolectric.buildActivity(PMActivity.class, new android.content.Intent());
		// The forum answers only once the screen has turned.
		synchronized (server) {
			messages.setup();
			messages.recreate();
		}
		// Once the lock is free the pending work settles; the recreated activity must still show
		// the inbox, so a load cut short by the turn has to be made again.
		host.settle();
		assertTrue(Host.rows((ListView) messages.get().findViewById(R.id.list)).toString(), Host.rows((ListView) messages.get().findViewById(R.id.list)).get(1).startsWith("Lunch? | bob"));

		host.tap("Messages");
		// With the server stopped, the refresh below fails with a refused connection.
		server.stop();
		host.tap("Refresh");
		assertTrue(host.screen(), host.screen().contains("[dialog]\n  Error\n  Connection refused"));
		// After the failure no progress dialog may still be showing next to the error.
		for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof android.app.ProgressDialog && shown.isShowing());
		}
	}

	@Test
	public void aPrivateMessageShowsWhoItIsFromAndItsText() {
		openForum("alice", "alice");
		host.tap("Messages");
		host.tap("Hello Alice");
		assertTrue(host.top() instanceof PMDetailActivity);
		String screen = host.screen();
		assertTrue(screen, screen.contains("From: admin") && screen.contains("Hello Alice") && screen.contains("Welcome aboard, Alice."));
	}

	/**
	 * Switches the server to the xen platform before login, so the messages tab opens
	 * conversations instead of private message folders.
	 */
	@Test
	public void onXenForoMessagesAreConversationsReadAndPagedLikeThreads() throws Exception {
		usePlatform("xen");
		openForum("alice", "alice");
		host.tap("Messages");
		assertTrue(host.showing() instanceof ConversationActivity);
		assertTrue(rows().toString(), rows().get(0).startsWith("Planning the meetup | bob | ") && rows().get(0).endsWith("The park, at ten."));

		host.tap("Planning the meetup");
		// A conversation reuses the thread view, told apart only by this threadType extra.
		assertEquals(ThreadViewActivity.THREAD_CONVERSATION, host.top().getIntent().getIntExtra("threadType", 0));
		String screen = host.screen();
		assertTrue(screen, screen.contains("alice, bob") && screen.contains("Where shall we meet?") && screen.contains("The park, at ten."));
		// The reply check needs the licence flag cleared, or Reply would answer with the notice.
		Branding.IS_LIMITED = false;
		host.tap("Reply");
		assertEquals(6, host.top().getIntent().getIntExtra("editorType", 0));
	}

	@Test
	public void aProfileShowsTheMemberAndLeadsToTheirThreadsAndPosts() {
		openForum("alice", "alice");
		host.tap("Profile");
		String screen = host.screen();
		assertTrue(screen, screen.contains("alice") && screen.contains("Posts: 22") && screen.contains("Joined: "));
		host.tap("Show Threads");
		// Show Threads searches with starteronly 1, so a thread alice only posted in ("Counting
		// thread") must be missing; Show Posts below sends 0 and includes it.
		assertEquals("search_finduser", server.lastRequest().get("cmd"));
		assertEquals("1", server.lastRequest().get("starteronly"));
		assertTrue(rows().toString(), rows().toString().contains("Which phone do you use?") && !rows().toString().contains("Counting thread"));
		host.top().finish();
		host.settle();
		host.tap("Show Posts");
		assertEquals("0", server.lastRequest().get("starteronly"));
		assertTrue(rows().toString(), rows().toString().contains("Counting thread"));

		// Turned, the profile is asked for again and shown whole.
		host.start(ProfileActivity.class, new android.content.Intent());
		// Recreates the profile, which was started with no userID extra; it must load again and
		// show its buttons.
		host.stack.get(host.stack.size() - 1).recreate();
		host.settle();
		assertTrue(host.screen(), host.screen().contains("Posts: 22") && host.screen().contains("Show Threads"));
	}

	@Test
	public void aMemberIsMessagedFromTheirProfileAndBannedByAnAdministrator() {
		openForum("admin", "admin");
		// userID 3 is the profile of bob, as the recipients check below confirms.
		host.start(ProfileActivity.class, new android.content.Intent().putExtra("userID", 3));
		host.tap("Send Message");
		assertEquals("bob", host.top().getIntent().getStringExtra("recipients"));
		assertEquals(2, host.top().getIntent().getIntExtra("editorType", 0));
		host.top().finish();
		host.settle();
		// Ban User asks twice: OK on the first dialog, then Yes to confirm; the request then
		// carries a permanent period and user group 8.
		host.tap("Ban User");
		host.tap("OK");
		host.tap("Yes");
		assertEquals("PERMANENT", server.lastRequest().get("period"));
		assertEquals("8", server.lastRequest().get("usergroupid"));

		// Logs the administrator out and bob in, so the server's ban message reaches the login
		// screen.
		host.tap("Logout");
		host.tap("OK");
		host.tap("Login");
		host.tap("username_edit=bob");
		host.tap("password_edit=bob");
		host.tap("Login");
		assertTrue(host.screen(), host.screen().contains("You have been banned from this forum."));
	}

	@Test
	public void onlineListsTheMembersOnline() {
		openForum("bob", "bob");
		host.tap("Online");
		assertEquals("[admin, alice, bob]", rows().toString());
	}

	@Test
	public void registrationRefusesEachMissingFieldThenRegistersAMemberWhoCanLogIn() {
		openForum(null, null);
		host.tap("Login");
		host.tap("Register");
		assertTrue(host.top() instanceof RegistrationActivity);
		host.tap("View Forum Rules");
		assertTrue(host.top() instanceof ForumRulesActivity);
		host.top().finish();
		host.settle();

		// Each pair is an action and the error it must then produce. Fields are filled one by one,
		// so with nothing filled the user name is missing first. Once all four fields hold text,
		// the mismatch between "secret" and "other" is reported. Correcting the confirmation
		// leaves only the rules agreement.
		String[][] steps = {{"Register", "You must enter: User Name"}, {"username=carol", "You must enter: Password"}, {"password=secret", "You must enter: Confirm Password"},
				{"confirmpassword=other", "You must enter: E-mail"}, {"email=carol@forum.example", "The passwords must match."}, {"confirmpassword=secret", "You must agree to the forum rules."}};
		for (String[] step : steps) {
			// The first step's action is Register itself, so tapping it here as well would submit
			// twice.
			if (!step[0].equals("Register")) host.tap(step[0]);
			host.tap("Register");
			assertTrue(host.screen(), host.screen().contains(step[1]));
			// Each error dialog is dismissed before the next step, or the next tap would land on
			// it.
			host.tap("OK");
		}
		((CheckBox) host.top().findViewById(R.id.agreeforumrules)).setChecked(true);
		host.tap("birthday=01-02-1990");
		host.tap("Register");
		// The password is sent as the MD5 helper's hash of the plain text, under password_md5.
		assertEquals(net.dradebex.android.forumrunner.utils.MD5.md5("secret"), server.lastRequest().get("password_md5"));
		assertTrue(host.top() instanceof ForumActivity);
		assertTrue(host.screen(), host.screen().contains("You are registered and may log in now."));

		// Logging in with the new credentials proves the account was created on the server.
		host.tap("Login");
		host.tap("username_edit=carol");
		host.tap("password_edit=secret");
		host.tap("Login");
		assertTrue(host.screen(), host.screen().contains("Logged in as carol"));
	}
}
