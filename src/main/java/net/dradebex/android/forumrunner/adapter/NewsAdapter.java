/*
 * Feeds a ListView with one list that mixes news articles and text-button rows. Each add or remove
 * call changes the list and then calls notifyDataSetChanged so the view redraws. The positions of
 * text-button rows are kept in a sorted set, and getItemViewType checks that set so getView can
 * pick and recycle the right row layout. Article thumbnails are loaded through ImageLoader with
 * the app's cookie for the image URI. A text button's click is passed on to the hosting
 * NewsActivity.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.util.ArrayList;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.NewsActivity;
import net.dradebex.android.forumrunner.data.NewsArticle;
import net.dradebex.android.forumrunner.data.TextButton;

public class NewsAdapter extends BaseAdapter {
	
	/**
	 * Holds NewsArticle and TextButton objects in display order, so a row's index here is its
	 * ListView position.
	 */
	private ArrayList<Object> listData = new ArrayList<Object>();
	/**
	 * Positions in listData that hold a TextButton, recorded when the button is added. For
	 * example, after three articles addTextButton stores 3, so getItemViewType(3) gives
	 * TYPE_TEXTBUTTON, and every other position counts as an article.
	 */
	private TreeSet<Number> textButtonSet = new TreeSet<Number>();
	private static final int TYPE_ARTICLE = 0;
	private static final int TYPE_TEXTBUTTON = 1;
	/**
	 * Number of distinct row layouts returned by getViewTypeCount; it must stay one above the
	 * highest TYPE_ value.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_TEXTBUTTON + 1;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	
	private volatile ForumRunnerApplication mainApp;
	
	
	/**
	 * Caches a row's child views so rebinding skips findViewById; article rows fill only the
	 * article fields and text-button rows only the button fields.
	 */
	public static class ViewHolder
	{
		public TextView articleTitle;
		public TextView articleSummary;
		public TextView articleDate;
		public ImageView articleThumbnail;
		
		public TextView sectionTitleText;
		
		public Button textButton;
		public TextView textButtonLine1;
		public TextView textButtonLine2;
	}
	
	public NewsAdapter(Context context) {
		super();
		this.imageLoader = new ImageLoader();
		
		mainApp = (ForumRunnerApplication) context.getApplicationContext();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getItemViewType(int position) {
		// The int position is boxed to Integer, which matches the Integer entries that
		// addTextButton stores.
		return textButtonSet.contains(position) ? TYPE_TEXTBUTTON : TYPE_ARTICLE;
	}
	
	/**
	 * Reporting two types makes the ListView hand back a recycled row only for a position of the
	 * same type, so the holder taken from convertView has the fields that type needs.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	public int getCount() {
		return listData.size();
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		
		ViewHolder holder;
		
		// A null convertView means there is no row to reuse, so the layout for this type is
		// inflated and its views are kept in a new holder stored as the tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			
			switch(type)
			{
			case TYPE_ARTICLE:
				convertView = inflater.inflate(R.layout.newsarticle, parent, false);
				holder.articleTitle = (TextView)convertView.findViewById(R.id.title);
				holder.articleSummary = (TextView)convertView.findViewById(R.id.summary);
				holder.articleDate = (TextView)convertView.findViewById(R.id.date);
				holder.articleThumbnail = (ImageView)convertView.findViewById(R.id.icon);
				break;
			case TYPE_TEXTBUTTON:
				convertView = inflater.inflate(R.layout.textbutton, parent, false);
				holder.textButton = (Button) convertView.findViewById(R.id.button);
				holder.textButtonLine1 = (TextView) convertView.findViewById(R.id.line1);
				holder.textButtonLine2 = (TextView) convertView.findViewById(R.id.line2);
				break;
			}
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (NewsAdapter.ViewHolder) convertView.getTag();
		}
		
		switch(type)
		{
		case TYPE_ARTICLE:
			
			final NewsArticle article = (NewsArticle)getItem(position);
			
			// Only a non-empty thumbnail URL is loaded; otherwise the image view is hidden.
			// Setting VISIBLE first undoes a GONE left over from the row's earlier use.
			if (article.newsThumbnail != null && article.newsThumbnail.length() > 0)
			{
				holder.articleThumbnail.setVisibility(View.VISIBLE);
				String cs = null;
				
				try
				{
					// If the URI is malformed or the lookup throws, cs stays null and the image is
					// requested without a cookie string.
					cs = mainApp.cookieStore.getCookieStringForURI(new URI(article.newsThumbnail));
				}
				catch (Exception e)
				{
					// If there's a problem don't use the cookie
					e.printStackTrace();
				}
				
				// An immediate ERROR result hides the thumbnail; an error reported later through
				// the callback shows the folder drawable instead.
				if (imageLoader.bind(holder.articleThumbnail, article.newsThumbnail, new ImageLoader.Callback() {
					
					@Override
					public void onImageError(ImageView view, String url, Throwable error) {
						view.setImageResource(R.drawable.folder);
						
					}
					
					@Override
					public void onImageLoaded(ImageView view, String url) {
						
					}
				}, cs) == ImageLoader.BindResult.ERROR)
					holder.articleThumbnail.setVisibility(View.GONE);
			}
			else
				holder.articleThumbnail.setVisibility(View.GONE);
			
			if (article.newsTitle != null)
				holder.articleTitle.setText(article.newsTitle);
			if (article.newsSummary != null)
				holder.articleSummary.setText(article.newsSummary);
			if (article.newsDate != null)
				holder.articleDate.setText(article.newsDate);
			break;
		case TYPE_TEXTBUTTON:
			final TextButton tb = (TextButton)getItem(position);
			
			if (tb.buttonText != null) {
				holder.textButton.setVisibility(View.VISIBLE);
				holder.textButton.setText(tb.buttonText);
				// The cast requires the row's context to be a NewsActivity, which holds when the
				// adapter was built with that activity, because rows are inflated with its
				// inflater.
				holder.textButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						((NewsActivity)v.getContext()).onLoadMoreSelected();
					}
					
				});
			} else {
				holder.textButton.setVisibility(View.GONE);
			}
			
			if (tb.line1 != null) {
				holder.textButtonLine1.setVisibility(View.VISIBLE);
				holder.textButtonLine1.setText(tb.line1);
			} else
				holder.textButtonLine1.setVisibility(View.GONE);
			
			if (tb.line2 != null) {
				holder.textButtonLine2.setVisibility(View.VISIBLE);
				holder.textButtonLine2.setText(tb.line2);
			} else
				holder.textButtonLine2.setVisibility(View.GONE);
			
			break;
		}
		
		return convertView;
	}
	
	public void addArticle(NewsArticle item) {
		this.listData.add(item);
		this.notifyDataSetChanged();
	}

	public void addTextButton(TextButton item) {
		this.listData.add(item);
		// The new item's position is size minus one, read after the add.
		this.textButtonSet.add(this.listData.size() - 1);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Objects of any other type are ignored without notice.
	 */
	public void add(Object item) {
		if (item instanceof NewsArticle)
			addArticle((NewsArticle) item);
		else if (item instanceof TextButton)
			addTextButton((TextButton) item);
	}

	public void remove(int position) {
		this.listData.remove(position);
		// Later rows move up one, and so do their positions
		RowPositions.remove(this.textButtonSet, position);
		this.notifyDataSetChanged();
	}

	public void removeLast() {
		if (this.listData.size() > 0) {
			int i = this.listData.size() - 1;
			
			// The set is checked while position i still names the last item, so no text-button
			// position is left pointing past the end of the list.
			if (getItemViewType(i) == TYPE_TEXTBUTTON)
				this.textButtonSet.remove(i);
			
			this.listData.remove(i);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Empties the list one removeLast call at a time so textButtonSet is cleared as well; the view
	 * is notified after each step.
	 */
	public void removeAll() {
		while (this.listData.size() > 0) {
			removeLast();
		}
	}

}
