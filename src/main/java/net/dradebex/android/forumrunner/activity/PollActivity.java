/*
 * Shows a thread's poll and lets the member vote. onCreate wires the vote button and calls
 * doRequest with get_poll; doRequest shows the loading dialog and posts the command with the
 * thread id. processResponse closes the dialog and rebuilds the list from the reply. A vote goes
 * through the same doRequest and processResponse, so its reply is also read as a poll and redraws
 * the list.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.MessageFormat;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** A thread's poll: the question, the options with their votes, and the member's vote. */
public class PollActivity extends Activity {
	private static final int DIALOG_LOADING = 1;

	private static volatile ForumRunnerApplication mainApp;
	private int threadID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();

		setContentView(R.layout.poll);

		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
		((TextView) findViewById(R.id.title_left)).setText(getString(R.string.viewpoll));

		// A missing threadID extra gives 0, which is still sent as threadid.
		threadID = getIntent().getIntExtra("threadID", 0);

		findViewById(R.id.vote).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ListView list = (ListView) findViewById(R.id.list);
				// Builds the 1-based indices of the checked rows, joined by commas: rows 0 and 2
				// checked give "1,3". With nothing checked it stays empty and no request is sent.
				String options = "";
				for (int i = 0; i < list.getCount(); i++) {
					if (list.isItemChecked(i)) {
						options += (options.length() > 0 ? "," : "") + (i + 1);
					}
				}
				if (options.length() > 0) {
					doRequest("vote_poll", options);
				}
			}
		});

		doRequest("get_poll", null);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog loading = new ProgressDialog(this);
		loading.setMessage(getString(R.string.loading));
		return loading;
	}

	private void doRequest(String cmd, String options) {
		showDialog(DIALOG_LOADING);

		// A new Handler is made for each request on the UI thread, so processResponse runs there;
		// message codes other than DID_SUCCEED are ignored.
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
		request.addParam("cmd", cmd);
		request.addParam("threadid", String.valueOf(threadID));
		// get_poll passes null here, so no options field is sent.
		if (options != null) {
			request.addParam("options", options);
		}
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	private void processResponse(String response) {
		try {
			// Dismissed before parsing, so the dialog closes whatever the reply holds;
			// dismissDialog throws when the dialog was never shown, hence the catch.
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			JSONObject json = new JSONObject(response);

			if (json.getBoolean("success")) {
				JSONObject data = json.getJSONObject("data");
				// canVote decides both the row layout and whether the vote button shows.
				boolean canVote = ForumRunnerApplication.possibleBoolean(data.opt("canvote"));

				((TextView) findViewById(R.id.question)).setText(data.optString("title"));

				JSONArray options = data.getJSONArray("options");
				String[] rows = new String[options.length()];
				for (int i = 0; i < options.length(); i++) {
					// pollvotes is a MessageFormat pattern that gets the option title as {0} and
					// its vote count as {1}; a missing votes value gives 0.
					rows[i] = MessageFormat.format(getString(R.string.pollvotes), options.getJSONObject(i).optString("title"), options.getJSONObject(i).optInt("votes"));
				}

				ListView list = (ListView) findViewById(R.id.list);
				if (canVote) {
					boolean multiple = ForumRunnerApplication.possibleBoolean(data.opt("multiple"));
					// Multiple choice lets isItemChecked report several rows in the vote handler;
					// single choice reports at most one.
					list.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
					list.setAdapter(new ArrayAdapter<String>(this, multiple ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, rows));
				} else {
					list.setChoiceMode(ListView.CHOICE_MODE_NONE);
					list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
				}
				findViewById(R.id.vote).setVisibility(canVote ? View.VISIBLE : View.GONE);
			} else {
				mainApp.showAlert(this, getString(R.string.error), json.getString("message"));
			}
		} catch (Exception e) {
			mainApp.showParseError(this, response, e);
		}
	}
}
