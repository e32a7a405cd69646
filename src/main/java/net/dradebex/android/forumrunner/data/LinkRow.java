/*
 * Has no fields, so an instance carries nothing but its type.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class LinkRow implements Serializable
{
	private static final long serialVersionUID = 58632604L;
}
