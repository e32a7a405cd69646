/*
 * Hosts a forum's tabbed screen. On a fresh start it reads the forum and sub-forum ids and the
 * name from the launching intent, and posts the stored credentials with a login command.
 * processResponse then stores the returned settings in DataManager and builds the tabs. setupTabs
 * walks Branding's tab order, adding news only when the CMS flag is set and messages, subscribed
 * and profile only when logged in. Broadcasts received while resumed rebuild tabs, switch tab or
 * finish, and key and menu calls are forwarded to the current tab.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.google.android.c2dm.C2DMessaging;
import com.mobyfactory.uiwidgets.ScrollableTabActivity;

import java.text.MessageFormat;
import java.util.HashMap;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.ChecksumCRC32;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class ForumActivity extends ScrollableTabActivity {
	/**
	 * Set when the login dialog is created and cleared by setupTabs; it is saved across recreation
	 * so a restored activity still at the login dialog does not build its tabs.
	 */
	private boolean isLoggingOn = false;

	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_LOGIN = 2;

	/**
	 * Static and assigned from the application context in each onCreate, so all instances share
	 * the same application object.
	 */
	private static volatile ForumRunnerApplication mainApp;

	private static final int MODE_LOGIN = 1;

	/**
	 * Connection of the pending login; the loading dialog's cancel listener sets its cancelRequest
	 * flag, while pingHome uses a separate local connection.
	 */
	private HttpConnection request;

	/**
	 * Taken from intent extras (default -1) or from saved state; a subForumID above zero opens the
	 * forums tab at that sub-forum instead of the index.
	 */
	private int forumID, subForumID;

	private String forumName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication)getApplicationContext();
		
		if (getIntent().getBooleanExtra("fromNotification", false)) {
			// A local that shadows the field; the field itself is read from the same extra further
			// down.
			int forumID = getIntent().getIntExtra("forumID", 0);
			if (forumID > 0) {
				HashMap<String, Object> forumData = mainApp.db.getForumData(forumID);
				
				// A forum id with no row in the local database yields no forumID entry, so the
				// activity closes before any setup.
				if (forumData.get("forumID") == null) {
					finish();
					return;
				}
				
				DataManager.getInstance(mainApp).setCurrentForumID(forumID);
			}
		}
		
		
		setDelegate(new SliderBarActivityDelegateImpl());
		
		// Restoring never re-sends the login; tabs are rebuilt at once unless the login dialog was
		// open, in which case they wait for the login broadcast.
		if (savedInstanceState != null) {
			isLoggingOn = savedInstanceState.getBoolean("isLoggingOn");
			forumID = savedInstanceState.getInt("forumID");
			subForumID = savedInstanceState.getInt("subForumID");
			forumName = savedInstanceState.getString("forumName");

			if (!isLoggingOn) {
				this.setupTabs();
			}
		} else {
			// Register for C2DM notifications
			if (Branding.IS_BRANDED && Integer.valueOf(android.os.Build.VERSION.SDK) >= 8 && !Branding.IS_LIMITED) {
				C2DMessaging.register(this, "YOUR_C2DM_SENDER_ID");
			}
			
			forumID = getIntent().getIntExtra("forumID", -1);
			subForumID = getIntent().getIntExtra("subForumID", -1);
			forumName = getIntent().getStringExtra("forumName");
	
			doLogin();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys mirror exactly those read back in onCreate.
		outState.putBoolean("isLoggingOn", isLoggingOn);
		outState.putInt("forumID", forumID);
		outState.putInt("subForumID", subForumID);
		outState.putString("forumName", forumName);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {


		case DIALOG_LOADING:
			ProgressDialog loading = new ProgressDialog(this);
			loading.setMessage(getString(R.string.loading));
			// Cancelling only flags the request; on success the login handler dismisses the dialog
			// itself.
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (request != null) {
						request.cancelRequest = true;
					}
				}
			});
			dialog = loading;
			break;
		case DIALOG_LOGIN:	
			// showDialog builds each dialog id once, so this flag is raised the first time the
			// login dialog is shown.
			isLoggingOn = true;
			LoginDialog login = new LoginDialog(this);
			dialog = login;
			break;
		}

		return dialog;
	}

	/** Broadcast Stuff **/
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Login state changes rebuild the tabs, exit requests finish, tab requests select the
			// "tab" extra (default 0), and update-tab broadcasts are ignored.
			if (intent.getAction().equals(ForumRunnerApplication.B_LOGIN_STATE_CHANGED)) {
				setupTabs();
			} else if (intent.getAction().equals(ForumRunnerApplication.B_EXIT_FORUM)) {
				finish();
			} else if (intent.getAction().equals(ForumRunnerApplication.B_UPDATE_TABS)) {
				// nothing to do
			} else if (intent.getAction().equals(ForumRunnerApplication.B_GOTO_TAB)) {
				int tabNumber = intent.getIntExtra("tab", 0);
				setCurrentTab(tabNumber);
			}		
		}

	};

	private MessageReceiver messageReceiver;

	@Override
	public void onResume() {
		// A new receiver is registered for four actions on each resume and unregistered in
		// onPause, so broadcasts arrive only while this activity is in front.
		messageReceiver = new MessageReceiver();
		
		registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_LOGIN_STATE_CHANGED));
		registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_EXIT_FORUM));
		registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_UPDATE_TABS));
		registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_GOTO_TAB));
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(messageReceiver);
		
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (getCurrentActivity() != null) {
			// The tab's answer is returned as is, so the host's default key handling runs only
			// when there is no current tab.
			return getCurrentActivity().onKeyDown(keyCode, keyEvent); 
		} 
		return super.onKeyDown(keyCode, keyEvent);
	}
	
	/** True while the current tab makes its menu: a tab with no menu of its own hands the call back here. */
	private boolean askingTab = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret;
		
		// A call coming back from the tab returns false without touching the menu, ending the
		// recursion; the tab's own return value then decides.
		if (askingTab) {
			ret = false;
		} else if (getCurrentActivity() != null) {
			// Cleared first because onPrepareOptionsMenu rebuilds the menu through here every time
			// it is shown.
			menu.clear();
			askingTab = true;
			ret = getCurrentActivity().onCreateOptionsMenu(menu);
			askingTab = false;
		} else {
			ret = super.onCreateOptionsMenu(menu);
		}
		
		return ret;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (getCurrentActivity() != null) {
			// Both the rebuild and the tab's own preparation must return true for the menu to
			// appear.
			return onCreateOptionsMenu(menu) && getCurrentActivity().onPrepareOptionsMenu(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getCurrentActivity() != null) {
			return getCurrentActivity().onOptionsItemSelected(item);
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void doLogin() {
		// Without a stored username only the command is posted, and the reply decides whether a
		// login dialog is needed.
		HashMap<String, String> creds = mainApp.db.getForumCredentials(forumID, true);
		
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The response is processed before dismissing, and dismissDialog throws if the
				// dialog is not known, hence the catch.
				case HttpConnection.DID_SUCCEED:
					processResponse(MODE_LOGIN, (String) msg.obj);
					try {
						ForumActivity.this.dismissDialog(DIALOG_LOADING);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}

		};

		request = new HttpConnection(handler, mainApp.cookieStore);
		request.addParam("cmd", "login");
		
		if (creds.containsKey("username")) {
			String username = creds.get("username");
			DataManager.getInstance(mainApp).setUsername(username);
			request.addParam("username", username);
			
			String ptPassword = creds.get("password");
			DataManager.getInstance(mainApp).setPtPassword(ptPassword);
			request.addParam("password", ptPassword);
			
			// The push username is sent only when push is in use and verified; fr_b tells the
			// server whether the build is branded.
			if (mainApp.usingPush && mainApp.pushVerified && mainApp.pushUsername != null) {
				request.addParam("fr_username", mainApp.pushUsername);
				request.addParam("fr_b", Branding.IS_BRANDED ? "1" : "0");
			}
		}
		
		showDialog(DIALOG_LOADING);
		// Posted to the current forum's forumURL with a fixed script path appended.
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}


	/**
	 * Parses the login reply. success false logs out and shows the server's message; authenticated
	 * logs in fully, pings and builds tabs; requires_authentication shows the login dialog;
	 * otherwise the guest settings go straight into DataManager before pinging and building tabs.
	 * Any exception, including a missing required key, clears the stored username and password and
	 * reports the raw reply.
	 */
	public void processResponse(int mode, String response) {
		JSONObject json;
		
		// Remove BOM
		if (response.charAt( 0 ) == 0xfeff)
		{ // BOM mark encountered at index 0...
			// A leading U+FEFF byte order mark would make JSONObject reject the text, so it is
			// dropped.
			response = response.substring( 1 );            
		}
		
		try {
			json = new JSONObject(response);

			if (json.getBoolean("success")) {
				// When the reply has no cms or cms_section keys, CMS stays off with section 0.
				boolean useCMS = false;
				int cmsSectionID = 0;
				
				if (json.getJSONObject("data").has("cms")) {
					useCMS = json.getJSONObject("data").getBoolean("cms");
				}
				
				if (json.getJSONObject("data").has("cms_section")) {
					cmsSectionID = json.getJSONObject("data").getInt("cms_section");
				}
				
				DataManager.getInstance(mainApp).setHeaderColor(json.getJSONObject("data").optString("navbg", null));
				// Only ever set to true here; a reply without "reg" leaves the earlier value.
				if (json.getJSONObject("data").optBoolean("reg", false)) {
					DataManager.getInstance(mainApp).setAllowRegistration(true);
				}
				DataManager.getInstance(mainApp).setAdMobPublisherID(json.getJSONObject("data").optString("admob", null));
				
				// The AdMob publisher id is applied only when the reply carries one.
				if (DataManager.getInstance(mainApp).getAdMobPublisherID() != null) {		
					AdManager.setPublisherId(DataManager.getInstance(mainApp).getAdMobPublisherID()); 
				}
				
				if (json.getJSONObject("data").getBoolean("authenticated")) {
					// The server's username replaces the stored one unless the branding option
					// FR_LOGIN_SKIP_USERNAME_SAVE is set.
					if (json.getJSONObject("data").has("username") && Branding.options.get("FR_LOGIN_SKIP_USERNAME_SAVE") == null) {
						DataManager.getInstance(mainApp).setUsername(json.getJSONObject("data").getString("username"));
					}
					
					// "p" and "v" are read with getString, so their absence throws into the catch;
					// "ads" comes from the top level, not from data.
					mainApp.doLogin(json.getJSONObject("data").getString("p"), json.getJSONObject("data").getString("v"), json.optInt("ads", 0), useCMS, cmsSectionID);
					
					Toast.makeText(mainApp, MessageFormat.format(mainApp.getString(R.string.loggedin), DataManager.getInstance(mainApp).getUsername()), Toast.LENGTH_SHORT).show();

					pingHome();

					setupTabs();
				} else {			
					// getBoolean throws when requires_authentication is absent, which also ends in
					// the parse-error path.
					if (json.getJSONObject("data").getBoolean("requires_authentication")) {
						showDialog(DIALOG_LOGIN);
					} else {
						DataManager.getInstance(mainApp).setFrPlatform(json.getJSONObject("data").optString("p"));
						DataManager.getInstance(mainApp).setFrVersion(json.getJSONObject("data").optString("v"));
						DataManager.getInstance(mainApp).setAds(json.optInt("ads", 0));
						DataManager.getInstance(mainApp).setUseCMS(useCMS);
						DataManager.getInstance(mainApp).setCmsSectionID(cmsSectionID);
						
						pingHome();

						setupTabs();
					}
				}
			} else {
				mainApp.doLogout(true);
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.error))
				.setPositiveButton(R.string.ok, null).setMessage(json.getString("message")).show();
			}
		} catch (Exception e) {
			// Clearing the credentials stops a later login from resending them after an unreadable
			// reply.
			DataManager.getInstance(mainApp).setUsername(null);
			DataManager.getInstance(mainApp).setMd5Password(null);
			
			ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(e);
			
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.error))
			.setPositiveButton(R.string.ok, null).setMessage(getString(R.string.parseerror)).show();
			e.printStackTrace();
		}
		
	}

	/**
	 * Setup tabs depending on choosen layout
	 * 
	 */
	private void setupTabs() {
		// All tabs are removed first so that repeated calls, such as one per login broadcast, do
		// not duplicate them.
		isLoggingOn = false;
		removeAllTabs();
		
		// Shade defaults to 1 unless Branding supplies an Integer.
		int highlightShade = 1;
		if (Branding.options.get("FR_TABBAR_SHADE") != null) {
			highlightShade = (Integer)Branding.options.get("FR_TABBAR_SHADE");
		}
	
		String[] tabOrder = Branding.getTabOrder(); 


		// Names that neither match a built-in tab nor pass Branding.validTab are skipped, so the
		// final tab count can be below tabOrder.length.
		for (int j = 0; j < tabOrder.length; j++) {
			if (tabOrder[j].equals("forums")) {
				Intent i = new Intent(this, ForumBrowserActivity.class);
				i.putExtra("forumName", forumName);
				// For example subForumID 12 opens the forums tab at forum 12, while 0 or the
				// default -1 opens the index.
				if (subForumID > 0) {
					i.putExtra("forumID", subForumID);
				} else {
					i.putExtra("index", true);
				}
				
				String tabName = getString(R.string.Forums);
				if (Branding.options.get("FR_FORUMS_MENU_TITLE") != null) {
					tabName = getString((Integer)Branding.options.get("FR_FORUMS_MENU_TITLE"));
				}
				
				addTab(tabName, R.drawable.tabforums, 0, highlightShade, i);
			} else if (tabOrder[j].equals("news")) {
					if (DataManager.getInstance(mainApp).getUseCMS()) {
						Intent i = new Intent(this, NewsActivity.class);
						i.putExtra("sectionID", DataManager.getInstance(mainApp).getCmsSectionID());
						addTab(getString(R.string.News), R.drawable.tabnews, 0, highlightShade, i);
					}
			} else if (tabOrder[j].equals("current")) {
				Intent i = new Intent(this, ForumBrowserActivity.class);
				i.putExtra("pageType", ForumBrowserActivity.PAGETYPE_NEWPOSTS);
				addTab(getString(R.string.Current), R.drawable.tabcurrent, 0, highlightShade, i);
			} else if (tabOrder[j].equals("messages")) {
				if (DataManager.getInstance(mainApp).getLoggedIn()) {
					// XEN forums get ConversationActivity for messages; all others get PMActivity.
					if (mainApp.isXEN()) {
						addTab(getString(R.string.Messages), R.drawable.tabmessages, 0, highlightShade, new Intent(this, ConversationActivity.class));
					} else {
						addTab(getString(R.string.Messages), R.drawable.tabmessages, 0, highlightShade, new Intent(this, PMActivity.class));
					}
				}
			} else if (tabOrder[j].equals("subscribed")) {
				if (DataManager.getInstance(mainApp).getLoggedIn()) {
					addTab(getString(R.string.Subscribed), R.drawable.tabsubscribed, 0, highlightShade, new Intent(this, SubscribedActivity.class));
				}
			} else if (tabOrder[j].equals("profile")) {
				if (DataManager.getInstance(mainApp).getLoggedIn()) {
					Intent i = new Intent(this, ProfileActivity.class);
					i.putExtra("fromMenu", true);
					addTab(getString(R.string.Profile), R.drawable.tabprofile, 0, highlightShade, i);
				}
			} else if (tabOrder[j].equals("search")) {
				addTab(getString(R.string.Search), R.drawable.tabsearch, 0, highlightShade, new Intent(this, SearchActivity.class));
			} else if (tabOrder[j].equals("online")) {
				addTab(getString(R.string.Online), R.drawable.tabonline, 0, highlightShade, new Intent(this, OnlineActivity.class));
			} else if (Branding.validTab(tabOrder[j])) {
				addTab(getString(Branding.tabCaption(tabOrder[j])), Branding.tabIcon(tabOrder[j]), 0, highlightShade, Branding.tabIntent(tabOrder[j], this));
			}
		}

		// No tab exists until commit applies the ones added above.
		commit(false);
	}
	
	private void pingHome() {
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Replies with no body are ignored; a parse failure is only printed, leaving the
				// activity open.
				if (msg.obj != null) {
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						if (!json.optBoolean("success", false)) {
							Toast.makeText(mainApp, json.optString("message"), Toast.LENGTH_LONG).show();
							ForumActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		};

		HttpConnection request;
		request = new HttpConnection(handler, ((ForumRunnerApplication)getApplicationContext()).cookieStore);
		request.addParam("cmd", "p");
		// Sends the value ChecksumCRC32 derives from the package code path, together with the
		// forum id.
		request.addParam("c", String.valueOf(ChecksumCRC32.doChecksum(mainApp.getPackageCodePath())));
		request.addParam("forumid", Integer.toString(forumID));
		request.post(ForumRunnerApplication.FR_URL);
	}
	
	private class SliderBarActivityDelegateImpl extends SliderBarActivityDelegate {

		@Override
		protected void onTabChanged(int tabIndex) {
		}
	}
	
}

// vim: set ai ts=4 sw=4 noet:
