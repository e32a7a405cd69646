package net.dradebex.android.forumrunner;

import android.content.Intent;

import net.dradebex.android.forumrunner.activity.MainMenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app's launcher on Robolectric against the forum at -Dforum.url, prints the
 * screen, then taps each name of -Dtaps (comma-separated; a comma before a space stays in the name) in turn and
 * prints the screen again.
 * mvn -B -q test -Pstart -Dforum.url=http://127.0.0.1:8080/forum -Dtaps="Forum Runner Support,Login,..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@After
	public void forgetAcraHandler() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void run() {
		ForumRunnerApplication app = (ForumRunnerApplication) RuntimeEnvironment.getApplication();
		app.db.cacheForum(1, "Forum Runner Support", System.getProperty("forum.url"));

		Host host = new Host();
		host.start(MainMenuActivity.class, new Intent(Intent.ACTION_MAIN));
		System.out.println(host.screen());
		String taps = System.getProperty("taps", "");
		for (String tap : taps.isEmpty() || taps.startsWith("${") ? new String[0] : taps.split(",(?! )")) {
			System.out.println("> " + tap.trim());
			host.tap(tap.trim());
			System.out.println(host.screen());
		}
	}
}
