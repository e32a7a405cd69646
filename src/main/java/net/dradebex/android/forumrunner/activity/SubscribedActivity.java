/*
 * Shows one page of the user's subscribed threads from the forum server and lets them page through
 * the list, open a thread or unsubscribe from it. doLoad posts a request for currentPage, and
 * processResponse turns the reply into adapter rows: pager bars, forum section headings and
 * threads. Each row added to the adapter is also appended to dataCache, so a saved instance state
 * can rebuild the list without a network call. Unsubscribing, the refresh menu item and returning
 * from a thread with new posts all reload the current page through updatePage(false).
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.SubscribedAdapter;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.Thread;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.dialog.PagerDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribedActivity extends Activity {
	/**
	 * Dialog ids for showDialog and onCreateDialog: the loading spinner, the page picker and the
	 * login form.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_PAGE = 2;
	private static final int DIALOG_LOGIN = 3;
	private static volatile ForumRunnerApplication mainApp;

	private SubscribedAdapter adapter;

	private int currentPage;
	private int numPages;
	private int totalSubs;
	/**
	 * Holds the same rows as the adapter, in the same order, so onSaveInstanceState can store them
	 * and updatePage(true) can replay them.
	 */
	public ArrayList<Object> dataCache = new ArrayList<Object>();
	/**
	 * The most recent request; the loading dialog's cancel listener flags this one, so a new
	 * request replaces the one a cancel would affect.
	 */
	private HttpConnection request;
	/**
	 * Set when the user opens a thread that has new posts, so the list reloads once on return and
	 * shows updated read state.
	 */
	private boolean refreshOnRestore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainApp = (ForumRunnerApplication) getApplicationContext();

		// With saved state, the page, the page count and the rows come back from the bundle and no
		// request is sent; otherwise the list starts on page 1 and is loaded.
		boolean restored = false;
		if (savedInstanceState != null) {
			dataCache = (ArrayList<Object>) savedInstanceState.getSerializable("dataCache");
			currentPage = savedInstanceState.getInt("currentPage");
			numPages = savedInstanceState.getInt("numPages");
			totalSubs = savedInstanceState.getInt("totalSubs");
			restored = true;
		} else {
			currentPage = 1;
		}

		setContentView(R.layout.sublist);

		// The header is tinted only when a colour has been configured; Color.parseColor throws on
		// a string it cannot parse.
		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(
					mainApp).getHeaderColor()));
		}

		((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.title_left);
		title.setText(getString(R.string.threadsubscriptions));

		updatePage(restored);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentPage", currentPage);
		outState.putInt("numPages", numPages);
		outState.putInt("totalSubs", totalSubs);
		outState.putSerializable("dataCache", dataCache);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		// The flag is cleared before reloading so that later resumes do not fetch again.
		if (refreshOnRestore) {
			refreshOnRestore = false;
			doRefresh();
		}

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back does not close this screen; it broadcasts a request to switch to tab 0 and reports
		// the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
			i.putExtra("tab", 0);
			sendBroadcast(i);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog loadDialog = new ProgressDialog(this);
			loadDialog.setMessage(getString(R.string.loading));
			loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling only sets a flag on the request object; the request may still be
					// running, and what happens with that flag is up to HttpConnection.
					if (request != null) {
						request.cancelRequest = true;
					}
				}

			});
			dialog = loadDialog;
			break;
		case DIALOG_PAGE:
			dialog = new PagerDialog(this, numPages, new PagerDialog.OnChangePageListener() {

				public void changePage(int page) {
					// The chosen page is clamped to the range 1 to numPages, so 0 becomes 1 and 9
					// with 3 pages becomes 3, before the page is loaded.
					if (page < 1) {
						page = 1;
					}

					if (page > numPages) {
						page = numPages;
					}

					currentPage = page;

					doLoad();
				}

			});
			break;
		case DIALOG_LOGIN:
			dialog = new LoginDialog(this);
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The login item reads Logout or Login depending on the current session each time the menu
		// is shown.
		MenuItem tmpMenu = menu.findItem(R.id.login);

		if (tmpMenu != null) {
			if (DataManager.getInstance(mainApp).getLoggedIn()) {
				tmpMenu.setTitle(getString(R.string.logout));
			} else {
				tmpMenu.setTitle(getString(R.string.login));
			}
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only a thread row has actions
		if (!(adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position) instanceof Thread)) {
			return;
		}

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.subscriptioncontext, menu);
		menu.setHeaderTitle(R.string.subscription);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The cast holds because onCreateContextMenu inflates the menu only for rows that hold a
		// Thread.
		Thread sub = (Thread) adapter.getItem(info.position);

		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.unsubscribe:
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case HttpConnection.DID_SUCCEED:
						// After a successful unsubscribe the current page is fetched again, so the
						// row disappears and the counts update.
						doRefresh();
						break;
					}
				}
			};
			request = new HttpConnection(handler, mainApp.cookieStore);
			request.addParam("cmd", "unsubscribe_thread");
			request.addParam("threadid", String.valueOf(sub.threadID));
			request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.subscribed, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.login:
			// The login dialog is removed first so that showDialog builds a fresh LoginDialog
			// rather than reusing the cached one.
			removeDialog(DIALOG_LOGIN);
			showDialog(DIALOG_LOGIN);
			handled = true;
			break;
		case R.id.refresh:
			doRefresh();
			handled = true;
			break;
		default:
			handled = false;
		}

		return handled;
	}

	private void doRefresh() {
		updatePage(false);
	}

	private void updatePage(boolean restored) {
		// A new adapter is created on every call, so a refresh starts from an empty list until the
		// response arrives.
		adapter = new SubscribedAdapter(this);

		if (restored) {
			for (Object item : dataCache) {
				adapter.add(item);
			}
			adapter.currentPage = currentPage;
			adapter.numPages = numPages;
		}

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		// The empty view stays unset while a load is pending, so the no-subscriptions message does
		// not flash before data arrives; it is attached after the rows are filled.
		list.setEmptyView(null);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;
				SubscribedActivity activity = (SubscribedActivity) listView.getContext();

				Thread thread = (Thread) listView.getAdapter().getItem(position);
				if (thread.hasNewPosts) {
					refreshOnRestore = true;
				}

				Intent i = new Intent(activity, ThreadViewActivity.class);
				i.putExtra("threadID", thread.threadID);
				i.putExtra("threadTitle", thread.threadTitle);

				activity.startActivity(i);
			}

		});

		// A fresh load sets up the empty view and context menu in processResponse; a restored list
		// has its rows already and sets them up here.
		if (!restored) {
			doLoad();
		} else {
			list.setEmptyView(findViewById(R.id.nosubscriptions));
			registerForContextMenu(list);
		}
	}

	private void doLoad() {
		// The loading dialog stays up until processResponse dismisses it, and only a DID_SUCCEED
		// message reaches processResponse.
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
		request.addParam("cmd", "get_subscriptions");
		request.addParam("page", Integer.toString(currentPage));
		// Page size and preview type come from the user's settings, defaulting to "10" and "2";
		// the same page size is used later to work out the page count.
		request.addParam("perpage", ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
		request.addParam("previewtype", ForumRunnerApplication.settings.getString("previewType", "2"));
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	public void processResponse(String response) {
		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.nosubscriptions));
		registerForContextMenu(list);

		// Adapter and cache are cleared together so that they keep matching row for row.
		adapter.removeAll();
		dataCache.clear();

		try {
			JSONObject json = new JSONObject(response);

			// Unread message and subscription counts are updated only for a logged-in user; a
			// missing key counts as 0.
			if (DataManager.getInstance(mainApp).getLoggedIn()) {
				DataManager.getInstance(mainApp).setPmCount(String.valueOf(json.optInt("pm_notices", 0)));
				DataManager.getInstance(mainApp).setSubCount(String.valueOf(json.optInt("sub_notices", 0)));
			}

			if (json.getBoolean("success")) {
				totalSubs = json.getJSONObject("data").optInt("total_threads");
				// The page count is the total rounded up to whole pages, e.g. 23 threads at 10 per
				// page gives ceil(2.3) = 3, and 0 threads gives 0.
				numPages = (int) Math.ceil(totalSubs * 1.0 / (Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10")) * 1.0));

				adapter.currentPage = currentPage;
				adapter.numPages = numPages;

				// Pager bars are added only when there is more than one page: one above the
				// threads with textTop false and one below with textTop true.
				if (numPages > 1) {
					Pager newPager = new Pager();
					newPager.textTop = false;
					adapter.addPager(newPager);
					dataCache.add(newPager);
				}

				if (json.getJSONObject("data").has("threads")) {
					String previousSection = null;

					for (int i = 0; i < dataCache.size(); i++) {
						Object o = dataCache.get(i);
						if (o instanceof Thread) {
							Thread t = (Thread) o;
							previousSection = t.threadForumName;
						}
					}

					JSONArray threads = json.getJSONObject("data").getJSONArray("threads");
					for (int i = 0; i < threads.length(); i++) {
						Thread newThread = processObject(threads.getJSONObject(i));

						// A heading row is added whenever a thread's forum title differs from the
						// previous one, e.g. forums A, A, B give heading A, two threads, heading
						// B, one thread.
						if (!newThread.threadForumName.equals(previousSection)) {
							SectionTitle st = new SectionTitle();
							st.title = newThread.threadForumName;
							adapter.add(st);
							dataCache.add(st);
							previousSection = newThread.threadForumName;
						}

						adapter.addThread(newThread);
						dataCache.add(newThread);
					}
				}

				if (numPages > 1) {
					Pager newPager = new Pager();
					newPager.textTop = true;
					adapter.addPager(newPager);
					dataCache.add(newPager);
				}

			} else {
				// A reply with success false shows the server's own message text.
				new AlertDialog.Builder(SubscribedActivity.this).setTitle(getString(R.string.error)).setPositiveButton(R.string.ok, null)
						.setMessage(json.getString("message")).show();
			}
		} catch (Exception e) {
			// Any parse or field error is reported silently with the request address and the raw
			// response, and the user sees a generic parse-error alert.
			ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(e);
			new AlertDialog.Builder(SubscribedActivity.this).setTitle(getString(R.string.error)).setPositiveButton(R.string.ok, null)
					.setMessage(getString(R.string.parseerror)).show();
			e.printStackTrace();
		}

		list.setSelection(0);

		try {
			// dismissDialog throws when the loading dialog was never shown under this id, so the
			// call is guarded.
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a Thread from one JSON entry; missing keys fall back to defaults such as 0 for the
	 * id, an empty string for text fields and "0" for the post count.
	 */
	public Thread processObject(JSONObject obj) {
		Thread newThread = new Thread();

		try {
			if (obj.has("avatarurl")) {
				newThread.threadAvatar = obj.getString("avatarurl");
			}

			if (obj.optBoolean("attach", false)) {
				newThread.hasAttachments = true;
			}

			if (obj.optBoolean("poll", false)) {
				newThread.hasPoll = true;
			}

			newThread.hasNewPosts = ForumRunnerApplication.possibleBoolean(obj.opt("new_posts"));

			// Only the exact value 1 marks an announcement; any other value or a missing key
			// leaves it false.
			if (obj.optInt("announcement", 0) == 1) {
				newThread.isAnnouncement = true;
			}

			newThread.threadID = obj.optInt("thread_id");
			newThread.threadPoster = obj.optString("post_username");
			newThread.threadDate = obj.optString("post_lastposttime");
			newThread.threadTitle = obj.optString("thread_title");
			newThread.threadSummary = obj.optString("thread_preview");
			newThread.threadForumName = obj.optString("forum_title");
			newThread.threadPosts = obj.optString("total_posts", "0");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return newThread;
	}

	public void onPagerClicked(int button) {
		boolean changed = false;

		// 0 = first, 1 = previous, 2 = next, 3 = last, 4 = choose page
		switch (button) {
		case 0:
			// The first, previous, next and last buttons change the page only when it would
			// actually move, e.g. next on page 3 of 3 does nothing.
			if (currentPage != 1) {
				currentPage = 1;
				changed = true;
			}
			break;
		case 1:
			if (currentPage > 1) {
				currentPage--;
				changed = true;
			}
			break;
		case 2:
			if (currentPage < numPages) {
				currentPage++;
				changed = true;
			}
			break;
		case 3:
			if (currentPage != numPages) {
				currentPage = numPages;
				changed = true;
			}
			break;
		case 4:
			// The page picker loads through its own listener, so changed stays false here.
			showDialog(DIALOG_PAGE);
			break;
		}

		if (changed) {
			// A real page change gives a short 40 ms vibration and then loads the new page.
			mainApp.vibrator.vibrate(40);
			doLoad();
		}
	}
}
