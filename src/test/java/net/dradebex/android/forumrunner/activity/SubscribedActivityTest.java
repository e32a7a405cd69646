/*
 * Checks the subscriptions screen: threads grouped under their forum names, paged by the
 * itemsPerPage setting, opened, unsubscribed, and kept through a recreate. A second test removes
 * an adapter row directly and checks that the rows after it move up.
 */
package net.dradebex.android.forumrunner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.List;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.ForumTestCase;
import net.dradebex.android.forumrunner.Host;
import net.dradebex.android.forumrunner.R;

import org.junit.Test;

public class SubscribedActivityTest extends ForumTestCase {
	/**
	 * Reads the rows of the activity Host reports as showing, so it follows the Subscribed tab.
	 */
	private List<String> rows() {
		return Host.rows((ListView) host.showing().findViewById(R.id.list));
	}

	@Test
	public void subscriptionsListByForumPageOpenAndUnsubscribe() {
		// Two items per page gives two pages; row 0 is the pager and forum names appear as their
		// own rows between threads.
		ForumRunnerApplication.settings.edit().putString("itemsPerPage", "2").commit();
		openForum("alice", "alice");
		host.tap("Subscribed");
		assertTrue(host.showing() instanceof SubscribedActivity);
		assertEquals("Announcements and News", rows().get(1));
		assertTrue(rows().toString(), rows().get(0).contains("You are on page 1 of 2") && rows().get(2).startsWith("Forum rules") && rows().get(3).equals("General Discussion"));

		host.tap("Go to Page");
		// "=2" types 2 into the page dialog's field before OK.
		host.tap("=2");
		host.tap("OK");
		assertTrue(rows().toString(), rows().get(2).startsWith("Welcome to the forum | alice"));

		host.tap("Welcome to the forum");
		assertTrue(host.top() instanceof ThreadViewActivity);
		host.top().finish();
		host.settle();

		// Unsubscribing row 2, the thread from page 2, must drop it from the list without a manual
		// refresh.
		host.contextTap(2, R.id.unsubscribe);
		assertFalse(rows().toString(), rows().toString().contains("Welcome to the forum"));

		host.back();
		assertTrue(host.showing() instanceof ForumBrowserActivity);
	}

	@Test
	public void aTurnedListKeepsItsRowsAndMenuAndRowsRemovedMoveTheRestUp() {
		openForum("alice", "alice");
		host.start(SubscribedActivity.class, new android.content.Intent());
		// Recreating must keep the rows, the context menu listener and the empty view, all of
		// which the checks below compare with the new activity.
		host.stack.get(host.stack.size() - 1).recreate();
		ListView list = (ListView) host.top().findViewById(R.id.list);
		assertTrue(rows().toString(), rows().contains("General Discussion"));
		assertEquals(host.top(), org.robolectric.Shadows.shadowOf(list).getOnCreateContextMenuListener());
		assertEquals(host.top().findViewById(R.id.nosubscriptions), list.getEmptyView());

		((net.dradebex.android.forumrunner.adapter.SubscribedAdapter) list.getAdapter()).remove(1);
		assertEquals("General Discussion", rows().get(1));
	}
}
