/*
 * One screen composes every kind of post, chosen by the editorType extra. onCreate shows the
 * fields that type needs, plus a prefix spinner and an attach button when the extras ask for them.
 * An image picked in onActivityResult is uploaded at once, and each attachment ID returned is kept
 * for the send. doSend checks the required fields, builds the command and parameters for the type,
 * shows a progress dialog and posts. processResponse closes the dialog and, on success, finishes
 * with RESULT_OK and a "success" extra; back finishes with RESULT_CANCELED and "cancelled".
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.json.JSONObject;

/**
 * Writes and sends a reply (no editorType), a private message (2), an edit (3), a new thread (4),
 * a conversation reply (6) or a report of a post (7), with attachments where the caller allows them.
 */
public class EditorActivity extends Activity {
	/**
	 * Both constants are 1, but one is a dialog ID and the other a request code, so they never
	 * meet.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int PICK_FILE = 1;

	/**
	 * An absent or unlisted editorType value takes the default branch of both switches and behaves
	 * as a reply.
	 */
	public static final int TYPE_REPLY = 0;
	public static final int TYPE_PM = 2;
	public static final int TYPE_EDIT = 3;
	public static final int TYPE_NEWTHREAD = 4;
	public static final int TYPE_CONVERSATION = 6;
	public static final int TYPE_REPORT = 7;

	private static volatile ForumRunnerApplication mainApp;
	private int editorType;
	private String[] prefixIDs;
	/**
	 * Both lists are appended together on each successful upload, so index i in one matches index
	 * i in the other: the IDs are sent, the names are shown.
	 */
	private ArrayList<String> attachmentIDs = new ArrayList<String>();
	private ArrayList<String> attachmentNames = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();

		setContentView(R.layout.editor);

		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}

		editorType = getIntent().getIntExtra("editorType", TYPE_REPLY);

		int title;
		// TYPE_CONVERSATION has no case of its own here, so it takes the reply title.
		switch (editorType) {
		case TYPE_PM:
			title = R.string.privatemessage;
			break;
		case TYPE_EDIT:
			title = R.string.edit;
			break;
		case TYPE_NEWTHREAD:
			title = R.string.newthread;
			break;
		case TYPE_REPORT:
			title = R.string.report;
			break;
		default:
			title = R.string.reply;
		}
		((TextView) findViewById(R.id.title_left)).setText(getString(title));

		// The recipients and subject views are always present. They are only made visible, and
		// pre-filled from the "recipients" and "title" extras, for the types that send them.
		if (editorType == TYPE_PM) {
			EditText recipients = (EditText) findViewById(R.id.recipients);
			recipients.setVisibility(View.VISIBLE);
			recipients.setText(getIntent().getStringExtra("recipients"));
		}

		if (editorType == TYPE_PM || editorType == TYPE_NEWTHREAD) {
			EditText subject = (EditText) findViewById(R.id.subject);
			subject.setVisibility(View.VISIBLE);
			subject.setText(getIntent().getStringExtra("title"));
		}

		if (getIntent().hasExtra("prefixes")) {
			// The extra alternates ID and caption, separated by five pipes:
			// "3|||||Question|||||5|||||Answer" yields IDs [3, 5] and captions [Question, Answer].
			// Integer division drops an unpaired trailing item. The spinner position later indexes
			// prefixIDs, so both arrays must stay in step.
			String[] pairs = getIntent().getStringExtra("prefixes").split("\\|\\|\\|\\|\\|");
			prefixIDs = new String[pairs.length / 2];
			String[] captions = new String[pairs.length / 2];
			for (int i = 0; i < prefixIDs.length; i++) {
				prefixIDs[i] = pairs[2 * i];
				captions[i] = pairs[2 * i + 1];
			}

			Spinner prefix = (Spinner) findViewById(R.id.prefix);
			ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, captions);
			items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			prefix.setAdapter(items);
			prefix.setVisibility(View.VISIBLE);
		}

		((EditText) findViewById(R.id.message)).setHint(editorType == TYPE_REPORT ? R.string.reason : R.string.message);
		if (getIntent().hasExtra("body")) {
			((EditText) findViewById(R.id.message)).setText(getIntent().getStringExtra("body"));
		}

		// The attach button stays hidden unless the caller passes canAttach true.
		if (getIntent().getBooleanExtra("canAttach", false)) {
			findViewById(R.id.attach).setVisibility(View.VISIBLE);
			findViewById(R.id.attach).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Any app that can return an image may answer. Its result arrives in
					// onActivityResult under PICK_FILE.
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.setType("image/*");
					startActivityForResult(i, PICK_FILE);
				}
			});
		}

		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSend();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog loading = new ProgressDialog(this);
		loading.setMessage(getString(R.string.loading));
		return loading;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.putExtra("cancelled", true);
			setResult(RESULT_CANCELED, i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other requests, a cancelled pick or a pick without a URI are ignored.
		if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}

		Uri uri = data.getData();
		// A file: URI is used by its own path; for other schemes the MediaStore DATA column is
		// looked up, and if the query finds no row the URI's path is kept. The cursor is closed
		// either way.
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		// The attachments view lists finished names. During an upload it appends a progress line
		// for the current file; after the upload finishes the list is reset to the finished names
		// only, which drops that line whether the upload succeeded or failed.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				TextView attachments = (TextView) findViewById(R.id.attachments);
				attachments.setVisibility(View.VISIBLE);

				switch (msg.what) {
				case HttpConnection.DID_PROGRESS: {
					Bundle b = (Bundle) msg.obj;
					// For example, with a.jpg done and b.jpg at 40 the text reads "a.jpg", a line
					// break, then "b.jpg: 40%".
					attachments.setText(TextUtils.join("\n", attachmentNames) + (attachmentNames.isEmpty() ? "" : "\n") + new File(b.getString("filename")).getName() + ": " + b.getLong("percentage") + "%");
					break;
				}
				case HttpConnection.DID_UPLOAD_SUCCEED: {
					Bundle b = (Bundle) msg.obj;
					try {
						JSONObject json = new JSONObject(b.getString("result"));
						if (json.getBoolean("success")) {
							attachmentIDs.add(json.getJSONObject("data").getString("attachmentid"));
							attachmentNames.add(new File(b.getString("filename")).getName());
						} else {
							mainApp.showAlert(EditorActivity.this, getString(R.string.error), json.getString("message"));
						}
					} catch (Exception e) {
						mainApp.showAlert(EditorActivity.this, getString(R.string.error), getString(R.string.parseerror));
					}
					attachments.setText(TextUtils.join("\n", attachmentNames));
					break;
				}
				}
			}
		};

		// Each pick is uploaded on its own, apart from the send. An ID is added only on
		// DID_UPLOAD_SUCCEED with success true, so a send made before that goes out without this
		// attachment.
		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
		request.addParam("cmd", "upload_attachment");
		request.upload(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php", path);
	}

	/**
	 * Returns true after alerting when the field holds only whitespace or nothing; the field's
	 * name resource is formatted into the youmustenter text.
	 */
	private boolean refuseEmpty(int field, int name) {
		if (((EditText) findViewById(field)).getText().toString().trim().length() == 0) {
			mainApp.showAlert(this, getString(R.string.error), MessageFormat.format(getString(R.string.youmustenter), getString(name)));
			return true;
		}
		return false;
	}

	private void doSend() {
		// The checks run in order and stop at the first empty field, so the member sees one alert
		// at a time.
		if (editorType == TYPE_PM && refuseEmpty(R.id.recipients, R.string.recipients)) {
			return;
		}
		if ((editorType == TYPE_PM || editorType == TYPE_NEWTHREAD) && refuseEmpty(R.id.subject, R.string.subject)) {
			return;
		}
		if (refuseEmpty(R.id.message, editorType == TYPE_REPORT ? R.string.reason : R.string.message)) {
			return;
		}

		// The message is sent untrimmed, even though the empty check trims it.
		String message = ((EditText) findViewById(R.id.message)).getText().toString();
		String subject = ((EditText) findViewById(R.id.subject)).getText().toString();
		Intent in = getIntent();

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

		switch (editorType) {
		case TYPE_PM:
			request.addParam("cmd", "send_pm");
			request.addParam("recipients", ((EditText) findViewById(R.id.recipients)).getText().toString());
			request.addParam("title", subject);
			request.addParam("message", message);
			// A positive pmID extra is sent as pmid; otherwise no pmid goes with the message.
			if (in.getIntExtra("pmID", 0) > 0) {
				request.addParam("pmid", String.valueOf(in.getIntExtra("pmID", 0)));
			}
			break;
		case TYPE_EDIT:
			request.addParam("cmd", "edit_post");
			request.addParam("postid", String.valueOf(in.getIntExtra("postID", 0)));
			request.addParam("message", message);
			break;
		case TYPE_NEWTHREAD:
			request.addParam("cmd", "new_thread");
			request.addParam("forumid", String.valueOf(in.getIntExtra("forumID", 0)));
			request.addParam("subject", subject);
			request.addParam("message", message);
			// prefixIDs exists only when the prefixes extra was given, and the selected spinner
			// position picks the ID.
			if (prefixIDs != null) {
				request.addParam("prefixid", prefixIDs[((Spinner) findViewById(R.id.prefix)).getSelectedItemPosition()]);
			}
			break;
		case TYPE_CONVERSATION:
			request.addParam("cmd", "reply_conversation");
			// A conversation reply carries the conversation's ID in the threadID extra.
			request.addParam("conversationid", String.valueOf(in.getIntExtra("threadID", 0)));
			request.addParam("message", message);
			break;
		case TYPE_REPORT:
			request.addParam("cmd", "report_post");
			request.addParam("postid", String.valueOf(in.getIntExtra("postID", 0)));
			request.addParam("reason", message);
			break;
		default:
			request.addParam("cmd", "post_reply");
			request.addParam("threadid", String.valueOf(in.getIntExtra("threadID", 0)));
			request.addParam("message", message);
		}

		// Edits and reports send forumid only when the caller supplied one, whereas a new thread
		// always sends it (0 if absent).
		if ((editorType == TYPE_EDIT || editorType == TYPE_REPORT) && in.hasExtra("forumID")) {
			request.addParam("forumid", String.valueOf(in.getIntExtra("forumID", 0)));
		}
		if (!attachmentIDs.isEmpty()) {
			// IDs are joined with commas, for example "12,15".
			request.addParam("attachmentids", TextUtils.join(",", attachmentIDs));
		}

		showDialog(DIALOG_LOADING);
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	private void processResponse(String response) {
		try {
			// dismissDialog throws if this dialog was never shown; the exception is caught so the
			// reply is still handled.
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			JSONObject json = new JSONObject(response);

			// On failure the editor stays open with its text, so the member can correct it and
			// send again.
			if (json.getBoolean("success")) {
				Intent i = new Intent();
				i.putExtra("success", true);
				setResult(RESULT_OK, i);
				finish();
			} else {
				mainApp.showAlert(this, getString(R.string.error), json.getString("message"));
			}
		} catch (Exception e) {
			mainApp.showParseError(this, response, e);
		}
	}
}
