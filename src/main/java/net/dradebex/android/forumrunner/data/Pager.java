/*
 * Serializable holder for a single flag, textTop.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Pager implements Serializable
{
	private static final long serialVersionUID = 20444467L;
	
	public boolean textTop;
}
