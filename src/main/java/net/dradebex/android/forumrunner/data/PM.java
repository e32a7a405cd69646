/*
 * Serializable summary of one private message: id, type, sender, title, summary, date and avatar.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class PM implements Serializable
{
	private static final long serialVersionUID = 157440965L;
	
	public int pmID;
	public int pmType;
	public String pmFrom;
	public String pmTitle;
	public String pmSummary;
	public String pmDate;
	public String pmAvatar;
}
