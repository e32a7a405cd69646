/*
 * Drives the post editor end to end on a shared test host and forum server. Each test logs in,
 * walks to a thread, forum, profile or conversation by tapping on-screen names, and fills fields
 * with "name=text" taps. It then presses Send and checks either the screen the app returns to or
 * what the server recorded. Nothing is mocked inside the activities, so each test also covers the
 * request sent and the reply shown.
 */
package net.dradebex.android.forumrunner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumTestCase;
import net.dradebex.android.forumrunner.R;

import org.junit.Test;

public class EditorActivityTest extends ForumTestCase {
	/** Opens a thread of General Discussion as alice, with the licence check passed for the test. */
	private void openThread(String title) {
		// Logging in as alice matters: the edit and quote tests read alice's own first post, and
		// Reply is only reached on a member's session.
		openForum("alice", "alice");
		Branding.IS_LIMITED = false;
		host.tap("General Discussion");
		host.tap(title);
	}

	@Test
	public void aReplyIsPostedAndShownInTheThread() {
		openThread("Which phone do you use?");
		host.tap("Reply");
		assertTrue(host.top() instanceof EditorActivity);
		host.tap("message=Mine is new.");
		host.tap("Send");
		assertTrue(host.top() instanceof ThreadViewActivity);
		assertTrue(host.screen(), host.screen().contains("Mine is new."));
	}

	@Test
	public void aQuoteStartsWithTheQuotedPost() {
		openThread("Which phone do you use?");
		// The long-press menu on post 0 opens the editor with the post wrapped in a QUOTE tag
		// naming its author, followed by a blank line for the reply.
		host.contextTap(0, R.id.quote);
		assertEquals("[QUOTE=\"alice\"]I use an old one. See http://www.phones.example/ for specs.[/QUOTE]\n\n", ((android.widget.EditText) host.top().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void aNewThreadIsPostedWithItsPrefix() {
		openForum("alice", "alice");
		host.tap("General Discussion");
		host.tap("New Thread");
		host.tap("subject=Garden tips");
		host.tap("message=Water in the morning.");
		((android.widget.Spinner) host.top().findViewById(R.id.prefix)).setSelection(1);
		host.tap("Send");
		assertTrue(host.screen(), host.screen().contains("Question: Garden tips"));
	}

	@Test
	public void anEditReplacesThePostsText() {
		openThread("Which phone do you use?");
		// Editing loads the post's current text into the message field, so the typed text replaces
		// it rather than being appended.
		host.contextTap(0, R.id.edit);
		assertEquals("I use an old one. See http://www.phones.example/ for specs.", ((android.widget.EditText) host.top().findViewById(R.id.message)).getText().toString());
		host.tap("message=I use a new one now.");
		host.tap("Send");
		assertTrue(host.screen(), host.screen().contains("I use a new one now."));
	}

	@Test
	public void aReportReachesTheForum() {
		openThread("Which phone do you use?");
		// The report goes against post 1, and the server stores it with a prefix ahead of the
		// reason, hence the endsWith check.
		host.contextTap(1, R.id.report);
		host.tap("message=Off topic.");
		host.tap("Send");
		assertTrue(host.top() instanceof ThreadViewActivity);
		assertTrue(server.reports.toString(), server.reports.get(0).endsWith(": Off topic."));
	}

	@Test
	public void aPrivateMessageIsSentAndListedInSentItems() {
		openForum("alice", "alice");
		// User 3's profile; the sent list below shows the recipient as bob.
		host.start(ProfileActivity.class, new Intent().putExtra("userID", 3));
		host.tap("Send Message");
		host.tap("subject=Tea?");
		host.tap("message=At four?");
		host.tap("Send");
		// Closing the editor by hand and settling returns to the screen beneath, where the
		// Messages entry can be tapped.
		host.top().finish();
		host.settle();
		host.tap("Messages");
		host.tap("Sent Items");
		assertTrue(host.screen(), host.screen().contains("Tea? | bob"));
	}

	@Test
	public void aConversationReplyIsAddedToTheConversation() throws Exception {
		// Switches the forum to another platform before login, so Messages lists conversations
		// rather than private messages.
		usePlatform("xen");
		openForum("bob", "bob");
		Branding.IS_LIMITED = false;
		host.tap("Messages");
		host.tap("Planning the meetup");
		host.tap("Reply");
		host.tap("message=See you there.");
		host.tap("Send");
		assertTrue(host.screen(), host.screen().contains("See you there."));
	}

	@Test
	public void anEmptyMessageIsRefusedAndARefusalFromTheForumShown() {
		openForum("alice", "alice");
		// Opening the editor directly with type 2 and a recipient that does not exist tests two
		// refusals. The empty message is caught by the app itself, while the unknown name is
		// refused by the forum. In both cases the editor stays open.
		host.start(EditorActivity.class, new Intent().putExtra("editorType", 2).putExtra("recipients", "nobody").putExtra("title", "Hi"));
		host.tap("Send");
		assertTrue(host.screen(), host.screen().contains("You must enter: Message"));
		host.tap("OK");
		host.tap("message=Hello");
		host.tap("Send");
		assertTrue(host.screen(), host.screen().contains("There is no member called nobody."));
		assertTrue(host.top() instanceof EditorActivity);
	}

	@Test
	public void anUploadIsCarriedByTheNextPost() throws Exception {
		openThread("Which phone do you use?");
		host.tap("Reply");
		host.tap("Attach a File");
		// The picker request is the latest intent sent outside the app.
		Intent pick = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		File photo = File.createTempFile("photo", ".png");
		FileOutputStream out = new FileOutputStream(photo);
		// 2048 zero bytes are enough to stand in for an image, since only the file name and upload
		// are checked.
		out.write(new byte[2048]);
		out.close();
		// Delivers the picked file as the result of the picker, as the system would after a
		// choice.
		shadowOf(host.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		host.settle();
		assertTrue(host.screen(), host.screen().contains(photo.getName()));

		host.tap("message=My phone.");
		host.tap("Send");
		assertTrue(host.screen(), host.screen().contains("My phone."));
		android.widget.ListView list = (android.widget.ListView) host.top().findViewById(R.id.list);
		// Row 3 holds the new post, and its image tag must point at an uploaded attachment
		// address.
		assertTrue(String.valueOf(imageIn(list.getAdapter().getView(3, null, list))).contains("/images/attachment-"));
	}

	/** The address of the first image a post shows. */
	static Object imageIn(android.view.View view) {
		// Searches depth first and returns the first ImageView whose tag is a String, or null when
		// the tree has none.
		if (view instanceof android.widget.ImageView && view.getTag() instanceof String) return view.getTag();
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			Object found = imageIn(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
