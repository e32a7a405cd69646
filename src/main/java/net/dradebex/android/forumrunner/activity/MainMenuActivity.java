/*
 * The launcher list holds three fixed rows in order: favourites, the support forum (its name read
 * from the forum database under ID 1) and settings. Taps are dispatched by row position, so the
 * order of the addMainMenu calls must match the switch cases. Opening the support forum first
 * makes ID 1 the current forum in DataManager, which later screens read through getForumData.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.ForumRunnerAdapter;
import net.dradebex.android.forumrunner.data.MainMenu;
import net.dradebex.android.forumrunner.utils.DataManager;

/** The launcher: Favorites, the support forum and Settings. */
public class MainMenuActivity extends Activity {
	/**
	 * The database ID used both to fetch the forum's name and to make it the current forum.
	 */
	private static final int SUPPORT_FORUM_ID = 1;

	private ForumRunnerApplication mainApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();

		setContentView(R.layout.mainmenu);

		// Read once when the activity is created; final so the click listener can use it for the
		// forum name.
		final HashMap<String, Object> supportForum = mainApp.db.getForumData(SUPPORT_FORUM_ID);

		ForumRunnerAdapter adapter = new ForumRunnerAdapter(this);
		adapter.addMainMenu(menu(getString(R.string.Favorites), R.drawable.folder));
		adapter.addMainMenu(menu((String) supportForum.get("forumName"), R.drawable.forumicon));
		adapter.addMainMenu(menu(getString(R.string.settings), 0));

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					startActivity(new Intent(MainMenuActivity.this, FavoritesBrowserActivity.class));
					break;
				case 1:
					// Set before the activity starts, so ForumActivity and every request it makes
					// resolve to the support forum.
					DataManager.getInstance(mainApp).setCurrentForumID(SUPPORT_FORUM_ID);
					Intent intent = new Intent(MainMenuActivity.this, ForumActivity.class);
					intent.putExtra("forumID", SUPPORT_FORUM_ID);
					intent.putExtra("forumName", (String) supportForum.get("forumName"));
					startActivity(intent);
					break;
				case 2:
					startActivity(new Intent(MainMenuActivity.this, ForumRunnerSettingsActivity.class));
					break;
				}
			}
		});
	}

	private static MainMenu menu(String text, int icon) {
		MainMenu item = new MainMenu();
		item.menu = text;
		item.iconResourceID = icon;
		return item;
	}
}
