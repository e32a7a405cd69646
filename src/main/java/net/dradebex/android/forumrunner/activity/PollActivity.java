package net.dradebex.android.forumrunner.activity;

import android.app.Activity;

public class PollActivity extends Activity {
}
