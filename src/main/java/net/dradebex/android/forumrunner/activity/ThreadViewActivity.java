/*
 * Shows one thread, CMS article, announcement or conversation as a paged list of posts, and offers
 * reply, quote, like, edit, report, subscribe and moderation actions on it. onCreate reads IDs
 * from the Intent or from the saved Bundle, then updatePage builds a ThreadAdapter; when nothing
 * was restored, doLoad posts a request and the Handler hands the JSON reply to processResponse.
 * processResponse fills the adapter and copies every row into dataCache and frImages, so a rebuilt
 * activity can show the page again without a network call. Fields such as currentPage, numPages,
 * moderation, canPost and the selectedRows/selectedQuotes pair are shared by the menus, the
 * dialogs and later requests. Each server action shows DIALOG_LOADING, builds an HttpConnection
 * with the shared cookie store, and dismisses the dialog when its Handler receives DID_SUCCEED.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.ThreadAdapter;
import net.dradebex.android.forumrunner.data.LinkRow;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.dialog.PagerDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadViewActivity extends Activity {
	/**
	 * IDs for the managed dialogs that showDialog and onCreateDialog use. DIALOG_LOADING is shown
	 * for almost every request, so each dismissDialog call is wrapped in a try in case the dialog
	 * is not showing.
	 */
	private static final int DIALOG_LOADING = 1;

	private static final int DIALOG_PAGE = 2;

	/**
	 * Sentinel page numbers that are stored in currentPage and sent as the page parameter.
	 * processResponse then overwrites currentPage with the page the server reports, so the pager
	 * only ever sees real page numbers after a successful load.
	 */
	private static final int LAST_PAGE = 999999;

	/**
	 * Chosen when the jumpToWhere setting is "0", and again in onActivityResult after the editor
	 * reports success.
	 */
	private static final int LAST_POST = 7571719;
	
	/**
	 * threadType selects which cmd doLoad sends. Subscribe, moderation and open-in-browser are
	 * offered only for THREAD_THREAD, and THREAD_CONVERSATION switches the editor to type 6.
	 */
	public static final int THREAD_THREAD = 1;
	public static final int THREAD_CMS_ARTICLE = 2;
	public static final int THREAD_ANNOUNCEMENT = 3;
	public static final int THREAD_CONVERSATION = 4;

	/**
	 * moderation is the bit mask of MOD_* flags taken from the server's "mod" field; zero hides
	 * the moderation menu. associatedThreadID is set only for CMS articles, from the reply's
	 * "threadid", and replies and quotes are sent to it instead of threadID.
	 */
	private int totalPosts, currentPage, threadID, forumID, postID, numPages, moderation, threadType, associatedThreadID;

	/**
	 * threadLink is replaced on every successful load from "thread_link" and is what doOpenBrowser
	 * uses when isXEN() is true.
	 */
	private String threadTitle, threadLink;

	/**
	 * punitive, punitiveUsers, punitiveUserIDs and banUserGroups are filled from the get_spam_data
	 * reply in moderationDeletePostsOrThread. They are read later when the delete dialog's OK is
	 * pressed, and they are kept in the Bundle across recreation.
	 */
	private boolean canPost, canAttach, isSubscribed, punitive;
	
	private String punitiveUsers;
	
	private ArrayList<Integer> punitiveUserIDs = new ArrayList<Integer>();
	
	private HashMap<Integer, String> banUserGroups = new HashMap<Integer, String>();
	
	private ThreadAdapter adapter;

	/**
	 * Bit flags tested with (moderation & FLAG) == FLAG. For example, moderation 0x31 (0x20 | 0x10
	 * | 0x1) offers open, close and, once posts are selected, delete posts.
	 */
	public static final int MOD_OPEN = 0x10;

	public static final int MOD_CLOSE = 0x20;

	public static final int MOD_DELETEPOST = 0x1;

	public static final int MOD_STICK = 0x2;

	public static final int MOD_UNSTICK = 0x4;

	public static final int MOD_DELETETHREAD = 0x8;
	
	public static final int MOD_MOVETHREAD = 0x40;
	
	/**
	 * Never offered as a menu choice. When this bit is set, the delete flows fetch get_spam_data
	 * first and the delete dialog can show the delete-as-spam checkbox.
	 */
	public static final int MOD_SPAM_CONTROLS = 0x80;
	
	/**
	 * Not read from the server mask. doModeration adds this choice next to delete posts when
	 * isVB() or isXEN() is true.
	 */
	public static final int MOD_UNDELETEPOST = 0x100;	

	/**
	 * Holds the most recent load or like connection, so cancelling the loading dialog can set its
	 * cancelRequest flag. Moderation and subscribe requests are kept in locals, so a cancel does
	 * not reach them.
	 */
	private HttpConnection request;

	/**
	 * One map per image, with keys "img" and "tmb", flattened across all posts of the page.
	 * processResponse fills this list and adapter.frImages in step, and after a restore the
	 * adapter is given this list.
	 */
	private ArrayList<HashMap<String, String>> frImages = new ArrayList<HashMap<String, String>>();

	/**
	 * The same row objects the adapter received, in the same order (pagers, conversation title,
	 * posts, ads). It is saved in the Bundle, so every element must be Serializable.
	 */
	public ArrayList<Object> dataCache = new ArrayList<Object>();

	/**
	 * selectedRows holds the post IDs chosen through Select, and selectedQuotes maps those same
	 * IDs to ready-made QUOTE markup. The select toggle adds and removes entries in both together.
	 */
	public ArrayList<Integer> selectedRows = new ArrayList<Integer>();

	public HashMap<Integer, String> selectedQuotes = new HashMap<Integer, String>();

	/**
	 * Replaced by each onCreate with the application context, so every instance reads the same
	 * application object.
	 */
	private static volatile ForumRunnerApplication mainApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainApp = (ForumRunnerApplication)getApplicationContext();

		//handle data that might be cached...
		boolean restored=false;
		// A non-null Bundle means the activity is being recreated, so all state comes from
		// onSaveInstanceState and no request is made. threadTitle is not part of that state, so
		// the title bar is hidden after a restore.
		if (savedInstanceState != null) {
			dataCache = (ArrayList<Object>)savedInstanceState.getSerializable("dataCache");
			frImages = (ArrayList<HashMap<String, String>>)savedInstanceState.getSerializable("frImages");
			selectedRows = (ArrayList<Integer>)savedInstanceState.getSerializable("selectedRows");
			selectedQuotes = (HashMap<Integer, String>)savedInstanceState.getSerializable("selectedQuotes");

			threadID = savedInstanceState.getInt("threadID");
			forumID = savedInstanceState.getInt("forumID");
			postID = savedInstanceState.getInt("postID");
			threadLink = savedInstanceState.getString("threadLink");
			currentPage = savedInstanceState.getInt("currentPage");
			totalPosts = savedInstanceState.getInt("totalPosts");
			canPost = savedInstanceState.getBoolean("canPost");
			canAttach = savedInstanceState.getBoolean("canAttach");
			numPages = savedInstanceState.getInt("numPages");
			isSubscribed = savedInstanceState.getBoolean("isSubscribed");
			moderation = savedInstanceState.getInt("moderation");
			threadType = savedInstanceState.getInt("threadType");
			associatedThreadID = savedInstanceState.getInt("associatedThreadID");
			punitive = savedInstanceState.getBoolean("punitive");
			punitiveUsers = savedInstanceState.getString("punitiveUsers");
			punitiveUserIDs = (ArrayList<Integer>)savedInstanceState.getSerializable("punitiveUserIDs");
			banUserGroups = (HashMap<Integer, String>)savedInstanceState.getSerializable("banUserGroups");
			restored=true;
		} else {
			// -1 marks an absent ID. A postID above -1 means the thread is opened at a specific
			// post, and doLoad then sends postid.
			threadID = this.getIntent().getIntExtra("threadID", -1);
			forumID = this.getIntent().getIntExtra("forumID", -1);
			postID = this.getIntent().getIntExtra("postID", -1);
			threadTitle = this.getIntent().getStringExtra("threadTitle");
			threadType = this.getIntent().getIntExtra("threadType", THREAD_THREAD);
			moderation=0;
			isSubscribed=false;

			// With a target post or a CMS article, page 0 is sent and the page the server returns
			// becomes currentPage.
			if (postID > -1 || threadType == THREAD_CMS_ARTICLE) {
				currentPage = 0;
			} else {
				// The jumpToWhere setting is stored as a string. "0" gives LAST_POST, "1" gives
				// page 1 and "2" gives LAST_PAGE; any other number leaves currentPage at 0, and a
				// non-numeric value makes Integer.valueOf throw.
				switch (Integer.valueOf(mainApp.settings.getString("jumpToWhere", "0"))) {
					case 0:
						currentPage = LAST_POST;
						break;
					case 1:
						currentPage = 1;
						break;
					case 2:
						currentPage = LAST_PAGE;
						break;
				}
			} 

			// An explicit currentPage extra overrides both choices above.
			if (this.getIntent().getIntExtra("currentPage", -1) > -1) {
				currentPage = this.getIntent().getIntExtra("currentPage", -1);
			}
		}

		this.setContentView(R.layout.threadlist);
		// The header colour comes from DataManager as a colour string; Color.parseColor throws on
		// a value it cannot read.
		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) this.findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
		
		// The title bar is shown only when the Intent supplied a non-empty title.
		if (threadTitle != null && threadTitle.length() > 0) {
			((RelativeLayout) this.findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
			TextView title = (TextView) this.findViewById(R.id.title_left);
			title.setText(threadTitle);
		} else {
			((RelativeLayout) this.findViewById(R.id.title_container)).setVisibility(View.GONE);
		}

		// With restored true, the adapter is refilled from dataCache and no request is made;
		// otherwise the page is loaded.
		this.updatePage(restored);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every field that onCreate restores is written here, under the same keys. A new field
		// must be added to both places, or it resets to its default after recreation.
		outState.putInt("currentPage", currentPage);
		outState.putInt("threadID", threadID);
		outState.putInt("forumID", forumID);
		outState.putInt("postID", postID);
		outState.putInt("totalPosts", totalPosts);
		outState.putInt("numPages", numPages);
		outState.putBoolean("canPost", canPost);
		outState.putBoolean("canAttach", canAttach);
		outState.putBoolean("isSubscribed", isSubscribed);
		outState.putSerializable("dataCache", dataCache);
		outState.putSerializable("frImages", frImages);
		outState.putSerializable("selectedRows", selectedRows);
		outState.putSerializable("selectedQuotes", selectedQuotes);
		outState.putInt("moderation", moderation);
		outState.putInt("threadType", threadType);
		outState.putInt("associatedThreadID", associatedThreadID);
		outState.putBoolean("punitive", punitive);
		outState.putString("punitiveUsers", punitiveUsers);
		outState.putSerializable("punitiveUserIDs", punitiveUserIDs);
		outState.putSerializable("banUserGroups", banUserGroups);
		outState.putString("threadLink", threadLink);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android creates each managed dialog once per ID and reuses it, so the PagerDialog keeps
		// the numPages it was built with the first time the page picker opened.
		Dialog dialog = null;

		switch (id) {
			case DIALOG_LOADING:
				ProgressDialog loading_dialog = new ProgressDialog(this);
				loading_dialog.setMessage(getString(R.string.loading));
				loading_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Only the connection currently in request is flagged, which is the
							// last load or like started.
							if (request != null) {
								request.cancelRequest = true;
							}
						}

					});
				dialog = loading_dialog;
				break;
			case DIALOG_PAGE:
				dialog = new PagerDialog(this, numPages, new PagerDialog.OnChangePageListener() {

						public void changePage(int newpage) {
							// Clamps the chosen page into 1..numPages. For example, with numPages
							// 5 a choice of 8 becomes 5 and a choice of 0 becomes 1.
							if (newpage < 1) {
								newpage = 1;
							}

							if (newpage > numPages) {
								newpage = numPages;
							}

							currentPage = newpage;

							// Loads the chosen page with the same thread settings as before.
							doLoad();
						}

					});
				break;
		}

		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.threadbrowser, menu);
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Finds the long-pressed row by its adapter position; only a Post has actions. The flags
		// read below come from that post's JSON.
		if (!(adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position) instanceof Post)) {
			return;
		}
		Post post = (Post) adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

		this.getMenuInflater().inflate(R.menu.threadcontext, menu);
		menu.setHeaderTitle(R.string.actions);

		MenuItem tmpMenu;

		// Quote
		tmpMenu = menu.findItem(R.id.quote);
		// Quote, Edit, Like and Send PM need a logged-in user; Edit and Like also need the post's
		// own canedit and canlike flags.
		tmpMenu.setVisible(DataManager.getInstance(mainApp).getLoggedIn());

		// Edit		
		tmpMenu = menu.findItem(R.id.edit);
		tmpMenu.setVisible(DataManager.getInstance(mainApp).getLoggedIn() && post.canEdit);

		// Like		
		tmpMenu = menu.findItem(R.id.like);
		// The Like title follows post.likes, so the same item unlikes a post the user already
		// likes.
		tmpMenu.setTitle(this.getResources().getString(post.likes ? R.string.unlike : R.string.like));
		tmpMenu.setVisible(DataManager.getInstance(mainApp).getLoggedIn() && post.canLike);

		// Report		
		tmpMenu = menu.findItem(R.id.report);
		// Report depends only on mainApp.featureCheck with the three version strings, not on
		// login.
		tmpMenu.setVisible(mainApp.featureCheck("1.6.1", "1.2.1", "1.0.0"));

		// Share		
		tmpMenu = menu.findItem(R.id.share);
		// The second setVisible call wins, so Share is always hidden.
		tmpMenu.setVisible(!(Branding.IS_FREE));
		tmpMenu.setVisible(false);

		// 	SendPM
		tmpMenu = menu.findItem(R.id.sendpm);
		tmpMenu.setVisible(DataManager.getInstance(mainApp).getLoggedIn());

		// Select
		tmpMenu = menu.findItem(R.id.select);
		// The Select title flips to Unselect for posts that are already selected.
		tmpMenu.setTitle(this.getResources().getString(post.postSelected ? R.string.unselect : R.string.select));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Uses the same adapter position lookup as onCreateContextMenu to find the post the menu
		// was opened on.
		Post post = (Post) adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);

		switch (item.getItemId()) {
			case R.id.quote:
				this.doQuote(post);
				return true;
			case R.id.reply:
				// The context-menu reply passes true, so any multi-quote selection is left out of
				// the body.
				this.doReply(true);
				return true;
			case R.id.edit:
				this.doEdit(post);
				return true;
			case R.id.like:
				this.doLike(post);
				return true;
			case R.id.report:
				this.doReport(post);
				return true;
			case R.id.select:
				// Toggles the selection in post.postSelected, selectedRows and selectedQuotes
				// together. The removals cast to Integer so List.remove(Object) runs instead of
				// remove(int index).
				post.postSelected = !post.postSelected;
				if (post.postSelected) {
					selectedRows.add(post.postID);
					// For username "bob" and quoteText "hi" this stores [QUOTE="bob"]hi[/QUOTE]
					// followed by two newlines, ready for doReply to concatenate.
					selectedQuotes.put(post.postID, String.format("[QUOTE=\"%s\"]%s[/QUOTE]\n\n", post.postUsername, post.quoteText));
				} else {
					selectedRows.remove((Integer) post.postID);
					selectedQuotes.remove((Integer) post.postID);
				}
				adapter.notifyDataSetChanged();
				return true;
			case R.id.sendpm:
				// Opens the editor as type 2 with the post's author as the only recipient.
				Intent i = new Intent(this, EditorActivity.class);
				i.putExtra("recipients", post.postUsername);
				i.putExtra("editorType", EditorActivity.TYPE_PM);
				i.putExtra("canAttach", canAttach);
				this.startActivity(i);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the options menu opens, so titles and visibility follow the current login
		// state, selection and last server reply.
		MenuItem tmpMenu;

		//reply
		tmpMenu = menu.findItem(R.id.reply);
		if (tmpMenu != null) {
			tmpMenu.setVisible(DataManager.getInstance(mainApp).getLoggedIn() && canPost);

			// With any post selected, Reply is relabelled Multiquote, because doReply(false) will
			// put the selected quotes into the body.
			if (selectedRows.size() > 0) {
				tmpMenu.setTitle(R.string.multiquote);
			} else {
				tmpMenu.setTitle(R.string.reply);
			}
		}

		//subscribe
		tmpMenu = menu.findItem(R.id.subscribe);
		if (tmpMenu != null) {
			// Subscribe applies only to regular threads; the title reflects isSubscribed, which
			// processResponse and doSubscribe update.
			if (DataManager.getInstance(mainApp).getLoggedIn() && threadType == THREAD_THREAD) {
				tmpMenu.setVisible(true);

				if (isSubscribed) {
					tmpMenu.setTitle(getString(R.string.unsubscribe));
				} else {
					tmpMenu.setTitle(getString(R.string.subscribe));
				}
			} else {
				tmpMenu.setVisible(false);
			}
		}


		// Branded builds hide the Home item.
		if (Branding.IS_BRANDED) {
			tmpMenu = menu.findItem(R.id.home);
			tmpMenu.setVisible(false);
		}

		// Moderation
		tmpMenu = menu.findItem(R.id.moderation);
		if (tmpMenu != null) {
			// Moderation is offered when the server reported any mod flag, and only for regular
			// threads.
			tmpMenu.setVisible(moderation != 0 && threadType == THREAD_THREAD);
		}
		
		// Open in Browser
		tmpMenu = menu.findItem(R.id.openbrowser);
		tmpMenu.setVisible(threadType == THREAD_THREAD);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case R.id.refresh:
				this.doRefresh();
				return true;
			case R.id.home:
				// Sets result 1 and finishes before opening the main menu intent, so the caller
				// sees that Home was chosen.
				setResult(1);
				finish();
				i = new Intent(Branding.INTENT_MAINMENU);
				startActivity(i);
				return true;
			case R.id.reply:
				// The options-menu reply passes false, so the selected quotes become the editor
				// body.
				this.doReply(false);
				return true;
			case R.id.subscribe:
				this.doSubscribe();
				break;
			case R.id.moderation:
				this.doModeration();
				break;
			case R.id.openbrowser:
				this.doOpenBrowser();
				break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Editors return a "success" extra. On success the thread reloads at LAST_POST and the
		// selection is dropped. Stale selectedQuotes entries are never read, because doReply reads
		// only IDs in selectedRows, and the reload creates fresh Post objects with postSelected
		// false.
		if (data != null) {
			boolean cancelled = data.getBooleanExtra("cancelled", false);
			boolean success = data.getBooleanExtra("success", false);

			if (success) {
				currentPage = LAST_POST;
				selectedRows.clear();
				this.doRefresh();
			}
		}
	}

	/**
	 * A Serializable holder that bundles a page's rows with its paging numbers and title; the
	 * fixed serialVersionUID keeps its serialized form stable.
	 */
	public static class ThreadCacheItem implements Serializable {
		private static final long serialVersionUID = 1212485711L;

		public ArrayList<Object> data = new ArrayList<Object>();

		public int currentPage, totalPosts, numPages, threadID, perPage;

		public String threadTitle;
	}


	/**
	 * updatePage(false) discards the adapter and reloads currentPage from the server.
	 */
	private void doRefresh() {
		this.updatePage(false);
	}

	private void doOpenBrowser() {
		String url = null;
		
		// The URL pattern depends on the forum type. isXEN() uses the link from the last reply,
		// and when no branch matches, url stays null and nothing opens.
		if (mainApp.isVB()) {
			url = String.format("%s/showthread.php?t=%d", mainApp.getForumData().get("forumURL"), threadID);
		} else if (mainApp.isPHPBB()) {
			url = String.format("%s/viewtopic.php?t=%d", mainApp.getForumData().get("forumURL"), threadID);
		} else if (mainApp.isXEN() && threadLink != null) {
			url = threadLink;
		} else if (mainApp.isMYBB()) {
			url = String.format("%s/showthread.php?tid=%d", mainApp.getForumData().get("forumURL"), threadID);
		}
		
		if (url != null) {
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Passes the app's package as the browser application ID, so the browser can reuse the
			// window it opened for this app.
			i.putExtra("com.android.browser.application_id", this.getPackageName());
			startActivity(i);	
		}
	}

	private void doModeration() {
		// Limited builds show the unregistered prompt instead of moderation.
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			// choices and values are parallel lists; the index the user taps in choices picks the
			// MOD_* flag at the same index in values.
			final ArrayList<String> choices = new ArrayList<String>();
			final ArrayList<Number> values = new ArrayList<Number>();

			if ((moderation & MOD_OPEN) == MOD_OPEN) {
				choices.add(getString(R.string.openthread));
				values.add(MOD_OPEN);
			}

			if ((moderation & MOD_CLOSE) == MOD_CLOSE) {
				choices.add(getString(R.string.closethread));
				values.add(MOD_CLOSE);
			}

			if ((moderation & MOD_STICK) == MOD_STICK) {
				choices.add(getString(R.string.stickthread));
				values.add(MOD_STICK);
			}

			if ((moderation & MOD_UNSTICK) == MOD_UNSTICK) {
				choices.add(getString(R.string.unstickthread));
				values.add(MOD_UNSTICK);
			}			
			
			if ((moderation & MOD_MOVETHREAD) == MOD_MOVETHREAD) {
				choices.add(getString(R.string.movethread));
				values.add(MOD_MOVETHREAD);
			}

			if ((moderation & MOD_DELETETHREAD) == MOD_DELETETHREAD) {
				choices.add(getString(R.string.deletethread));
				values.add(MOD_DELETETHREAD);
			}

			// Delete posts, and undelete when isVB() or isXEN() is true, appear only while at
			// least one post is selected.
			if ((moderation & MOD_DELETEPOST) == MOD_DELETEPOST && selectedRows.size() > 0) {
				choices.add(getString(R.string.deleteposts));
				values.add(MOD_DELETEPOST);
				
				//Undelete
				if (mainApp.isVB() || mainApp.isXEN()) {
					choices.add(getString(R.string.undeleteposts));
					values.add(MOD_UNDELETEPOST);				
				}
			}

			final AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setItems(choices.toArray(new String[choices.size()]), new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Maps the tapped row back to its MOD_* flag through the parallel values
						// list.
						int type = values.get(which).intValue();
						switch (type) {
							case MOD_DELETEPOST:
								// Spam
								if ((moderation & MOD_SPAM_CONTROLS) == MOD_SPAM_CONTROLS) {
									// With spam controls, the selected IDs are first sent to
									// get_spam_data. The reply string is passed to
									// moderationDeletePostsOrThread, which dismisses the loading
									// dialog itself.
									Handler moderationDeletePostHandler = new Handler() {

											@Override
											public void handleMessage(Message msg) {
												switch (msg.what) {
													case HttpConnection.DID_SUCCEED: {
															try {
																ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
															} catch (Exception e) {
																e.printStackTrace();
															}

															moderationDeletePostsOrThread(true, dialog, (String)msg.obj);

														}
														break;
												}
											}
										};

									showDialog(DIALOG_LOADING);
									HttpConnection moderationDeletePostRequest = new HttpConnection(moderationDeletePostHandler, mainApp.cookieStore);
									moderationDeletePostRequest.addParam("cmd", "get_spam_data");
									int cnt = 0;
									String text = "";
									// Joins the selected IDs with commas; for example,
									// selectedRows [12, 7] gives "12,7".
									for (Integer postID : selectedRows) {
										if (cnt++ != 0) {
											text += ","; 
										}
										text += postID;
									}
									moderationDeletePostRequest.addParam("postids", text);
									moderationDeletePostRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");

								} else if (mainApp.isPHPBB() || mainApp.isMYBB()) { 
									// Confirm on phpBB and MyBB
									AlertDialog.Builder confirmDeletePost = new AlertDialog.Builder(((AlertDialog) dialog).getContext());
									// On isPHPBB() or isMYBB(), deletion takes one confirmation
									// and sends deleteposts directly. Success finishes the
									// activity with a success result, and the selection is not
									// cleared because the activity ends.
									confirmDeletePost.setMessage(MessageFormat.format(mainApp.getResources().getString(R.string.deletepostsconfirm), selectedRows.size()));
									confirmDeletePost.setTitle(R.string.deleteposts);
									confirmDeletePost.setPositiveButton(getString(R.string.yes),
										new AlertDialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Handler moderationDeletePostHandler = new Handler() {

														@Override
														public void handleMessage(Message msg) {
															switch (msg.what) {
																case HttpConnection.DID_SUCCEED: {
																		try {
																			ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
																		} catch (Exception e) {
																			e.printStackTrace();
																		}

																		Intent i = new Intent();
																		i.putExtra("success", true);
																		ThreadViewActivity.this.setResult(0, i);
																		ThreadViewActivity.this.finish();																		

																	}
																	break;
															}
														}
													};

												showDialog(DIALOG_LOADING);
												HttpConnection moderationDeletePostRequest = new HttpConnection(moderationDeletePostHandler, mainApp.cookieStore);
												moderationDeletePostRequest.addParam("cmd", "moderation");
												moderationDeletePostRequest.addParam("do", "deleteposts");
												moderationDeletePostRequest.addParam("threadid", String.valueOf(threadID));
												int cnt = 0;
												String text = "";
												for (Integer postID : selectedRows) {
													if (cnt++ != 0) {
														text += ","; 
													}
													text += postID;
												}
												moderationDeletePostRequest.addParam("postids", text);
												moderationDeletePostRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
											}});
									confirmDeletePost.setNegativeButton(getString(R.string.no),
										new AlertDialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {	
											}});
									confirmDeletePost.show();

								} else {
									// Without spam controls, the delete options dialog is shown
									// with no spam data.
									ThreadViewActivity.this.moderationDeletePostsOrThread(true, dialog, null);				
								}
								break;
							case MOD_UNDELETEPOST:
							case MOD_CLOSE:
							case MOD_OPEN:
							case MOD_STICK:
							case MOD_UNSTICK:
								// Open, close, stick, unstick and undelete share one request and a
								// handler that reloads the page.
								showDialog(DIALOG_LOADING);
								Handler moderationHandler = new Handler() {

									@Override
									public void handleMessage(Message msg) {
										switch (msg.what) {
											case HttpConnection.DID_SUCCEED: {
													try {
														ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
													} catch (Exception e) {
														e.printStackTrace();
													}

													doRefresh();

												}
												break;
										}
									}
								};

								final HttpConnection moderationRequest = new HttpConnection(moderationHandler, mainApp.cookieStore);
								moderationRequest.addParam("cmd", "moderation");
								moderationRequest.addParam("threadid", Integer.toString(threadID));
								// On isVB(), open and close both send openclosethread and stick
								// and unstick both send stick. Only the flag chosen in the menu
								// differs.
								if (mainApp.isVB()) {
									switch (type) {
										case MOD_OPEN:
										case MOD_CLOSE:
											moderationRequest.addParam("do", "openclosethread");
											break;
										case MOD_STICK:
										case MOD_UNSTICK:
											moderationRequest.addParam("do", "stick");
											break;
										case MOD_UNDELETEPOST: {
												int cnt = 0;
												String text = "";
												for (Integer postID : selectedRows) {
													if (cnt++ != 0) {
														text += ","; 
													}
													text += postID;
												}
												moderationRequest.addParam("do", "undeleteposts");
												moderationRequest.addParam("postids", text);
												
												// The selection is cleared before the request is
												// sent; the refresh after the reply then rebuilds
												// posts without selection marks.
												selectedRows.clear();
												selectedQuotes.clear();
												
												break;
											}
									}						

								} else if (mainApp.isPHPBB() || mainApp.isXEN() || mainApp.isMYBB()) {
									switch (type) {
										case MOD_OPEN:
											moderationRequest.addParam("do", "unlock");
											break;
										case MOD_CLOSE:
											moderationRequest.addParam("do", "lock");
											break;
										case MOD_STICK:
											moderationRequest.addParam("do", "stick");
											break;
										case MOD_UNSTICK:
											moderationRequest.addParam("do", "unstick");
											break;
										case MOD_UNDELETEPOST:
											// Among these forum types only isXEN() reaches
											// undelete, because doModeration offers it only for
											// isVB() or isXEN().
											if (mainApp.isXEN()) {
												int cnt = 0;
												String text = "";
												for (Integer postID : selectedRows) {
													if (cnt++ != 0) {
														text += ","; 
													}
													text += postID;
												}
												moderationRequest.addParam("do", "undeleteposts");
												moderationRequest.addParam("postids", text);
												
												selectedRows.clear();
												selectedQuotes.clear();
											}
									}
								}
								moderationRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
								break;
							case MOD_MOVETHREAD:
								// Moving takes two requests: getforums fills a dialog with forum
								// choices, and OK then sends domovethread.
								Handler getforumsHandler = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											switch (msg.what) {
												case HttpConnection.DID_SUCCEED: {
														try {
															ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
														} catch (Exception e) {
															e.printStackTrace();
														}

														// The dialog is built from the tapped moderation
														// dialog's context.
														AlertDialog.Builder movethreadDialog = new AlertDialog.Builder(((AlertDialog) dialog).getContext());
														LayoutInflater mthreadInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
														LinearLayout mthreadLayout = (LinearLayout)mthreadInflater.inflate(R.layout.movethread, null);

														final ArrayList<String> availableForums = new ArrayList<String>();
														final ArrayList<Integer> forumIDs = new ArrayList<Integer>();

														// availableForums and forumIDs stay parallel. A
														// parse failure shows the parse error and opens no dialog.
														try {
															final JSONObject jResult = new JSONObject((String)msg.obj);
															final JSONArray jForums = jResult.getJSONObject("data").getJSONArray("forums");

															for (int i = 0; i < jForums.length(); i++) {
																availableForums.add(jForums.getJSONObject(i).getString("title"));
																forumIDs.add(jForums.getJSONObject(i).getInt("id"));
															}

														} catch (Exception exc) {
															exc.printStackTrace();
															mainApp.showAlert(ThreadViewActivity.this, getString(R.string.error), getString(R.string.parseerror));
															break;
														}

														// The rename field is shown, prefilled with the
														// current title, only when isVB() is true.
														if (!mainApp.isVB()) {
															((TextView) mthreadLayout.findViewById(R.id.renametext)).setVisibility(View.GONE);
															((EditText) mthreadLayout.findViewById(R.id.title)).setVisibility(View.GONE);
														} else {
															((EditText) mthreadLayout.findViewById(R.id.title)).setVisibility(View.VISIBLE);
															((EditText) mthreadLayout.findViewById(R.id.title)).setText(threadTitle);
														}

														final Spinner sp = (Spinner) mthreadLayout.findViewById(R.id.forum);
														ArrayAdapter<String> aa = new ArrayAdapter<String>(((AlertDialog) dialog).getContext(), android.R.layout.simple_spinner_item, availableForums.toArray(new String[availableForums.size()]));
														aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
														sp.setAdapter(aa);

														final Spinner leaveSpinner = (Spinner) mthreadLayout.findViewById(R.id.leaveredirect);
														ArrayAdapter<String> aa1 = new ArrayAdapter<String>(((AlertDialog) dialog).getContext(), android.R.layout.simple_spinner_item, new String[]{getString(R.string.leaveredirect), getString(R.string.leavenoredirect)});
														aa1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
														leaveSpinner.setAdapter(aa1);

														movethreadDialog.setTitle(R.string.movethread);

														movethreadDialog.setInverseBackgroundForced(true);
														movethreadDialog.setView(mthreadLayout);
														movethreadDialog.setPositiveButton(getString(R.string.ok), 
															new AlertDialog.OnClickListener() {

																public void onClick(DialogInterface dialog, int which) {
																	AlertDialog ad = (AlertDialog) dialog;

																	Handler moveThreadHandler = new Handler() {

																			@Override
																			public void handleMessage(Message msg) {
																				switch (msg.what) {
																					case HttpConnection.DID_SUCCEED: {
																							try {
																								ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
																							} catch (Exception e) {
																								e.printStackTrace();
																							}

																							doRefresh();

																						}
																						break;
																				}
																			}
																		};

																	showDialog(DIALOG_LOADING);
																	HttpConnection moveThreadRequest = new HttpConnection(moveThreadHandler, mainApp.cookieStore);
																	moveThreadRequest.addParam("cmd", "moderation");
																	moveThreadRequest.addParam("do", "domovethread");
																	moveThreadRequest.addParam("threadid", String.valueOf(threadID));
																	// The spinner position indexes forumIDs, which works
																	// because both lists were filled in the same loop.
																	moveThreadRequest.addParam("destforumid", String.valueOf(forumIDs.get(((Spinner) ad.findViewById(R.id.forum)).getSelectedItemPosition())));

																	if (mainApp.isVB()) {
																		moveThreadRequest.addParam("title", ((EditText) ad.findViewById(R.id.title)).getText().toString());
																	}

																	// Position 0 is the leave-redirect choice and is
																	// sent as "perm"; the other choice sends "none".
																	if (((Spinner) ad.findViewById(R.id.leaveredirect)).getSelectedItemPosition() == 0) {
																		moveThreadRequest.addParam("redirect", "perm");
																	} else {
																		moveThreadRequest.addParam("redirect", "none");
																	}

																	moveThreadRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
																}

															});
														movethreadDialog.setNegativeButton(getString(R.string.cancel), 
															new AlertDialog.OnClickListener() {

																public void onClick(DialogInterface dialog, int which) {
																}

															});

														movethreadDialog.show();

													}
													break;
											}
										}
									};

									showDialog(DIALOG_LOADING);
									HttpConnection getforumRequest = new HttpConnection(getforumsHandler, mainApp.cookieStore);
									getforumRequest.addParam("cmd", "moderation");
									getforumRequest.addParam("threadid", String.valueOf(threadID));
									getforumRequest.addParam("do", "getforums");
									getforumRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");

								break;
							case MOD_DELETETHREAD:
								if (mainApp.isPHPBB() || mainApp.isMYBB()) { 
									// Confirm on phpBB and MyBB
									AlertDialog.Builder confirmDeleteThread = new AlertDialog.Builder(((AlertDialog) dialog).getContext());
									// On isPHPBB() or isMYBB(), thread deletion takes one
									// confirmation and a deletethread request; success finishes
									// the activity with a success result for the caller.
									confirmDeleteThread.setMessage(R.string.deletethreadconfirm);
									confirmDeleteThread.setTitle(R.string.deletethread);
									confirmDeleteThread.setPositiveButton(getString(R.string.yes),
										new AlertDialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Handler moderationDeleteHandler = new Handler() {

														@Override
														public void handleMessage(Message msg) {
															switch (msg.what) {
																case HttpConnection.DID_SUCCEED: {
																		try {
																			ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
																		} catch (Exception e) {
																			e.printStackTrace();
																		}

																		Intent i = new Intent();
																		i.putExtra("success", true);
																		ThreadViewActivity.this.setResult(0, i);
																		ThreadViewActivity.this.finish();

																	}
																	break;
															}
														}
													};

												showDialog(DIALOG_LOADING);
												HttpConnection moderationDeleteRequest = new HttpConnection(moderationDeleteHandler, mainApp.cookieStore);
												moderationDeleteRequest.addParam("cmd", "moderation");
												moderationDeleteRequest.addParam("threadid", Integer.toString(threadID));
												moderationDeleteRequest.addParam("do", "deletethread");
												moderationDeleteRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
											}
										});
									confirmDeleteThread.setNegativeButton(getString(R.string.no),
										new AlertDialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
									confirmDeleteThread.show();

								} else if (mainApp.isXEN() || mainApp.isVB()){
									// Spam
									if ((moderation & MOD_SPAM_CONTROLS) == MOD_SPAM_CONTROLS) {
										// On isXEN() or isVB() with spam controls, spam data for
										// the thread is fetched first and the delete dialog is
										// built from the reply. Other forum types get no action
										// for this choice.
										Handler moderationDeletePostHandler = new Handler() {

												@Override
												public void handleMessage(Message msg) {
													switch (msg.what) {
														case HttpConnection.DID_SUCCEED: {
																try {
																	ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
																} catch (Exception e) {
																	e.printStackTrace();
																}

																moderationDeletePostsOrThread(false, dialog, (String)msg.obj);

															}
															break;
													}
												}
											};

										showDialog(DIALOG_LOADING);
										HttpConnection moderationDeletePostRequest = new HttpConnection(moderationDeletePostHandler, mainApp.cookieStore);
										moderationDeletePostRequest.addParam("cmd", "get_spam_data");
										moderationDeletePostRequest.addParam("threadid", String.valueOf(threadID));
										moderationDeletePostRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");

									} else {
										ThreadViewActivity.this.moderationDeletePostsOrThread(false, dialog, null);
									}
								} 
							}
						}
					});
			ab.setNegativeButton(getString(R.string.cancel), new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}

				});
			ab.setTitle(getString(R.string.moderationmenu));
			ab.show();
		}
	}

	// Asks how to delete the selected posts or the thread
	private void moderationDeletePostsOrThread(final boolean posts, DialogInterface dialog, String data) {
		// Builds the delete options dialog, with reason, delete type and optional spam and ban
		// controls, for the selected posts (posts true) or for the thread. data is the
		// get_spam_data reply, or null when it was not fetched.
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(((AlertDialog) dialog).getContext());
		LayoutInflater deleteLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final ScrollView deleteScrollView = (ScrollView)deleteLayoutInflater.inflate(R.layout.deletethread, null);
		final LinearLayout deleteLayout = (LinearLayout)deleteScrollView.findViewById(R.id.main);

		TextView tv = (TextView)deleteLayout.findViewById(R.id.deletetext);
		if (posts) {
			// MessageFormat fills the post count into the prompt; for example, 3 selected posts
			// gives the string's {0} as "3".
			tv.setText(MessageFormat.format(getString(R.string.howwouldyouliketodeleteposts), String.valueOf(selectedRows.size())));
		} else {
			tv.setText(getString(R.string.howwouldyouliketodeletethread));
		}

		// The spam checkbox appears only when the mask has the spam bit, data parsed with success
		// true, and, on isXEN(), the reply did not set no_spam.
		boolean allowSpam = false;
		if ((moderation & MOD_SPAM_CONTROLS) == MOD_SPAM_CONTROLS) {
			if (data != null) {
				try {
					JSONObject jResult = new JSONObject(data);
					if (jResult.getBoolean("success")) {
						if (mainApp.isXEN() && jResult.getJSONObject("data").optBoolean("no_spam", false)) {
							// Default allowSpam=false
						} else {
							allowSpam = true;
							// punitive defaults to false when the reply omits it, and that hides
							// the ban section.
							punitive = jResult.getJSONObject("data").optBoolean("punitive", false);
							JSONArray users = jResult.getJSONObject("data").getJSONArray("users");
							if (users != null && users.length() > 0) {
								// The affected user names are joined with ", " for the
								// affectedusers text.
								punitiveUsers = users.getString(0);
								for (int z = 1; z < users.length(); z++) {
									punitiveUsers += ", " + users.getString(z);
								}
							}
							if (punitive) {
								// Parse the usergroups we can move these people into
								JSONObject banUsers = jResult.getJSONObject("data").optJSONObject("ban_usergroups");		
								// Each key of ban_usergroups is a group ID, parsed with new
								// Integer; a non-numeric key throws and ends in the catch below.
								if (banUsers != null && banUsers.length() > 0) {
									Iterator<String> gid = banUsers.keys();
									while (gid.hasNext()) {
										String groupID = gid.next();
										String groupName = banUsers.getString(groupID);
										banUserGroups.put(new Integer(groupID), groupName);
									}
									
								}
								// Parse the affected user IDs
								JSONArray userids = jResult.getJSONObject("data").getJSONArray("userids");	
								// Each entry of userids is read as a String and parsed to an
								// Integer before being added to punitiveUserIDs.
								punitiveUserIDs.clear();
								if (userids != null && userids.length() > 0) {
									for (int z = 0; z < userids.length(); z++) { 
										punitiveUserIDs.add(new Integer((String) userids.get(z)));
									}
								}																
							}	
								
								
						}
							
					} else {
                        // A reply with success false shows the server's message and leaves
                        // allowSpam false.
                        AlertDialog.Builder adb = new AlertDialog.Builder(((AlertDialog) dialog).getContext())
                            .setTitle(getString(R.string.error))
                            .setPositiveButton(R.string.ok, null)
                            .setMessage(jResult.getString("message"));
                        adb.show();
					}
				} catch (Exception exc) {
					// Bad JSON is reported silently through ErrorReporter, with the request URL
					// and the raw body, before the parse-error alert is shown.
					ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
					ErrorReporter.getInstance().addCustomData("BADJSON", data);
					ErrorReporter.getInstance().handleSilentException(exc);

                    AlertDialog.Builder adb = new AlertDialog.Builder(((AlertDialog) dialog).getContext())
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(R.string.ok, null)
                        .setMessage(getString(R.string.parseerror));
                    adb.show();

					exc.printStackTrace();
				}

				try {
					// Closes the loading dialog that the caller opened for get_spam_data, whether
					// the parse worked or not.
					ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			
			// The delete-as-spam checkbox stays hidden unless allowSpam; the OK handler then reads
			// it as unchecked.
			if (allowSpam) {
				final CheckBox cb = (CheckBox)deleteLayout.findViewById(R.id.deleteasspam);	
				cb.setVisibility(View.VISIBLE);

				cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Checking the box reveals the spam section. On isXEN() the delete-all
							// checkbox is replaced by explanatory text.
							LinearLayout deleteAsSpam = (LinearLayout)deleteLayout.findViewById(R.id.spamcontrols);
							if (isChecked) {
								deleteAsSpam.setVisibility(View.VISIBLE);
								if (mainApp.isXEN()) {
									((TextView) deleteAsSpam.findViewById(R.id.spamdeletealltext)).setText(getString(R.string.xenforospam));
									((CheckBox) deleteAsSpam.findViewById(R.id.spamdeleteall)).setVisibility(View.GONE);
								} else {
									((CheckBox) deleteAsSpam.findViewById(R.id.spamdeleteall)).setVisibility(View.VISIBLE);
								}
								
								// The scroll is posted so it runs after layout, when the height
								// includes the newly shown views.
								deleteScrollView.post(new Runnable() {														  
									@Override														  
									public void run() {														   
										deleteScrollView.scrollTo(0, deleteScrollView.getHeight());												  
									}											 
								});
								
								
								final LinearLayout banUsers = (LinearLayout)deleteAsSpam.findViewById(R.id.banusers);
								
								// Ban
								if (punitive) {
									// With punitive set, the ban section lists the affected users
									// and offers the ban checkbox.
									banUsers.setVisibility(View.VISIBLE);
									((TextView) banUsers.findViewById(R.id.affectedusers)).setText(
										MessageFormat.format(getString(R.string.affectedusers), punitiveUsers));
									
									final CheckBox banAffectedCheckBox = (CheckBox)banUsers.findViewById(R.id.banaffectedusers);
									banAffectedCheckBox.setVisibility(View.VISIBLE);
									banAffectedCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											// No ban options for XenForo
											if (!mainApp.isXEN()) {
												// Ban details (target group and period) are shown
												// only when isXEN() is false.
												LinearLayout banAffectedUsers = (LinearLayout)banUsers.findViewById(R.id.banoptions);
												if (isChecked) {
													banAffectedUsers.setVisibility(View.VISIBLE);
													
													deleteScrollView.post(new Runnable() {														  
														@Override														  
														public void run() {														   
															deleteScrollView.scrollTo(0, deleteScrollView.getHeight());												  
														}		 
													});
													
													// The group spinner lists banUserGroups names in
													// HashMap iteration order. On OK the chosen name is
													// mapped back to its ID by searching for an equal
													// value, so two groups with the same name resolve to
													// whichever one iterates first.
													Iterator<Integer> i =  banUserGroups.keySet().iterator();
													final ArrayList<String> choices = new ArrayList<String>();
													while(i.hasNext()) {
														choices.add(banUserGroups.get(i.next()));
													}
													
													// Who to move to??
													final Spinner sp = (Spinner)banAffectedUsers.findViewById(R.id.banwheretomove);												
													ArrayAdapter<String> aa = new ArrayAdapter<String>(((AlertDialog) dialog).getContext(), android.R.layout.simple_spinner_item, choices.toArray(new String[choices.size()]));
													aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
													sp.setAdapter(aa);
													
													// How long to ban??
													final Spinner ban_period = (Spinner)banAffectedUsers.findViewById(R.id.banliftwhen);												
													// The labels must match the resources that
													// getBanTime compares against, since the chosen
													// label is turned back into a period code there.
													ArrayAdapter<String> aa1 = new ArrayAdapter<String>(((AlertDialog) dialog).getContext(), android.R.layout.simple_spinner_item, new String[]{
																	   getString(R.string.never), 
																	   getString(R.string.oneday),
																	   getString(R.string.twodays),
																	   getString(R.string.threedays),
																	   getString(R.string.fourdays),
																	   getString(R.string.fivedays),
																	   getString(R.string.sixdays),
																	   getString(R.string.sevendays),
																	   getString(R.string.eightdays),
																	   getString(R.string.tendays),
																	   getString(R.string.twoweeks),
																	   getString(R.string.threeweeks),
																	   getString(R.string.onemonth),
																	   getString(R.string.twomonths),
																	   getString(R.string.threemonths),
																	   getString(R.string.fourmonths),
																	   getString(R.string.fivemonths),
																	   getString(R.string.sixmonths),
																	   getString(R.string.oneyear),
																	   getString(R.string.twoyears)
																	   });
													aa1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
													ban_period.setAdapter(aa1);													
													
												} else {
													banAffectedUsers.setVisibility(View.GONE);	
												}	
											}
										}
									});  								
									
								} else {
									banUsers.setVisibility(View.GONE);
								}
								
							} else {
								deleteAsSpam.setVisibility(View.GONE);
							}
						}});
				
			}
	
		}

		if (posts) {
			deleteDialog.setTitle(R.string.deleteposts);
		} else {
			deleteDialog.setTitle(R.string.deletethread);
		}

		deleteDialog.setInverseBackgroundForced(true);
		deleteDialog.setView(deleteScrollView);
		deleteDialog.setPositiveButton(getString(R.string.ok), 
			new AlertDialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// The dialog passed in is the delete dialog itself, so its views can be found
					// through ad.
					AlertDialog ad = (AlertDialog) dialog;

					Handler moderationDeleteHandler = new Handler() {

							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
									// Deleting posts reloads the page. Deleting the thread
									// finishes the activity with a success result, because the
									// thread no longer exists to display.
									case HttpConnection.DID_SUCCEED: {
											try {
												ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
											} catch (Exception e) {
												e.printStackTrace();
											}

											//clear data...
											if (posts) {
												doRefresh();
											} else {
												Intent i = new Intent();
												i.putExtra("success", true);
												ThreadViewActivity.this.setResult(0, i);
												ThreadViewActivity.this.finish();
											}
										}
										break;
								}
							}
						};

					// Joins the selected IDs with commas, for example "12,7". For a thread delete
					// the list is built but not sent.
					String text = "";
					int cnt = 0;
					for (Integer postID : selectedRows) {
						if (cnt++ != 0) {
							text += ","; 
						}
						text += String.valueOf(postID);
					}

					//clear data
					selectedRows.clear();
					// The selection is dropped before the request is sent, whichever way the
					// request ends.
					selectedQuotes.clear();
				
					// The spam checkbox is read only when the mask has the spam bit.
					boolean deleteAsSpam = false;
					if ((moderation & MOD_SPAM_CONTROLS) == MOD_SPAM_CONTROLS) {
						CheckBox spamCheckBox = (CheckBox)deleteLayout.findViewById(R.id.deleteasspam);
						if (spamCheckBox.isChecked()) {
							deleteAsSpam = true;
						}
					}
						
					showDialog(DIALOG_LOADING);

					HttpConnection moderationDeleteRequest = new HttpConnection(moderationDeleteHandler, mainApp.cookieStore);
					moderationDeleteRequest.addParam("cmd", "moderation");

					if (posts) {
						moderationDeleteRequest.addParam("postids", text);
						// A spam delete sends dodeletespam for both posts and threads; the "type"
						// parameter added below tells them apart.
						moderationDeleteRequest.addParam("do", deleteAsSpam ? "dodeletespam" : "dodeleteposts");
					} else {
						moderationDeleteRequest.addParam("threadid", Integer.toString(threadID));
						moderationDeleteRequest.addParam("do", deleteAsSpam ? "dodeletespam" : "dodeletethread");
					}

					moderationDeleteRequest.addParam("deletereason", ((EditText) ad.findViewById(R.id.reason)).getText().toString());
					moderationDeleteRequest.addParam("keepattachments", "1");
					// Soft delete sends deletetype 1 and remove sends 2. With neither radio button
					// checked, no deletetype is sent.
					switch (((RadioGroup) ad.findViewById(R.id.deletehow)).getCheckedRadioButtonId()) {
						case R.id.softdelete:
							moderationDeleteRequest.addParam("deletetype", "1");
							break;
						case R.id.remove:
							moderationDeleteRequest.addParam("deletetype", "2");
							break;
					}					
					if (deleteAsSpam) {
						moderationDeleteRequest.addParam("type", posts ? "post" : "thread");
						
						// deleteother is sent only when the delete-all checkbox is checked.
						if (((CheckBox)deleteLayout.findViewById(R.id.spamdeleteall)).isChecked()) {
							moderationDeleteRequest.addParam("deleteother", "1");
						}
						
						String tmpIDs = "";
						// Joins punitiveUserIDs with commas; for example, [5, 9] gives "5,9", and
						// an empty list sends an empty string.
						for (int z = 0; z<punitiveUserIDs.size(); z++) {
							if (z != 0) { 
								tmpIDs += ",";  
							}
							tmpIDs += punitiveUserIDs.get(z);							
						}
						moderationDeleteRequest.addParam("userids", tmpIDs);
						
						if (punitive && ((CheckBox) deleteLayout.findViewById(R.id.banaffectedusers)).isChecked()) {
							moderationDeleteRequest.addParam("banusers", "1");
							// Group, period and reason are sent only when isVB() is true; other
							// forum types send just banusers.
							if (mainApp.isVB()) {
								String banUserMove = (String)((Spinner) deleteLayout.findViewById(R.id.banwheretomove)).getSelectedItem();
								String period = (String)((Spinner) deleteLayout.findViewById(R.id.banliftwhen)).getSelectedItem();
								Iterator<Integer> i =  banUserGroups.keySet().iterator();
								
								while(i.hasNext()) {
									Integer usergroupid =  i.next();
									if (banUserGroups.get(usergroupid).equals(banUserMove)) {
										moderationDeleteRequest.addParam("usergroupid", String.valueOf(usergroupid));
										break;
									}
								} 
								
								// The period label from the spinner is turned into a code by
								// getBanTime.
								moderationDeleteRequest.addParam("period", getBanTime(period));
								moderationDeleteRequest.addParam("reason", ((EditText) deleteLayout.findViewById(R.id.banreason)).getText().toString());
							}	
						}
						
					} 
					moderationDeleteRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");

				}
			});
		deleteDialog.setNegativeButton(getString(R.string.cancel), 
			new AlertDialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

		deleteDialog.show();	
	}
	
	private String getBanTime(String in) {
		String period = "PERMANENT";
		// Compares the spinner label with each localized string and returns the matching code; for
		// example, the twoweeks label gives "D_14". The "never" label and any label that matches
		// nothing keep the default "PERMANENT".
		if (in.equals(getString(R.string.oneday))) 
			period = "D_1";
		else if (in.equals(getString(R.string.twodays))) 
			period = "D_2";
		else if (in.equals(getString(R.string.threedays))) 
			period = "D_3";
		else if (in.equals(getString(R.string.fourdays))) 
			period = "D_4";
		else if (in.equals(getString(R.string.fivedays))) 
			period = "D_5";
		else if (in.equals(getString(R.string.sixdays))) 
			period = "D_6";
		else if (in.equals(getString(R.string.sevendays))) 
			period = "D_7";
		else if (in.equals(getString(R.string.eightdays))) 
			period = "D_8";
		else if (in.equals(getString(R.string.tendays))) 
			period = "D_10";
		else if (in.equals(getString(R.string.twoweeks))) 
			period = "D_14";
		else if (in.equals(getString(R.string.threeweeks))) 
			period = "D_21";
		else if (in.equals(getString(R.string.onemonth))) 
			period = "M_1";
		else if (in.equals(getString(R.string.twomonths))) 
			period = "M_2";
		else if (in.equals(getString(R.string.threemonths))) 
			period = "M_3";
		else if (in.equals(getString(R.string.fourmonths))) 
			period = "M_4";
		else if (in.equals(getString(R.string.fivemonths)))
			period = "M_5";
		else if (in.equals(getString(R.string.sixmonths))) 
			period = "M_6";
		else if (in.equals(getString(R.string.oneyear))) 
			period = "Y_1";
		else if (in.equals(getString(R.string.twoyears)))
			period = "Y_2";		
		return period;
	}

	private void doSubscribe() {
		// isSubscribed flips and the toast appears only when DID_SUCCEED arrives. This request shows
		// no loading dialog and is not held in request.
		Handler subscribeHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case HttpConnection.DID_SUCCEED: {
								isSubscribed = !isSubscribed;
								Toast.makeText(mainApp, getString(isSubscribed ? R.string.youhavebeensubscribed : R.string.youhavebeenunsubscribed), Toast.LENGTH_LONG).show();
							}
							break;
					}
				}
			};

		HttpConnection subscribeRequest = new HttpConnection(subscribeHandler, mainApp.cookieStore);

		if (isSubscribed) {
			subscribeRequest.addParam("cmd", "unsubscribe_thread");
		} else {
			subscribeRequest.addParam("cmd", "subscribe_thread");
			if (mainApp.isVB() || mainApp.isXEN()) {
				// On isVB() or isXEN(), a subscribe also sends emailupdate 0.
				subscribeRequest.addParam("emailupdate", "0");
			}
		}

		subscribeRequest.addParam("threadid", String.valueOf(threadID));

		subscribeRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	private void doReply(boolean ignoreMulti) {
		// Limited builds prompt instead of opening the editor.
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			Intent i = new Intent(this, EditorActivity.class);
			// A CMS article that has a discussion thread is replied to in that thread.
			if (threadType == THREAD_CMS_ARTICLE && associatedThreadID > 0) {
				i.putExtra("threadID", associatedThreadID);
			} else {
				i.putExtra("threadID", threadID);
			}
			i.putExtra("forumID", forumID);
			i.putExtra("canAttach", canAttach);

			if (selectedRows.size() > 0 && !ignoreMulti) {
				String body = "";
				// Selected quotes are concatenated in ascending post ID order; for example,
				// choosing 30 and then 12 puts the quote of post 12 first. The sort reorders
				// selectedRows in place.
				Collections.sort(selectedRows);

				for (Integer postID : selectedRows) {
					body += selectedQuotes.get(postID);
				}
				i.putExtra("body", body);
			}
			
			if (threadType == THREAD_CONVERSATION) {
				i.putExtra("editorType", EditorActivity.TYPE_CONVERSATION);	
			}
			// Request code 2, together with the editor's success extra, makes onActivityResult
			// reload at LAST_POST.
			this.startActivityForResult(i, 2);
		}
	}

	public void doQuote(Post post) {
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			Intent i = new Intent(this, EditorActivity.class);
			if (threadType == THREAD_CMS_ARTICLE && associatedThreadID > 0) {
				i.putExtra("threadID", associatedThreadID);
			} else {
				i.putExtra("threadID", threadID);
			}
			i.putExtra("canAttach", canAttach);
			i.putExtra("forumID", forumID);
			// The body is the same QUOTE markup the select toggle builds, for this post alone.
			i.putExtra("body", String.format("[QUOTE=\"%s\"]%s[/QUOTE]\n\n", post.postUsername, post.quoteText));
			
			if (threadType == THREAD_CONVERSATION) {
				i.putExtra("editorType", EditorActivity.TYPE_CONVERSATION);	
			}
			this.startActivityForResult(i, 2);
		}
	}

	public void doLike(Post post) {
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			// The like toggles on the server and the page then reloads, so the title and count
			// come from the new reply.
			showDialog(DIALOG_LOADING);
			Handler likeHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case HttpConnection.DID_SUCCEED: {
									try {
										ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
									} catch (Exception e) {
										e.printStackTrace();
									}

									doRefresh();

								}
								break;
						}
					}
				};

			// Stored in request so that cancelling the loading dialog can flag it.
			request = new HttpConnection(likeHandler, mainApp.cookieStore);
			request.addParam("cmd", "like");
			request.addParam("postid", Integer.toString(post.postID));

			request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
		}
	}

	public void doEdit(Post post) {
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			Intent i = new Intent(this, EditorActivity.class);
			i.putExtra("postID", post.postID);
			// On isPHPBB(), the editor also gets the post's forum ID; the body is prefilled with
			// the post's edittext.
			if (mainApp.isPHPBB()) {
				i.putExtra("forumID", post.forumID);
			} 
			i.putExtra("body", post.editText);
			i.putExtra("editorType", EditorActivity.TYPE_EDIT);
			this.startActivityForResult(i, 2);
		}
	}

	public void doReport(Post post) {
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			Intent i = new Intent(this, EditorActivity.class);
			i.putExtra("postID", post.postID);
			if (mainApp.isPHPBB()) {
				i.putExtra("forumID", post.forumID);
			} 
			// Editor type 7 is the report editor; it is opened for a result so that success
			// reloads the thread.
			i.putExtra("editorType", EditorActivity.TYPE_REPORT);
			this.startActivityForResult(i, 2);
		}
	}

	private void updatePage(boolean restored) {
		// A new adapter is created on every call, so a refresh starts from an empty list until
		// processResponse fills it.
		adapter = new ThreadAdapter(this);
		if (restored) {
			for (Object o : dataCache) {
				adapter.add(o);
			}

			adapter.frImages = frImages;
			adapter.currentPage = currentPage;
			adapter.numPages = numPages;
		}

		ListView list = (ListView) this.findViewById(R.id.list);
		list.setAdapter(adapter);
		registerForContextMenu(list);
		// The empty view is removed while loading so the no-posts text does not show before the
		// reply; processResponse sets it again.
		list.setEmptyView(null);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ListView list = (ListView) parent;
					ThreadViewActivity activity = (ThreadViewActivity) list.getContext();
					// Header views shift positions, so they are subtracted before looking up the
					// adapter item.
					position -= list.getHeaderViewsCount();
					Object item = list.getAdapter().getItem(position);

					// Only the poll row responds to taps; it opens PollActivity for this thread.
					if (item instanceof LinkRow) {
						Intent i = new Intent(activity, PollActivity.class);
						i.putExtra("threadID", threadID);
						activity.startActivity(i);
					}
				}
			});
		// A restored adapter already has its rows, so only a fresh page triggers a request.
		if (!restored) {
			doLoad();
		}
	}

	/**
	 * Sends one get request for currentPage, choosing cmd and the ID parameter by threadType. The
	 * reply goes to processResponse through DID_SUCCEED.
	 */
	private void doLoad() {
		this.showDialog(DIALOG_LOADING);

		Handler loadThreadHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case HttpConnection.DID_SUCCEED: {
								processResponse((String)msg.obj);
							}
							break;
					}
				}
			};

		request = new HttpConnection(loadThreadHandler, mainApp.cookieStore);
		
		switch (threadType) {
			case THREAD_THREAD:
				request.addParam("cmd", "get_thread");
				
				// When opening at a post, postid is sent, plus threadid if one is known;
				// processResponse sets postID back to -1 afterwards.
				if (postID > -1) {
					request.addParam("postid", Integer.toString(postID));
					if (threadID > -1) {
						request.addParam("threadid", Integer.toString(threadID));
					}					
				} else {
					request.addParam("threadid", Integer.toString(threadID));
				}
				
				break;
			case THREAD_CMS_ARTICLE:
				request.addParam("cmd", "get_cms_article");
				// CMS articles, conversations and announcements reuse threadID or forumID as their
				// own ID parameter.
				request.addParam("articleid", Integer.toString(threadID));
				break;
			case THREAD_CONVERSATION:
				request.addParam("cmd", "get_conversation");
				request.addParam("conversationid", Integer.toString(threadID));
				break;
			case THREAD_ANNOUNCEMENT:
				request.addParam("cmd", "get_announcement");
				request.addParam("forumid", Integer.toString(forumID));
				break;
		}
		
		request.addParam("page", Integer.toString(currentPage));
		// perpage is read from the same itemsPerPage setting that processResponse divides by to
		// count pages.
		request.addParam("perpage", mainApp.settings.getString("itemsPerPage", "10"));
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	public void onPagerClicked(int direction) {
		// Only an actual page change sets refresh; for example, "next" on page 3 of 3 does
		// nothing.
		boolean refresh = false;

		// 0 first, 1 previous, 2 next, 3 last, 4 choose page
		switch (direction) {
			case 0:
				if (currentPage != 1) {
					currentPage = 1;
					refresh = true;
				}
				break;
			case 1:
				if (currentPage > 1) {
					currentPage--;
					refresh = true;
				}
				break;
			case 2:
				if (currentPage < numPages) {
					currentPage++;
					refresh = true;
				}
				break;
			case 3:
				if (currentPage != numPages) {
					currentPage = numPages;
					refresh = true;
				}
				break;
			case 4:

				// Choose-page opens the cached PagerDialog, whose listener loads the chosen page.
				this.showDialog(DIALOG_PAGE);
				break;

		}

		if (refresh) {
			// A 40 ms vibration confirms the page change before loading.
			mainApp.vibrator.vibrate(40);
			this.doLoad();
		}
	}

	public void processResponse(String response) {
		final ListView list = (ListView) this.findViewById(R.id.list);
		// Reinstates the empty view removed in updatePage, so an empty result shows the no-threads
		// message.
		list.setEmptyView(this.findViewById(R.id.novisiblethreads));

		try {
			JSONObject jResult = new JSONObject(response);
			// Notice counts are updated only when a user is logged in; missing fields count as 0.
			if (DataManager.getInstance(mainApp).getLoggedIn()) {
				DataManager.getInstance(mainApp).setPmCount(String.valueOf(jResult.optInt("pm_notices", 0)));
				DataManager.getInstance(mainApp).setSubCount(String.valueOf(jResult.optInt("sub_notices", 0)));
			}

			// The adapter and both caches are cleared before success is checked, so a failed reply
			// leaves an empty list.
			adapter.removeAll();
			adapter.frImages.clear();

			dataCache.clear();
			frImages.clear();

			if (jResult.getBoolean("success")) {
				totalPosts = jResult.getJSONObject("data").optInt("total_posts");
				currentPage = jResult.getJSONObject("data").optInt("page");
				// The page count is ceil(total_posts / itemsPerPage); for example, 23 posts at 10
				// per page gives 3, and 0 posts gives 0, so no pager is added.
				numPages = (int) Math.ceil(1.0 * totalPosts / (Integer.valueOf(mainApp.settings.getString("itemsPerPage", "10")) * 1.0));
				if (threadType == THREAD_CMS_ARTICLE && jResult.getJSONObject("data").has("threadid")) {
					associatedThreadID = jResult.getJSONObject("data").getInt("threadid");
				}
				// possibleBoolean converts whatever form "subscribed" takes into a boolean.
				isSubscribed = ForumRunnerApplication.possibleBoolean(jResult.getJSONObject("data").opt("subscribed"));

				adapter.currentPage = currentPage;
				adapter.numPages = numPages;

				// One pager goes above the posts and, after them, one more with textTop set.
				if (numPages > 1) {
					Pager pager = new Pager();
					pager.textTop = false;
					adapter.addPager(pager);
					dataCache.add(pager);
				}
				
				if (threadType == THREAD_CONVERSATION) {
					// optString returns an empty string rather than null for a missing field, so a
					// title row is always added for conversations.
					String recipients = jResult.getJSONObject("data").optString("recipients");
					if (recipients != null) {
						SectionTitle st = new SectionTitle();
						st.title = recipients;
						adapter.add(st);
						dataCache.add(st);
					}
				}

				// canattach defaults to true, but a missing canpost means the user cannot post.
				canAttach = jResult.getJSONObject("data").optBoolean("canattach", true);
				if (jResult.getJSONObject("data").has("canpost")) {
					canPost = ForumRunnerApplication.possibleBoolean(jResult.getJSONObject("data").opt("canpost"));
				} else {
					canPost = false;
				}
				moderation = jResult.getJSONObject("data").optInt("mod", 0);

				// A positive pollid adds the poll link row; it goes only into the adapter, not
				// into dataCache.
				if (jResult.getJSONObject("data").optInt("pollid", -1) > 0) {
					LinkRow linkRow = new LinkRow();
					adapter.addLinkRow(linkRow);
				}
				
				threadLink = jResult.getJSONObject("data").optString("thread_link", null);

				if (jResult.getJSONObject("data").has("posts")) {
					JSONArray posts = jResult.getJSONObject("data").getJSONArray("posts");

					for (int i = 0; i < posts.length(); i++) {
						Post post = new Post();

						if (posts.getJSONObject(i).has("avatarurl")) {
							post.postAvatar = posts.getJSONObject(i).getString("avatarurl");
						}

						// When no forum ID came in, it is taken from the posts' forum_id.
						if (forumID < 0) {
							forumID = posts.getJSONObject(i).optInt("forum_id");
						}

						post.postID = posts.getJSONObject(i).optInt("post_id");
						post.forumID = posts.getJSONObject(i).optInt("forum_id");
						post.postUserID = posts.getJSONObject(i).optInt("userid");
						post.postUsername = posts.getJSONObject(i).optString("username");
						// A deleted post shows a "deleted by" text, with the reason when given, in
						// place of its content; its quote and edit texts stay unset.
						if (posts.getJSONObject(i).optBoolean("deleted")) {
							post.isDeleted = true;
							if (posts.getJSONObject(i).has("del_reason")) {
								post.postText = MessageFormat.format(getString(R.string.deletedbyreason), posts.getJSONObject(i).optString("del_username", ""), posts.getJSONObject(i).optString("del_reason", ""));
							} else {
								post.postText = MessageFormat.format(getString(R.string.deletedby), posts.getJSONObject(i).optString("del_username", ""));
							}
						} else {
							post.postText = posts.getJSONObject(i).optString("text");
							post.quoteText = posts.getJSONObject(i).optString("quotable");
							post.editText = posts.getJSONObject(i).optString("edittext");

							if (posts.getJSONObject(i).has("image_thumbs")) {
								JSONArray images = posts.getJSONObject(i).getJSONArray("image_thumbs");

								for (int j = 0; j < images.length(); j++) {
									// Thumbnail URLs are appended to the post's HTML as inline img
									// tags.
									post.postText += "<img class=\"inlineImage\" src=\"" + images.getString(j) + "\"/>";
								}
							}
						}
						post.postDate = posts.getJSONObject(i).optString("post_timestamp");
						post.postUserTitle = posts.getJSONObject(i).optString("usertitle");
						post.postNumPosts = posts.getJSONObject(i).optString("numposts");
						post.canEdit = ForumRunnerApplication.possibleBoolean(posts.getJSONObject(i).opt("canedit"));
						post.canLike = posts.getJSONObject(i).optBoolean("canlike", false);
						post.likes = posts.getJSONObject(i).optBoolean("likes", false);
						post.likesText = posts.getJSONObject(i).optString("likestext", null);
						post.likesUsers = posts.getJSONObject(i).optString("likesusers", null);
						post.canPost = canPost;

						// fr_images entries carry their own thumbnail when present. Otherwise, and
						// for plain "images", the thumbnail is the forum's image.php with w=120
						// and h=120.
						if (posts.getJSONObject(i).has("fr_images")) {
							JSONArray images = posts.getJSONObject(i).getJSONArray("fr_images");

							for (int j = 0; j < images.length(); j++) {
								JSONObject imageObj = images.getJSONObject(j);

								HashMap<String, String> image = new HashMap<String, String>();

								image.put("img", imageObj.getString("img"));

								if (imageObj.has("tmb")) {
									image.put("tmb", imageObj.getString("tmb"));
								} else {
									image.put("tmb", String.format("%s/forumrunner/image.php?url=%s&w=120&h=120", mainApp.getForumData().get("forumURL"), Uri.encode(imageObj.getString("img"))));
								}

								adapter.frImages.add(image);
								frImages.add(image);
							}
						} else if (posts.getJSONObject(i).has("images")) {
							JSONArray images = posts.getJSONObject(i).getJSONArray("images");

							for (int j = 0; j < images.length(); j++) {
								HashMap<String, String> image = new HashMap<String, String>();

								image.put("img", images.getString(j));

								image.put("tmb", String.format("%s/forumrunner/image.php?url=%s&w=120&h=120", mainApp.getForumData().get("forumURL"), Uri.encode(images.getString(j))));

								adapter.frImages.add(image);
								frImages.add(image);
							}
						}
						adapter.addPost(post);
						dataCache.add(post);

						// An ad row follows the first post when top-of-thread ads are enabled. It
						// is cached too, so restored pages keep the same order.
						if (i == 0 && mainApp.showAds(ForumRunnerApplication.FR_SHOWADS_TOPTHREAD)) {
							WebAd ad = new WebAd();

							if (DataManager.getInstance(mainApp).getAdMobPublisherID() != null) {
								ad.isAdMob = true;
							}
							ad.location = "tt";

							adapter.add(ad);
							dataCache.add(ad);
						}
					}

					// A bottom ad is added only when the page has more than two posts.
					if (posts.length() > 2 && mainApp.showAds(ForumRunnerApplication.FR_SHOWADS_BOTTOMTHREAD)) {
						WebAd ad = new WebAd();

						if (DataManager.getInstance(mainApp).getAdMobPublisherID() != null) {
							ad.isAdMob = true;
						}
						ad.location = "tb";

						adapter.add(ad);
						dataCache.add(ad);
					}
				}

				if (numPages > 1) {
					Pager pager = new Pager();
					pager.textTop = true;
					adapter.addPager(pager);
					dataCache.add(pager);
				}

				// Scroll to Post
				int gotopostid = jResult.getJSONObject("data").optInt("gotopostid");
				if (gotopostid > 0) {
					for (int i = 0; i<adapter.getCount(); i++) {
						if (adapter.getItemViewType(i) == ThreadAdapter.TYPE_POST) {
							Post post = (Post) adapter.getItem(i);
							if (post.postID == gotopostid) {
								list.setSelection(i);
								break;
							}
						}
					}
				}
				// Later loads, such as paging and refresh, are requested by thread ID only.
				postID = -1;
			} else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(R.string.ok, null)
                        .setMessage(jResult.getString("message"));
                adb.show();
			}
		} catch (Exception exc) {
			ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(exc);
            AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.ok, null)
                .setMessage(getString(R.string.parseerror));
            adb.show();

			exc.printStackTrace();
		}

		try {
			// The loading dialog is closed after success, a server error and a parse failure
			// alike.
			this.dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
