/*
 * Serializable snapshot of app-wide state that DataManager stores as one serialized string in
 * shared preferences. It holds the current forum, login and push credentials, unread counters, CMS
 * and ad settings, and favorite-forum maps keyed by forum ID.
 */
package net.dradebex.android.forumrunner.utils;

import java.io.Serializable;
import java.util.HashMap;

public class Data implements Serializable
{
	private static final long serialVersionUID = 19877710L;
	
	public int currentForumID;
	public boolean loggedIn;
	public int ads;
	public boolean useCMS;
	public String headerColor;
	public String username;
	public String subCount;
	public String pmCount;
	public String md5Password;
	public String ptPassword;
	public String deviceToken;
	public boolean usingPush = false;
	public String pushUsername;
	public String pushPassword;
	public boolean pushVerified = false;
	public boolean allowRegistration;
	public String frVersion;
	public String frPlatform;
	public int cmsSectionID;
	public String adMobPublisherID;
	public HashMap<Number, String> favoriteForums;
	public HashMap<Number, String> forumFavoriteForums;
}
