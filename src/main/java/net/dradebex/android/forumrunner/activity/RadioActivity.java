/*
 * Shows a screen with an optionally tinted title bar and one image that, when tapped, opens a
 * fixed web page through an ACTION_VIEW intent, leaving the choice of viewer to the system. Back
 * never leaves this screen directly: it broadcasts B_GOTO_TAB with tab 0 and consumes the key.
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

public class RadioActivity extends Activity {
    ForumRunnerApplication mainApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                mainApp = (ForumRunnerApplication)this.getApplicationContext();

                setContentView(R.layout.radio);
                
                // The header colour is optional; when DataManager has one, Color.parseColor turns
                // it into the title bar colour.
                if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
                        ((RelativeLayout)findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
                }
                ((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
                TextView title = (TextView)findViewById(R.id.title_left);
                title.setText(getString(R.string.listenlive));
    
                final ImageView radio = (ImageView)findViewById(R.id.radio);
                radio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("http://radio.example/stations/mobile.html"));
                                startActivity(i);
                        }
                });
        }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike ProfileActivity, which redirects only when opened from the menu, every Back press
        // here switches to tab 0.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
            i.putExtra("tab", 0);
            sendBroadcast(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
