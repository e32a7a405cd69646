/*
 * Loads and shows one private message. onCreate reads pmTitle, isSentFolder, pmID and folderID
 * from the intent, shows the loading dialog and posts get_pm. processResponse then fills the
 * sender line, date and title and renders the message body through PostParser into the pmmessage
 * layout. Last, it dismisses the dialog.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.PostParser;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.ccil.cowan.tagsoup.Parser;
import org.json.JSONObject;

/** One private message: who it is from (or to), its date, title and text. */
public class PMDetailActivity extends Activity {
	private static final int DIALOG_LOADING = 1;

	private static volatile ForumRunnerApplication mainApp;
	private boolean isSentFolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();

		setContentView(R.layout.pmdetail);

		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
		((TextView) findViewById(R.id.title_left)).setText(getIntent().getStringExtra("pmTitle"));

		// In the sent folder the username in the reply is the recipient, so this picks the pmto
		// pattern instead of pmfrom, with the name as {0}.
		isSentFolder = getIntent().getBooleanExtra("isSentFolder", false);

		showDialog(DIALOG_LOADING);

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
		request.addParam("cmd", "get_pm");
		// A missing pmID or folderID extra is sent as 0.
		request.addParam("pmid", String.valueOf(getIntent().getIntExtra("pmID", 0)));
		request.addParam("folderid", String.valueOf(getIntent().getIntExtra("folderID", 0)));
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog loading = new ProgressDialog(this);
		loading.setMessage(getString(R.string.loading));
		return loading;
	}

	private void processResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);

			if (json.getBoolean("success")) {
				JSONObject data = json.getJSONObject("data");

				((TextView) findViewById(R.id.pmfrom)).setText(MessageFormat.format(getString(isSentFolder ? R.string.pmto : R.string.pmfrom), data.optString("username")));
				((TextView) findViewById(R.id.pmdate)).setText(data.optString("pm_timestamp"));
				((TextView) findViewById(R.id.pmtitle)).setText(data.optString("title"));

				// The message text is wrapped in a Post so PostParser can lay it out as it does
				// forum posts. A fresh tagsoup Parser, ImageLoader and empty list are made for
				// this one conversion.
				Post post = new Post();
				post.postText = data.optString("message");
				new PostParser(mainApp, new Parser(), new ImageLoader(), new ArrayList<HashMap<String, String>>()).convert(post, (LinearLayout) findViewById(R.id.pmmessage));
			} else {
				mainApp.showAlert(this, getString(R.string.error), json.getString("message"));
			}
		} catch (Exception e) {
			mainApp.showParseError(this, response, e);
		}

		// Runs after success, a server error and a parse error alike. dismissDialog throws
		// IllegalArgumentException when the dialog was never shown, which is caught here.
		try {
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
