/*
 * Covers the News, Search, Settings, Listen Live and Videos tabs, and the options menu on tabs
 * without one. Each test opens the forum through openForum or starts a screen with Host. It then
 * checks the request parameters the server got, the list rows, the intents that leave the app, and
 * the menu callbacks' results. The itemsPerPage setting is written before the forum opens, so the
 * page size applies to the first request.
 */
package net.dradebex.android.forumrunner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.ListView;

import java.util.List;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumTestCase;
import net.dradebex.android.forumrunner.Host;
import net.dradebex.android.forumrunner.R;

import org.junit.Test;

/** News, Search, Settings, Listen Live and Videos. */
public class TabsTest extends ForumTestCase {
	/**
	 * Reads the rows of the screen Host reports as showing, so it follows the selected tab.
	 */
	private List<String> rows() {
		return Host.rows((ListView) host.showing().findViewById(R.id.list));
	}

	@Test
	public void newsListsArticlesLoadsMoreAndOpensOneWhoseRepliesGoToItsThread() {
		net.dradebex.android.forumrunner.ForumRunnerApplication.settings.edit().putString("itemsPerPage", "2").commit();
		openForum("alice", "alice");
		host.tap("News");
		// News asks for section 1; with two items a page, rows 0 and 1 are articles and row 2 is
		// the Load More row.
		assertEquals("1", server.lastRequest().get("sectionid"));
		assertTrue(rows().toString(), rows().get(0).startsWith("News item 1 | ") && rows().get(0).endsWith("Short summary of news item 1.") && rows().get(2).equals("(Load More)"));
		host.tap("Load More");
		assertEquals(3, rows().size());

		host.tap("News item 3");
		// An article opens in the thread view marked as a CMS article, and its reply goes to the
		// editor with the discussion thread's id.
		assertEquals(ThreadViewActivity.THREAD_CMS_ARTICLE, host.top().getIntent().getIntExtra("threadType", 0));
		assertTrue(host.screen(), host.screen().contains("The whole text of news item 3."));
		Branding.IS_LIMITED = false;
		host.tap("Reply");
		assertTrue(host.top() instanceof EditorActivity);
		// The stand-in makes each article's discussion thread right after the article.
		assertEquals(Integer.parseInt(server.lastRequest().get("articleid")) + 1, host.top().getIntent().getIntExtra("threadID", 0));
	}

	@Test
	public void newsRowsKeepTheirKindWhenReusedOrMovedUp() {
		net.dradebex.android.forumrunner.ForumRunnerApplication.settings.edit().putString("itemsPerPage", "2").commit();
		openForum("alice", "alice");
		host.tap("News");
		ListView list = (ListView) host.showing().findViewById(R.id.list);
		net.dradebex.android.forumrunner.adapter.NewsAdapter adapter = (net.dradebex.android.forumrunner.adapter.NewsAdapter) list.getAdapter();
		// A line-only row (a cancelled load) hides its button; reused for Load More, the button shows again.
		net.dradebex.android.forumrunner.data.TextButton aborted = new net.dradebex.android.forumrunner.data.TextButton();
		aborted.line1 = "Aborted.";
		// The aborted row is appended after Load More, so position 2 is Load More and position 3
		// the line-only row; the view built for 3 is then passed back as the reusable view for 2.
		adapter.addTextButton(aborted);
		android.view.View reused = adapter.getView(3, null, list);
		assertEquals(android.view.View.VISIBLE, adapter.getView(2, reused, list).findViewById(R.id.button).getVisibility());

		// An article removed before them moves the button rows up with the list.
		adapter.remove(0);
		assertEquals("[(Load More), Aborted.]", rows().subList(1, 3).toString());
	}

	@Test
	public void searchRefusesAnEmptyQueryAndListsWhatItFinds() {
		openForum(null, null);
		host.tap("Search");
		// Search with an empty query only shows the missing-field error.
		host.tap("Search");
		assertTrue(host.screen(), host.screen().contains("You must enter: Search for"));
		host.tap("OK");

		host.tap("query=holiday");
		((android.widget.CheckBox) host.showing().findViewById(R.id.titleonly)).setChecked(true);
		// Results open in a forum browser on top of the stack; ticking titleonly sends titleonly
		// 1.
		host.tap("Search");
		assertTrue(host.top() instanceof ForumBrowserActivity);
		assertEquals("1", server.lastRequest().get("titleonly"));
		assertTrue(rows().toString(), rows().size() == 1 && rows().get(0).startsWith("Photos: Holiday photos"));
	}

	@Test
	public void eachSettingChangesTheNextRequest() {
		// Preferences are set on the settings screen itself, then it is finished and settled so
		// the values are saved before the forum opens.
		ForumRunnerSettingsActivity settings = host.start(ForumRunnerSettingsActivity.class, new android.content.Intent());
		((ListPreference) settings.findPreference("itemsPerPage")).setValue("5");
		((ListPreference) settings.findPreference("previewType")).setValue("1");
		((ListPreference) settings.findPreference("daysForCurrent")).setValue("7");
		((CheckBoxPreference) settings.findPreference("showNewPosts")).setChecked(true);
		((ListPreference) settings.findPreference("jumpToWhere")).setValue("1");
		settings.finish();
		host.settle();

		openForum("alice", "alice");
		host.tap("General Discussion");
		// The per-page setting of 5 reaches the forum list request, and the rows then carry a
		// post's text after the title.
		assertEquals("5", server.lastRequest().get("perpage"));
		assertTrue(rows().toString(), rows().toString().contains(" | I use an old one."));
		host.tap("Counting thread");
		// With jumpToWhere set to 1, the thread is requested at page 1.
		assertEquals("1", server.lastRequest().get("page"));
		host.top().finish();
		host.settle();
		host.tap("Current");
		// With showNewPosts on, Current asks for new posts; turned off below, Refresh sends the 7
		// days from daysForCurrent instead.
		assertEquals("getnew", server.lastRequest().get("do"));
		((CheckBoxPreference) host.start(ForumRunnerSettingsActivity.class, new android.content.Intent()).findPreference("showNewPosts")).setChecked(false);
		host.top().finish();
		host.settle();
		host.tap("Refresh");
		assertEquals("7", server.lastRequest().get("days"));
	}

	@Test
	public void listenLiveAndVideosOpenTheirPagesAndBackGoesToTheFirstTab() {
		openForum(null, null);
		host.tap("Listen Live");
		assertEquals("Listen Live", ((android.widget.TextView) host.showing().findViewById(R.id.title_left)).getText().toString());
		host.showing().findViewById(R.id.radio).performClick();
		host.settle();
		// Host.outside collects every intent that leaves the app, so Listen Live's page is entry 0
		// and Videos' page below is entry 1.
		assertEquals("http://radio.example/stations/mobile.html", host.outside.get(0).getDataString());
		// Back from either tab returns to the forum browser rather than leaving it.
		host.back();
		assertTrue(host.showing() instanceof ForumBrowserActivity);

		host.tap("Videos");
		assertEquals("Videos", ((android.widget.TextView) host.showing().findViewById(R.id.title_left)).getText().toString());
		host.showing().findViewById(R.id.webad).performClick();
		host.settle();
		assertEquals("http://www.youtube.com/examplechannel", host.outside.get(1).getDataString());
		host.back();
		assertTrue(host.showing() instanceof ForumBrowserActivity);
	}

	@Test
	public void theMenuKeyOnATabWithoutAMenuShowsNoneAndTheForumsTabKeepsItsOwn() {
		ForumActivity forum = openForum(null, null);
		host.tap("Listen Live");
		// A PopupMenu supplies a real, empty Menu for calling the callbacks directly.
		Menu menu = new PopupMenu(forum, forum.getWindow().getDecorView()).getMenu();
		// On Listen Live both callbacks return false and add no items, so the menu key shows
		// nothing.
		assertFalse(forum.onCreateOptionsMenu(menu));
		assertFalse(forum.onPrepareOptionsMenu(menu));
		assertEquals(0, menu.size());
		host.tap("Forums");
		// Back on Forums both callbacks return true, and a guest sees the Login item.
		assertTrue(forum.onCreateOptionsMenu(menu) && forum.onPrepareOptionsMenu(menu));
		assertEquals("Login", menu.findItem(R.id.login).getTitle().toString());
	}
}
