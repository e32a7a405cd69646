/*
 * Serializable record for one thread entry: title, summary, date, forum name, avatar, poster, post
 * count and prefix as strings, the thread and post IDs, and flags for new posts, attachments,
 * polls and announcements.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Thread implements Serializable
{
	private static final long serialVersionUID = 128571550L;
	
	public String threadTitle;
	public String threadSummary;
	public String threadDate;
	public String threadForumName;
	public String threadAvatar;
	public String threadPoster;
	public int threadID;
	public int postID;
	public boolean hasNewPosts;
	/**
	 * The post count is kept as text, not as a number.
	 */
	public String threadPosts;
	public String threadPrefix;
	public boolean hasAttachments;
	public boolean hasPoll;
	public boolean isAnnouncement;
}
