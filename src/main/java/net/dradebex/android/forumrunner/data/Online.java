/*
 * One online member as OnlineActivity builds it: user name and avatar address, which may be null.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Online implements Serializable
{
	private static final long serialVersionUID = 137213743L;
	
	public String userName;
	public String avatar;
}
