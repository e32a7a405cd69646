/*
 * Lists the user's favorite forums, each followed by its favorite subforums, reading them from the
 * local database, and opens a forum when its row is tapped. For each forum with stored credentials
 * it posts a background request for new private-message and subscription counts, which the handler
 * writes into that forum's list entry when the reply arrives. dataCache holds the same entries as
 * the adapter, in the same order, so the list can be saved and restored without reloading. The
 * context-menu delete, the refresh menu item and onRestart all rebuild the list from the database.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.FavoritesAdapter;
import net.dradebex.android.forumrunner.data.Favorite;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.json.JSONObject;

public class FavoritesBrowserActivity extends Activity {

	private static volatile ForumRunnerApplication mainApp;
	private static final int DIALOG_LOADING = 1;
	FavoritesAdapter adapter = null;
	private HttpConnection request;
	/**
	 * Serialized into the saved state under "dataCache" and read back in onCreate, so it must be
	 * kept in step with every add to the adapter.
	 */
	private ArrayList<Favorite> dataCache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainApp = (ForumRunnerApplication) getApplicationContext();

		boolean restored = false;
		setContentView(R.layout.favoritelist);
		// A saved state means the activity is being recreated, so the cached entries are reused
		// and no database reads or network requests are made.
		if (savedInstanceState != null) {
			dataCache = (ArrayList<Favorite>) savedInstanceState
					.getSerializable("dataCache");
			restored = true;
		} else {
			dataCache = new ArrayList<Favorite>();
		}
		updatePage(restored);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favoritecontext, menu);
		menu.setHeaderTitle(R.string.Favorites);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final Favorite favorite = (Favorite) this.adapter.getItem(info.position);
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.delete:
			new AlertDialog.Builder(this)
					.setMessage(
							getString(favorite.subForumID > -1 ? R.string.deletefavoritesubforum
									: R.string.deletefavoriteforum))
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A subforum entry is deleted by its parent forum ID and its
									// own ID, while a top-level forum passes 0 as the parent and
									// its forum ID, with the last argument set to true.
									if (favorite.subForumID > 0) {
										mainApp.db.deleteFavoriteForum(
												favorite.forumID,
												favorite.subForumID, false);
									} else {
										mainApp.db.deleteFavoriteForum(0,
												favorite.forumID, true);
									}
									// Rebuilds the list from the database so the deleted entry
									// disappears.
									doRefresh();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Do nothing
								}
							}).show();
			break;
		default:
			ret = super.onContextItemSelected(item);
			break;
		}
		return ret;
	}

	public void doRefresh() {
		updatePage(false);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.loading));
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// The cancel flag is set only when a request is stored in this field.
					if (FavoritesBrowserActivity.this.request != null) {
						FavoritesBrowserActivity.this.request.cancelRequest = true;
					}
				}

			});
			dialog = loadingDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	public void onRestart() {
		// Logs out (passing false) and reloads favorites before handing control back to the
		// framework.
		mainApp.doLogout(false);
		doRefresh();
		super.onRestart();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("dataCache", dataCache);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favorite, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			doRefresh();
			ret = true;
			break;
		}
		return ret;
	}

	private void updatePage(boolean restored) {
		// A fresh adapter is built on every call and replaces the list's previous one.
		adapter = new FavoritesAdapter(this);

		if (restored)
			for (Favorite item : dataCache) {
				adapter.add(item);
			}

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.nofavorites));
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(android.widget.AdapterView<?> parent,
					android.view.View view, int position, long id) {
				ListView listView = (ListView) parent;
				FavoritesBrowserActivity b = (FavoritesBrowserActivity) listView
						.getContext();

				// Header rows count toward the click position, so they are subtracted; with one
				// header, tapping row 3 selects adapter item 2.
				position = position - listView.getHeaderViewsCount();
				Object selection = listView.getAdapter().getItem(position);
				if (selection instanceof Favorite) {
					Favorite favorite = (Favorite) listView.getAdapter()
							.getItem(position);
					// Records the chosen forum as current before ForumActivity starts.
					DataManager.getInstance(mainApp).setCurrentForumID(favorite.forumID);
					Intent intent = new Intent(b, ForumActivity.class);
					intent.putExtra("forumID", favorite.forumID);
					intent.putExtra("forumName", favorite.forumName);
					// Only subforum entries pass a subForumID; top-level entries hold -1.
					if (favorite.subForumID > 0) {
						intent.putExtra("subForumID", favorite.subForumID);
					}

					b.startActivity(intent);
				}
			};
		});

		if (!restored) {
			// Both the adapter and the cache are emptied so the rebuild below fills them
			// identically.
			adapter.removeAll();
			dataCache.clear();

			// With 0 this returns top-level favorites as ID-to-name pairs; given a forum ID (as
			// below) it returns that forum's favorite subforums.
			HashMap<Number, String> forums = mainApp.db.getFavoriteForums(0);
			Iterator<Number> it = forums.keySet().iterator();
			while (it.hasNext()) {
				Number i = it.next();
				Favorite fav = new Favorite();
				fav.forumID = i.intValue();
				HashMap<String, Object> forumData = mainApp.db
						.getForumData(fav.forumID);
				fav.forumName = forums.get(i);
				fav.forumIcon = "http://icons.example/icon.php?id="
						+ String.valueOf(fav.forumID);
				fav.forumURL = (String) forumData.get("forumURL");
				// -1 marks counts not yet loaded; they stay -1 if the reply fails or omits a
				// count.
				fav.pms = -1;
				fav.subs = -1;
				fav.subForumID = -1;
				// Taken before this forum is added below, so it is the index the forum will
				// occupy; with forum A and two subforums already listed, this is 3. It travels
				// with the request so the reply can find its entry.
				final int position = adapter.getCount();
				HashMap<String, String> creds = mainApp.db.getForumCredentials(
						fav.forumID, true);
				if (creds.containsKey("username")) {
					// The handler is created on the main thread, so handleMessage runs there and
					// may touch the adapter.
					Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case HttpConnection.DID_SUCCEED_RETURN:
							try {
								Bundle b = (Bundle) msg.obj;
								// Reads back the position tag that was sent with the request.
								int position = ((Number) b.getSerializable("object")).intValue();
								JSONObject result = new JSONObject(b.getString("result"));
								Favorite fav = (Favorite) FavoritesBrowserActivity.this.adapter.getItem(position);
								// Counts change only on a successful reply, and only for keys that
								// are present.
								if (result.getBoolean("success")) {
									if (result.getJSONObject("data").has("pm_notices")) {
										fav.pms = result.getJSONObject("data").getInt("pm_notices");
									}
									if (result.getJSONObject("data").has("sub_notices")) {
										fav.subs = result.getJSONObject("data").getInt("sub_notices");;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Runs even after a parse error, so the list always redraws once a
							// successful return arrives.
							FavoritesBrowserActivity.this.adapter.notifyDataSetChanged();
							break;
							default:
								break;
							} 							
						}
					};
					// Each forum gets its own connection, all sharing the application's cookie
					// store.
					HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);

					request.addParam("cmd", "get_new_updates");
					request.addParam("username", creds.get("username"));
					request.addParam("password", creds.get("password"));
					// The push identity and branding flag are sent only when push is on, verified
					// and a push username is known.
					if (mainApp.usingPush
							&& mainApp.pushVerified
							&& mainApp.pushUsername != null) {
						request.addParam("fr_username", mainApp.pushUsername);
						request.addParam("fr_b", Branding.IS_BRANDED ? "1" : "0");
					}
					request.postReturn(fav.forumURL
							+ "/forumrunner/request.php",
							new Integer(position));
				} else {
					// No stored credentials for this forum
					fav.pms = -2;
					fav.subs = -2;
				}
				// The forum entry is added before its subforums, matching the position captured
				// above.
				adapter.addFavorite(fav);
				dataCache.add(fav);
				HashMap<Number, String> subForums = mainApp.db
						.getFavoriteForums(fav.forumID);
				Iterator<Number> subIt = subForums.keySet().iterator();
				while (subIt.hasNext()) {
					Number subID = subIt.next();
					Favorite subForum = new Favorite();
					// Subforum entries keep their parent's forumID so a tap or a delete can
					// address the parent forum.
					subForum.forumID = fav.forumID;
					subForum.subForumID = subID.intValue();
					subForum.forumName = subForums.get(subID);
					adapter.addFavorite(subForum);
					dataCache.add(subForum);
				}
			}
		}
	}
}
