/*
 * Checks that the rules screen shows exactly the HTML passed in its "rules" extra, with characters
 * such as % and # unchanged, by reading what the WebView last loaded.
 */
package net.dradebex.android.forumrunner.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import net.dradebex.android.forumrunner.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForumRulesActivityTest {
	@After
	public void forgetAcraHandler() {
		// Resets the process-wide default handler after each test, so a handler set while the
		// activity ran does not outlive it.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void showsTheRulesItIsHanded() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumRulesActivity.class).putExtra("rules", "<p>Be kind: 100% #1.</p>");
		ForumRulesActivity activity = Robolectric.buildActivity(ForumRulesActivity.class, intent).setup().get();

		WebView webview = (WebView) activity.findViewById(R.id.webview);
		assertEquals("<p>Be kind: 100% #1.</p>", shadowOf(webview).getLastLoadDataWithBaseURL().data);
	}
}
