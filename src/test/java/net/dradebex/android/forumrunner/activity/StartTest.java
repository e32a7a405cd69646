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

		assertEquals(1, DataManager.getInstance(app).getCurrentForumID());
		assertTrue(host.showing() instanceof ForumBrowserActivity);
		assertTrue(screen, screen.contains("(Forums)") && screen.contains("(Current)") && screen.contains("(Search)") && !screen.contains("(Messages)"));
		assertTrue(screen, screen.contains("General Discussion"));
		assertEquals("vb", DataManager.getInstance(app).getFrPlatform());
	}

	@Test
	public void loggingInAddsTheMemberTabsAndStoresTheCredentials() {
		openForum("alice", "alice");
		String screen = host.screen();

		assertTrue(screen, screen.contains("(Messages)") && screen.contains("(Subscribed)") && screen.contains("(Profile)"));
		assertTrue(screen, screen.contains("Logged in as alice"));
		assertEquals("alice", app.db.getForumCredentials(1, true).get("username"));
		assertEquals("alice", app.db.getForumCredentials(1, true).get("password"));
	}

	@Test
	public void aWrongPasswordShowsTheForumsMessage() {
		openForum("alice", "wrong");

		assertTrue(host.screen(), host.screen().contains("Invalid user name or password."));
		assertFalse(DataManager.getInstance(app).getLoggedIn());
		assertTrue(app.db.getForumCredentials(1, true).isEmpty());
	}

	@Test
	public void loggingOutClearsTheCredentialsAndTheMemberTabs() {
		openForum("alice", "alice");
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
		assertEquals(Arrays.asList("Forum Runner Support | New messages: 2, subscriptions: 2"), Host.rows(list));

		host.tap("Forum Runner Support");
		assertTrue(host.top() instanceof ForumActivity);
		host.top().finish();
		host.settle();

		host.contextTap(0, R.id.delete);
		host.tap("Yes");
		assertTrue(Host.rows(list).isEmpty());
		assertTrue(app.db.getFavoriteForums(0).isEmpty());
	}
}
