package net.dradebex.android.forumrunner;

import android.content.Intent;

import java.lang.reflect.Field;

import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.MainMenuActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import forum.ForumServer;

/** Runs the app against the stand-in forum, started in-process on a free port, with forum 1 pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
	protected ForumServer server;
	protected ForumRunnerApplication app;
	protected Host host = new Host();

	@Before
	public void startForum() throws Exception {
		// DataManager keeps one instance for the process; each test has a new application.
		Field singleton = DataManager.class.getDeclaredField("instanceSingleton");
		singleton.setAccessible(true);
		singleton.set(null, null);

		app = (ForumRunnerApplication) RuntimeEnvironment.getApplication();
		usePlatform("vb");
	}

	/** (Re)starts the forum as vb, phpbb, xen or mybb. */
	protected void usePlatform(String platform) throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new ForumServer(0, platform);
		app.db.cacheForum(1, "Forum Runner Support", "http://127.0.0.1:" + server.port() + "/forum");
	}

	@After
	public void stopForum() {
		server.stop();
		Branding.IS_LIMITED = true;
		// ACRA chains to the previous default handler, which from the second test on is ACRA itself.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** The last request the forum had whose field has this value. */
	protected java.util.Map<String, String> sent(String field, String value) {
		for (int i = server.requests.size() - 1; i >= 0; i--) {
			if (value.equals(server.requests.get(i).get(field))) {
				return server.requests.get(i);
			}
		}
		throw new AssertionError("no request with " + field + "=" + value);
	}

	/** Opens the support forum from the main menu, as a guest or, with a user name, logged in through the menu. */
	protected ForumActivity openForum(String username, String password) {
		host.start(MainMenuActivity.class, new Intent(Intent.ACTION_MAIN));
		host.tap("Forum Runner Support");
		if (username != null) {
			host.tap("Login");
			host.tap("username_edit=" + username);
			host.tap("password_edit=" + password);
			host.tap("Login");
		}
		return (ForumActivity) host.top();
	}
}
