/*
 * Backs a forum browser list with one adapter that mixes six row kinds: forums, threads, text
 * buttons, section titles, a threads/stickies/announcements tab strip and ads. Rows are appended
 * to a single list through the add methods. Each kind except forums also records its position in
 * its own sorted set, so getItemViewType can name a row's kind from those sets alone. getView
 * inflates or recycles a row for that kind and fills it from the item, loading remote icons and
 * avatars through an ImageLoader with cookies from the application's cookie store. Removing a row
 * has to keep the sets in step with the list, so later positions are shifted after each removal.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.google.android.imageloader.ImageLoader;
import com.google.android.imageloader.ImageLoader.BindResult;
import com.google.android.imageloader.ImageLoader.Callback;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.data.Forum;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.StickyAnnouncementTab;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.data.Thread;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.utils.DataManager;

/**
 * Rows are identified by position rather than by item class, so the position sets and listData
 * must always change together, which the add and remove methods below do.
 */
public class ForumAdapter extends BaseAdapter {
    /**
     * Receives the id of the tab the user moved to in the tab row: "threads", "stickies" or
     * "announcements", as built in getView.
     */
    public interface OnThreadTabChanged {
        public void tabChanged(String whichTab);
    }

    /**
     * One holder class serves every row kind; only the fields for the kind that was inflated are
     * filled, and the rest stay null.
     */
    public static class ViewHolder {
        public ImageView forumIcon;
        public TextView forumName;
        public Button textButton;
        public TextView textButtonLine1;
        public TextView textButtonLine2;
        public ImageView threadIcon;
        public ImageView threadAvatar;
        /**
         * Three slots, matching the three badges (announcement, attachment, poll) that getView can
         * show at once.
         */
        public ImageView[] threadExtraImages = new ImageView[3];
        public TextView threadPoster;
        public TextView threadDate;
        public TextView threadTitle;
        public TextView threadSummary;
        public TextView threadPosts;
        public TextView sectionTitleText;
        public TabHost tabHost;
        public AdView adMobAdView;
        public WebView webAdView;
    }

    public final static int TYPE_FORUM = 0;
    public final static int TYPE_THREAD = 1;
    public final static int TYPE_TEXTBUTTON = 2;
    public final static int TYPE_SECTIONTITLE = 3;
    public final static int TYPE_TAB = 4;
    public final static int TYPE_WEBAD = 5;
    /**
     * getViewTypeCount reports this, so it must stay one past the highest TYPE_ constant or the
     * list's recycler will get a type index out of range.
     */
    private final static int TYPE_MAX_COUNT = TYPE_WEBAD + 1;

    private LayoutInflater inflater;
    /**
     * Holds the row items in display order, mixing Forum, Thread, TextButton, SectionTitle,
     * StickyAnnouncementTab and WebAd objects.
     */
    private ArrayList<Object> listData = new ArrayList<Object>();
    /**
     * Each of these sets holds the listData positions of one row kind; a position in none of them
     * is a forum row.
     */
    private TreeSet<Number> textButtonSet = new TreeSet<Number>();
    private TreeSet<Number> threadSet = new TreeSet<Number>();
    private TreeSet<Number> sectionTitleSet = new TreeSet<Number>();
    private TreeSet<Number> tabSet = new TreeSet<Number>();
    private TreeSet<Number> webAdSet = new TreeSet<Number>();
    private OnThreadTabChanged onThreadTabChanged;
    private boolean tabSetup = false;
    private ImageLoader imageLoader = new ImageLoader();
    /**
     * Static, so every adapter instance shares it and the most recent constructor call sets it.
     */
    private static volatile ForumRunnerApplication mainApp = null;

    /**
     * The context must belong to a ForumRunnerApplication, or the cast of its application context
     * throws ClassCastException.
     */
    public ForumAdapter(Context context, OnThreadTabChanged onThreadTabChanged) {
        mainApp = (ForumRunnerApplication) context.getApplicationContext();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onThreadTabChanged = onThreadTabChanged;
    }

    /**
     * Checks the sets in a fixed order and falls back to TYPE_FORUM, so forum rows need no set of
     * their own and any position in none of the sets counts as a forum.
     */
    public int getItemViewType(int position) {
        return threadSet.contains(position) ? TYPE_THREAD
                : textButtonSet.contains(position) ? TYPE_TEXTBUTTON
                        : sectionTitleSet.contains(position) ? TYPE_SECTIONTITLE
                                : tabSet.contains(position) ? TYPE_TAB
                                        : webAdSet.contains(position) ? TYPE_WEBAD
                                                : TYPE_FORUM;
    }

    /**
     * Giving the list one type per row kind makes it offer getView only recycled views of the same
     * kind, which the ViewHolder casts rely on.
     */
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    public int getCount() {
        return listData.size();
    }

    /**
     * Forum rows have no set, so their count is what is left after subtracting all the other sets.
     * Example: 10 rows with 3 threads, 1 text button and 1 section title give 10 - 1 - 3 - 1 - 0 -
     * 0 = 5 forums. Unknown types give 0.
     */
    public int getCountType(int type) {
        switch (type) {
            case TYPE_FORUM:
                return listData.size() - textButtonSet.size()
                        - threadSet.size() - sectionTitleSet.size()
                        - tabSet.size() - webAdSet.size();
            case TYPE_THREAD:
                return threadSet.size();
            case TYPE_TEXTBUTTON:
                return textButtonSet.size();
            case TYPE_SECTIONTITLE:
                return sectionTitleSet.size();
            case TYPE_TAB:
                return tabSet.size();
            case TYPE_WEBAD:
                return webAdSet.size();
            default:
                return 0;
        }
    }

    public Object getItem(int position) {
        return listData.get(position);
    }

    /**
     * Scans from the top and returns the first matching title, or null when the list holds none.
     * The instanceof test already excludes null items.
     */
    public SectionTitle getThreadSectionTitle() {
        for (Object i : listData) {
            if (i != null && i instanceof SectionTitle) {
                SectionTitle st = (SectionTitle) i;
                // section title of type 1 heads the thread list
                if (st.type == 1) {
                    return st;
                }
            }
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning false tells the list to ask isEnabled per row, which is how section titles are
     * made unclickable.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTIONTITLE;
    }

    /**
     * Works in two passes: first obtain a view and holder for the row's kind, either by inflating
     * or by reusing convertView, then bind the item's data into the holder's widgets.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder;
        // A recycled ad row of the other kind (AdMob or web) is not reused
        if (type == TYPE_WEBAD && convertView != null && ((WebAd) getItem(position)).isAdMob != (convertView instanceof AdView)) {
            // Example: a recycled WebView (so instanceof AdView is false) offered for an item with
            // isAdMob true gives true != false, so it is dropped and an AdMob row is inflated
            // below.
            convertView = null;
        }
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_FORUM:
                    convertView = inflater.inflate(R.layout.forumrow, parent,
                            false);
                    holder.forumName = (TextView) convertView
                            .findViewById(R.id.forumname);
                    holder.forumIcon = (ImageView) convertView
                            .findViewById(R.id.forumicon);
                    break;
                case TYPE_THREAD:
                    convertView = inflater.inflate(R.layout.threadrow, parent,
                            false);
                    holder.threadAvatar = (ImageView) convertView
                            .findViewById(R.id.threadavatar);
                    holder.threadExtraImages[0] = (ImageView) convertView
                            .findViewById(R.id.extraimage1);
                    holder.threadExtraImages[1] = (ImageView) convertView
                            .findViewById(R.id.extraimage2);
                    holder.threadExtraImages[2] = (ImageView) convertView
                            .findViewById(R.id.extraimage3);
                    holder.threadPoster = (TextView) convertView
                            .findViewById(R.id.threadposter);
                    holder.threadDate = (TextView) convertView
                            .findViewById(R.id.threaddate);
                    holder.threadTitle = (TextView) convertView
                            .findViewById(R.id.threadtitle);
                    holder.threadSummary = (TextView) convertView
                            .findViewById(R.id.threadsummary);
                    holder.threadPosts = (TextView) convertView
                            .findViewById(R.id.threadposts);
                    break;
                case TYPE_TEXTBUTTON:
                    convertView = inflater.inflate(R.layout.textbutton, parent,
                            false);
                    holder.textButton = (Button) convertView
                            .findViewById(R.id.button);
                    holder.textButtonLine1 = (TextView) convertView
                            .findViewById(R.id.line1);
                    holder.textButtonLine2 = (TextView) convertView
                            .findViewById(R.id.line2);
                    break;
                case TYPE_SECTIONTITLE:
                    convertView = inflater.inflate(R.layout.sectiontitlerow,
                            parent, false);

                    // The header colour is applied only when the row is first inflated; recycled
                    // section rows keep the colour they were created with.
                    if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
                        convertView.setBackgroundColor(Color
                                .parseColor(DataManager.getInstance(mainApp)
                                        .getHeaderColor()));
                    }
                    holder.sectionTitleText = (TextView) convertView
                            .findViewById(R.id.sectiontitle);
                    break;
                case TYPE_TAB:
                    convertView = inflater.inflate(R.layout.tabrow, parent,
                            false);
                    holder.tabHost = (TabHost) convertView
                            .findViewById(R.id.tabhost);
                    break;
                case TYPE_WEBAD:
                    // AdMob and web ads share TYPE_WEBAD, so the item's flag decides which layout
                    // to use, and the root view itself is stored as the ad widget.
                    WebAd ad = (WebAd) getItem(position);
                    if (ad.isAdMob) {
                        convertView = inflater.inflate(R.layout.admobadrow,
                                parent, false);
                        holder.adMobAdView = (AdView) convertView;
                    } else {
                        convertView = inflater.inflate(R.layout.webadrow,
                                parent, false);
                        holder.webAdView = (WebView) convertView;
                    }
                    break;
            }
            // Storing the holder on the view lets later recycled calls skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Tab rows are always re-inflated. A fresh TabHost makes the addTab calls below start
            // from an empty tab list instead of adding onto tabs from an earlier bind. The old
            // holder is reused with its tabHost replaced.
            if (type == TYPE_TAB) {
                convertView = inflater.inflate(R.layout.tabrow, parent, false);
                holder.tabHost = (TabHost) convertView
                        .findViewById(R.id.tabhost);
                convertView.setTag(holder);
            }
        }
        switch (type) {
            case TYPE_FORUM:
                Forum forum = (Forum) getItem(position);
                if (forum.forumName != null) {
                    holder.forumName.setText(forum.forumName);
                }
                // When the forum has its own icon URL, the icon is fetched remotely; otherwise a
                // built-in icon is chosen below.
                if (forum.iconURL != null) {
                    String cookie = null;
                    try {
                        // Sends the site's cookies with the image request. If the URL cannot be
                        // parsed, the error is printed and the load goes ahead with a null cookie.
                        cookie = mainApp.cookieStore
                                .getCookieStringForURI(new URI(forum.iconURL));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Two fallbacks cover both failure paths: onImageError handles an asynchronous
                    // load failure, and the ERROR result handles a bind that fails at once.
                    if (imageLoader.bind(holder.forumIcon, forum.iconURL,
                            new Callback() {
                                public void onImageError(ImageView view,
                                        String url, Throwable error) {
                                    view.setImageResource(R.drawable.forumicon);
                                }

                                public void onImageLoaded(ImageView view,
                                        String url) {

                                }
                            }, cookie) == BindResult.ERROR) {
                        holder.forumIcon.setImageResource(R.drawable.forumicon);
                    }
                } else {
                    // Forums that are links show the link icon. Others show the normal icon when
                    // they have new content and the "no new" icon when they do not.
                    if (forum.forumURL != null) {
                        holder.forumIcon.setImageResource(R.drawable.linkicon);
                    } else if (forum.forumNew) {
                        holder.forumIcon.setImageResource(R.drawable.forumicon);
                    } else {
                        holder.forumIcon
                                .setImageResource(R.drawable.forumiconno);
                    }
                }
                break;
            case TYPE_THREAD:
                Thread thread = (Thread) getItem(position);
                // Badges are added in a fixed order and fill slots from the left. Example: a
                // thread with attachments and a poll but no announcement puts the paperclip in
                // slot 0 and the poll in slot 1, and slot 2 is hidden.
                List<Number> extraImages = new ArrayList<Number>();
                if (thread.isAnnouncement) {
                    extraImages.add(R.drawable.announcement);
                }
                if (thread.hasAttachments) {
                    extraImages.add(R.drawable.paperclip);
                }
                if (thread.hasPoll) {
                    extraImages.add(R.drawable.poll);
                }

                for (int i = 0; i < 3; i++) {
                    if (i < extraImages.size()) {
                        holder.threadExtraImages[i]
                                .setImageResource(extraImages.get(i).intValue());
                        holder.threadExtraImages[i].setVisibility(View.VISIBLE);
                    } else {
                        holder.threadExtraImages[i].setVisibility(View.GONE);
                    }
                }

                // The post-count badge uses the theme colour only when the thread has new posts,
                // and gray otherwise. The colour comes from the app resource unless DataManager
                // supplies a header colour string, which replaces it.
                if (thread.threadPosts != null) {
                    int color = Color.GRAY;
                    color = mainApp.getResources().getColor(
                            R.color.sectionHeaderBackground);
                    if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
                        color = Color.parseColor(DataManager
                                .getInstance(mainApp).getHeaderColor());
                    }

                    // A new rounded drawable is built on each bind, so each row's badge colour is
                    // independent of the others.
                    PaintDrawable pd = new PaintDrawable(thread.hasNewPosts ? color
                            : Color.GRAY);
                    pd.setCornerRadius(5);
                    LinearLayout ll = (LinearLayout) convertView
                            .findViewById(R.id.threadpostslayout);
                    ll.setBackgroundDrawable(pd);
                    holder.threadPosts.setText(mainApp
                            .parsePost(thread.threadPosts));
                }
                if (thread.threadAvatar != null) {
                    String cookie = null;
                    try {
                        cookie = mainApp.cookieStore
                                .getCookieStringForURI(new URI(
                                        thread.threadAvatar));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Same cookie and fallback handling as the forum icon, but with the no-avatar
                    // image; a thread without an avatar URL also gets it.
                    if (imageLoader.bind(holder.threadAvatar,
                            thread.threadAvatar, new Callback() {
                                public void onImageError(ImageView view,
                                        String url, Throwable error) {
                                    view.setImageResource(R.drawable.noavatar);
                                }

                                public void onImageLoaded(ImageView view,
                                        String url) {

                                }
                            }, cookie) == BindResult.ERROR) {
                        holder.threadAvatar.setImageResource(R.drawable.noavatar);
                    }
                } else {
                    holder.threadAvatar.setImageResource(R.drawable.noavatar);
                }
                // Null poster, date and summary are cleared to "" so a recycled row does not show
                // text left over from the thread it showed before.
                if (thread.threadPoster != null) {
                    holder.threadPoster.setText(thread.threadPoster);
                } else {
                    holder.threadPoster.setText("");
                }
                if (thread.threadDate != null) {
                    holder.threadDate.setText(thread.threadDate);
                } else {
                    holder.threadDate.setText("");
                }
                if (thread.threadTitle != null) {
                    // A non-empty prefix is joined to the title with ": ". Example: prefix "Help"
                    // and title "Login" give "Help: Login". A null or empty prefix leaves the
                    // title alone.
                    String title = "";
                    if (thread.threadPrefix != null && thread.threadPrefix.length() > 0) {
                        title += thread.threadPrefix + ": ";
                    }
                    title += thread.threadTitle;

                    holder.threadTitle.setText(title);
                    // Bold marks threads with new posts; the typeface is set both ways because
                    // recycled rows may carry the other style.
                    if (!thread.hasNewPosts) {
                        holder.threadTitle.setTypeface(Typeface.DEFAULT);
                    } else {
                        holder.threadTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                }
                if (thread.threadSummary != null) {
                    holder.threadSummary.setText(thread.threadSummary);
                } else {
                    holder.threadSummary.setText("");
                }
                break;
            case TYPE_TEXTBUTTON:
                TextButton tb = (TextButton) getItem(position);
                if (tb.buttonText != null) {
                    holder.textButton.setVisibility(View.VISIBLE);
                    holder.textButton.setText(tb.buttonText);
                    // The click goes to the view's context cast to ForumBrowserActivity, so this
                    // row works only inside that activity; any other host throws
                    // ClassCastException on click.
                    holder.textButton.setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            ForumBrowserActivity browser = (ForumBrowserActivity) v
                                    .getContext();
                            browser.onLoadMoreSelected();
                        }
                    });
                } else {
                    // Each part of a text button row is shown only when its text is present, so a
                    // row can be just a button, just text lines, or any mix.
                    holder.textButton.setVisibility(View.GONE);
                }
                if (tb.line1 != null) {
                    holder.textButtonLine1.setVisibility(View.VISIBLE);
                    holder.textButtonLine1.setText(tb.line1);
                } else {
                    holder.textButtonLine1.setVisibility(View.GONE);
                }
                if (tb.line2 != null) {
                    holder.textButtonLine2.setVisibility(View.VISIBLE);
                    holder.textButtonLine2.setText(tb.line2);
                } else {
                    holder.textButtonLine2.setVisibility(View.GONE);
                }
                break;
            case TYPE_SECTIONTITLE:
                SectionTitle st = (SectionTitle) getItem(position);
                if (st.title != null) {
                    holder.sectionTitleText.setVisibility(View.VISIBLE);
                    holder.sectionTitleText.setText(st.title);
                } else {
                    holder.sectionTitleText.setVisibility(View.GONE);
                }
                break;
            case TYPE_TAB:
                StickyAnnouncementTab tab = (StickyAnnouncementTab) getItem(position);
                final TabHost tabHost = holder.tabHost;
                // TabHost.setup() must run before addTab when the TabHost is found by id rather
                // than hosted by a TabActivity.
                tabHost.setup();

                final TabWidget tw = tabHost.getTabWidget();
                // The listener is registered before the tabs are added, so tab changes made while
                // building the row below also reach onThreadTabChanged. After reporting the tab
                // id, the listener restyles every indicator to mark the current tab.
                tabHost.setOnTabChangedListener(new OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        onThreadTabChanged.tabChanged(tabId);

                        TabWidget tw = tabHost.getTabWidget();
                        for (int i = 0; i < tw.getChildCount(); i++) {
                            RelativeLayout rl = (RelativeLayout) tw
                                    .getChildAt(i);

                            // Expects each tab indicator to be a RelativeLayout whose second child
                            // is the label TextView; another indicator layout would fail these
                            // casts.
                            TextView tv = (TextView) rl.getChildAt(1);
                            tv.setTextSize(15);
                            tv.setTypeface(null, Typeface.BOLD);
                            tv.setPadding(0, 0, 0, 6);
                            if (i == tabHost.getCurrentTab()) {
                                rl.setBackgroundColor(mainApp.getResources()
                                        .getColor(
                                                R.color.tabSelectedBackgroundColor));
                                tv.setTextColor(mainApp.getResources().getColor(
                                        R.color.tabSelectedTextColor));
                            } else {
                                rl.setBackgroundColor(mainApp.getResources()
                                        .getColor(
                                                R.color.tabUnselectedBackgroundColor));
                                tv.setTextColor(mainApp.getResources().getColor(
                                        R.color.tabUnselectedTextColor));
                            }
                        }
                    }
                });

                // The threads tab is always first at index 0. Stickies and announcements are
                // appended only when enabled, so each one's index is the child count right after
                // it is added.
                int currentTab = 0;

                tabHost.addTab(holder.tabHost.newTabSpec("threads")
                        .setIndicator(mainApp.getString(R.string.Threads))
                        .setContent(R.id.hidden));
                if (tab.sticky) {
                    tabHost.addTab(holder.tabHost
                            .newTabSpec("stickies")
                            .setIndicator(mainApp.getString(R.string.stickies))
                            .setContent(R.id.hidden));
                    // whichTab 1 selects stickies and 2 selects announcements, and each is
                    // honoured only if that tab exists. Example: no stickies, announcements on and
                    // whichTab 2 give tabs threads and announcements, so currentTab = 2 - 1 = 1.
                    if (tab.whichTab == 1) {
                        currentTab = tw.getChildCount() - 1;
                    }
                }
                if (tab.announcement) {
                    tabHost.addTab(holder.tabHost
                            .newTabSpec("announcements")
                            .setIndicator(
                                    mainApp.getString(R.string.announcements))
                            .setContent(R.id.hidden));
                    if (tab.whichTab == 2) {
                        currentTab = tw.getChildCount() - 1;
                    }
                }

                // Styles the tabs once at build time against whatever tab is current while they
                // are added. setCurrentTab below then moves the selection, and the listener above
                // restyles when it changes.
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    RelativeLayout rl = (RelativeLayout) tw.getChildAt(i);

                    TextView tv = (TextView) rl.getChildAt(1);
                    tv.setTextSize(15);
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setPadding(0, 0, 0, 6);
                    if (i == tabHost.getCurrentTab()) {
                        rl.setBackgroundColor(mainApp.getResources().getColor(
                                R.color.tabSelectedBackgroundColor));
                        tv.setTextColor(mainApp.getResources().getColor(
                                R.color.tabSelectedTextColor));
                    } else {
                        rl.setBackgroundColor(mainApp.getResources().getColor(
                                R.color.tabUnselectedBackgroundColor));
                        tv.setTextColor(mainApp.getResources().getColor(
                                R.color.tabUnselectedTextColor));
                    }
                    // Each tab is fixed at 40 dp, converted to pixels by the application's getDIP.
                    rl.getLayoutParams().height = mainApp.getDIP(40);
                }
                tabHost.setCurrentTab(currentTab);
                // Marks the item as built; the adapter itself does not read this flag.
                tab.setup = true;
                break;
            case TYPE_WEBAD:
                WebAd ad = (WebAd) getItem(position);
                if (ad.isAdMob) {
                    // AdMob rows request a new ad on every bind, including each time a recycled
                    // row scrolls back into view.
                    holder.adMobAdView.requestFreshAd();
                } else {
                    holder.webAdView.getSettings().setJavaScriptEnabled(true);
                    // The web ad page is found from the forum's base URL plus the ad path.
                    // Example: ad.location 3 loads the base URL followed by
                    // /forumrunner/ad.php?p=3. JavaScript is turned on first so the page can run
                    // its scripts.
                    holder.webAdView.loadUrl(mainApp.getForumData()
                            .get("forumURL")
                            + "/forumrunner/ad.php?p="
                            + ad.location);
                }
                break;
        }
        return convertView;
    }

    /**
     * Forum rows are only appended to listData; their kind is implied by their absence from every
     * position set.
     */
    public void addForum(Forum item) {
        listData.add(item);
        notifyDataSetChanged();
    }

    public void addThread(Thread item) {
        listData.add(item);
        // The new item's position is size - 1, taken after the add. Example: adding to a list of 4
        // records position 4.
        threadSet.add(listData.size() - 1);
        notifyDataSetChanged();
    }

    public void addTextButton(TextButton item) {
        listData.add(item);
        textButtonSet.add(listData.size() - 1);
        notifyDataSetChanged();
    }

    public void addSectionTitle(SectionTitle item) {
        listData.add(item);
        sectionTitleSet.add(listData.size() - 1);
        notifyDataSetChanged();
    }

    public void addStickyAnnouncementTab(StickyAnnouncementTab item) {
        listData.add(item);
        tabSet.add(listData.size() - 1);
        notifyDataSetChanged();
    }

    public void addWebAd(WebAd item) {
        listData.add(item);
        webAdSet.add(listData.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * Dispatches on the item's class; items of any other class are silently ignored.
     */
    public void add(Object item) {
        if (item instanceof Forum) {
            addForum((Forum) item);
        } else if (item instanceof Thread) {
            addThread((Thread) item);
        } else if (item instanceof TextButton) {
            addTextButton((TextButton) item);
        } else if (item instanceof SectionTitle) {
            addSectionTitle((SectionTitle) item);
        } else if (item instanceof StickyAnnouncementTab) {
            addStickyAnnouncementTab((StickyAnnouncementTab) item);
        } else if (item instanceof WebAd) {
            addWebAd((WebAd) item);
        }
    }

    /**
     * The row's kind is read before anything is removed, because getItemViewType looks it up in
     * the sets that are changed next.
     */
    public void remove(int position) {
        switch (getItemViewType(position)) {
            case TYPE_THREAD:
                threadSet.remove(position);
                break;
            case TYPE_TEXTBUTTON:
                textButtonSet.remove(position);
                break;
            case TYPE_SECTIONTITLE:
                sectionTitleSet.remove(position);
                break;
            case TYPE_TAB:
                tabSetup = false;
                tabSet.remove(position);
                break;
            case TYPE_WEBAD:
                webAdSet.remove(position);
                break;
        }
        // After this call every later item sits one index lower, so the sets must be adjusted
        // before the list is next drawn.
        listData.remove(position);
        // Later rows move up one, and so do their positions
        RowPositions.remove(textButtonSet, position);
        // Every set is passed, since rows of any kind may follow the removed position.
        RowPositions.remove(threadSet, position);
        RowPositions.remove(sectionTitleSet, position);
        RowPositions.remove(tabSet, position);
        RowPositions.remove(webAdSet, position);
        notifyDataSetChanged();
    }

    /**
     * Does nothing on an empty list. Removing from the end means no later rows exist, so nothing
     * has to shift.
     */
    public void removeLast() {
        if (listData.size() > 0) {
            int count = listData.size() - 1;
            remove(count);
        }
    }

    /**
     * Empties the list one row at a time from the end, so notifyDataSetChanged runs once per row
     * removed.
     */
    public void removeAll() {
        while (listData.size() > 0) {
            removeLast();
        }
    }
}
