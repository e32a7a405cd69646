/*
 * Serializable holder for announcement, sticky and setup flags plus a tab number.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class StickyAnnouncementTab implements Serializable
{
	private static final long serialVersionUID = 13961789L;
	
	public boolean announcement;
	public boolean sticky;
	public int whichTab;
	public boolean setup;
}
