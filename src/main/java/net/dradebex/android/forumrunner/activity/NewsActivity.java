package net.dradebex.android.forumrunner.activity;

import android.app.Activity;

public class NewsActivity extends Activity {
	public void onLoadMoreSelected() {
	}
}
