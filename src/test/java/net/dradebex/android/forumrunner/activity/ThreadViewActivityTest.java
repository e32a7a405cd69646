/*
 * Opens threads from General Discussion and checks posts and their quotes and links, paging,
 * images, polls, multiquote, likes, the thread menu, and moderation. Actions behind the licence
 * check are tried with the flag set, then again after Branding.IS_LIMITED is set to false. list
 * and rows read the activity on top of the stack, and row builds a fresh view for a position so
 * its child views can be clicked.
 */
package net.dradebex.android.forumrunner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumTestCase;
import net.dradebex.android.forumrunner.Host;
import net.dradebex.android.forumrunner.R;

import org.junit.Test;

public class ThreadViewActivityTest extends ForumTestCase {
	/**
	 * Uses the top of the stack, since thread, poll and gallery screens are separate activities
	 * rather than tabs.
	 */
	private ListView list() {
		return (ListView) host.top().findViewById(R.id.list);
	}

	private List<String> rows() {
		return Host.rows(list());
	}

	/**
	 * Asks the adapter for a new view with no reusable view, so clicks on its children go through
	 * listeners the adapter sets.
	 */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	/**
	 * Uses the user name as password too; a null user opens the forum as guest.
	 */
	private void openThread(String user, String title) {
		openForum(user, user);
		host.tap("General Discussion");
		host.tap(title);
	}

	@Test
	public void postsShowTheirAuthorsQuotesAndLinks() {
		openThread(null, "Which phone do you use?");
		// Row 1 must show bob's avatar, name, title and post count, then alice's quoted post
		// before his own text; row 2 nests one quote inside another.
		assertTrue(rows().get(1), rows().get(1).startsWith("[postavatar] | bob | Member | Posts: ") && rows().get(1).contains("alice wrote: | I use an old one. | Me too, it still works."));
		assertTrue(rows().get(2), rows().get(2).contains("bob wrote: | alice wrote: | I use an old one. | Me too."));

		// An outside link leaves the app, while the "Welcome" link to another thread opens a new
		// thread view inside it.
		host.tap("http://www.phones.example/");
		assertEquals("http://www.phones.example/", host.outside.get(0).getDataString());
		host.tap("Welcome");
		assertTrue(host.top() instanceof ThreadViewActivity);
		assertTrue(host.screen(), host.screen().contains("Hello everyone, welcome!"));
		host.top().finish();
		host.settle();

		// The avatar in row 0 opens the profile of that post's author, alice.
		row(0).findViewById(R.id.postavatar).performClick();
		host.settle();
		assertTrue(host.top() instanceof ProfileActivity);
		assertTrue(host.screen(), host.screen().contains("alice"));
	}

	@Test
	public void aLongThreadOpensAtItsLastPostAndPages() {
		openThread(null, "Counting thread");
		// The thread opens at its last page; row 0 is the pager.
		assertTrue(rows().get(0), rows().get(0).contains("You are on page 3 of 3"));
		// The pager row has no actions: long-pressed, it makes no menu.
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(host.top());
		host.top().onCreateContextMenu(menu, list(), new android.widget.AdapterView.AdapterContextMenuInfo(row(0), 0, 0));
		assertEquals(0, menu.size());
		// With ten posts a page (pages start at 1, 11 and 21 below), page 3 holds posts 21 to 25,
		// so the second-last row ends with 25.
		assertTrue(rows().toString(), rows().get(rows().size() - 2).endsWith("| 25"));

		row(0).findViewById(R.id.pager_firstpage).performClick();
		host.settle();
		assertTrue(rows().get(1), rows().get(1).endsWith("| 1"));
		row(0).findViewById(R.id.pager_nextpage).performClick();
		host.settle();
		assertTrue(rows().get(1), rows().get(1).endsWith("| 11"));
		host.tap("Go to Page");
		host.tap("=3");
		host.tap("OK");
		assertTrue(rows().get(1), rows().get(1).endsWith("| 21"));

		// The thread id from the last request is reused; asking for a post twelve above it must
		// open the thread at page 2 of 3.
		String postID = server.lastRequest().get("threadid");
		host.start(ThreadViewActivity.class, new Intent().putExtra("threadID", Integer.parseInt(postID)).putExtra("postID", Integer.parseInt(postID) + 12));
		assertTrue(rows().get(0), rows().get(0).contains("You are on page 2 of 3"));
	}

	@Test
	public void imagesOpenWholeAndStepThroughThePage() {
		openThread(null, "Holiday photos");
		// The image found in row 0 is also the tag of its thumbnail, which findTagged locates
		// below.
		Object first = EditorActivityTest.imageIn(row(0));
		assertTrue(String.valueOf(first), String.valueOf(first).endsWith("/images/photo1.png"));

		// The second post's picture is the whole of a link: it stays, inside the link's layout.
		View rawImage = ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) row(1).findViewById(R.id.posttext)).getChildAt(1)).getChildAt(0)).getChildAt(0);
		// The path is posttext, its second child, then two first children; any other layout breaks
		// the cast or this check.
		assertTrue(rawImage instanceof android.widget.ImageView);

		View thumbnail = findTagged(row(0), first);
		thumbnail.performClick();
		host.settle();
		assertTrue(host.top() instanceof GalleryViewActivity);
		assertEquals(first, host.top().findViewById(R.id.image).getTag());
		host.tap("Next");
		assertTrue(String.valueOf(host.top().findViewById(R.id.image).getTag()).endsWith("/images/photo2.png"));
		// photo2 is the page's last image, so Next is disabled there.
		assertFalse(host.top().findViewById(R.id.next).isEnabled());
	}

	/**
	 * Searches depth-first, visiting a view before its children, and returns the first view whose
	 * tag equals the given one, or null if none does. The tag must be non-null, because equals is
	 * called on it.
	 */
	private static View findTagged(View view, Object tag) {
		if (tag.equals(view.getTag())) return view;
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			View found = findTagged(((android.view.ViewGroup) view).getChildAt(i), tag);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void aMemberVotesInThePollAndSeesTheNewCounts() {
		openThread("alice", "Poll: favourite season");
		host.tap("View Poll");
		assertTrue(host.top() instanceof PollActivity);
		assertEquals("[Spring (0 votes), Summer (1 votes), Autumn (0 votes), Winter (0 votes)]", rows().toString());
		// Checking list position 2, Autumn, sends option "3", so options are numbered from one;
		// voting then hides the Vote button.
		list().setItemChecked(2, true);
		host.tap("Vote");
		assertEquals("3", server.lastRequest().get("options"));
		assertEquals("[Spring (0 votes), Summer (1 votes), Autumn (1 votes), Winter (0 votes)]", rows().toString());
		assertEquals(View.GONE, host.top().findViewById(R.id.vote).getVisibility());
	}

	@Test
	public void selectedPostsBecomeAMultiquoteInPostOrderAndPMsGoToThePoster() {
		openThread("alice", "Which phone do you use?");
		// Row 2 is selected before row 0, yet alice's post from row 0 is quoted first, so the
		// multiquote follows post order.
		host.contextTap(2, R.id.select);
		host.contextTap(0, R.id.select);
		host.tap("Multiquote");
		assertTrue(host.screen(), host.screen().contains("not registered"));
		host.tap("OK");

		Branding.IS_LIMITED = false;
		host.tap("Multiquote");
		String body = host.top().getIntent().getStringExtra("body");
		assertTrue(body, body.startsWith("[QUOTE=\"alice\"]I use an old one.") && body.contains("[/QUOTE]\n\n[QUOTE=\"admin\"]"));
		host.top().finish();
		host.settle();

		// The private message goes to row 1's poster, bob.
		host.contextTap(1, R.id.sendpm);
		assertEquals("bob", host.top().getIntent().getStringExtra("recipients"));
	}

	@Test
	public void aLikeIsToggledBehindTheLicenceCheck() {
		openThread("alice", "Which phone do you use?");
		host.contextTap(1, R.id.like);
		assertTrue(host.screen(), host.screen().contains("not registered"));
		host.tap("OK");

		Branding.IS_LIMITED = false;
		// A second like on the same post takes it back and removes the likes line.
		host.contextTap(1, R.id.like);
		assertTrue(rows().get(1), rows().get(1).endsWith("1 member likes this."));
		host.contextTap(1, R.id.like);
		assertFalse(rows().get(1), rows().get(1).contains("likes this"));
	}

	@Test
	public void theMenuSubscribesOpensTheBrowserRefreshesAndGoesHome() {
		openThread("alice", "Which phone do you use?");
		host.tap("Subscribe");
		assertTrue(host.screen(), host.screen().contains("You are subscribed to this thread."));
		host.tap("Unsubscribe");
		assertTrue(host.screen(), host.screen().contains("You are unsubscribed from this thread."));

		host.tap("Open in Browser");
		// The browser link is the forum URL plus showthread.php with the thread id from the last
		// request.
		assertEquals(app.getForumData().get("forumURL") + "/showthread.php?t=" + server.lastRequest().get("threadid"), host.outside.get(0).getDataString());
		host.tap("Refresh");
		assertEquals("get_thread", server.lastRequest().get("cmd"));
		host.tap("Home");
		// Home clears back to the main menu.
		assertTrue(host.top() instanceof MainMenuActivity);
	}

	@Test
	public void theLicenceCheckKeepsModerationFromAnUnregisteredCopy() {
		openThread("admin", "Which phone do you use?");
		host.tap("Moderation");
		assertTrue(host.screen(), host.screen().contains("not registered"));
	}

	@Test
	public void anAdministratorClosesSticksAndMovesAThread() {
		// Moderation labels flip after each action: Close becomes Open, Stick becomes Unstick.
		openThread("admin", "Which phone do you use?");
		Branding.IS_LIMITED = false;
		host.tap("Moderation");
		host.tap("Close Thread");
		host.tap("Moderation");
		assertTrue(host.screen(), host.screen().contains("Open Thread") && !host.screen().contains("Close Thread"));
		host.tap("Stick Thread");
		host.tap("Moderation");
		assertTrue(host.screen(), host.screen().contains("Unstick Thread"));
		host.tap("Move Thread");
		// Move first fetches forums for the thread; spinner position 1 is then sent as destination
		// forum 2, with a permanent redirect.
		assertEquals(host.top().getIntent().getIntExtra("threadID", 0) + "", sent("do", "getforums").get("threadid"));
		((android.widget.Spinner) host.dialogShowing().findViewById(R.id.forum)).setSelection(1);
		host.tap("OK");
		assertEquals("2", sent("do", "domovethread").get("destforumid"));
		assertEquals("perm", sent("do", "domovethread").get("redirect"));

		host.top().finish();
		host.settle();
		// Backs out to the forum list and opens Help and Support, where the moved and stuck thread
		// must appear under Stickies.
		host.back();
		host.tap("Help and Support");
		host.tap("Stickies");
		assertTrue(host.screen(), host.screen().contains("Which phone do you use?"));
	}

	@Test
	public void anAdministratorDeletesAndUndeletesPosts() {
		openThread("admin", "Which phone do you use?");
		Branding.IS_LIMITED = false;
		host.contextTap(1, R.id.select);
		host.tap("Moderation");
		host.tap("Delete Posts");
		host.tap("reason=Rude");
		// A soft delete with a reason shows the reason in the post; undeleting restores its text.
		host.dialogShowing().findViewById(R.id.softdelete).performClick();
		host.tap("OK");
		assertTrue(rows().get(1), rows().get(1).contains("Deleted by admin: Rude"));

		host.contextTap(1, R.id.select);
		host.tap("Moderation");
		host.tap("Undelete Posts");
		assertTrue(rows().get(1), rows().get(1).contains("Me too, it still works."));
	}

	@Test
	public void spamIsDeletedAndItsPosterBannedForAPeriod() {
		openThread("admin", "Which phone do you use?");
		Branding.IS_LIMITED = false;
		host.contextTap(1, R.id.select);
		// A dialog opened and cancelled before leaves nobody behind for the next one.
		host.tap("Moderation");
		host.tap("Delete Posts");
		host.tap("Cancel");
		host.tap("Moderation");
		host.tap("Delete Posts");
		// One post is selected, so the dialog counts one; ticking spam lists bob as affected.
		assertTrue(host.screen(), host.screen().contains("How would you like to delete these 1 posts?"));
		android.app.Dialog dialog = host.dialogShowing();
		((android.widget.CheckBox) dialog.findViewById(R.id.deleteasspam)).setChecked(true);
		assertTrue(host.screen(), host.screen().contains("Users affected: bob"));
		((android.widget.CheckBox) dialog.findViewById(R.id.banaffectedusers)).setChecked(true);
		((android.widget.Spinner) dialog.findViewById(R.id.banliftwhen)).setSelection(10);
		host.tap("OK");
		// Spinner position 10 is sent as period D_14, and bob's id 3 goes as userids.
		assertEquals("D_14", sent("do", "dodeletespam").get("period"));
		assertEquals("8", sent("do", "dodeletespam").get("usergroupid"));
		assertEquals("3", sent("do", "dodeletespam").get("userids"));
		assertTrue(rows().get(1), rows().get(1).contains("Deleted by admin"));
	}

	@Test
	public void aDeletedThreadClosesItsScreen() throws Exception {
		// On phpbb, deleting the thread closes its screen, and the forum list no longer shows it
		// after a refresh.
		usePlatform("phpbb");
		openThread("admin", "Which phone do you use?");
		Branding.IS_LIMITED = false;
		host.tap("Moderation");
		host.tap("Delete Thread");
		host.tap("Yes");
		assertTrue(host.top() instanceof ForumActivity);
		host.tap("Refresh");
		assertFalse(host.screen(), host.screen().contains("Which phone do you use?"));
	}

	@Test
	public void aThreadTheForumDoesNotHaveShowsItsMessage() {
		openForum(null, null);
		// Thread 99 is not on the server, so the forum's message is shown.
		host.start(ThreadViewActivity.class, new Intent().putExtra("threadID", 99));
		assertTrue(host.screen(), host.screen().contains("No such thread."));
	}
}
