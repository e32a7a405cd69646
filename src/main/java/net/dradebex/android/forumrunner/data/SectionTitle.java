/*
 * Serializable holder for a section's title text and an int type.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class SectionTitle implements Serializable
{
	private static final long serialVersionUID = 41493267L;
	
	public String title;
	public int type;
}
