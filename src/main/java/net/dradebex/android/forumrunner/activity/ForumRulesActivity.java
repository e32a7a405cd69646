/*
 * Shows a forum's rules HTML in a WebView; the text comes from the "rules" extra on first creation
 * and from saved state afterwards, and the title bar takes DataManager's header colour when one is
 * set.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;

public class ForumRulesActivity extends Activity {
	private static volatile ForumRunnerApplication mainApp;
	
	private String rules;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication)getApplicationContext();

		setContentView(R.layout.forumrules);
		
		if (savedInstanceState != null) {
			rules = savedInstanceState.getString("rules");
		} else {
			rules = getIntent().getStringExtra("rules");
		}
		
		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			RelativeLayout title = (RelativeLayout)findViewById(R.id.title_container);
			// Color.parseColor throws IllegalArgumentException for strings it cannot parse, such
			// as names it does not know.
			title.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
		
		WebView webview = (WebView)findViewById(R.id.webview);
		// With a null base URL, relative links in the rules have nothing to resolve against.
		webview.loadDataWithBaseURL(null, rules, "text/html", "utf-8", null);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the text lets a recreated activity render without relying on the intent.
		outState.putString("rules", rules);
		super.onSaveInstanceState(outState);
	}
	
}

// vim: set ai ts=4 sw=4:
