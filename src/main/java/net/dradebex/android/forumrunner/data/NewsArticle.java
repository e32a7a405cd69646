/*
 * Serializable holder for one news item: date, summary, thumbnail and title text, plus the news ID
 * and a thread ID.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class NewsArticle implements Serializable
{
	private static final long serialVersionUID = 115522782L;
	
	public String newsDate;
	public int newsID;
	public String newsSummary;
	public String newsThumbnail;
	public String newsTitle;
	public int threadID;
}
