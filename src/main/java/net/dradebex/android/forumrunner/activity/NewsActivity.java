/*
 * Lists the articles of one CMS section, a page at a time. onCreate reads sectionID and calls
 * doLoad, which shows the loading dialog and posts get_cms_articles for currentPage.
 * processResponse appends the articles, adds a load-more button while fewer than total_articles
 * are listed, then dismisses the dialog. onLoadMoreSelected removes that button, advances the page
 * and loads again. Tapping an article opens ThreadViewActivity in CMS-article mode, and cancelling
 * the dialog flags the pending request.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import net.dradebex.android.forumrunner.adapter.NewsAdapter;
import net.dradebex.android.forumrunner.data.NewsArticle;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** The news tab: the articles of the forum's CMS section, a page at a time. */
public class NewsActivity extends Activity {
	private static final int DIALOG_LOADING = 1;

	private static volatile ForumRunnerApplication mainApp;
	private NewsAdapter adapter;
	/**
	 * Replaced on every doLoad, so a cancel always targets the latest request.
	 */
	private HttpConnection request;
	private int sectionID;
	private int currentPage = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();

		setContentView(R.layout.forumlist);

		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
		((TextView) findViewById(R.id.title_left)).setText(getString(R.string.News));

		// Without the extra, section 0 is requested.
		sectionID = getIntent().getIntExtra("sectionID", 0);

		adapter = new NewsAdapter(this);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getAdapter().getItem(position);

				// The list can also hold the load-more TextButton; only article rows open anything
				// here.
				if (item instanceof NewsArticle) {
					NewsArticle article = (NewsArticle) item;
					Intent i = new Intent(NewsActivity.this, ThreadViewActivity.class);
					i.putExtra("threadType", ThreadViewActivity.THREAD_CMS_ARTICLE);
					i.putExtra("threadID", article.newsID);
					i.putExtra("threadTitle", article.newsTitle);
					startActivity(i);
				}
			}
		});

		doLoad();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog loading = new ProgressDialog(this);
		loading.setMessage(getString(R.string.loading));
		// Back on the dialog cancels it, and the pending request is marked as cancelled too.
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (request != null) {
					request.cancelRequest = true;
				}
			}
		});
		return loading;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
			i.putExtra("tab", 0);
			sendBroadcast(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onLoadMoreSelected() {
		// The trailing load-more button is removed before the next page arrives, so it does not
		// end up between pages. The page is incremented before doLoad, so the first press asks for
		// page 2.
		adapter.removeLast();
		currentPage++;
		doLoad();
	}

	private void doLoad() {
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

		request = new HttpConnection(handler, mainApp.cookieStore);
		request.addParam("cmd", "get_cms_articles");
		request.addParam("sectionid", String.valueOf(sectionID));
		request.addParam("page", Integer.toString(currentPage));
		request.addParam("perpage", ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	private void processResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);

			if (json.getBoolean("success")) {
				JSONArray articles = json.getJSONObject("data").getJSONArray("articles");

				for (int i = 0; i < articles.length(); i++) {
					JSONObject obj = articles.getJSONObject(i);
					NewsArticle article = new NewsArticle();
					article.newsID = obj.optInt("articleid");
					article.newsTitle = obj.optString("title");
					article.newsSummary = obj.optString("preview");
					article.newsDate = obj.optString("date");
					// A missing image stays null here, unlike the other string fields, which
					// default to "".
					article.newsThumbnail = obj.optString("image", null);
					article.threadID = obj.optInt("threadid");
					adapter.addArticle(article);
				}

				// The count holds only articles at this point, because the previous button was
				// removed before loading. With total 25 and perpage 10 the counts run 10, 20, then
				// 25, so the button appears after pages 1 and 2 and not after page 3.
				if (adapter.getCount() < json.getJSONObject("data").optInt("total_articles")) {
					TextButton tb = new TextButton();
					tb.buttonText = getString(R.string.loadmore);
					adapter.addTextButton(tb);
				}
			} else {
				mainApp.showAlert(this, getString(R.string.error), json.getString("message"));
			}
		} catch (Exception e) {
			mainApp.showParseError(this, response, e);
		}

		// The dialog is dismissed after success, a server error or a parse error alike. A failed
		// request never reaches here, so its dialog stays until the member cancels it.
		try {
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
