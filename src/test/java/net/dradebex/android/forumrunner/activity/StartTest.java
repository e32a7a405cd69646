/*
 * Covers the app's start: the main menu, opening the support forum as guest or member, a wrong
 * password, an empty login, logout, and favorites of a forum and a sub-forum. State is read back
 * through DataManager, the app database's stored credentials and favorites, and the cookie store.
 * Screens left open are finished and settled before the next tap, so each tap reaches the intended
 * activity.
 */
package net.dradebex.android.forumrunner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import net.dradebex.android.forumrunner.ForumTestCase;
import net.dradebex.android.forumrunner.Host;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.Test;

public class StartTest extends ForumTestCase {
	@Test
	public void mainMenuListsFavoritesTheSupportForumAndSettings() {
		// Started with an ACTION_MAIN intent, as a launcher would, and expected to list exactly
		// three rows in this order.
		MainMenuActivity menu = host.start(MainMenuActivity.class, new Intent(Intent.ACTION_MAIN));
		assertEquals(Arrays.asList("Favorites", "Forum Runner Support", "Settings"), Host.rows((ListView) menu.findViewById(R.id.list)));

		host.tap("Favorites");
		assertTrue(host.top() instanceof FavoritesBrowserActivity);
		host.top().finish();
		host.settle();
		host.tap("Settings");
		assertTrue(host.top() instanceof ForumRunnerSettingsActivity);
	}

	@Test
	public void openingTheSupportForumLogsInAsGuestAndBuildsTheTabs() {
		openForum(null, null);
		String screen = host.screen();

		// As guest, the support forum is forum 1 and its tabs appear in parentheses on the screen;
		// Messages appears only after a login.
		assertEquals(1, DataManager.getInstance(app).getCurrentForumID());
		assertTrue(host.showing() instanceof ForumBrowserActivity);
		assertTrue(screen, screen.contains("(Forums)") && screen.contains("(Current)") && screen.contains("(Search)") && !screen.contains("(Messages)"));
		assertTrue(screen, screen.contains("General Discussion"));
		// Platform, header colour and registration permission come from the forum's answer when it
		// opens.
		assertEquals("vb", DataManager.getInstance(app).getFrPlatform());
		assertEquals("#1A3050", DataManager.getInstance(app).getHeaderColor());
		assertTrue(DataManager.getInstance(app).getAllowRegistration());
	}

	@Test
	public void loggingInAddsTheMemberTabsAndStoresTheCredentials() throws Exception {
		openForum("alice", "alice");
		String screen = host.screen();

		assertTrue(screen, screen.contains("(Messages)") && screen.contains("(Subscribed)") && screen.contains("(Profile)"));
		assertTrue(screen, screen.contains("Logged in as alice"));
		// The member's name and password are both stored for forum 1 once the login succeeds.
		assertEquals("alice", app.db.getForumCredentials(1, true).get("username"));
		assertEquals("alice", app.db.getForumCredentials(1, true).get("password"));

		// The session cookie has no expiry: it is kept, and goes with the forum's images and to no other host.
		String image = app.getForumData().get("forumURL") + "/images/photo1.png";
		assertTrue(app.cookieStore.getCookieStringForURI(new java.net.URI(image)).startsWith("frsession="));
		// Changing the forum host by one appended character makes a different host, which must get
		// an empty cookie string.
		assertEquals("", app.cookieStore.getCookieStringForURI(new java.net.URI(image.replace("127.0.0.1", "127.0.0.12"))));
	}

	@Test
	public void aWrongPasswordShowsTheForumsMessage() {
		// A wrong password shows the server's message and leaves the app logged out with nothing
		// stored.
		openForum("alice", "wrong");

		assertTrue(host.screen(), host.screen().contains("Invalid user name or password."));
		assertFalse(DataManager.getInstance(app).getLoggedIn());
		assertTrue(app.db.getForumCredentials(1, true).isEmpty());
	}

	@Test
	public void loggingOutClearsTheCredentialsAndTheMemberTabs() {
		openForum("alice", "alice");
		// Logout needs the OK confirmation before it clears anything.
		host.tap("Logout");
		host.tap("OK");

		assertFalse(DataManager.getInstance(app).getLoggedIn());
		assertTrue(app.db.getForumCredentials(1, true).isEmpty());
		assertFalse(host.screen(), host.screen().contains("(Messages)"));
	}

	@Test
	public void aFavoriteIsListedWithItsCountsOpensAndIsDeleted() {
		openForum("alice", "alice");
		host.tap("Favorite");
		host.top().finish();
		host.settle();

		host.tap("Favorites");
		ListView list = (ListView) host.top().findViewById(R.id.list);
		// A favorite forum with a logged-in member shows that member's message and subscription
		// counts after its name.
		assertEquals(Arrays.asList("Forum Runner Support | New messages: 2, subscriptions: 2"), Host.rows(list));

		host.tap("Forum Runner Support");
		assertTrue(host.top() instanceof ForumActivity);
		host.top().finish();
		host.settle();

		// Deleting by context menu needs Yes and must empty both the visible list and the stored
		// favorites.
		host.contextTap(0, R.id.delete);
		host.tap("Yes");
		assertTrue(Host.rows(list).isEmpty());
		assertTrue(app.db.getFavoriteForums(0).isEmpty());
	}

	@Test
	public void aFavoriteSubForumOpensItsForumAtTheSubForum() {
		openForum(null, null);
		host.tap("General Discussion");
		host.tap("Favorite");
		assertTrue(host.screen(), host.screen().contains("Sub-forum added to your favorites."));
		host.top().finish();
		host.settle();

		host.tap("Favorites");
		// The forum's own row says "Not logged in" because it was opened as guest; the sub-forum
		// is listed by its name alone.
		assertEquals(Arrays.asList("Forum Runner Support | Not logged in", "General Discussion"), Host.rows((ListView) host.top().findViewById(R.id.list)));
		host.tap("General Discussion");
		// Opening the sub-forum favorite passes subForumID 1, and the forum screen's title shows
		// the sub-forum.
		assertEquals(1, host.top().getIntent().getIntExtra("subForumID", 0));
		assertEquals("General Discussion", ((android.widget.TextView) host.showing().findViewById(R.id.title_left)).getText().toString());
	}

	@Test
	public void anEmptyLoginIsIgnoredAndRegisterOpensTheForumsPageWhereItRegistersItself() throws Exception {
		// On mybb, a login with a user name but no password sends nothing; the stream check
		// confirms no request ever carried that name.
		usePlatform("mybb");
		openForum(null, null);
		host.tap("Login");
		host.tap("username_edit=alice");
		host.tap("Login");
		assertFalse(DataManager.getInstance(app).getLoggedIn());
		assertTrue(server.requests.stream().noneMatch(r -> "alice".equals(r.get("username"))));

		host.tap("Login");
		host.tap("Register");
		// Register on this platform leaves the app for the forum's own registration page, recorded
		// as the first outside intent.
		assertEquals(app.getForumData().get("forumURL") + "/member.php?action=register", host.outside.get(0).getDataString());
	}
}
