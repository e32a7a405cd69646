/*
 * Feeds a ListView with rows of users, each showing a name and an avatar image loaded through
 * ImageLoader. Items are kept in one ArrayList, and every add or remove call changes it and then
 * calls notifyDataSetChanged. There is only one row type, so getView always inflates or reuses the
 * onlinerow layout and fills its cached views.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Online;

public class OnlineAdapter extends BaseAdapter {
	
	/**
	 * Holds Online items in display order; add ignores objects of any other type.
	 */
	private ArrayList<Object> listData = new ArrayList<Object>();
	private static final int TYPE_ONLINE = 0;
	private static final int TYPE_MAX_COUNT = TYPE_ONLINE + 1;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	/**
	 * Static, so all OnlineAdapter instances share it and each constructor call overwrites it; its
	 * cookieStore is read when loading avatars.
	 */
	private static volatile ForumRunnerApplication mainApp;
	
	public static class ViewHolder
	{
		public TextView userName;
		public ImageView avatar;
	}
	
	public OnlineAdapter(Context context) {
		super();
		this.imageLoader = new ImageLoader();
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainApp = (ForumRunnerApplication) context.getApplicationContext();
	}
	
	public int getItemViewType(int position) {
		return TYPE_ONLINE;
	}
	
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
		
		// With no view to recycle, the row is inflated and its two child views are kept in a
		// holder stored as the row's tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			
			switch(type)
			{
			case TYPE_ONLINE:
				convertView = inflater.inflate(R.layout.onlinerow, parent, false);
				holder.userName = (TextView)convertView.findViewById(R.id.username);
				holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
				
				break;
			}
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (OnlineAdapter.ViewHolder) convertView.getTag();
		}
		
		switch(type)
		{
		case TYPE_ONLINE:
			final Online online = (Online)getItem(position);
			
			// The noavatar drawable is shown in three cases: no avatar URL, an immediate ERROR
			// result from bind, or a load error reported later through the callback.
			if (online.avatar != null && online.avatar.length() > 0)
			{
				String cs = null;
				
				try
				{
					// If building the URI or the cookie lookup throws, cs stays null and the
					// avatar is requested without a cookie string.
					cs = mainApp.cookieStore.getCookieStringForURI(new URI(online.avatar));
				}
				catch (Exception e)
				{
					// If there's a problem don't use the cookie
					e.printStackTrace();
				}
				
				if (imageLoader.bind(holder.avatar, online.avatar, new ImageLoader.Callback() {
					
					@Override
					public void onImageError(ImageView view, String url, Throwable error) {
						view.setImageResource(R.drawable.noavatar);
					}
					
					@Override
					public void onImageLoaded(ImageView view, String url) {
					}
				}, cs) == ImageLoader.BindResult.ERROR)
					holder.avatar.setImageResource(R.drawable.noavatar);
			}
			else
				holder.avatar.setImageResource(R.drawable.noavatar);
			
			if (online.userName != null)
				holder.userName.setText(online.userName);
			else
				holder.userName.setText("");
		}
		
		return convertView;
	}

	public void addOnline(Online item) {
		this.listData.add(item);
		this.notifyDataSetChanged();
	}
	
	public void add(Object item) {
		if (item instanceof Online)
			addOnline((Online) item);
	}

	public void remove(int position) {
		this.listData.remove(position);
		this.notifyDataSetChanged();
	}

	public void removeLast() {
		if (this.listData.size() > 0) {
			int i = this.listData.size() - 1;
			
			this.listData.remove(i);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Removes items from the end one at a time and notifies the view after each removal; an empty
	 * list is left untouched.
	 */
	public void removeAll() {
		while (this.listData.size() > 0) {
			removeLast();
		}
	}

}
