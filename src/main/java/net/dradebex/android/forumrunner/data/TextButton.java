/*
 * Serializable holder for two lines of text and a button label.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class TextButton implements Serializable
{
	private static final long serialVersionUID = 26267841L;
	
	public String line1;
	public String line2;
	public String buttonText;
}
