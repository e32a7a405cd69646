/*
 * Search parameters as a string map plus an id; criteria is created with each Search, so it starts
 * empty, not null.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;
import java.util.HashMap;

public class Search implements Serializable
{
	private static final long serialVersionUID = 99163871L;
	
	public HashMap<String, String> criteria = new HashMap<String, String>();
	public int searchID;
}
