/*
 * Serializable record of one post: its author details, text, quote and edit text, and several
 * flags. PMDetailActivity fills only postText, so that PostParser can render a private message the
 * same way.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Post implements Serializable
{
	private static final long serialVersionUID = 144849730L;
	
	public int postID;
	public int postUserID;
	public int forumID;
	public String postUsername;
	public String postUserTitle;
	public String postNumPosts;
	public String postDate;
	public String postAvatar;
	public String postText;
	public String quoteText;
	public String editText;
	public boolean isDeleted;
	public boolean canEdit;
	public boolean canLike;
	public boolean canPost;
	public boolean likes;
	public String likesText;
	public String likesUsers;
	public boolean postSelected;
}
