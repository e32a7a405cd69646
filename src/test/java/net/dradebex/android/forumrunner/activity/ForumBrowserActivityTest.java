/*
 * Exercises the forum browser against the test forum server: the sub-forum tree and back
 * navigation, thread paging and the sticky and announcement tabs, and recovery after the activity
 * is rebuilt from saved state. It also covers password-protected forums, mark-read, the Current
 * and search lists, and error replies. The rows and title helpers read whichever browser the host
 * is showing. Rows are split on " | " to reach single columns.
 */
package net.dradebex.android.forumrunner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.List;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.ForumTestCase;
import net.dradebex.android.forumrunner.Host;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.ForumAdapter;
import net.dradebex.android.forumrunner.data.Forum;
import net.dradebex.android.forumrunner.data.Thread;

import org.acra.ErrorReporter;
import org.junit.Test;

public class ForumBrowserActivityTest extends ForumTestCase {
	private List<String> rows() {
		// Each row is rendered as text, with its columns joined by " | ".
		return Host.rows((ListView) host.showing().findViewById(R.id.list));
	}

	private String title() {
		return ((android.widget.TextView) host.showing().findViewById(R.id.title_left)).getText().toString();
	}

	@Test
	public void subForumsOpenAndBackReturnsThroughTheForumsBefore() {
		openForum(null, null);
		host.tap("General Discussion");
		assertEquals("General Discussion", title());
		assertTrue(rows().toString(), rows().contains("Off Topic"));
		ForumAdapter adapter = (ForumAdapter) ((ListView) host.showing().findViewById(R.id.list)).getAdapter();
		// Sub-forums here carry no icon, while the top-level forum checked below gets an icon
		// address built from the forum URL.
		assertTrue(((Forum) adapter.getItem(0)).iconURL == null);

		host.tap("Off Topic");
		assertEquals("Off Topic", title());
		host.back();
		assertEquals("General Discussion", title());
		host.back();
		assertEquals("Forum Runner Support", title());
		Forum general = (Forum) ((ListView) host.showing().findViewById(R.id.list)).getAdapter().getItem(0);
		assertEquals(app.getForumData().get("forumURL") + "/forumrunner/icons/general.png", general.iconURL);
	}

	@Test
	public void threadsLoadMorePagesAndSwitchBetweenStickiesAndAnnouncements() {
		openForum(null, null);
		host.tap("General Discussion");
		host.tap("Off Topic");
		// The first page shows 10 of the 12 threads. Loading more brings in the other 2, for 13
		// rows: a header plus 12 threads.
		assertTrue(rows().toString(), rows().contains("Threads (10 of 12)") && rows().contains("Viewing 10 of 12 threads. | (Load More Threads)"));
		host.tap("Load More Threads");
		// The third column is taken from the row itself, since only the other columns are fixed by
		// the server data.
		assertTrue(rows().toString(), rows().contains("Off topic chat 1 | bob | " + rows().get(12).split(" \\| ")[2] + " | Chat number 1 | 1"));
		assertEquals(13, rows().size());

		host.back();
		host.tap("Stickies");
		assertTrue(rows().toString(), rows().get(rows().size() - 1).startsWith("Welcome to the forum"));
		host.tap("Announcements");
		host.tap("Announcement: welcome to General Discussion");
		assertEquals(3, host.top().getIntent().getIntExtra("threadType", 0));
		assertTrue(host.screen(), host.screen().contains("Read this first: welcome to General Discussion."));
	}

	@Test
	public void aRefreshAfterMorePagesKeepsTheSubForumsAndTheThreadsTitle() {
		// With two items per page, Load More then Refresh must still give the two sub-forums first
		// and 8 rows in all. A refresh that drops sub-forums or the paged threads would change
		// this.
		ForumRunnerApplication.settings.edit().putString("itemsPerPage", "2").commit();
		openForum(null, null);
		host.tap("General Discussion");
		host.tap("Load More Threads");
		host.tap("Refresh");
		assertTrue(rows().toString(), rows().subList(0, 2).toString().equals("[Off Topic, Staff Room]") && rows().size() == 8);
	}

	@Test
	public void anAdRowIsNotReusedForAnAdOfTheOtherKind() {
		openForum(null, null);
		ListView list = (ListView) host.showing().findViewById(R.id.list);
		ForumAdapter adapter = (ForumAdapter) list.getAdapter();
		net.dradebex.android.forumrunner.data.WebAd web = new net.dradebex.android.forumrunner.data.WebAd(), adMob = new net.dradebex.android.forumrunner.data.WebAd();
		web.location = "fb";
		adMob.isAdMob = true;
		adapter.add(web);
		adapter.add(adMob);
		// The web ad's view is passed back as the recycled view for the AdMob row. The adapter
		// must build a fresh AdView instead of reusing a row of the other kind.
		android.view.View webRow = adapter.getView(adapter.getCount() - 2, null, list);
		assertTrue(adapter.getView(adapter.getCount() - 1, webRow, list) instanceof com.admob.android.ads.AdView);
	}

	@Test
	public void aForumRestoredAfterItsProcessWasGoneLoadsAgainAndBackLeadsUp() {
		openForum(null, null);
		host.start(ForumBrowserActivity.class, new Intent().putExtra("index", true));
		host.tap("General Discussion");
		Bundle state = new Bundle();
		// Saves the top browser's state and replaces it with a new activity built from that state.
		// This mirrors a return after the process was gone, which must reload the forum and keep a
		// way back to the index.
		host.stack.get(host.stack.size() - 1).saveInstanceState(state);
		host.stack.set(host.stack.size() - 1, org.robolectric.Robolectric.buildActivity(ForumBrowserActivity.class, new Intent().putExtra("index", true)).setup(state));
		host.settle();
		assertEquals("General Discussion", title());
		assertTrue(rows().toString(), rows().contains("Off Topic"));
		host.back();
		// After back, the index is showing, and its first row begins with the forum just left.
		assertEquals("General Discussion", rows().get(0).split(" \\| ")[0]);
	}

	@Test
	public void aLinkForumOpensItsAddress() {
		openForum(null, null);
		host.tap("Our Website");
		assertEquals("http://www.forum-home.example/", host.outside.get(0).getDataString());
	}

	@Test
	public void aForumWithAPasswordAsksForItAndLoadsOnceItIsRight() {
		openForum(null, null);
		host.tap("General Discussion");
		host.tap("Staff Room");
		// The first attempt uses a wrong password, so the password prompt must come back before
		// the right one loads the threads.
		host.tap("password_edit=wrong");
		host.tap("Login");
		assertTrue(host.screen(), host.screen().contains("Forum Password"));
		host.tap("password_edit=letmein");
		host.tap("Login");
		assertTrue(rows().toString(), rows().get(1).startsWith("Staff only | admin"));
	}

	@Test
	public void aThreadOpensWithItsPrefixedTitle() {
		openForum(null, null);
		host.tap("General Discussion");
		host.tap("Which phone do you use?");
		assertTrue(host.top() instanceof ThreadViewActivity);
		assertEquals("Question: Which phone do you use?", host.top().getIntent().getStringExtra("threadTitle"));
		assertTrue(host.screen(), host.screen().contains("Me too, it still works."));
	}

	@Test
	public void markingAForumReadClearsItsNewThreads() {
		openForum("alice", "alice");
		host.tap("General Discussion");
		ForumAdapter adapter = (ForumAdapter) ((ListView) host.showing().findViewById(R.id.list)).getAdapter();
		// Row 4 is a thread with new posts for alice before the forum is marked read.
		assertTrue(((Thread) adapter.getItem(4)).hasNewPosts);

		host.tap("Mark Read");
		host.tap("Yes");
		assertTrue(host.screen(), host.screen().contains("Forum marked read."));
		adapter = (ForumAdapter) ((ListView) host.showing().findViewById(R.id.list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			assertFalse(adapter.getItem(i) instanceof Thread && ((Thread) adapter.getItem(i)).hasNewPosts);
		}
	}

	@Test
	public void currentListsNewPostsByForumAndBackGoesToTheFirstTab() {
		ForumRunnerApplication.settings.edit().putBoolean("showNewPosts", true).commit();
		openForum("alice", "alice");
		host.tap("Current");
		// Trailing " | admin..." columns are cut so that only the stable parts are compared. The
		// thread's third column is again read from its own row.
		assertEquals("[General Discussion, Counting thread | bob | " + rows().get(1).split(" \\| ")[2] + " | 25 | 25, Poll: favourite season", rows().subList(0, 3).toString().replaceAll(" \\| admin.*", ""));
		assertFalse(rows().toString(), rows().toString().contains("Welcome to the forum"));

		host.back();
		assertTrue(host.showing().getIntent().getBooleanExtra("index", false));
	}

	@Test
	public void moreCurrentPostsComeByTheSearchID() {
		openForum(null, null);
		host.tap("Current");
		host.tap("Load More Threads");
		// The first page is fetched with search_getnew at 10 per page, and page 2 comes by
		// search_searchid.
		assertEquals(sent("cmd", "search_getnew").get("perpage"), "10");
		assertEquals("2", sent("cmd", "search_searchid").get("page"));
		assertTrue(rows().toString(), rows().toString().contains("Off topic chat 3 |"));
	}

	@Test
	public void theSystemSearchListsMatchingThreadsAndPostsOpenAtThePost() {
		openForum(null, null);
		Bundle appData = new Bundle();
		appData.putInt("forumID", 1);
		// The search must carry the forum ID in its app data, as the system search would.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "phone").putExtra(SearchManager.APP_DATA, appData);
		host.start(ForumBrowserActivity.class, search);
		assertEquals("Search Results", title());
		assertTrue(rows().toString(), rows().size() == 1 && rows().get(0).startsWith("Question: Which phone do you use?"));

		host.start(ForumBrowserActivity.class, new Intent().putExtra("pageType", ForumBrowserActivity.PAGETYPE_SEARCHRESULTS)
				.putExtra("searchCriteria", criteria("cmd", "search", "query", "still works", "showposts", "1")));
		host.tap("Me too, it still works.");
		assertTrue(host.top().getIntent().getIntExtra("postID", -1) > 0);
	}

	private static net.dradebex.android.forumrunner.data.Search criteria(String... kv) {
		net.dradebex.android.forumrunner.data.Search search = new net.dradebex.android.forumrunner.data.Search();
		// Keys and values alternate, so an odd count of strings would throw on the last key.
		for (int i = 0; i < kv.length; i += 2) search.criteria.put(kv[i], kv[i + 1]);
		return search;
	}

	@Test
	public void theMenuFollowsTheLoginAndOffersNewThreadWhereTheForumAllowsIt() {
		openForum(null, null);
		host.tap("General Discussion");
		// tap fails with an AssertionError when no such item is showing, which is the expected
		// result for a guest. If the tap succeeds, the test fails with IllegalStateException.
		try {
			host.tap("New Thread");
			throw new IllegalStateException("a guest was offered New Thread");
		} catch (AssertionError expected) {
		}
		host.tap("Login");
		host.tap("username_edit=alice");
		host.tap("password_edit=alice");
		host.tap("Login");
		host.tap("General Discussion");
		host.tap("New Thread");
		assertTrue(host.top() instanceof EditorActivity);
		assertEquals(4, host.top().getIntent().getIntExtra("editorType", 0));
		// Prefixes arrive as id and label pairs joined by five bars, starting with the no-prefix
		// entry.
		assertEquals("__NOPREFIX__|||||No Prefix|||||Question|||||Question|||||Photos|||||Photos", host.top().getIntent().getStringExtra("prefixes"));
		host.top().finish();
		host.settle();
		host.tap("Logout");
		assertTrue(host.screen(), host.screen().contains("Do you want to log out?"));
	}

	@Test
	public void aRefusedReplyShowsItsMessageAndABodyThatIsNotJsonTheParseError() {
		openForum(null, null);
		// Forum 99 does not exist, and the server's refusal message is shown as sent.
		host.start(ForumBrowserActivity.class, new Intent().putExtra("forumID", 99));
		assertTrue(host.screen(), host.screen().contains("No such forum."));

		// Pointing the forum address at a page that returns HTML makes the next load fail to
		// parse. The body is kept in the error reporter under BADJSON.
		app.db.cacheForum(1, "Forum Runner Support", "http://127.0.0.1:" + server.port() + "/forum/forumrunner/ad.php?");
		host.start(ForumBrowserActivity.class, new Intent().putExtra("index", true));
		assertTrue(host.screen(), host.screen().contains("The forum sent a reply that could not be read."));
		assertEquals("<html><body>Ad slot</body></html>", ErrorReporter.getInstance().getCustomData("BADJSON"));
	}
}
