/*
 * Lists the member's conversations. onCreate colours the header and wires the list so that a tap
 * opens ThreadViewActivity in conversation mode with the item's ID and title. It then posts a
 * single get_conversations request for page 1, and the handler hands the reply to processResponse,
 * which turns each entry into a Thread and appends it to the adapter. Back sends a broadcast
 * asking the tab host for the first tab instead of finishing.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.ForumAdapter;
import net.dradebex.android.forumrunner.data.Thread;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** The messages tab on XenForo: the member's conversations, each read like a thread. */
public class ConversationActivity extends Activity {
	/**
	 * Reassigned in every onCreate; the cast works only because the manifest's application class
	 * is ForumRunnerApplication.
	 */
	private static volatile ForumRunnerApplication mainApp;
	private ForumAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();

		setContentView(R.layout.forumlist);

		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
		((TextView) findViewById(R.id.title_left)).setText(getString(R.string.Messages));

		// The adapter starts empty and grows only through addThread; there is no paging, so at
		// most one page of perpage items is shown.
		adapter = new ForumAdapter(this, null);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Thread conversation = (Thread) parent.getAdapter().getItem(position);
				Intent i = new Intent(ConversationActivity.this, ThreadViewActivity.class);
				i.putExtra("threadType", ThreadViewActivity.THREAD_CONVERSATION);
				i.putExtra("threadID", conversation.threadID);
				i.putExtra("threadTitle", conversation.threadTitle);
				startActivity(i);
			}
		});

		// Only DID_SUCCEED is acted on; other message codes from HttpConnection fall through,
		// leaving the list as it is with no alert.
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
		request.addParam("cmd", "get_conversations");
		request.addParam("page", "1");
		// The itemsPerPage preference is stored as a string and defaults to "10".
		request.addParam("perpage", ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: the activity stays alive while B_GOTO_TAB with tab 0 tells the host to
		// switch tabs.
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

			// success false shows the server's message. Missing success, data or conversations, or
			// a body that is not JSON, ends in showParseError with the raw reply. Missing fields
			// inside an entry only become 0 or "" through optInt and optString.
			if (json.getBoolean("success")) {
				JSONArray conversations = json.getJSONObject("data").getJSONArray("conversations");

				for (int i = 0; i < conversations.length(); i++) {
					JSONObject obj = conversations.getJSONObject(i);
					Thread conversation = new Thread();
					conversation.threadID = obj.optInt("conversation_id");
					conversation.threadTitle = obj.optString("title");
					conversation.threadPoster = obj.optString("username");
					conversation.threadDate = obj.optString("lastposttime");
					conversation.threadSummary = obj.optString("preview");
					// new_posts may arrive as a boolean, a number or a string, so possibleBoolean
					// normalises it.
					conversation.hasNewPosts = ForumRunnerApplication.possibleBoolean(obj.opt("new_posts"));
					adapter.addThread(conversation);
				}
			} else {
				mainApp.showAlert(this, getString(R.string.error), json.getString("message"));
			}
		} catch (Exception e) {
			mainApp.showParseError(this, response, e);
		}
	}
}
