/*
 * Process-wide state and helpers shared by the activities. onCreate opens the database helper, the
 * cookie store, the default preferences and the vibrator, and copies the push settings out of the
 * DataManager singleton. The other methods read the current forum's platform, plugin version and
 * ad flags from DataManager on every call rather than caching them. doLogin and doLogout write the
 * login state back to DataManager and keep the current forum's stored credentials in step. Server
 * replies that cannot be parsed go to ACRA, with the raw body, through showParseError.
 */
package net.dradebex.android.forumrunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.util.HashMap;

import net.dradebex.android.forumrunner.utils.DataHelper;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.MD5;
import net.dradebex.android.forumrunner.utils.http.DatabaseCookieStore;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class ForumRunnerApplication extends Application {
	public static final String B_LOGIN_STATE_CHANGED = "net.dradebex.android.forumrunner.LOGIN_STATE_CHANGED";
	public static final String B_EXIT_FORUM = "net.dradebex.android.forumrunner.EXIT_FORUM";
	public static final String B_UPDATE_TABS = "net.dradebex.android.forumrunner.UPDATE_TABS";
	public static final String B_GOTO_TAB = "net.dradebex.android.forumrunner.GOTO_TAB";

	/**
	 * Bit flags for ad placements, OR-ed together in the ads value that showAds tests as a mask;
	 * for example ads 5 means the thread list and the bottom of a thread.
	 */
	public static final int FR_SHOWADS_THREADLIST = 1;
	public static final int FR_SHOWADS_TOPTHREAD = 2;
	public static final int FR_SHOWADS_BOTTOMTHREAD = 4;

	public static final int RV_NEED_FORUM_PASSWORD = 2;

	public static final String FR_URL = "http://www.app-support.example/forumrunner/request.php";

	/**
	 * Static so activities can read it as ForumRunnerApplication.settings without the instance; it
	 * stays null until onCreate has run.
	 */
	public static SharedPreferences settings;

	public DataHelper db;
	public DatabaseCookieStore cookieStore;
	public Vibrator vibrator;
	public boolean usingPush;
	public boolean pushVerified;
	public String pushUsername;

	@Override
	public void onCreate() {
		// ACRA is initialised before anything else so that a crash in the rest of start-up can
		// already be reported.
		ACRA.init(this);
		super.onCreate();

		db = new DataHelper(this);
		cookieStore = new DatabaseCookieStore(this);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		DataManager dm = DataManager.getInstance(this);
		usingPush = dm.getUsingPush();
		pushVerified = dm.getPushVerified();
		pushUsername = dm.getPushUsername();
	}

	public HashMap<String, Object> getForumData() {
		return db.getForumData(DataManager.getInstance(this).getCurrentForumID());
	}

	public boolean isVB() {
		return "vb".equals(DataManager.getInstance(this).getFrPlatform());
	}

	public boolean isPHPBB() {
		return "phpbb".equals(DataManager.getInstance(this).getFrPlatform());
	}

	public boolean isXEN() {
		return "xen".equals(DataManager.getInstance(this).getFrPlatform());
	}

	public boolean isMYBB() {
		return "mybb".equals(DataManager.getInstance(this).getFrPlatform());
	}

	/**
	 * Stores what the server reported at login in DataManager and marks the member logged in. If
	 * both a username and a plain-text password are held, they are saved for the current forum
	 * along with the password's MD5.
	 */
	public void doLogin(String platform, String version, int ads, boolean useCMS, int cmsSectionID) {
		DataManager dm = DataManager.getInstance(this);
		dm.setFrPlatform(platform);
		dm.setFrVersion(version);
		dm.setAds(ads);
		dm.setUseCMS(useCMS);
		dm.setCmsSectionID(cmsSectionID);
		dm.setLoggedIn(true);

		if (dm.getUsername() != null && dm.getPtPassword() != null) {
			db.setForumCredentials(dm.getCurrentForumID(), dm.getUsername(), MD5.md5(dm.getPtPassword()), dm.getPtPassword());
		}
	}

	/**
	 * The logged-in flag is always cleared. Only with forget are the forum's saved credentials
	 * deleted and the username and both password forms nulled.
	 */
	public void doLogout(boolean forget) {
		DataManager dm = DataManager.getInstance(this);
		dm.setLoggedIn(false);

		if (forget) {
			db.clearForumCredentials(dm.getCurrentForumID());
			dm.setUsername(null);
			dm.setMd5Password(null);
			dm.setPtPassword(null);
		}
	}

	/**
	 * Every bit in where must be set: with ads 5 (1|4), showAds(FR_SHOWADS_BOTTOMTHREAD) gives
	 * (5&4)==4, true, and showAds(FR_SHOWADS_TOPTHREAD) gives (5&2)==0, false.
	 */
	public boolean showAds(int where) {
		return (DataManager.getInstance(this).getAds() & where) == where;
	}

	/**
	 * Adding 0.5 before the int cast rounds to nearest: 10 dip at density 1.5 is 15 + 0.5 = 15.5,
	 * which casts to 15; 5 dip at 1.5 is 7.5 + 0.5 = 8.
	 */
	public int getDIP(int dip) {
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * A null or empty post count becomes "0"; any other string is returned unchanged.
	 */
	public String parsePost(String posts) {
		if (posts == null || posts.length() == 0) {
			return "0";
		}
		return posts;
	}

	/** Whether the forum's plugin version is at least the minimum given for its platform. */
	public boolean featureCheck(String vbVersion, String phpbbVersion, String xenVersion) {
		// MyBB and any unrecognised platform have no minimum here, so the check returns false for
		// them.
		String minimum;
		if (isVB()) {
			minimum = vbVersion;
		} else if (isPHPBB()) {
			minimum = phpbbVersion;
		} else if (isXEN()) {
			minimum = xenVersion;
		} else {
			return false;
		}

		String version = DataManager.getInstance(this).getFrVersion();
		if (version == null) {
			return false;
		}

		// Dot-separated parts are compared numerically from the left, and a missing part counts as
		// 0. For "1.5.1" against "1.5" the third part is 1 > 0, so true; for "1.4" against "1.10",
		// 4 < 10 gives false. Non-digits in the forum's version become 0 before parsing, so "2b"
		// reads as 20. The minimum is parsed as given, so a non-numeric part there, or an empty
		// part such as in "1..2", throws NumberFormatException.
		String[] have = version.split("\\.");
		String[] need = minimum.split("\\.");
		for (int i = 0; i < Math.max(have.length, need.length); i++) {
			int h = i < have.length ? Integer.parseInt(have[i].replaceAll("\\D", "0")) : 0;
			int n = i < need.length ? Integer.parseInt(need[i]) : 0;
			if (h != n) {
				return h > n;
			}
		}
		// Every part is equal, so the version meets the minimum exactly.
		return true;
	}

	public void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setPositiveButton(R.string.ok, null)
		.setMessage(message)
		.show();
	}

	/** Hands a reply that could not be read to ACRA and tells the member so. */
	public void showParseError(Context context, String response, Exception e) {
		// The request endpoint and the raw reply are attached as custom data before the silent
		// report, so the report carries them; the member only sees a generic parse-error alert.
		ErrorReporter.getInstance().addCustomData("REQUEST_URL", getForumData().get("forumURL") + "/forumrunner/request.php");
		ErrorReporter.getInstance().addCustomData("BADJSON", response);
		ErrorReporter.getInstance().handleSilentException(e);
		showAlert(context, getString(R.string.error), getString(R.string.parseerror));
	}

	/** Shown instead of an action that this unregistered copy does not allow. */
	public void unregisteredPrompt(Activity activity, boolean cancelable) {
		new AlertDialog.Builder(activity)
		.setTitle(R.string.error)
		.setPositiveButton(R.string.ok, null)
		.setMessage(R.string.unregistered)
		.setCancelable(cancelable)
		.show();
	}

	/**
	 * Servers send flags as booleans, numbers or strings. Only Boolean true, a number whose int
	 * value is 1 (so 1.9 also counts), or exactly "1" or "true" give true; null and everything
	 * else give false.
	 */
	public static boolean possibleBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() == 1;
		}
		return "1".equals(value) || "true".equals(value);
	}
}
