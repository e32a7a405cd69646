/*
 * Serializable holder for a single int, whichTab.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class PMTab implements Serializable
{
	private static final long serialVersionUID = 106984624L;
	
	public int whichTab;
}
