/*
 * Fixed build settings plus the two extra tabs this build adds, radio and video. getTabOrder lists
 * every tab name in display order. validTab accepts only the extra names, and tabCaption, tabIcon
 * and tabIntent map a name to its caption, icon and activity.
 */
package net.dradebex.android.forumrunner;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import net.dradebex.android.forumrunner.activity.RadioActivity;
import net.dradebex.android.forumrunner.activity.VideoActivity;

/** Build settings: this build is generic, not branded and not registered. */
public class Branding {
	public static final boolean DEBUGGING = false;
	public static final String FR_VERSION = "1.0";
	public static boolean IS_BRANDED = false;
	public static boolean IS_LIMITED = true;
	public static final boolean IS_FREE = false;
	public static final String INTENT_MAINMENU = "net.dradebex.android.forumrunner.MAINMENU";

	public static final HashMap<String, Object> options = new HashMap<String, Object>();

	public static String[] getTabOrder() {
		return new String[] { "forums", "news", "current", "messages", "subscribed", "profile", "search", "online", "radio", "video" };
	}

	/**
	 * Only "radio" and "video" pass. The three methods below test just for "radio", so any other
	 * name gets the video caption, icon or activity; check a name here first.
	 */
	public static boolean validTab(String tab) {
		return tab.equals("radio") || tab.equals("video");
	}

	public static int tabCaption(String tab) {
		return tab.equals("radio") ? R.string.listenlive : R.string.videos;
	}

	public static int tabIcon(String tab) {
		return tab.equals("radio") ? R.drawable.tabradio : R.drawable.tabvideo;
	}

	public static Intent tabIntent(String tab, Context context) {
		return new Intent(context, tab.equals("radio") ? RadioActivity.class : VideoActivity.class);
	}
}
