/*
 * Backs a list with a mixed sequence of private message rows, pager rows and an inbox/sent tab
 * row, all held in one list in display order. The add methods append rows and record the positions
 * of pager and tab rows in two sorted sets. getItemViewType reads those sets to pick one of three
 * layouts, and getView inflates or reuses a row and binds it. Pager clicks go to the hosting
 * PMActivity, and tab switches go to the OnThreadTabChanged callback given to the constructor.
 * Callers set the public currentPage and numPages fields before pager rows are drawn, since
 * binding reads them directly.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.PMActivity;
import net.dradebex.android.forumrunner.data.PM;
import net.dradebex.android.forumrunner.data.PMTab;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.utils.DataManager;

public class PMAdapter extends BaseAdapter {
	/**
	 * Rows of all three kinds in display order; the element at a position is cast to PM, Pager or
	 * PMTab by the view type found for that position.
	 */
	private ArrayList<Object> listData;
	private LayoutInflater inflater;
    /**
     * Static, so it is shared by every adapter instance and overwritten by each constructor call
     * with the application context.
     */
    private volatile static ForumRunnerApplication mainApp;
    private OnThreadTabChanged onThreadTabChanged;

    private ImageLoader imageLoader;

    /**
     * Positions in listData that hold Pager rows; ints are autoboxed to Integer on insert, so
     * contains(position) matches them.
     */
    private TreeSet<Number> pagerSet;
    /**
     * Positions in listData that hold PMTab rows, kept in the same way as pagerSet.
     */
    private TreeSet<Number> tabSet;

    private boolean tabSetup;

    public static final int TYPE_PM = 0;
    public static final int TYPE_PAGER = 1;
    public static final int TYPE_TAB = 2;

    /**
     * Total page count, compared with currentPage to grey out the next and last buttons.
     */
    public int numPages;
    public int currentPage;

	public PMAdapter(Context ctx, OnThreadTabChanged onThreadTabChanged){
		this.listData = new ArrayList<Object>();
        this.imageLoader = new ImageLoader();
        pagerSet = new TreeSet<Number>();
        tabSet = new TreeSet<Number>();
        tabSetup = false;
		mainApp = (ForumRunnerApplication) ctx.getApplicationContext();
		this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onThreadTabChanged = onThreadTabChanged;
	}

    @Override
    public int getItemViewType(int position) {
        // The pager set is checked first, then the tab set; any position in neither is a PM row.
        return pagerSet.contains(position) ? TYPE_PAGER : tabSet.contains(position) ? TYPE_TAB : TYPE_PM;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three TYPE_ constants, because the list recycles views by type index.
        return 3;
    }

	public int getCount() {
		return listData.size();
	}

    public int getCountType(int type) {
        int size = 0;
        switch (type) {
            case TYPE_PM:
                // PM rows are whatever is left over: with 10 rows, 2 pagers and 1 tab this gives
                // 7.
                size = listData.size() - pagerSet.size() - tabSet.size();
                break;
            case TYPE_PAGER:
                size = pagerSet.size();
                break;
            case TYPE_TAB:
                size = tabSet.size();
                break;
        }

        // An unknown type falls through the switch and yields 0.
        return size;
    }

	public Object getItem(int position) {
		return listData.get(position);
	}

	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever an earlier row is removed.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);

        // A new holder caches the child views of the layout for this type, and only the fields for
        // that type are filled.
        if (convertView == null) {
            holder = new ViewHolder();

            switch (type) {
                case TYPE_PM:
                    convertView = inflater.inflate(R.layout.pmrow, parent, false);
                    holder.pmAvatar = (ImageView)convertView.findViewById(R.id.pmavatar);
                    holder.pmExtraImage = (ImageView)convertView.findViewById(R.id.pmextraimage);
                    holder.pmFrom = (TextView)convertView.findViewById(R.id.pmfrom);
                    holder.pmDate = (TextView)convertView.findViewById(R.id.pmdate);
                    holder.pmTitle = (TextView)convertView.findViewById(R.id.pmtitle);
                    holder.pmSummary = (TextView)convertView.findViewById(R.id.pmsummary);
                    break;
                case TYPE_PAGER:
                    convertView = inflater.inflate(R.layout.pager, parent, false);

                    holder.pagerFirstPage = (ImageView)convertView.findViewById(R.id.pager_firstpage);
                    // The pager handlers cast the view's context to PMActivity and pass a code: 0
                    // first page, 1 previous, 2 next, 3 last, 4 the page button.
                    holder.pagerFirstPage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((PMActivity)v.getContext()).onPagerClicked(0);
                        }
                    });

                    holder.pagerPrevPage = (ImageView)convertView.findViewById(R.id.pager_prevpage);
                    holder.pagerPrevPage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((PMActivity)v.getContext()).onPagerClicked(1);
                        }
                    });

                    holder.pagerNextPage = (ImageView)convertView.findViewById(R.id.pager_nextpage);
                    holder.pagerNextPage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((PMActivity)v.getContext()).onPagerClicked(2);
                        }
                    });

                    holder.pagerLastPage = (ImageView)convertView.findViewById(R.id.pager_lastpage);
                    holder.pagerLastPage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((PMActivity)v.getContext()).onPagerClicked(3);
                        }
                    });

                    holder.pagerTopText = (TextView)convertView.findViewById(R.id.pager_texttop);
                    holder.pagerBottomText = (TextView)convertView.findViewById(R.id.pager_textbottom);
                    holder.pagerButton = (Button)convertView.findViewById(R.id.pager_page);
                    holder.pagerButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((PMActivity)v.getContext()).onPagerClicked(4);
                        }
                    });
                    break;
                case TYPE_TAB:
                    convertView = inflater.inflate(R.layout.tabrow, parent, false);

                    holder.tabHost = (TabHost)convertView.findViewById(R.id.tabhost);
                    break;
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();

            // Tab rows are always inflated fresh, even when recycled, because the binding below
            // calls setup and addTab on the TabHost, and a reused host would collect its tabs
            // again.
            if (type == TYPE_TAB) {
                convertView = inflater.inflate(R.layout.tabrow, parent, false);
                holder.tabHost = (TabHost)convertView.findViewById(R.id.tabhost);
                convertView.setTag(holder);
            }
        }

        switch (type) {
            case TYPE_PM:
                PM pm = (PM)getItem(position);

                // pmType 1 shows the unread icon and a bold title, 2 shows the replied icon, and
                // any other value hides the extra image.
                if (pm.pmType == 1) {
                    holder.pmExtraImage.setImageResource(R.drawable.unread);
                    holder.pmExtraImage.setVisibility(View.VISIBLE);
                } else if (pm.pmType == 2) {
                    holder.pmExtraImage.setImageResource(R.drawable.replied);
                    holder.pmExtraImage.setVisibility(View.VISIBLE);
                } else {
                    holder.pmExtraImage.setVisibility(View.GONE);
                }

                if (pm.pmAvatar != null) {
                    String cookie = null;

                    // If the avatar URL cannot be parsed or the cookie lookup fails, the trace is
                    // printed and the image is loaded with a null cookie.
                    try {
                        cookie = mainApp.cookieStore.getCookieStringForURI(new URI(pm.pmAvatar));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ImageLoader.BindResult res = imageLoader.bind(holder.pmAvatar, pm.pmAvatar, onLoaded, cookie);

                    // An immediate bind error falls back to the placeholder; errors during a later
                    // load are handled by onLoaded.
                    if (res == ImageLoader.BindResult.ERROR) {
                        holder.pmAvatar.setImageResource(R.drawable.noavatar);
                    }
                } else {
                    holder.pmAvatar.setImageResource(R.drawable.noavatar);
                }

                if (pm.pmFrom != null) {
                    holder.pmFrom.setText(pm.pmFrom);

                    // The branding option only needs to be present; its value is not read.
                    if (Branding.options.get("FR_COLOR_THREADVIEW_USERNAME_BOLD") != null)
                        holder.pmFrom.setTypeface(null, Typeface.BOLD);
                }

                if (pm.pmDate != null) {
                    holder.pmDate.setText(pm.pmDate);
                } else {
                    holder.pmDate.setText("");
                }

                if (pm.pmTitle != null) {
                    holder.pmTitle.setText(pm.pmTitle);

                    if (pm.pmType == 1)
                        holder.pmTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    else
                        holder.pmTitle.setTypeface(Typeface.DEFAULT);
                }

                if (pm.pmSummary != null)
                    holder.pmSummary.setText(pm.pmSummary);
                else
                    holder.pmSummary.setText("");

                break;
            case TYPE_PAGER:
                Pager pager = (Pager)getItem(position);

                // On page 1 the first and previous buttons use their off images, and on the last
                // page so do next and last; with one page all four are off.
                if (currentPage == 1) {
                    holder.pagerFirstPage.setImageResource(R.drawable.pager_firstpageoff);
                    holder.pagerPrevPage.setImageResource(R.drawable.pager_prevpageoff);
                } else {
                    holder.pagerFirstPage.setImageResource(R.drawable.pager_firstpage);
                    holder.pagerPrevPage.setImageResource(R.drawable.pager_prevpage);
                }
                if (currentPage == numPages) {
                    holder.pagerNextPage.setImageResource(R.drawable.pager_nextpageoff);
                    holder.pagerLastPage.setImageResource(R.drawable.pager_lastpageoff);
                } else {
                    holder.pagerNextPage.setImageResource(R.drawable.pager_nextpage);
                    holder.pagerLastPage.setImageResource(R.drawable.pager_lastpage);
                }

                // currentPage and numPages are passed as format arguments 0 and 1, so page 3 of 7
                // fills them with 3 and 7.
                String youareonpage = MessageFormat.format(mainApp.getString(R.string.youareonpage), currentPage, numPages);
                // A null header colour leaves the text background as it was.
                String backgroundColor = DataManager.getInstance(mainApp).getHeaderColor();

                // textTop chooses which of the two text views shows the page text; the other is
                // hidden.
                if (pager.textTop) {
                    if (backgroundColor != null)
                        holder.pagerTopText.setBackgroundColor(Color.parseColor(backgroundColor));

                    holder.pagerTopText.setVisibility(View.VISIBLE);
                    holder.pagerTopText.setText(youareonpage);
                    holder.pagerBottomText.setVisibility(View.GONE);
                } else {
                    if (backgroundColor != null)
                        holder.pagerBottomText.setBackgroundColor(Color.parseColor(backgroundColor));

                    holder.pagerTopText.setVisibility(View.GONE);
                    holder.pagerBottomText.setText(youareonpage);
                    holder.pagerBottomText.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_TAB:
                PMTab tab = (PMTab)getItem(position);

                final TabHost tabHost = holder.tabHost;

                // setup is required before tabs can be added to a TabHost found by id rather than
                // hosted in a TabActivity.
                tabHost.setup();

                final TabWidget tw = tabHost.getTabWidget();

                // On each switch the listener reports the new tab's tag ("inbox" or "sentitems")
                // and restyles every indicator so only the current one uses the selected colours.
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    public void onTabChanged(String s) {
                        onThreadTabChanged.tabChanged(s);

                        TabWidget tw = tabHost.getTabWidget();

                        for(int i=0;i<tw.getChildCount();i++) {
                            RelativeLayout rl = (RelativeLayout)tw.getChildAt(i);
                            // Assumes each tab indicator is a RelativeLayout whose second child is
                            // the label TextView.
                            TextView tv = (TextView)rl.getChildAt(1);

                            tv.setTextSize(15);
                            tv.setTypeface(null, Typeface.BOLD);
                            tv.setPadding(0, 0, 0, 6);

                            if (i == tabHost.getCurrentTab()) {
                                rl.setBackgroundColor(mainApp.getResources().getColor(R.color.tabSelectedBackgroundColor));
                                tv.setTextColor(mainApp.getResources().getColor(R.color.tabSelectedTextColor));
                            } else {
                                rl.setBackgroundColor(mainApp.getResources().getColor(R.color.tabUnselectedBackgroundColor));
                                tv.setTextColor(mainApp.getResources().getColor(R.color.tabUnselectedTextColor));
                            }
                        }
                    }
                });

                int selectedTab = 0;

                // The tags given here are the strings passed on to OnThreadTabChanged; both tabs
                // point at the same hidden content view.
                tabHost.addTab(holder.tabHost.newTabSpec("inbox").setIndicator(mainApp.getString(R.string.inbox)).setContent(R.id.hidden));
                tabHost.addTab(holder.tabHost.newTabSpec("sentitems").setIndicator(mainApp.getString(R.string.sentitems)).setContent(R.id.hidden));

                // whichTab 1 selects the last tab, which with these two tabs is index 1, sent
                // items; any other value keeps inbox.
                if (tab.whichTab == 1) selectedTab = tw.getChildCount() - 1;
                
                // Style the tabs and set their height
                for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
                    final RelativeLayout rl = (RelativeLayout)tw.getChildAt(i);
                    final TextView tv = (TextView)rl.getChildAt(1);

                    tv.setTextSize(15);
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setPadding(0, 0, 0, 6);

                    if (i == tabHost.getCurrentTab()) {
                        rl.setBackgroundColor(mainApp.getResources().getColor(R.color.tabSelectedBackgroundColor));
                        tv.setTextColor(mainApp.getResources().getColor(R.color.tabSelectedTextColor));
                    } else {
                        rl.setBackgroundColor(mainApp.getResources().getColor(R.color.tabUnselectedBackgroundColor));
                        tv.setTextColor(mainApp.getResources().getColor(R.color.tabUnselectedTextColor));
                    }

                    // Fixes each indicator at 40 density independent pixels, converted by the
                    // application's getDIP.
                    rl.getLayoutParams().height = mainApp.getDIP(40);
                }
                // Runs after styling, so a change to the sent tab fires the listener above and
                // restyles the indicators for the new selection.
                tabHost.setCurrentTab(selectedTab);
                break;
        }

		return convertView;
	}

	//Dynamic functions
	public void addPM(PM item) {
		// PM rows need no position record, since any position missing from both sets is treated as
		// a PM.
		listData.add(item);
		notifyDataSetChanged();
	}

    public void addPager(Pager item) {
		listData.add(item);
        // The new row's position is the last index after the add, e.g. 4 when the list now holds 5
        // rows.
        pagerSet.add(listData.size()-1);
		notifyDataSetChanged();
	}

    public void addPMTab(PMTab item) {
		listData.add(item);
        // Same position record as addPager, kept in the tab set instead.
        tabSet.add(listData.size()-1);
		notifyDataSetChanged();
	}

    /**
     * Dispatches on the runtime class; an object of any other type is ignored and the list is left
     * unchanged.
     */
    public void add(Object item) {
        if (item instanceof PM) {
            addPM((PM)item);
        } else if (item instanceof Pager) {
            addPager((Pager)item);
        } else if (item instanceof PMTab) {
            addPMTab((PMTab)item);
        }
    }

    public void remove(int position) {
        // The position's own entry is dropped from its set before the row itself is removed.
        switch (getItemViewType(position)) {
            case TYPE_PAGER:
                pagerSet.remove(position);
                break;
            case TYPE_TAB:
                tabSetup = false;
                tabSet.remove(position);
                break;
        }

		// The row is removed by index, so any position shown after it in the list moves up by one.
		listData.remove(position);
		// Later rows move up one, and so do their positions
		RowPositions.remove(pagerSet, position);
		RowPositions.remove(tabSet, position);
		notifyDataSetChanged();
    }

	public void removeLast() {
		if (listData.size() > 0) {
            int last = listData.size() - 1;
			// Removing the last row leaves the positions of every other row unchanged.
			remove(last);
		}
	}

	public void removeAll() {
        // Empties the list one row at a time from the end, which also clears both position sets.
        while (listData.size() > 0)
            removeLast();
	}

    /**
     * Handles avatar loads that fail after bind has returned by showing the placeholder; a
     * successful load needs nothing further.
     */
    ImageLoader.Callback onLoaded = new ImageLoader.Callback() {
        public void onImageError(ImageView imageView, String url, Throwable error) {
            imageView.setImageResource(R.drawable.noavatar);
        }

        public void onImageLoaded(ImageView imageView, String url) {
        }
    };

    /**
     * One holder type serves all three row layouts; only the fields for the row's own type are
     * set, and the rest stay null.
     */
    public static class ViewHolder {
        public ImageView pmAvatar;
        public ImageView pmExtraImage;
        public TextView pmFrom;
        public TextView pmDate;
        public TextView pmTitle;
        public TextView pmSummary;

        public ImageView pagerFirstPage;
        public ImageView pagerPrevPage;
        public ImageView pagerNextPage;
        public ImageView pagerLastPage;
        public TextView pagerTopText;
        public TextView pagerBottomText;
        public Button pagerButton;

        public TabHost tabHost;
    }

    /**
     * Receives the tag of the newly selected tab row, "inbox" or "sentitems".
     */
    public interface OnThreadTabChanged {
        public void tabChanged(String which);
    }
}
