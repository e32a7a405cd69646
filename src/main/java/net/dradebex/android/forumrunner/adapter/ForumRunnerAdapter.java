/*
 * Backs the main menu list with a single row kind: each MainMenu item becomes a row with an
 * optional icon and a label. Items are appended through add or addMainMenu and removed by position
 * or from the end. Each change calls notifyDataSetChanged so the attached list redraws.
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

import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.MainMenu;

public class ForumRunnerAdapter extends BaseAdapter {
    /**
     * Caches the row's icon and label so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView menu;
    }

    private final static int TYPE_MENU = 0;
    private final static int TYPE_MAX_COUNT = TYPE_MENU + 1;

    private LayoutInflater inflater;
    private ArrayList<Object> listData = new ArrayList<Object>();
    private ImageLoader imageLoader = new ImageLoader();
    /**
     * Static, so every instance shares it and the most recent constructor sets it.
     */
    private static volatile ForumRunnerApplication mainApp = null;
    
    public ForumRunnerAdapter(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainApp = (ForumRunnerApplication) context.getApplicationContext();
    }

    /**
     * Every row is a menu row, so any recycled view can be reused for any position.
     */
    public int getItemViewType(int position) {
        return TYPE_MENU;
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
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
            case TYPE_MENU:
                convertView = inflater.inflate(R.layout.mainmenurow, parent,
                        false);
                holder.menu = (TextView) convertView
                        .findViewById(R.id.menu);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.icon);
                break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        switch (type) {
        case TYPE_MENU:
            MainMenu mm = (MainMenu) getItem(position);
            // A resource id of 0 or less means no icon. INVISIBLE rather than GONE keeps the
            // icon's space, so labels stay aligned whether or not a row has one.
            if(mm.iconResourceID>0){
                holder.icon.setImageResource(mm.iconResourceID);
                holder.icon.setVisibility(View.VISIBLE);
            }else{
                holder.icon.setVisibility(View.INVISIBLE);
            }
            // The label is set only when present; a null label leaves whatever text the view
            // already holds.
            if(mm.menu!=null){
                holder.menu.setText(mm.menu);
            }
            break;
        }
        return convertView;
    }

    public void addMainMenu(MainMenu item) {
        listData.add(item);
        notifyDataSetChanged();
    }

    /**
     * Only MainMenu items are accepted; anything else is ignored without error.
     */
    public void add(Object item) {
        if (item instanceof MainMenu) {
            addMainMenu((MainMenu) item);
        }
    }

    public void remove(int position) {
        listData.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Does nothing on an empty list, which lets removeAll stop cleanly.
     */
    public void removeLast() {
        if (listData.size() > 0) {
            int count = listData.size() - 1;
            listData.remove(count);
            notifyDataSetChanged();
        }
    }

    public void removeAll() {
        while (listData.size() > 0) {
            removeLast();
        }
    }
}
