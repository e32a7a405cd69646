/*
 * Serializable record for one favorite row; FavoritesAdapter reads subForumID above 0 as a
 * subforum and pms -1 or -2 as states.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Favorite implements Serializable
{
	private static final long serialVersionUID = 87928195L;
	
	public int forumID;
	public String forumIcon;
	public String forumName;
	public String forumURL;
	public int pms;
	public int subForumID;
	public int subs;
}
