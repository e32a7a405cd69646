/*
 * Shows a forum's private messages in two folders, inbox (tab 0) and sent (tab 1), one page at a
 * time, and lets the user open, reply to, forward or delete a message. A load runs through
 * updatePage, which builds a fresh adapter, then doLoad, which posts a get_pms request, and then
 * processResponse on the handler's success message, which fills the adapter and the current
 * folder's cache. The page counters, the per-folder saved page and total, the two caches and the
 * in-flight request field are shared by all these steps. They are also saved and restored across
 * recreation, so a folder that has already loaded can be redrawn without fetching it again.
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

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.PMAdapter;
import net.dradebex.android.forumrunner.data.PM;
import net.dradebex.android.forumrunner.data.PMTab;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.dialog.PagerDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class PMActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_PAGE = 2;
	private static final int DIALOG_LOGIN = 3;
	/**
	 * Set from the application context in onCreate before any other method uses it.
	 */
	private static volatile ForumRunnerApplication mainApp;
	/**
	 * Folder ids sent as the folderid parameter; getFolderID picks one by forum type and tab.
	 */
	private static final int VB_SENT = -1;
	private static final int VB_INBOX = 0;
	private static final int PHPBB_SENT = -2;
	private static final int PHPBB_INBOX = 0;
	private PMAdapter adapter;
	/**
	 * The most recent HTTP request; a load or a delete replaces it, and cancelling the loading
	 * dialog flags whichever one is current.
	 */
	private HttpConnection request;
	private int currentPage;
	/**
	 * Derived as ceil(totalPMs / itemsPerPage); for example 23 messages at 10 per page gives 3
	 * pages, and 0 messages gives 0.
	 */
	private int numPages;
	private int totalPMs;
	/**
	 * 0 selects the inbox and 1 the sent folder; every folder-specific branch in the class
	 * switches on this.
	 */
	private int whichTab;
	/**
	 * Page and total of each folder's last successful load, restored when the user switches back
	 * to that tab.
	 */
	private int savedInboxPage;
	private int savedInboxTotalPMs;
	private int savedSentPage;
	private int savedSentTotalPMs;
	/**
	 * Set true once processResponse has parsed a page for that folder; a true flag means the
	 * matching cache can be redrawn.
	 */
	boolean inboxLoading = false;
	boolean sentLoading = false;
	
	/**
	 * Rows in the same order the adapter holds them: a PMTab header, an optional top Pager, the PM
	 * rows, then an optional bottom Pager.
	 */
	public ArrayList<Object> inboxCache = new ArrayList<Object>();
	public ArrayList<Object> sentCache = new ArrayList<Object>();
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainApp = (ForumRunnerApplication) this.getApplicationContext();
        boolean loading = false;
        
        if (savedInstanceState != null) {
        	// Casts back to ArrayList<Object>, the type that onSaveInstanceState stored under
        	// these keys.
        	inboxCache = (ArrayList<Object>)savedInstanceState.getSerializable("inboxCache");
        	sentCache = (ArrayList<Object>)savedInstanceState.getSerializable("sentCache");
        	currentPage = savedInstanceState.getInt("currentPage");
        	numPages = savedInstanceState.getInt("numPages");
        	totalPMs = savedInstanceState.getInt("totalPMs");
        	whichTab = savedInstanceState.getInt("whichTab");
        	
        	savedInboxPage = savedInstanceState.getInt("savedInboxPage");
        	savedInboxTotalPMs = savedInstanceState.getInt("savedInboxTotalPMs");
        	savedSentPage = savedInstanceState.getInt("savedSentPage");
        	savedSentTotalPMs = savedInstanceState.getInt("savedSentTotalPMs");
        	
        	inboxLoading = savedInstanceState.getBoolean("inboxLoading", false);
        	sentLoading = savedInstanceState.getBoolean("sentLoading", false);
        	// Only a list that had loaded is restored; one still loading is asked for again
        	loading = (whichTab == 0 ? inboxLoading : sentLoading);
        } else {
        	// A fresh start shows page 1 of both folders.
        	currentPage = 1;
        	savedInboxPage = currentPage;
        	savedSentPage = currentPage;
        }
        
    	setContentView(R.layout.pmlist);
    	
        // A configured header color is parsed as a color string and used for the title bar; with
        // none, the layout's background stays.
        if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
            ((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(
            		Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
        }
    	((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
    	TextView title = (TextView) findViewById(R.id.title_left);
    	title.setText(getString(R.string.privatemessages));
    	updatePage(loading);
    }
    
    @Override
    public void onSaveInstanceState(Bundle out) {
    	// Every counter, both loaded flags and both caches are saved so onCreate can rebuild the
    	// list without a request; the cached rows must be Serializable for putSerializable to hold
    	// them.
    	out.putInt("currentPage", currentPage);
    	out.putInt("numPages", numPages);
    	out.putInt("totalPMs", totalPMs);
    	out.putInt("whichTab", whichTab);
    	out.putInt("savedInboxPage", savedInboxPage);
    	out.putInt("savedSentPage", savedSentPage);
    	out.putInt("savedInboxTotalPMs", savedInboxTotalPMs);
    	out.putInt("savedSentTotalPMs", savedSentTotalPMs);
    	
    	out.putBoolean("inboxLoading", inboxLoading);
    	out.putBoolean("sentLoading", sentLoading);
    	
    	out.putSerializable("sentCache", sentCache);
    	out.putSerializable("inboxCache", inboxCache);
    	super.onSaveInstanceState(out);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// Back is consumed here and sent as a B_GOTO_TAB broadcast for tab 0, so it never reaches
		// the default handler that would finish the activity.
		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
			i.putExtra("tab", 0);
			sendBroadcast(i);
			handled = true;
			break;
		}
		
		if (!handled)
			handled = super.onKeyDown(keyCode, event);
		return handled;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
    	case DIALOG_PAGE:
    		dialog = new PagerDialog(this, numPages, new PagerDialog.OnChangePageListener() {
				public void changePage(int page) {
					// Clamps the chosen page into 1..numPages, reading numPages at the time of the
					// call, and then fetches it.
					if (page < 1) page = 1;
					if (page > numPages) page = numPages;
					currentPage = page;
					doLoad();
				}
    		});
    		break;
    	case DIALOG_LOGIN:
    		dialog = new LoginDialog(this);
    		break;
    	case DIALOG_LOADING:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.loading));
			// Cancelling the loading dialog only sets the current request's cancelRequest flag.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
		    		if (request != null)
		    			request.cancelRequest = true;
				}
			});
			break;
		default:
    		dialog = null;
    	}
    	return dialog;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem tmpMenu = menu.findItem(R.id.login);
		if (tmpMenu != null) {
	  		// Switches the login item's title to match the current login state each time the menu
	  		// opens.
	  		if (DataManager.getInstance(mainApp).getLoggedIn())
	  			tmpMenu.setTitle(getString(R.string.logout));
	  		else
	  			tmpMenu.setTitle(getString(R.string.login));
		}
		return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// Only a message row has actions
    	if (!(adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position) instanceof PM)) {
    		return;
    	}
    	MenuInflater mi = getMenuInflater();
    	mi.inflate(R.menu.pmcontext, menu);
    	menu.setHeaderTitle(R.string.privatemessage);
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater mi = getMenuInflater();
    	mi.inflate(R.menu.pm, menu);
    	return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;
    	switch(item.getItemId()) {
	    	case R.id.login:
	    		// Android keeps a created dialog by id, so removing it first makes each request
	    		// build a new LoginDialog.
	    		removeDialog(DIALOG_LOGIN);
	    		showDialog(DIALOG_LOGIN);
	    		handled = true;
	    		break;
	    	case R.id.refresh:
	    		doRefresh();
	    		handled = true;
	    		break;
	    	case R.id.newpm:
	        	// In the limited build the unregistered prompt is shown instead of the editor.
	        	if (Branding.IS_LIMITED) {
	        		mainApp.unregisteredPrompt(PMActivity.this, true);
	        		handled = true;
	        		break;
	        	}
	    		Intent i = new Intent(PMActivity.this, EditorActivity.class);
	    		i.putExtra("editorType", EditorActivity.TYPE_PM);
	    		// The editor's result comes back to onActivityResult, which does not check the
	    		// request code 2.
	    		startActivityForResult(i, 2);
	    		handled = true;
	    		break;
	    	default:
	    		handled = false;
    	}
    	return handled;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled;
    	// In the limited build every context action is replaced by the unregistered prompt.
    	if (Branding.IS_LIMITED) {
    		mainApp.unregisteredPrompt(PMActivity.this, true);
    		handled = true;
    	} else {
			AdapterView.AdapterContextMenuInfo amInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// The cast relies on onCreateContextMenu inflating this menu only for PM rows.
			final PM pm = (PM)adapter.getItem(amInfo.position);
			Intent i;
			switch(item.getItemId()) {
				case R.id.delete:
					// After a successful delete the list is rebuilt and refetched; other results
					// are ignored.
					Handler handler = new Handler() {
			            public void handleMessage(Message msg) {
			            	switch(msg.what) {
			            		case HttpConnection.DID_SUCCEED:
			            			doRefresh();
			            			break;
			            		default:
			            	}
			            }
					};
					request = new HttpConnection(handler, mainApp.cookieStore);
		            request.addParam("cmd", "delete_pm");
		            request.addParam("pm", String.valueOf(pm.pmID));
					request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
					handled = true;
					break;
				case R.id.reply:
		    		i = new Intent(PMActivity.this, EditorActivity.class);
		            i.putExtra("pmID", pm.pmID);
		            // The reply body quotes the original summary under the sender's name, and the
		            // sender becomes the only recipient.
		            i.putExtra("body", String.format("[QUOTE=\"%s\"]%s[/QUOTE]\n\n", pm.pmFrom, pm.pmSummary));
		            i.putExtra("title", String.format("Re: %s", pm.pmTitle));
		            i.putExtra("editorType", EditorActivity.TYPE_PM);
		            i.putExtra("recipients", pm.pmFrom);
		    		startActivityForResult(i, 2);
		    		handled = true;
		    		break;
				case R.id.forward:
		    		i = new Intent(PMActivity.this, EditorActivity.class);
		            i.putExtra("pmID", pm.pmID);
		            // A forward carries the summary and title but no recipients, which are left to
		            // the user.
		            i.putExtra("body", pm.pmSummary);
		            i.putExtra("title", String.format("Fwd: %s", pm.pmTitle));
		            i.putExtra("editorType", EditorActivity.TYPE_PM);
		            startActivityForResult(i, 2);
		    		handled = true;
		    		break;
				default:
		            handled = super.onContextItemSelected(item);
		    		break;
			}
    	}
    	return handled;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// An editor closed without returning data leaves the list as it is.
    	if (data == null) return;
    	boolean cancelled = data.getBooleanExtra("cancelled", false);
    	boolean success = data.getBooleanExtra("success", false);
    	// Only an explicit success extra triggers a reload of the current page.
    	if (success) {
    		doRefresh();
    	}
    }
    
    private void doRefresh() {
    	// Builds a new adapter and fetches the current folder's current page.
    	updatePage(false);
    }
    
    /**
     * With loading true the list is filled from the current folder's cache and no request is sent;
     * with false an empty adapter is set and doLoad fetches currentPage.
     */
    private void updatePage(boolean loading) {
    	adapter = new PMAdapter(this, new PMAdapter.OnThreadTabChanged() {

			public void tabChanged(String id) {
				// Any other id leaves whichTab unchanged, so the current folder is simply
				// reloaded.
				if (id.equals("inbox"))
					whichTab = 0;
				else if (id.equals("sentitems"))
					whichTab = 1;
				// The switch restores the folder's last loaded page and total before deciding
				// whether to fetch or redraw.
				adapter.removeAll();
				switch(whichTab) {
					case 0:
						currentPage = savedInboxPage;
						totalPMs = savedInboxTotalPMs;
						
						numPages = (int)Math.ceil(totalPMs*1.0/(Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"))*1.0));
						adapter.currentPage = currentPage;
						adapter.numPages = numPages;
						// A folder that has never loaded goes through doRefresh, which replaces
						// this adapter and fetches; a loaded folder is redrawn from its cache.
						if (!inboxLoading) {
							doRefresh();
						} else {
							for (Object obj : inboxCache) {
								adapter.add(obj);
							}
							adapter.notifyDataSetChanged();
						}
						break;
					case 1:
						currentPage = savedSentPage;
						totalPMs = savedSentTotalPMs;
						
						numPages = (int)Math.ceil(totalPMs*1.0/(Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"))*1.0));
						adapter.currentPage = currentPage;
						adapter.numPages = numPages;
						if (!sentLoading) {
							doRefresh();
						} else {
							for (Object obj : sentCache) {
								adapter.add(obj);
							}
							adapter.notifyDataSetChanged();
						}
						break;
				}
			}
    		
    	});
    	
    	if (loading) {
    		switch (whichTab) {
			case 0:
				for (Object obj : inboxCache) {
					adapter.add(obj);
				}
				break;
			case 1:
				for (Object obj : sentCache) {
					adapter.add(obj);
				}
				break;
    		}
    		// Pager rows read the page state from the adapter, so it is copied here as well as in
    		// processResponse.
    		adapter.currentPage = currentPage;
    		adapter.numPages = numPages;
    	}
    	
    	ListView list = (ListView)findViewById(R.id.list);
    	list.setAdapter(adapter);
    	// The empty view stays unset until processResponse runs, so the "no messages" view does
    	// not appear while the first request is running.
    	list.setEmptyView(null);
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				ListView l = (ListView)a;
				PMActivity mainA = (PMActivity)l.getContext();
				PM pm = (PM)adapter.getItem(position);
        		Intent i = new Intent(mainA, PMDetailActivity.class);
        		i.putExtra("pmID", pm.pmID);
        		i.putExtra("pmTitle", pm.pmTitle);
        		// The detail screen gets the folder kind and the same folder id that was used to
        		// list it.
        		i.putExtra("isSentFolder", (whichTab == 1 ? true : false));
        		i.putExtra("folderID", getFolderID());
        		mainA.startActivity(i);
			}
    	});
    	if (!loading)
    		doLoad();
    }
    
    private void doLoad() {
    	// The loading dialog stays up until processResponse or the error branch dismisses it.
    	showDialog(DIALOG_LOADING);
		Handler handler = new Handler() {
            public void handleMessage(Message msg) {
            	switch (msg.what) {
		        	//successful fetch
		        	case HttpConnection.DID_SUCCEED:
						processResponse((String)msg.obj);
		        		break;
		        	//failed fetch
		        	case HttpConnection.DID_ERROR:
		        		try {
		        			// dismissDialog throws if the dialog is not showing, which the try
		        			// absorbs.
		        			dismissDialog(DIALOG_LOADING);
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        		}
		        		mainApp.showAlert(PMActivity.this, getString(R.string.error), ((Exception) msg.obj).getMessage());
		        		break;
		        	default:
            	}
            }
		};
		
		request = new HttpConnection(handler, mainApp.cookieStore);
		request.addParam("cmd", "get_pms");
		// The request asks for one page: folder, page number, and the itemsPerPage setting, which
		// defaults to 10.
		request.addParam("folderid", String.valueOf(this.getFolderID()));
		request.addParam("page", Integer.toString(currentPage));
		request.addParam("perpage", ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }
    
    public void processResponse(String response) {
    	ListView list = (ListView)findViewById(R.id.list);
    	// Long-press actions are enabled only once a response has arrived.
    	list.setEmptyView(findViewById(R.id.noprivatemessages));
    	registerForContextMenu(list);
    	// The adapter and the current folder's cache are cleared together, so the cache keeps
    	// mirroring the rows that are shown.
    	adapter.removeAll();
    	if (whichTab == 0)
    		inboxCache.clear();
    	else
    		sentCache.clear();
    	try {
    		JSONObject json = new JSONObject(response);
    		// The notice counters are updated only while logged in, with missing values counted as
    		// 0.
    		if (DataManager.getInstance(mainApp).getLoggedIn()) {
				DataManager.getInstance(mainApp).setPmCount(String.valueOf(json.optInt("pm_notices", 0)));
				DataManager.getInstance(mainApp).setSubCount(String.valueOf(json.optInt("sub_notices", 0)));
    		}
			if (json.getBoolean("success")) {
        		PMTab tab = new PMTab();
        		tab.whichTab = whichTab;
        		adapter.add(tab);
        		if (whichTab == 0) {
        			inboxLoading = true;
        			inboxCache.add(tab);
        		} else {
        			sentLoading = true;
        			sentCache.add(tab);
        		}
        		
        		// A missing total_pms reads as 0, which makes numPages 0 and leaves out both pager
        		// rows.
        		totalPMs = json.getJSONObject("data").optInt("total_pms");

				numPages = (int)Math.ceil(totalPMs*1.0/(Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"))*1.0));
        		adapter.currentPage = currentPage;
        		adapter.numPages = numPages;
        		
				// The saved page and total change only on success, so switching back to a folder
				// returns to its last page that loaded.
				if (whichTab == 0) {
					savedInboxPage = currentPage;
					savedInboxTotalPMs = totalPMs;
				} else {
					savedSentPage = currentPage;
					savedSentTotalPMs = totalPMs;
				}
        		
        		// With more than one page a pager row is added above the messages (textTop false)
        		// and another below them (textTop true).
        		if (numPages > 1) {
        			Pager newPager = new Pager();
        			newPager.textTop = false;
        			adapter.addPager(newPager);
        			if (whichTab == 0)
        				inboxCache.add(newPager);
        			else
        				sentCache.add(newPager);
        		}
        		
        		if (json.getJSONObject("data").has("pms")) {
	        		JSONArray pms = json.getJSONObject("data").getJSONArray("pms");
	        		for (int i = 0; i < pms.length(); i++) {
	        			JSONObject obj = pms.getJSONObject(i);
	        			PM newPM = new PM();
	        			// The avatar is set only when the key is present; the other fields fall
	        			// back to optInt and optString defaults.
	        			if (obj.has("avatarurl"))
	        				newPM.pmAvatar = obj.getString("avatarurl");
	        			newPM.pmType = obj.optInt("new_pm", 0);
	        			newPM.pmID = obj.optInt("id");
	        			newPM.pmFrom = obj.optString("username");
	        			newPM.pmTitle = obj.optString("title");
	        			newPM.pmSummary = obj.optString("message");
	        			newPM.pmDate = obj.optString("pm_timestamp");
	        			adapter.add(newPM);
	        			if (whichTab == 0)
	        				inboxCache.add(newPM);
	        			else
	        				sentCache.add(newPM);
	        		}
        		}
        		
        		if (numPages > 1) {
        			Pager newPager = new Pager();
        			newPager.textTop = true;
        			adapter.addPager(newPager);
        			if (whichTab == 0)
        				inboxCache.add(newPager);
        			else
        				sentCache.add(newPager);
        		}
        	} else {
        		// When success is false, the server's message is shown and the list keeps only the
        		// rows cleared above.
        		new AlertDialog.Builder(this)
	            .setTitle(getString(R.string.error))
	            .setPositiveButton(R.string.ok, null)
	           	.setMessage(json.getString("message"))
	           	.show();
        	}
    	} catch (Exception ex) {
    		// A JSON or parsing failure is reported silently with the request URL and the raw
    		// response, then shown as a generic parse error.
    		ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    		ErrorReporter.getInstance().addCustomData("BADJSON", response);
    		ErrorReporter.getInstance().handleSilentException(ex);
    		new AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setPositiveButton(R.string.ok, null)
           	.setMessage(getString(R.string.parseerror))
           	.show();
    		ex.printStackTrace();
    	}
    	// Whatever the outcome, the list scrolls back to the top and the loading dialog is
    	// dismissed.
    	list.setSelection(0);
    	try {
    		dismissDialog(DIALOG_LOADING);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    private int getFolderID() {
    	// A forum that is neither vBulletin nor phpBB, or an unknown tab, gets folder 0.
    	int folder = 0;
    	if (mainApp.isVB()) {
        	switch(whichTab) {
        		case 0:
        			folder = VB_INBOX;
        			break;
        		case 1:
        			folder = VB_SENT;
        			break;
        	}
    	} else if (mainApp.isPHPBB()) {
        	switch(whichTab) {
    		case 0:
    			folder = PHPBB_INBOX;
    			break;
    		case 1:
    			folder = PHPBB_SENT;
    			break;
    		}
    	}
		return folder;
    }
    
    /**
     * Item codes 0 to 4 stand for first, previous, next, last, and choose a page; 4 only opens the
     * page dialog.
     */
    public void onPagerClicked(int item) {
    	boolean changed = false;
    	switch(item) {
			case 0:
				// A move is made only if it changes the page; for example, item 3 with numPages 3
				// on page 1 sets page 3, while item 1 on page 1 does nothing.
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
	    		showDialog(DIALOG_PAGE);
	    		break;
    	}
    	// A real page change gives a 40 ms vibration and fetches the new page.
    	if (changed) {
    		mainApp.vibrator.vibrate(40);
    		doLoad();
    	}
    }
}
