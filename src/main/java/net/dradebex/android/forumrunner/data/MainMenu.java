/*
 * Serializable menu entry: an icon resource id and the entry's text.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class MainMenu implements Serializable
{
	private static final long serialVersionUID = 175733893L;
	
	public int iconResourceID;
	public String menu;
}
