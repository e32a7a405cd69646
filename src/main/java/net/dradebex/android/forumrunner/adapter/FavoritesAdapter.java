/*
 * Lists favorite forums from an in-memory list of Favorite records; addFavorite, add and removeAll
 * change the list and call notifyDataSetChanged so the ListView redraws. getView reuses row views,
 * indents subforum rows, loads each forum's icon through ImageLoader, and shows the message counts
 * or a state text when pms holds a marker.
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

import java.text.MessageFormat;
import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Favorite;

public class FavoritesAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Favorite> listData = new ArrayList<Favorite>();
    private ImageLoader imageLoader = new ImageLoader();
    private ForumRunnerApplication mainApp;

    public FavoritesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        mainApp = (ForumRunnerApplication) context.getApplicationContext();
    }

    public int getCount() {
        return listData.size();
    }

    public Object getItem(int position) {
        return listData.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the favorite
        // itself.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favoriterow, parent, false);
        }
        Favorite fav = listData.get(position);
        // A positive subForumID marks a subforum: its row gets 30 instead of 6 as left padding and
        // hides the counts.
        boolean isSubForum = fav.subForumID > 0;

        ((TextView) convertView.findViewById(R.id.forumname)).setText(fav.forumName);
        convertView.setPadding(mainApp.getDIP(isSubForum ? 30 : 6), mainApp.getDIP(6), mainApp.getDIP(6), mainApp.getDIP(6));

        ImageView icon = (ImageView) convertView.findViewById(R.id.forumicon);
        // A recycled row may still show another forum's icon, so the default is set before any
        // bind; a forum without an icon keeps the default.
        icon.setImageResource(R.drawable.forumicon);
        if (fav.forumIcon != null) {
            imageLoader.bind(icon, fav.forumIcon, new ImageLoader.Callback() {
                public void onImageLoaded(ImageView view, String url) {
                }

                public void onImageError(ImageView view, String url, Throwable error) {
                    view.setImageResource(R.drawable.forumicon);
                }
            }, null);
        }

        TextView counts = (TextView) convertView.findViewById(R.id.counts);
        counts.setVisibility(isSubForum ? View.GONE : View.VISIBLE);
        // pms -1 means the counts are still loading and -2 that the member is not logged in. Any
        // other value is formatted with subs into favoritecounts, where MessageFormat groups
        // digits by locale, e.g. 1234 as "1,234".
        if (fav.pms == -1) {
            counts.setText(R.string.loading);
        } else if (fav.pms == -2) {
            counts.setText(R.string.notloggedin);
        } else {
            counts.setText(MessageFormat.format(mainApp.getString(R.string.favoritecounts), (Object) fav.pms, fav.subs));
        }
        return convertView;
    }

    public void addFavorite(Favorite item) {
        listData.add(item);
        notifyDataSetChanged();
    }

    /**
     * Anything that is not a Favorite, null included, is ignored.
     */
    public void add(Object item) {
        if (item instanceof Favorite) {
            addFavorite((Favorite) item);
        }
    }

    public void removeAll() {
        listData.clear();
        notifyDataSetChanged();
    }
}
