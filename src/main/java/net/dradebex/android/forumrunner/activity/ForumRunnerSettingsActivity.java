package net.dradebex.android.forumrunner.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.dradebex.android.forumrunner.R;

/** The settings the app reads from ForumRunnerApplication.settings (the default SharedPreferences). */
public class ForumRunnerSettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
