/*
 * Shows a mostly static videos screen under the shared title bar. Tapping the banner image opens a
 * fixed web address through an ACTION_VIEW intent, and the back key switches to the first tab
 * instead of closing the screen.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;

public class VideoActivity extends Activity {
	
	ForumRunnerApplication mainApp;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		mainApp = (ForumRunnerApplication) getApplicationContext();


		setContentView(R.layout.video);

		// The title bar is tinted only when a header colour has been configured, as on the other
		// tab screens.
		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(
					mainApp).getHeaderColor()));
		}		
		((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
		
		
		TextView title = (TextView) findViewById(R.id.title_left);
		title.setText(getString(R.string.videos));
		
		ImageView webad = (ImageView) this.findViewById(R.id.webad);
		
		webad.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The intent is handed to whatever app on the device handles web addresses.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.youtube.com/examplechannel"));
				startActivity(browserIntent);
			}

		});

	}
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	boolean handled;
	    	
	    	// Back sends the go-to-tab broadcast with tab 0 and consumes the key, so this screen
	    	// is not finished.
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

}
