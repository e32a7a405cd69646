package net.dradebex.android.forumrunner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		MainMenuActivity menu = host.start(MainMenuActivity.class, new android.content.Intent());
		assertEquals(Arrays.asList("Favorites", "Forum Runner Support", "Settings"), Host.rows((ListView) menu.findViewById(R.id.list)));

		host.tap("Favorites");
		assertTrue(host.top() instanceof FavoritesBrowserActivity);
		host.back();
		host.stack.remove(host.stack.size() - 1);
		host.tap("Settings");
		assertTrue(host.top() instanceof ForumRunnerSettingsActivity);
	}

	@Test
	public void openingTheSupportForumLogsInAsGuestAndBuildsTheTabs() {
		ForumActivity forum = openForum(null, null);
		String screen = host.screen();

		assertEquals(1, DataManager.getInstance(app).getCurrentForumID());
		assertTrue(host.showing() instanceof ForumBrowserActivity);
		assertTrue(screen, screen.contains("(Forums)") && screen.contains("(Current)") && screen.contains("(Search)") && !screen.contains("(Messages)"));
		assertTrue(screen, screen.contains("General Discussion"));
		assertEquals("vb", DataManager.getInstance(app).getFrPlatform());
	}
}
