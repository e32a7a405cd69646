/*
 * Collects search words and turns them into a Search whose criteria map describes the request. The
 * button checks the query, fills query, optional titleonly and cmd, and opens ForumBrowserActivity
 * on the search-results page with the Search as an extra. Back switches to tab 0 instead of
 * closing.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.MessageFormat;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Search;
import net.dradebex.android.forumrunner.utils.DataManager;

/** The search tab: the words to look for, in titles only or in posts too. */
public class SearchActivity extends Activity {
	private ForumRunnerApplication mainApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();

		setContentView(R.layout.search);

		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
		((TextView) findViewById(R.id.title_left)).setText(getString(R.string.Search));

		findViewById(R.id.searchbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed, so a query of only spaces counts as empty and gets the
				// must-enter alert instead of a search.
				String query = ((EditText) findViewById(R.id.query)).getText().toString().trim();

				if (query.length() == 0) {
					mainApp.showAlert(SearchActivity.this, getString(R.string.error), MessageFormat.format(getString(R.string.youmustenter), getString(R.string.searchwords)));
					return;
				}

				Search search = new Search();
				search.criteria.put("query", query);
				if (((CheckBox) findViewById(R.id.titleonly)).isChecked()) {
					// Left out of the map when unchecked, rather than sent as "0".
					search.criteria.put("titleonly", "1");
				}
				search.criteria.put("cmd", "search");

				Intent i = new Intent(SearchActivity.this, ForumBrowserActivity.class);
				i.putExtra("pageType", ForumBrowserActivity.PAGETYPE_SEARCHRESULTS);
				// Search is Serializable, so the whole criteria map travels inside the intent.
				i.putExtra("searchCriteria", search);
				i.putExtra("forumName", getString(R.string.searchresults));
				startActivity(i);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumed so this tab activity stays open; the broadcast asks for tab 0.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
			i.putExtra("tab", 0);
			sendBroadcast(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
