/*
 * Shows one forum level as a list of subforums and threads, and also new-post and search-result
 * listings, fetched as JSON from the site's forumrunner/request.php. updatePage builds a fresh
 * adapter and list, and doLoad posts the request. Its handler passes the reply to processResponse,
 * which appends rows both to the adapter and to three parallel row lists (threads, stickies,
 * announcements); the tab listener swaps between these lists. Opening a subforum pushes a
 * ForumCacheItem snapshot onto dataCache through cacheForum, and Back pops it with popForum; the
 * same snapshots carry state across configuration changes and saved instance state. Paging raises
 * currentPage through onLoadMoreSelected, while a refresh or process restore refetches page 1 with
 * perpage multiplied by preRestoreCurrentPage.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.ForumAdapter;
import net.dradebex.android.forumrunner.data.Forum;
import net.dradebex.android.forumrunner.data.Search;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.StickyAnnouncementTab;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForumBrowserActivity extends Activity {
	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_LOGIN = 2;
	private static final int DIALOG_LOGIN_FORUM = 3;
	/**
	 * Page kinds read from the "pageType" extra; they choose the request doLoad builds and which
	 * section titles processResponse adds.
	 */
	public static final int PAGETYPE_FORUM = 0;
	public static final int PAGETYPE_NEWPOSTS = 1;
	public static final int PAGETYPE_SEARCHRESULTS = 2;
	private int pageType = PAGETYPE_FORUM;
	/**
	 * -1 means the top of the forum tree: doLoad then sends no forumid, and the menu treats
	 * favorites and mark-read as site-wide; only values above 0 are sent as forumid.
	 */
	private int forumID;
	private String forumName;
	// Whether or not this forum is on the first tab
	private boolean forumOnTab;
	/**
	 * Index of the row list on screen: 0 threads, 1 stickies, 2 announcements, set by the tab
	 * listener in updatePage and restored by popForum.
	 */
	private int whichTab;
	/**
	 * 1-based page last requested; onLoadMoreSelected increments it and doLoad sends it as the
	 * page parameter.
	 */
	private int currentPage = 1;
	/**
	 * Rows of each tab, kept in step with the adapter so a tab switch or a Back step can rebuild
	 * the list; subforums and the tab header row are added to all three.
	 */
	private ArrayList<Object> threadData;
	private ArrayList<Object> stickyThreadData;
	private ArrayList<Object> announcementData;
	/**
	 * Back stack of parent forum levels; the last item is the level Back returns to.
	 */
	private ArrayList<ForumCacheItem> dataCache;
	private boolean canPost;
	private boolean prefixRequired;
	/**
	 * Prefix choices for the new-thread editor, encoded by processResponse as id and caption pairs
	 * joined with "|||||"; null until a reply carries prefixes.
	 */
	private String prefixes;
	private boolean canAttach;
	/**
	 * Last request started, kept so cancelling the loading dialog can flag it.
	 */
	private HttpConnection request;
	ForumAdapter adapter = null;
	/**
	 * Set in onCreate from the application context; static, so all instances and the inner
	 * handlers reach the same application object.
	 */
	private static volatile ForumRunnerApplication mainApp;
	/**
	 * When true, Back finishes the activity at once instead of walking the back stack.
	 */
	private boolean exitOnBack;
	/**
	 * Makes get_forum send index=1 instead of a forumid; cleared when a subforum is opened.
	 */
	private boolean isIndex;
	// Used when we're restoring multiple pages at a time
	private int preRestoreCurrentPage;
	/**
	 * Criteria posted for search results; the searchID from the last reply lets later pages be
	 * fetched by id.
	 */
	private Search searchCriteria;
	/**
	 * One-shot password set by the forum login dialog, sent with the next get_forum request and
	 * cleared there.
	 */
	private String forumPassword = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainApp = (ForumRunnerApplication) getApplicationContext();
        
        // Non-null only when the activity is recreated after a configuration change, holding the
        // live rows of the level on screen from onRetainNonConfigurationInstance.
        ForumCacheItem item = (ForumCacheItem) getLastNonConfigurationInstance();
        boolean restored = false;
        setContentView(R.layout.forumlist);

        // Intent extras give the starting values; a saved state below overrides most of them.
        pageType = getIntent().getIntExtra("pageType", PAGETYPE_FORUM);
        forumID = getIntent().getIntExtra("forumID", -1);
        forumName = getIntent().getStringExtra("forumName");
        canPost = getIntent().getBooleanExtra("canPost", false);
        
        // A saved state means recreation: parent levels return from the serialized back stack, and
        // the current level comes either from the retained item or from a reload.
        if (savedInstanceState != null) {
        	dataCache = (ArrayList<ForumCacheItem>) savedInstanceState.getSerializable("dataCache");
        	pageType = savedInstanceState.getInt("pageType");
        	canPost = savedInstanceState.getBoolean("canPost");
        	canAttach = savedInstanceState.getBoolean("canAttach");
        	whichTab = savedInstanceState.getInt("whichTab");
        	forumOnTab = savedInstanceState.getBoolean("forumOnTab");
        	searchCriteria = (Search) savedInstanceState.getSerializable("searchCriteria");
        	exitOnBack = savedInstanceState.getBoolean("exitOnBack", false);
        	currentPage = savedInstanceState.getInt("currentPage");
        	isIndex = savedInstanceState.getBoolean("isIndex");
        	forumID = savedInstanceState.getInt("forumID", forumID);
        	forumName = savedInstanceState.getString("forumName");
        	
        	if (item != null) {
        		// Pushed so that updatePage(true) pops it straight back into the fields and
        		// adapter without a network request.
        		dataCache.add(item);
        		restored = true;
        	} else {
        		// Nothing was retained (the process had gone): load the forum again, as many pages as were shown
        		preRestoreCurrentPage = currentPage;
        		// Example: three pages were shown, so the reload asks for page 1 with three pages'
        		// worth of items, then currentPage returns to 3.
        		currentPage = 1;
        	}
        } else {
        	// Fresh start: these flags come only from the intent.
        	exitOnBack = getIntent().getBooleanExtra("exitOnBack", false);
        	forumOnTab = getIntent().getBooleanExtra("forumOnTab", false);
        	isIndex = getIntent().getBooleanExtra("index", false);
        	
        	currentPage = 1;
        	
            // Without caller criteria an empty Search is used; it is filled later only by a search
            // intent or by searchID from replies.
            if (getIntent().hasExtra("searchCriteria")) {
                searchCriteria = (Search) getIntent().getSerializableExtra("searchCriteria");
            } else {
            	searchCriteria = new Search();
            }
            
            dataCache = new ArrayList<ForumCacheItem>();
        }

        // forceUpdate is true so a non-search start still builds and loads the page.
        handleIntent(getIntent(), true, restored);
    }

    /**
     * On a new intent to the running activity, only a search triggers a reload; other intents just
     * replace getIntent().
     */
    protected void onNewIntent(Intent intent) {
    	setIntent(intent);
    	handleIntent(intent, false, false);
    }
    
    private void handleIntent(Intent intent, boolean forceUpdate, boolean restored) {
    	// Search intents come from startSearch in onSearchRequested, whose app data carries the
    	// forum to limit the search to.
    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
    		forumID = intent.getBundleExtra(SearchManager.APP_DATA).getInt("forumID");
    		
    		searchCriteria = new Search();
    		searchCriteria.criteria.put("query", intent.getStringExtra(SearchManager.QUERY));
    		
    		// A forumID of -1 or 0 leaves the search site-wide.
    		if (forumID > 0) {
    			searchCriteria.criteria.put("forumid", String.valueOf(forumID));
    		}
    		
    		// Any value for this branding option turns on title-only search by default.
    		if (Branding.options.get("FR_SEARCH_TITLEONLY_DEFAULT") != null) {
    			searchCriteria.criteria.put("titleonly", "1");
    		}
    			
    		searchCriteria.criteria.put("cmd", "search");
    		
    		// Switching to search results resets paging, so doLoad posts the full criteria.
    		pageType = PAGETYPE_SEARCHRESULTS;
			forumName = getResources().getString(R.string.searchresults);
			currentPage = 1;
        	
			updatePage(restored);
    	} else if (forceUpdate) {
    		updatePage(restored);
    	}
    }
    
    /**
     * Passes the current forumID as app data so handleIntent can scope the search to this forum.
     */
    public boolean onSearchRequested() {
    	Bundle b = new Bundle();
    	b.putInt("forumID", forumID);
    	
    	startSearch(null, false, b, false);
    	return true;
    }
    	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Registered only between onResume and onPause, so broadcasts sent while the activity is in
     * the background are not received.
     */
    public class MessageReceiver extends BroadcastReceiver {
    	public void onReceive(Context context, Intent intent) {
    		// A login change drops all loaded rows and the back stack, so the list restarts from
    		// the top of the forum tree.
    		if (intent.getAction().equals(ForumRunnerApplication.B_LOGIN_STATE_CHANGED)) {
    			currentPage = 1;
    			forumID = -1;
    			canPost = false;
    			dataCache = new ArrayList<ForumCacheItem>();
    			updatePage(false);
    		} else if (intent.getAction().equals(ForumRunnerApplication.B_EXIT_FORUM)) {
    			finish();
    		}
    	}
    }
    
    private MessageReceiver messageReceiver;
    
    public void onResume() {
    	// A new receiver is made on each resume; onPause unregisters this same instance, so the
    	// two calls must stay paired.
    	messageReceiver = new MessageReceiver();
    	
    	registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_LOGIN_STATE_CHANGED));
    	registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_EXIT_FORUM));
    	super.onResume();
    }
    
    public void onPause() {
    	unregisterReceiver(messageReceiver);
    	super.onPause();
    }
    
    /**
     * Saves the scalar state and the back stack; the rows of the current level are not stored here
     * and come from onRetainNonConfigurationInstance or a reload in onCreate.
     */
    public void onSaveInstanceState(Bundle s) {
    	s.putInt("currentPage", currentPage);
    	s.putInt("pageType", pageType);
    	s.putBoolean("canPost", canPost);
    	s.putBoolean("canAttach", canAttach);
    	s.putInt("whichTab", whichTab);
    	s.putBoolean("forumOnTab", forumOnTab);
    	s.putSerializable("dataCache", dataCache);
    	s.putSerializable("searchCriteria", searchCriteria);
    	s.putBoolean("exitOnBack", exitOnBack);
    	s.putBoolean("isIndex",isIndex);
    	s.putInt("forumID", forumID);
    	s.putString("forumName", forumName);
    	
    	super.onSaveInstanceState(s);
    }
    
    /**
     * Snapshot of the current level handed to the next instance across a configuration change;
     * cacheForum(true) returns it without pushing it onto dataCache.
     */
    public ForumCacheItem onRetainNonConfigurationInstance() {
    	return cacheForum(true);
    }
    
    protected Dialog onCreateDialog(int id) {
    	AlertDialog alert;
    	
    	switch(id) {
    	case DIALOG_LOADING:
    		ProgressDialog progress = new ProgressDialog(this);
    		progress.setMessage(getString(R.string.loading));
    		// Cancelling the loading dialog flags the running request and appends an aborted row
    		// to the list.
    		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (request != null) {
						request.cancelRequest = true;
					}
					
					TextButton tb = new TextButton();
					tb.line1 = getString(R.string.aborted);
					adapter.addTextButton(tb);
				}
    		});
    		alert = progress;
    		break;
    	case DIALOG_LOGIN:
    		// Site login dialog; onOptionsItemSelected removes it first so a new one is built each
    		// time.
    		alert = new LoginDialog(this);
    		break;
    	case DIALOG_LOGIN_FORUM:
    		// Forum password dialog, shown when a reply asks for one; the entered password is
    		// stored and the page reloaded so doLoad sends it.
    		alert = new LoginDialog(this, true, new LoginDialog.OnLoginListener() {
				public void onLogin(String password) {
					forumPassword = password;
					doRefresh();
				}
    		});
    		break;
    	default:
    		alert = null;
    	}
    	
    	return alert;
    }
    
    /**
     * Back is handled in order: exit if requested, then the back stack, then new posts jumps to
     * tab 0, then a subforum opened in place returns to the top level; otherwise the default
     * handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (exitOnBack) {
    			finish();
    			return true;
    		}
    		
    		if (dataCache.size() > 0) {
    			// The adapter is emptied first because popForum only appends rows.
    			adapter.removeAll();
    			
    			// Pop last forum cache item
    			popForum();
    			
    			return true;
    		}
    		
    		if (pageType == PAGETYPE_NEWPOSTS) {
        		// Asks the host to show the first tab instead of closing this screen.
        		Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
        		i.putExtra("tab", 0);
        		sendBroadcast(i);
        		return true;
        	}
        	
    		
        	// forumOnTab stops a forum opened as its own tab from being replaced by the top level.
        	if ((forumID > -1) && (!forumOnTab)) {
        		forumID = -1;
        		forumName = getString(R.string.mainforum);
        		doRefresh();
            	return true;
        	}    		
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }

    
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.forumsbrowser, menu);
    	
    	return true;
    }
    
    /**
     * Runs before the menu is shown, so titles follow the current login, favorite and forum state.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem tmpMenu = menu.findItem(R.id.login);
    	
    	if (tmpMenu != null) {
	    	if (DataManager.getInstance(mainApp).getLoggedIn()) {
	    		tmpMenu.setTitle(getString(R.string.logout));
	    	} else {
	    		tmpMenu.setTitle(getString(R.string.login));
	    	}
    	}
    	
    	if (Branding.IS_BRANDED) {
    		menu.findItem(R.id.home).setVisible(false);
    	}
    	
    	tmpMenu = menu.findItem(R.id.favorite);
    	if (tmpMenu != null) {
    		if (Branding.IS_BRANDED) {
        		tmpMenu.setVisible(false);
    		} else {
    			tmpMenu.setVisible(true);
    			
    			// At the top level the favorite is the whole site, stored under parent 0 and keyed
    			// by the current site's id; inside a forum it is this forumID stored under the
    			// site's id.
    			if (forumID == -1) {
                	HashMap<Number,String> favoriteForums = mainApp.db.getFavoriteForums(0);
                	
                	if (favoriteForums.containsKey(DataManager.getInstance(mainApp).getCurrentForumID())) {
                		tmpMenu.setTitle(getString(R.string.unfavorite));
                	} else {
                		tmpMenu.setTitle(getString(R.string.favorite));
                	}
    			} else {
                	HashMap<Number,String> favoriteForums = mainApp.db.getFavoriteForums(DataManager.getInstance(mainApp).getCurrentForumID());
                	
                	if (favoriteForums.containsKey(forumID)) {
                		tmpMenu.setTitle(getString(R.string.unfavorite));
                	} else {
                		tmpMenu.setTitle(getString(R.string.favorite));
                	}
    			}
    		}
    	}
    	
    	tmpMenu = menu.findItem(R.id.markread);
    	if (tmpMenu != null) {
    		// At -1 every forum is marked read; otherwise only this one.
    		if (forumID == -1) {
        		tmpMenu.setTitle(getString(R.string.markallread));
        	} else {
        		tmpMenu.setTitle(getString(R.string.markasread));
        	}
    	}
    	
    	tmpMenu = menu.findItem(R.id.newthread);
    	// canPost comes from the intent or the last reply.
    	tmpMenu.setVisible(canPost);
    
    	return true;
    }

    /**
     * Request code 2 is the editor started for a new thread; 1 is a thread view.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// If we'le posted a thread, we need to refresh
    	if (requestCode == 2) {
			if (data != null) {
				boolean success = data.getBooleanExtra("success", false);
				
				if (success) {
					doRefresh();
				}
			}
    	} else if (requestCode == 1 && resultCode == 1) {
    		// A thread view returning result code 1 closes this list too.
    		finish();
    	}
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.login:
    		// removeDialog drops the cached dialog, so onCreateDialog builds a fresh LoginDialog.
    		removeDialog(DIALOG_LOGIN);
    		showDialog(DIALOG_LOGIN);
    		return true;
    	case R.id.refresh:
    		doRefresh();
    		return true;
    	case R.id.home: {
    		// Finishes before starting the main menu so this list is not left beneath it.
    		finish();
    		
			Intent i = new Intent(Branding.INTENT_MAINMENU);
			startActivity(i);
    		return true;
    	}
    	case R.id.newthread: {
			Intent i = new Intent(this, EditorActivity.class);
			
			// The editor gets the forum and, when the last reply listed prefixes, the encoded list
			// and whether one is required; its result returns with request code 2.
			i.putExtra("forumID", forumID);
			
			if (prefixes != null) {
				i.putExtra("prefixes", prefixes);
				i.putExtra("prefixRequired", prefixRequired);
			}
			
			i.putExtra("canAttach", canAttach);
			
			i.putExtra("editorType", EditorActivity.TYPE_NEWTHREAD);
			
			this.startActivityForResult(i, 2);
			return true;
    	}
    	case R.id.markread:
    		doMarkRead();
    		return true;
    	case R.id.favorite:
    		// Uses the same keys as onPrepareOptionsMenu, so the title and the action agree.
    		// Removing a whole-site favorite asks for confirmation; subforum favorites toggle at
    		// once.
    		if (forumID == -1) {
            	HashMap<Number,String> favoriteForums = mainApp.db.getFavoriteForums(0);
            	
            	if (favoriteForums.containsKey(DataManager.getInstance(mainApp).getCurrentForumID())) {
            		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            			.setMessage(getString(R.string.deletefavoriteforum))
            			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) {
            					mainApp.db.deleteFavoriteForum(0, DataManager.getInstance(mainApp).getCurrentForumID(), true);
            					Toast.makeText(mainApp, getString(R.string.unfavoriteforum), Toast.LENGTH_SHORT).show();
            				}
            			})
            			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) {
            				}
            			});
            		dialog.show();
            	} else {
                	mainApp.db.addFavoriteForum(0, DataManager.getInstance(mainApp).getCurrentForumID(), forumName, false);
                	Toast.makeText(mainApp, getString(R.string.favoriteforum), Toast.LENGTH_SHORT).show();
            	}
    		} else {
            	HashMap<Number,String> favoriteForums = mainApp.db.getFavoriteForums(DataManager.getInstance(mainApp).getCurrentForumID());
            	
            	if (favoriteForums.containsKey(forumID)) {
            		mainApp.db.deleteFavoriteForum(DataManager.getInstance(mainApp).getCurrentForumID(), forumID, false);
            		Toast.makeText(mainApp, getString(R.string.unfavoritesubforum), Toast.LENGTH_SHORT).show();
            	} else {
                	mainApp.db.addFavoriteForum(DataManager.getInstance(mainApp).getCurrentForumID(), forumID, forumName, false);
                	Toast.makeText(mainApp, getString(R.string.favoritesubforum), Toast.LENGTH_SHORT).show();
            	}
    		}
    		return true;
    	case R.id.search:
    		onSearchRequested();
    		return true;
    	case R.id.settings:
    		startActivity(new Intent(this, ForumRunnerSettingsActivity.class));
    		return true;
    	}
    	return false;
    }
    
    /**
     * Asks for confirmation, then posts mark_read; on success it shows a toast and reloads so read
     * markers update.
     */
    private void doMarkRead() {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		.setMessage(getString(forumID == -1 ? R.string.markallreadconfirm : R.string.markasreadconfirm))
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDialog(DIALOG_LOADING);
		
				// Runs on the UI thread; only DID_SUCCEED is acted on, and other results only
				// close the dialog.
				Handler handler = new Handler() {
					public void handleMessage(Message message) {
						try {
							// Any exception from dismissing is printed and ignored, so the result
							// is still handled.
							dismissDialog(DIALOG_LOADING);
						} catch (Exception e) {e.printStackTrace();}
						
						switch (message.what) {
						case HttpConnection.DID_SUCCEED:
							Toast.makeText(mainApp, getString(forumID == -1 ? R.string.allread : R.string.asread), Toast.LENGTH_SHORT).show();
							doRefresh();
							break;
						}
					}
				};
		
				request = new HttpConnection(handler, mainApp.cookieStore);
				
				request.addParam("cmd", "mark_read");
				
				// Without forumid the request covers every forum.
				if (forumID > 0) {
					request.addParam("forumid", Integer.toString(forumID));
				}
	
				request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
    }
    
    
    /**
     * Reloads everything shown so far in one request: at page 3 it asks for page 1 with perpage
     * three times itemsPerPage, and the success handler sets currentPage back to 3.
     */
    private void doRefresh() {
    	preRestoreCurrentPage = currentPage;
    	currentPage = 1;
    	updatePage(false);
    }
    
    /**
     * Rebuilds the list for the level held in the fields: a new adapter, fresh row lists, the
     * title bar and click handling. With restored true the rows come from the back stack through
     * popForum; otherwise doLoad fetches them.
     */
    private void updatePage(boolean restored) {
        adapter = new ForumAdapter(this, new ForumAdapter.OnThreadTabChanged() {
			// Tab rows call this with an id, and the matching row list replaces the adapter
			// contents; an unknown id keeps whichTab and refills the current tab.
			public void tabChanged(String id) {
				if (id.equals("threads")) {
					whichTab = 0;
				} else if (id.equals("stickies")) {
					whichTab = 1;
				} else if (id.equals("announcements")) {
					whichTab = 2;
				}
				
				adapter.removeAll();
				
				switch (whichTab) {
				case 0:
					for (Object o : threadData) {
						adapter.add(o);
					}
					break;
				case 1:
					for (Object o : stickyThreadData) {
						adapter.add(o);
					}
					break;
				case 2:
					for (Object o : announcementData) {
						adapter.add(o);
					}
					break;
				}
			}
        });
        
		// New lists, so rows of the previous level, now held by a cache item, are not appended to.
		threadData = new ArrayList<Object>();
		stickyThreadData = new ArrayList<Object>();
		announcementData = new ArrayList<Object>();
		
    	// On restore popForum sets the title; the header colour is applied only on the load path.
    	if (restored) {
    		popForum();
    	} else {
    		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
    			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
    		}
    		
    		// Set the forum name
    		if ((forumName != null) && (forumName.length() > 0)) {
    			((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
    			
    			TextView title = (TextView) findViewById(R.id.title_left);
    			title.setText(forumName);
    		} else {
    			((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.GONE);
    		}
    	}
		
		ListView list = (ListView) findViewById(R.id.list);
		
		list.setAdapter(adapter);
		// No empty view while loading; processResponse sets it once a reply is handled.
		list.setEmptyView(null);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;
							
				ForumBrowserActivity activity = (ForumBrowserActivity) listView.getContext();

				// Positions count header views, so they are shifted to adapter indexes.
				int i = position - listView.getHeaderViewsCount();
				
				Object item = listView.getAdapter().getItem(i);
				
				if (item instanceof Forum) {
					Forum forum = (Forum) listView.getAdapter().getItem(i);
					
					// A forum with a link opens in a browser instead of being loaded here.
					if (forum.forumURL != null) {
						Intent viewIntent =  new Intent("android.intent.action.VIEW", Uri.parse(forum.forumURL));
						activity.startActivity(viewIntent);
					} else {
						// Pushes the current level onto the back stack before switching, so Back
						// returns here with its rows.
						activity.cacheForum(false);
						
						forumID = forum.forumID;
						forumName = forum.forumName;
						isIndex = false;
						currentPage = 1;
						updatePage(false);
					}
				} else if (item instanceof net.dradebex.android.forumrunner.data.Thread) {
					net.dradebex.android.forumrunner.data.Thread thread = (net.dradebex.android.forumrunner.data.Thread) listView.getAdapter().getItem(i);
					
					// Start ThreadView for this thread
					Intent threadIntent = new Intent(activity, ThreadViewActivity.class);
					
					// For search results with showposts=1 the thread view also gets the post to
					// jump to.
					if ((pageType == PAGETYPE_SEARCHRESULTS) && (searchCriteria.criteria.containsKey("showposts")) && (searchCriteria.criteria.get("showposts").equals("1"))) {
						threadIntent.putExtra("threadID", thread.threadID);
						threadIntent.putExtra("postID", thread.postID);
					}
					
					// Announcements are opened by forum and type, not by thread id.
					if (thread.isAnnouncement) {
						threadIntent.putExtra("threadType", ThreadViewActivity.THREAD_ANNOUNCEMENT);
						threadIntent.putExtra("forumID", forumID);
					} else {
						threadIntent.putExtra("threadID", thread.threadID);
					}

					// Example: prefix "Help" and title "Crash" give the title "Help: Crash";
					// without a prefix only the title is sent.
					String title = "";
					if ((thread.threadPrefix != null) && (thread.threadPrefix.length() > 0)) {
						title += thread.threadPrefix + ": ";
					}
					title += thread.threadTitle;
					threadIntent.putExtra("threadTitle", title);
					
					// Request code 1 lets onActivityResult close this list when the thread view
					// asks.
					activity.startActivityForResult(threadIntent, 1);
				}
			}
		});
		
		// Restored levels already have rows, so no request is sent.
		if (!restored) {
			doLoad(false);
		}
    }
    
    /**
     * Snapshot of the current level. The lists are stored by reference, so the item and the fields
     * share them until updatePage assigns new lists. With returnItem false the item is pushed onto
     * dataCache and null is returned; with true it is returned without being pushed.
     */
    public ForumCacheItem cacheForum(boolean returnItem) {
    	ForumCacheItem newItem = new ForumCacheItem();
    	
    	newItem.forumID = forumID;
    	newItem.forumName = forumName;
    	newItem.currentPage = currentPage;
    	newItem.canPost = canPost;
    	newItem.canAttach = canAttach;
    	newItem.whichTab = whichTab;
    	newItem.threadData = threadData;
    	newItem.isIndex = isIndex;
    	newItem.stickyThreadData = stickyThreadData;
    	newItem.announcementData = announcementData;
    	
    	if (!returnItem) {
    		dataCache.add(newItem);
    		newItem = null;
    	}
    	
    	return newItem;
    }
    
    /**
     * Restores the last pushed level into the fields and appends its active tab's rows to the
     * adapter; with an empty stack nothing happens. Callers empty the adapter first or use a new
     * one.
     */
    public void popForum() {
    	if (dataCache.size() > 0) {
    		ForumCacheItem cacheItem = dataCache.remove(dataCache.size() - 1);
    	
    		forumID = cacheItem.forumID;
    		forumName = cacheItem.forumName;
    		currentPage = cacheItem.currentPage;
    		canPost = cacheItem.canPost;
    		canAttach = cacheItem.canAttach;
    		whichTab = cacheItem.whichTab;
    		threadData = cacheItem.threadData;
    		stickyThreadData = cacheItem.stickyThreadData;
    		announcementData = cacheItem.announcementData;
    		isIndex = cacheItem.isIndex;
        	
       		if ((forumName != null) && (forumName.length() > 0)) {
    			((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
    			
    			TextView title = (TextView) findViewById(R.id.title_left);
    			title.setText(forumName);
    		} else {
    			((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.GONE);
    		}
        	
        	// Only the active tab goes to the adapter; the other lists are shown when the tab
        	// listener switches.
        	switch (whichTab) {
        	case 0:
        		for (Object item : cacheItem.threadData) {
        			adapter.add(item);
        		}
        		break;
        	case 1:
        		for (Object item : cacheItem.stickyThreadData) {
        			adapter.add(item);
        		}
        		break;
        	case 2:
        		for (Object item : cacheItem.announcementData) {
        			adapter.add(item);
        		}
        		break;
        	}
    	}
    }
    
    /**
     * Builds and posts one request for the current level; more is true only when fetching the next
     * page of an existing listing. The reply arrives on the handler.
     */
    private void doLoad(boolean more) {
		showDialog(DIALOG_LOADING);

		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					processResponse((String) message.obj);
					// If we've restored more than one page, go back to that page once page one's reply is read
					if (preRestoreCurrentPage > 0) {
						// Only on success: after a failed request preRestoreCurrentPage stays set,
						// so the next request still asks for the larger page.
						currentPage = preRestoreCurrentPage;
						preRestoreCurrentPage = 0;
					}
					break;
				}
			}
		};

		request = new HttpConnection(handler, mainApp.cookieStore);
		
		// Each page type sets its own cmd and filters; page, perpage and previewtype are added for
		// all.
		switch (pageType) {
			case PAGETYPE_FORUM:
				request.addParam("cmd", "get_forum");
				
				// index takes precedence over forumid; with neither, get_forum asks for the top
				// level.
				if (isIndex) {
					request.addParam("index", "1");
				} else if (forumID > 0) {
					request.addParam("forumid", Integer.toString(forumID));
				}
				
				// Cleared once sent, so only the request right after the password dialog carries
				// it.
				if (forumPassword != null) {
					request.addParam("password", forumPassword);
					forumPassword = null;
				}
				break;
			case PAGETYPE_NEWPOSTS:
				// First page of new posts: with isPHPBB a current search limited to daysForCurrent
				// days (default "3"); otherwise search_getnew with getnew, or by default getdaily
				// for the same day count.
				if (!more) {
					if (mainApp.isPHPBB()) {
						request.addParam("cmd", "search");
						request.addParam("search_id", "current");
						request.addParam("days", ForumRunnerApplication.settings.getString("daysForCurrent", "3"));
					} else {
						request.addParam("cmd", "search_getnew");

						if (ForumRunnerApplication.settings.getBoolean("showNewPosts", false)) {
							request.addParam("do", "getnew");
						} else {
							request.addParam("do", "getdaily");
							request.addParam("days", ForumRunnerApplication.settings.getString("daysForCurrent", "3"));
						}
					}
				} else { 
					// Later pages on isVB or isXEN sites reuse the searchID stored from the first
					// reply.
					if (mainApp.isPHPBB()) {
						request.addParam("cmd", "search");
						request.addParam("search_id", "current");
						request.addParam("days", ForumRunnerApplication.settings.getString("daysForCurrent", "3"));
 					} else if (mainApp.isVB() || mainApp.isXEN()) {
						request.addParam("cmd", "search_searchid");
						request.addParam("searchid", String.valueOf(searchCriteria.searchID));
					}
				}
				break;
			case PAGETYPE_SEARCHRESULTS:
				// With isPHPBB, and on first pages, every criterion is resent; later pages on isVB
				// or isXEN sites fetch by searchID.
				if (mainApp.isPHPBB() || !more) {
					for (Iterator<Map.Entry<String, String>> i = searchCriteria.criteria.entrySet().iterator(); i.hasNext();) {
						Map.Entry<String, String> pairs = i.next();
						request.addParam(pairs.getKey(), pairs.getValue());
					}
				} else {
					if (mainApp.isVB() || mainApp.isXEN()) {
						request.addParam("cmd", "search_searchid");
						request.addParam("searchid", String.valueOf(searchCriteria.searchID));
					}
				}
		}
		
		request.addParam("page", Integer.toString(currentPage));
		
		// Lots of calculation to get the correct number of posts per page if we're restoring
		int toFetch = Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
		if (preRestoreCurrentPage > 0) {
			toFetch = toFetch * preRestoreCurrentPage;
		}
		request.addParam("perpage", Integer.toString(toFetch));
		request.addParam("previewtype", ForumRunnerApplication.settings.getString("previewType", "2"));
		
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }
        
    /**
     * Parses one reply, appends its rows to the adapter and the matching row lists, and updates
     * posting flags, prefixes and searchID; on failure it shows a password prompt or an error. It
     * always ends by setting the empty view and closing the loading dialog.
     */
    public void processResponse(String response) {
        try {
        	JSONObject json = new JSONObject(response);
        	
        	// Notice counts are updated only for a logged-in user; missing counts become "0".
        	if (DataManager.getInstance(mainApp).getLoggedIn()) {
				DataManager.getInstance(ForumBrowserActivity.mainApp).setPmCount(String.valueOf(json.optInt("pm_notices", 0)));
				DataManager.getInstance(ForumBrowserActivity.mainApp).setSubCount(String.valueOf(json.optInt("sub_notices", 0)));
        	}
        	
        	boolean errors = false;
        	if (json.getBoolean("success")) {
        		// canattach defaults to true when absent.
        		canPost = ForumRunnerApplication.possibleBoolean(json.getJSONObject("data").opt("canpost"));
        		canAttach = json.getJSONObject("data").optBoolean("canattach", true);
        		        		
        		// Subforums are listed only with page 1, so loading more pages does not repeat
        		// them.
        		if ((currentPage == 1) && (json.getJSONObject("data").has("forums"))) {
                	// Load subforums (get_forum and search_getnew)
	        		JSONArray forums = json.getJSONObject("data").getJSONArray("forums");
	        		        		
	        		for (int i = 0; i < forums.length(); i++) {
	        			Forum newForum = new Forum();
	        			newForum.forumID = forums.getJSONObject(i).getInt("id");
	        			newForum.forumName = forums.getJSONObject(i).getString("name");
	        			
	        			// VB and XF eithre send us "NEW" or they don't
	        			if (forums.getJSONObject(i).has("new")) {
	        				newForum.forumNew = forums.getJSONObject(i).optBoolean("new", true);
	        			} else {
	        				newForum.forumNew = true;
	        			}
	        			
	        			newForum.forumPassword = forums.getJSONObject(i).optBoolean("password", false);
	        			
	        			if (forums.getJSONObject(i).has("icon")) {
	        				// Icon names are joined onto the site URL: icon "a.png" becomes
	        				// forumURL + "/forumrunner/icons/a.png".
	        				newForum.iconURL = String.format("%s/forumrunner/icons/%s", mainApp.getForumData().get("forumURL"), forums.getJSONObject(i).getString("icon"));
		        		}
	        			
	        			// A "link" value makes the row open in a browser when clicked; otherwise
	        			// it is null.
	        			newForum.forumURL = forums.getJSONObject(i).optString("link", null);
	        			
	        			adapter.addForum(newForum);
	        			// Every subforum goes into all three tab lists so each tab shows them
	        			// above its own rows.
	        			threadData.add(newForum);
	        			
	        			stickyThreadData.add(newForum);
	        			announcementData.add(newForum);
	        		}
	        	}
        		
        		boolean hasSticky = false;
        		boolean hasAnnouncement = false;
        		
        		if (json.getJSONObject("data").has("threads_sticky") && (json.getJSONObject("data").getJSONArray("threads_sticky").length() > 0)) {
        			hasSticky = true;
        		}
        		if (json.getJSONObject("data").has("announcements") && (json.getJSONObject("data").getJSONArray("announcements").length() > 0)) {
        			hasAnnouncement = true;
        		}

				// One header row per tab list, each with its own whichTab so it marks the tab its
				// list belongs to; only the threads header goes to the adapter now.
				if (hasSticky || hasAnnouncement) {
					StickyAnnouncementTab tab = new StickyAnnouncementTab();
					tab.announcement = hasAnnouncement;
					tab.sticky = hasSticky;
					tab.whichTab = 0;
					adapter.add(tab);
					threadData.add(tab);
					
					StickyAnnouncementTab stickyTab = new StickyAnnouncementTab();
					stickyTab.announcement = hasAnnouncement;
					stickyTab.sticky = hasSticky;
					stickyTab.whichTab = 1;
					stickyThreadData.add(stickyTab);
					
					StickyAnnouncementTab announcementTab = new StickyAnnouncementTab();
					announcementTab.announcement = hasAnnouncement;
					announcementTab.sticky = hasSticky;
					announcementTab.whichTab = 2;
					announcementData.add(announcementTab);
				}
        		
        		if (json.getJSONObject("data").has("threads")) {
                	// Load threads (get_forum and search_getnew)
        			String previousSection = null;
    				
    				// On a subsequent page, scan the rows loaded so far to the last section title
    				// from here so we can restore "previous section"
    				if (pageType == PAGETYPE_NEWPOSTS) {
    					// Keeps the forum name of the last Thread row, so a page continuing the
    					// same forum adds no duplicate section title.
    					for (int i = 0; i < threadData.size(); i++) {
    						Object o = threadData.get(i);
    						if (o instanceof net.dradebex.android.forumrunner.data.Thread) {
    							o = (net.dradebex.android.forumrunner.data.Thread) o;
    							previousSection = ((net.dradebex.android.forumrunner.data.Thread) o).threadForumName;
    						}
    					}
    				}
    				
    				// Now process new threads
	        		JSONArray threads = json.getJSONObject("data").getJSONArray("threads");
	        		
	        		// The threads section title (type 1) is added only on page 1 of a forum page;
	        		// its text is filled in later when not all threads are shown.
	        		if ((threads.length() > 0) && (currentPage == 1) && (pageType == PAGETYPE_FORUM)) {
	        			SectionTitle st = new SectionTitle();
	        			st.type = 1;
	        			adapter.add(st);
	        			threadData.add(st);
	        		}
	        		
	        		for (int i = 0; i < threads.length(); i++) {
	        			// A thread entry with "error" becomes a text row carrying the message.
	        			if (threads.getJSONObject(i).has("error")) {
	        				TextButton tb = new TextButton();
	        				tb.line1 = threads.getJSONObject(i).getString("error");
	        				adapter.addTextButton(tb);
	        				threadData.add(tb);
	        			
	        				// Mark that we errorred out, so we don't get
	        				// the "showing X out of Y threads" error
	        				errors = true;
	        			} else {
		        			net.dradebex.android.forumrunner.data.Thread newThread = processObject(threads.getJSONObject(i));
		        			
		        			// New-post lists are grouped by forum, with a section title wherever
		        			// the forum name changes: threads from A, A, B give title A, two
		        			// threads, title B, one thread.
		        			if ((pageType == PAGETYPE_NEWPOSTS) && (!newThread.threadForumName.equals(previousSection))) {
		        				SectionTitle st = new SectionTitle();
		        				st.title = newThread.threadForumName;
		        				adapter.add(st);
		        				threadData.add(st);
		        				
		        				previousSection = newThread.threadForumName;
		        			}
		        			
		        			adapter.addThread(newThread);
		        			threadData.add(newThread);
	        			}
	        		}
	        		
	        		if (threads.length() > 0) {
		        		// Ad should go here
		        		if (mainApp.showAds(ForumRunnerApplication.FR_SHOWADS_THREADLIST)) {
		        			// The ad row follows the threads and comes before any load-more row;
		        			// onLoadMoreSelected strips rows from the end in that order.
		        			WebAd webAd = new WebAd();
			        		
		        			if (DataManager.getInstance(mainApp).getAdMobPublisherID() != null) {
		        				webAd.isAdMob = true;
		        			}
			        		
			        		webAd.location = "fb";
			        		adapter.add(webAd);
			        		
			        		threadData.add(webAd);
		        		}

		        		// Example: 20 threads loaded of total_threads 45 with no errors give the
		        		// section title "Threads (20 of 45)" in the resources' wording plus a
		        		// load-more row; once all 45 are loaded no row is added. A missing
		        		// total_threads makes getInt throw, which takes the parse-error path.
		        		int totalThreads = json.getJSONObject("data").getInt("total_threads");
		        		if ((adapter.getCountType(ForumAdapter.TYPE_THREAD) < totalThreads) && (!errors)) {
		        			SectionTitle threadSectionTitle = adapter.getThreadSectionTitle();
		        			if (threadSectionTitle != null) {
		        				threadSectionTitle.title = String.format("%s (%d %s %d)", getString(R.string.Threads), adapter.getCountType(ForumAdapter.TYPE_THREAD), getString(R.string.of), totalThreads);
		        			}
		        			
		        			TextButton tb = new TextButton();
		        			// The singular resource is used when the total is 1.
		        			tb.line1 = String.format("%s %d %s %d %s.", getString(R.string.viewing),  adapter.getCountType(ForumAdapter.TYPE_THREAD), getString(R.string.of), totalThreads, getString(totalThreads > 1 ? R.string.threads : R.string.thread));
		        			tb.buttonText = getString(R.string.loadmorethreads);
		        			adapter.addTextButton(tb);
		        			threadData.add(tb);
		        		}
	        		}
        		}
        		
        		// Stickies and announcements go only into their own lists, with section titles of
        		// types 2 and 3; they reach the adapter when their tab is chosen.
        		if (json.getJSONObject("data").has("threads_sticky")) {
	        		JSONArray threads = json.getJSONObject("data").getJSONArray("threads_sticky");

	        		if ((threads.length() > 0) && (currentPage == 1) && (pageType == PAGETYPE_FORUM)) {
	        			SectionTitle st = new SectionTitle();
	        			st.type = 2;
	        			stickyThreadData.add(st);
	        		}

	        		for (int i = 0; i < threads.length(); i++) {
		        		net.dradebex.android.forumrunner.data.Thread newThread = processObject(threads.getJSONObject(i));
		        		stickyThreadData.add(newThread);
	        		}
        		}
        		
        		if (json.getJSONObject("data").has("announcements")) {
	        		JSONArray threads = json.getJSONObject("data").getJSONArray("announcements");
	        		
	        		if ((threads.length() > 0) && (currentPage == 1) && (pageType == PAGETYPE_FORUM)) {
	        			SectionTitle st = new SectionTitle();
	        			st.type = 3;
	        			announcementData.add(st);
	        		}

	        		for (int i = 0; i < threads.length(); i++) {
		        		net.dradebex.android.forumrunner.data.Thread newThread = processObject(threads.getJSONObject(i));
		        		announcementData.add(newThread);
	        		}
        		}
        		
        		// A missing prefixrequired reads as false.
        		prefixRequired = json.getJSONObject("data").optBoolean("prefixrequired");
        		if (json.getJSONObject("data").has("prefixes")) {
        			JSONArray jsonPrefixes = json.getJSONObject("data").getJSONArray("prefixes");
        			// Example, not required, with prefix ids 4 and 7: "__NOPREFIX__|||||<no prefix
        			// text>|||||4|||||<caption>|||||7|||||<caption>". Separators go only between
        			// entries, so the string never ends with one.
        			prefixes = "";
        			
        			if (!prefixRequired) {
        				prefixes += "__NOPREFIX__" + "|||||" + getString(R.string.noprefix);

        				if (jsonPrefixes.length() > 0) {
	        				prefixes += "|||||";
        				}
        			}
        			
        			for (int i = 0; i < jsonPrefixes.length(); i++) {
        				prefixes += jsonPrefixes.getJSONObject(i).getString("prefixid") + "|||||" + jsonPrefixes.getJSONObject(i).getString("prefixcaption");
        				
        				if (i < (jsonPrefixes.length() - 1)) {
        					prefixes += "|||||";
        				}
        			}
        		}
        		
        		if ((pageType == PAGETYPE_SEARCHRESULTS) || (pageType == PAGETYPE_NEWPOSTS)) {
        			// Stored so doLoad can fetch later pages by search id; a missing value becomes
        			// 0.
        			searchCriteria.searchID = json.getJSONObject("data").optInt("searchid");
        		}
        	} else {
        		// A need-password code closes the loading dialog and opens the forum password
        		// dialog, whose login reloads the page.
        		if (json.has("code") && (json.getInt("code") == ForumRunnerApplication.RV_NEED_FORUM_PASSWORD)) {
        			try {
            			dismissDialog(DIALOG_LOADING);
        			} catch (Exception e) {
        				e.printStackTrace();
        			}

        			showDialog(DIALOG_LOGIN_FORUM);
        		} else {
	            	// Any other failure shows the server's message.
	            	new AlertDialog.Builder(this)
	                .setTitle(getString(R.string.error))
	                .setPositiveButton(R.string.ok, null)
	                .setMessage(json.getString("message"))
	                .show();
        		}
        	}
        } catch (Exception e) {
        	// Any exception while parsing or building rows is reported silently with the request
        	// URL and the raw reply, then a generic parse error is shown.
        	ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
        	ErrorReporter.getInstance().addCustomData("BADJSON", response);
        	ErrorReporter.getInstance().handleSilentException(e);
        	
        	new AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setPositiveButton(R.string.ok, null)
            .setMessage(getString(R.string.parseerror))
            .show();
        	
        	e.printStackTrace();
        }
        
        ListView list = (ListView) findViewById(R.id.list);
        // The empty view is enabled only after a reply, pairing with the null set in updatePage.
        list.setEmptyView(findViewById(R.id.novisiblethreads));
        
        try {
        	// Closed here in every case; errors from dismissing are ignored.
        	dismissDialog(DIALOG_LOADING);
        } catch (Exception e) {
        	
        }
    }
    
    /**
     * Builds a Thread from one JSON thread entry: missing strings become empty strings, missing
     * ids 0, and a missing post count "0". An exception keeps the fields set so far and still
     * returns the object.
     */
    public net.dradebex.android.forumrunner.data.Thread processObject(JSONObject obj) {
        net.dradebex.android.forumrunner.data.Thread newThread = new net.dradebex.android.forumrunner.data.Thread();
        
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
		
        	// Only the value 1 marks an announcement.
        	if (obj.optInt("announcement", 0) == 1) {
        		newThread.isAnnouncement = true;
        	}
        	
        	// Jump to specific post from search
        	newThread.threadID = obj.optInt("thread_id");
        	newThread.postID = obj.optInt("post_id");
        	newThread.threadPoster = obj.optString("post_username");
        	newThread.threadDate = obj.optString("post_lastposttime");
        	newThread.threadTitle = obj.optString("thread_title");
        	newThread.threadSummary = obj.optString("thread_preview");
        	newThread.threadForumName = obj.optString("forum_title");
        	newThread.threadPrefix = obj.optString("prefix");
        	newThread.threadPosts = obj.optString("total_posts", "0");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return newThread;
    }

    /**
     * Removes the load-more row, which processResponse adds last, from both threadData and the
     * adapter, then requests the next page, whose rows are appended.
     */
    public void onLoadMoreSelected() {
		threadData.remove(threadData.size() - 1);
		adapter.removeLast();
		
		// If ads are shown in the thread list, remove the ad as well
		if ((DataManager.getInstance(mainApp).getAds() & ForumRunnerApplication.FR_SHOWADS_THREADLIST) == ForumRunnerApplication.FR_SHOWADS_THREADLIST) {
			// When the site's ad flags include the thread-list bit, the ad row just before the
			// button is removed as well.
			threadData.remove(threadData.size() - 1);
			adapter.removeLast();
		}
		
		currentPage++;
		doLoad(true);
    }
    
    /**
     * One level of the back stack: the scalar state and the three row lists. Serializable so
     * dataCache can go into the saved instance state.
     */
    public static class ForumCacheItem implements Serializable {
		private static final long serialVersionUID = 1285711L;
		
		public int forumID;
    	public String forumName;
    	public int currentPage;
    	public boolean canPost;
    	public boolean canAttach;
    	public int whichTab;
    	public ArrayList<Object> threadData;
    	public ArrayList<Object> stickyThreadData;
    	public ArrayList<Object> announcementData;
    	public boolean isIndex;
    	
    	/**
    	 * Starts with empty lists so popForum can iterate them even when nothing was assigned.
    	 */
    	public ForumCacheItem() {
    		this.threadData = new ArrayList<Object>();
    		this.stickyThreadData = new ArrayList<Object>();
    		this.announcementData = new ArrayList<Object>();
    	}
    }
}
