/*
 * Shows who is online. onCreate fills the title bar, attaches an OnlineAdapter to the list and
 * posts get_online to the forum's request.php. The reply comes back through a Handler made on the
 * UI thread, and processResponse turns each user into an Online row. Back does not close the
 * screen; it broadcasts a switch to tab 0.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.OnlineAdapter;
import net.dradebex.android.forumrunner.data.Online;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** The online tab: the members who are online now. */
public class OnlineActivity extends Activity {
	/**
	 * Static, so every instance shares it; each onCreate sets it again from the application
	 * context before any request uses its cookie store or forum data.
	 */
	private static volatile ForumRunnerApplication mainApp;
	private OnlineAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();

		setContentView(R.layout.forumlist);

		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
		((TextView) findViewById(R.id.title_left)).setText(getString(R.string.Online));

		adapter = new OnlineAdapter(this);
		((ListView) findViewById(R.id.list)).setAdapter(adapter);

		// Only DID_SUCCEED is handled; any other message code the connection sends is ignored and
		// the list stays as it is.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HttpConnection.DID_SUCCEED:
					processResponse((String) msg.obj);
					break;
				}
			}
		};

		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
		request.addParam("cmd", "get_online");
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumed here, so the activity is not finished; the broadcast asks the tab host to show
		// tab 0 instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
			i.putExtra("tab", 0);
			sendBroadcast(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void processResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);

			if (json.getBoolean("success")) {
				JSONArray users = json.getJSONObject("data").getJSONArray("users");

				for (int i = 0; i < users.length(); i++) {
					Online online = new Online();
					// optString gives "" for a user without a name, while avatarurl falls back to
					// null, so a missing avatar is told apart from an empty one.
					online.userName = users.getJSONObject(i).optString("username");
					online.avatar = users.getJSONObject(i).optString("avatarurl", null);
					adapter.addOnline(online);
				}
			} else {
				mainApp.showAlert(this, getString(R.string.error), json.getString("message"));
			}
		} catch (Exception e) {
			mainApp.showParseError(this, response, e);
		}
	}
}
