/*
 * Serializable record of one forum: id, name, link, icon address, and new and password flags.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Forum implements Serializable
{
	private static final long serialVersionUID = 16568967L;
	
	public int forumID;
	public String forumName;
	public boolean forumNew;
	public boolean forumPassword;
	public String forumURL;
	public String iconURL;
}
