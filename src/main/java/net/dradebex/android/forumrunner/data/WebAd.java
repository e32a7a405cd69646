/*
 * Serializable ad slot: a location string and an isAdMob flag that defaults to false.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class WebAd implements Serializable
{
	private static final long serialVersionUID = 8799150L;
	
	public String location;
	public boolean isAdMob = false;
}
