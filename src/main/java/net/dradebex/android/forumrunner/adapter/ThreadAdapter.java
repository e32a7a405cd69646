/*
 * Backs a thread's list view with one mixed list of rows: posts, section titles, pagers, web or
 * AdMob ads, and link rows. Every row sits in listData in display order, and each non-post kind
 * also has its position recorded in a sorted set, so a position found in no set is a post. getView
 * reads those sets to pick a layout, builds or reuses a ViewHolder, and then fills it from the row
 * object. The add methods append rows, and remove keeps the position sets in step with listData.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ProfileActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.data.LinkRow;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.PostParser;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class ThreadAdapter extends BaseAdapter {
	/**
	 * Static and overwritten by every constructor call, so all adapters share the application
	 * object of the most recent one.
	 */
	private static volatile ForumRunnerApplication mainApp;
	/**
	 * Taken from the constructor's context by a cast, so the adapter can only be built with a
	 * ThreadViewActivity.
	 */
	private ThreadViewActivity activity;

	private LayoutInflater mInflater;
	/**
	 * Holds every row in display order. A row's index here is its list position and the key kept
	 * in the type sets below.
	 */
	private ArrayList<Object> listData = new ArrayList<Object>();
	/**
	 * Passed to each PostParser while post bodies are converted, so every post rendered by this
	 * adapter adds to this one list.
	 */
	public ArrayList<HashMap<String, String>> frImages = new ArrayList<HashMap<String, String>>();
	/**
	 * Holds the positions of section title rows as boxed Integers, because the add methods box
	 * listData.size() - 1.
	 */
	private TreeSet<Number> sectionTitleSet = new TreeSet<Number>();
	private TreeSet<Number> pagerSet = new TreeSet<Number>();
	private TreeSet<Number> webAdSet = new TreeSet<Number>();
	private TreeSet<Number> linkRowSet = new TreeSet<Number>();
	private ImageLoader imageLoader;
	/**
	 * Set from outside the adapter and read only when a pager row is bound. It is 1-based, since
	 * page 1 dims the first and previous buttons.
	 */
	public int currentPage;
	public int numPages;
	
	/**
	 * Row kinds double as Android view type ids, so they must run from 0 up to getViewTypeCount()
	 * - 1 with no gaps.
	 */
	public static final int TYPE_POST = 0;
	public static final int TYPE_SECTIONTITLE = 1;
	public static final int TYPE_PAGER = 2;
	public static final int TYPE_WEBAD = 3;
	public static final int TYPE_LINKROW = 4;
	private static final int TYPE_MAX_COUNT = TYPE_LINKROW + 1;
	
	/**
	 * Caches a row's child views in the row's tag. Each row kind fills only its own fields and
	 * leaves the rest null.
	 */
	public static class ViewHolder {
		public ImageView postAvatar;
		public TextView postUsername;
		public TextView postDate;
		public TextView postUserTitle;
		public TextView postNumPosts;
		public TextView postLikeText;
		public LinearLayout headerLayout;
		public ImageView pagerFirstPage;
		public ImageView pagerPrevPage;
		public ImageView pagerNextPage;
		public ImageView pagerLastPage;
		public TextView pagerTopText;
		public TextView pagerBottomText;
		public Button pagerButton;
		public TextView sectionTitleText;
		public WebView webAdView;
		public TextView linkText;
		public AdView adMobAdView;
		public LinearLayout postTextLayout;
		/**
		 * Position of the post this row was last bound to. The header click listener reads it at
		 * click time, so a recycled row opens the post it now shows.
		 */
		public int row;
	}
	
	/**
	 * Holds the schema in a nested class so it is built on first use and then shared by every
	 * Parser this adapter creates.
	 */
	private static class HtmlParser {
		private static final HTMLSchema schema = new HTMLSchema();
	}
	
	public ThreadAdapter(final Context context) {
		super();
		mainApp = (ForumRunnerApplication) context.getApplicationContext();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		imageLoader = new ImageLoader();
		activity = (ThreadViewActivity) context;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Checks the sets in a fixed order. A position in none of them is a post, so posts need no
		// set of their own.
		return sectionTitleSet.contains(position) ? TYPE_SECTIONTITLE : pagerSet.contains(position) ? TYPE_PAGER : webAdSet.contains(position) ? TYPE_WEBAD : linkRowSet.contains(position) ? TYPE_LINKROW : TYPE_POST;
	}
	
	@Override
	public int getViewTypeCount() {
		// Five kinds: post, section title, pager, web ad and link row.
		return TYPE_MAX_COUNT;
	}

	public int getCount() {
		return listData.size();
	}
	
	/**
	 * Posts are counted by subtraction. For example, 10 rows holding 2 pagers, 1 section title and
	 * no ads or link rows give 10 - 1 - 2 - 0 - 0 = 7 posts.
	 */
	public int getCountType(int type) {
		switch (type) {
			case TYPE_POST:
				return listData.size() - sectionTitleSet.size() - pagerSet.size() - webAdSet.size() - linkRowSet.size();
			case TYPE_SECTIONTITLE:
				return sectionTitleSet.size();
			case TYPE_PAGER:
				return pagerSet.size();
			case TYPE_WEBAD:
				return webAdSet.size();
			case TYPE_LINKROW:
				return linkRowSet.size();
			default: 
				// Unknown type ids count as zero.
				return 0;
		}
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	public long getItemId(int position) {
		// The id is only the position, so ids change for every row after a removal.
		return position;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Needed because isEnabled turns some rows off. Android skips isEnabled when this returns
		// true.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Pager and section title rows cannot be selected or clicked as list items. Posts, ads and
		// link rows can.
		return getItemViewType(position) != TYPE_PAGER && getItemViewType(position) != TYPE_SECTIONTITLE;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);

		// A recycled ad row of the other kind (AdMob or web) is not reused
		if (type == TYPE_WEBAD && convertView != null && ((WebAd) getItem(position)).isAdMob != (convertView instanceof AdView)) {
			convertView = null;
		}
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
				case TYPE_POST:
					convertView = mInflater.inflate(R.layout.postrow, parent, false);
					holder.postAvatar = (ImageView) convertView.findViewById(R.id.postavatar);
					holder.postUsername = (TextView) convertView.findViewById(R.id.postusername);
					holder.postDate = (TextView) convertView.findViewById(R.id.postdate);
					holder.postUserTitle = (TextView) convertView.findViewById(R.id.postusertitle);
					holder.postNumPosts = (TextView) convertView.findViewById(R.id.postnumposts);
					holder.postTextLayout = (LinearLayout)convertView.findViewById(R.id.posttext);
					holder.postLikeText = (TextView) convertView.findViewById(R.id.liketext);
					holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.headerbar);
					// Captured so the listener reads the holder's current row at click time
					// instead of a position fixed when the view was built.
					final ViewHolder rowHolder = holder;
					holder.headerLayout.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							LinearLayout header = (LinearLayout) v;
							Post p = (Post)getItem(rowHolder.row);
							// Opens the context menu on the whole row, which is the header's
							// parent, then repaints the header from the post's postSelected flag
							// as it stands once the menu call returns.
							activity.openContextMenu((View) header.getParent());
							v.setBackgroundResource(p.postSelected ? R.color.threadViewPostHeaderSelectedBackgroundColor : R.color.threadViewPostHeaderBackgroundColor);
						}
						
					});
					break;
				case TYPE_SECTIONTITLE:
					convertView = mInflater.inflate(R.layout.sectiontitlerow, parent, false);
					// Applies the forum's header color only when one is set. Otherwise the
					// layout's own background stays.
					if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
						convertView.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
					}
					holder.sectionTitleText = (TextView) convertView.findViewById(R.id.sectiontitle);
					break;
				case TYPE_PAGER:
					// Pager actions: 0 first, 1 previous, 2 next, 3 last, 4 page picker
					convertView = mInflater.inflate(R.layout.pager, parent, false);
					holder.pagerFirstPage = (ImageView) convertView
							.findViewById(R.id.pager_firstpage);
					// The listener casts the view's context to ThreadViewActivity, which holds
					// because the inflater comes from that activity.
					holder.pagerFirstPage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((ThreadViewActivity) v.getContext())
									.onPagerClicked(0);
						}
					});
					holder.pagerPrevPage = (ImageView) convertView
							.findViewById(R.id.pager_prevpage);
					holder.pagerPrevPage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((ThreadViewActivity) v.getContext())
									.onPagerClicked(1);
						}
					});
					holder.pagerNextPage = (ImageView) convertView
							.findViewById(R.id.pager_nextpage);
					holder.pagerNextPage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((ThreadViewActivity) v.getContext())
									.onPagerClicked(2);
						}
					});
					holder.pagerLastPage = (ImageView) convertView
							.findViewById(R.id.pager_lastpage);
					holder.pagerLastPage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((ThreadViewActivity) v.getContext())
									.onPagerClicked(3);
						}
					});
					holder.pagerTopText = (TextView) convertView
							.findViewById(R.id.pager_texttop);
					holder.pagerBottomText = (TextView) convertView
							.findViewById(R.id.pager_textbottom);
					holder.pagerButton = (Button) convertView.findViewById(R.id.pager_page);
					holder.pagerButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((ThreadViewActivity) v.getContext())
									.onPagerClicked(4);
						}
					});
					break;
				case TYPE_WEBAD:
					// The ad kind is chosen when the view is built. The recycling check above
					// makes sure a reused view has the same kind.
					WebAd webAd = (WebAd) getItem(position);
					if (webAd.isAdMob) {
						convertView = mInflater.inflate(R.layout.admobadrow, parent, false);
						holder.adMobAdView = (AdView) convertView;
					}
					else {
						convertView = mInflater.inflate(R.layout.webadrow, parent, false);
						holder.webAdView = (WebView) convertView;
					}
					break;
				case TYPE_LINKROW:
					convertView = mInflater.inflate(R.layout.linkrow, parent, false);
					holder.linkText = (TextView) convertView.findViewById(R.id.linktext);
					break;
			}
			// Every freshly built row stores its holder, so a recycled view always carries one.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		switch (type) {
			case TYPE_POST:
				Post post = (Post) getItem(position);
				// Selection lives in the activity by post ID. Copying it onto the post here keeps
				// the header color right after recycling.
				post.postSelected = activity.selectedRows.contains(post.postID);
				holder.row = position;
				if (post.postAvatar != null) {
					// If the avatar URL cannot be parsed, the exception is printed and the image
					// is still bound with a null cookie string.
					String cookieString = null;
					try {
						cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(post.postAvatar));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					// Errors are covered twice: an immediate ERROR result sets the placeholder
					// here, and a later load failure sets it in the callback.
					if (imageLoader.bind(holder.postAvatar, post.postAvatar, new ImageLoader.Callback() {
						public void onImageLoaded(ImageView imageView, String url) {
						}

						public void onImageError(ImageView imageView, String url,
								Throwable error) {
							imageView.setImageResource(R.drawable.noavatar);
						}

					}, cookieString) == ImageLoader.BindResult.ERROR) {
						holder.postAvatar.setImageResource(R.drawable.noavatar);
					}
				} else {
					holder.postAvatar.setImageResource(R.drawable.noavatar);
				}
				
				// Reset on each bind so the listener opens the profile of the post now shown,
				// passing its user ID as the "userID" extra.
				holder.postAvatar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ThreadViewActivity threadView = ((ThreadViewActivity) v.getContext());
						Intent i = new Intent(threadView, ProfileActivity.class);
						i.putExtra("userID", post.postUserID);
						threadView.startActivity(i);
					}
				});
				
				if (post.postUsername != null) {
					holder.postUsername.setText(post.postUsername);
					// Only whether the branding option is present matters, not its value. A
					// recycled row that was once made bold is not set back to normal here.
					if (Branding.options.get("FR_COLOR_THREADVIEW_USERNAME_BOLD") != null) {
						holder.postUsername.setTypeface(null, Typeface.BOLD);
					}
				} else {
					// Blank strings clear text left from the post this recycled row showed before.
					// The same holds for the date, title and post count below.
					holder.postUsername.setText("");
				}
				
				if (post.postDate != null) {
					holder.postDate.setText(post.postDate);
				} else {
					holder.postDate.setText("");
				}
				
				if (post.postUserTitle != null) {
					holder.postUserTitle.setText(post.postUserTitle);
				} else {
					holder.postUserTitle.setText("");
				}
				
				if (post.postNumPosts != null) {
					// The post count is put into the numposts resource string through
					// MessageFormat.
					holder.postNumPosts.setText(MessageFormat.format(mainApp.getString(R.string.numposts), post.postNumPosts));
				} else {
					holder.postNumPosts.setText("");
				}
				
				holder.headerLayout.setBackgroundResource(post.postSelected ? R.color.threadViewPostHeaderSelectedBackgroundColor : R.color.threadViewPostHeaderBackgroundColor);
				
				if (post.postText != null) {
					// A recycled layout still holds the views of its previous post, so they are
					// cleared before the new ones are added.
					holder.postTextLayout.removeAllViews();
					
					// A new Parser is made on every bind, and only its schema is shared.
					Parser parser = new Parser();
					try {
						parser.setProperty(Parser.schemaProperty, HtmlParser.schema);
					} catch (SAXNotRecognizedException e) {
						// Setting the schema property is not expected to fail, so a failure
						// becomes an unchecked exception instead of being handled.
						throw new RuntimeException(e);
					} catch (SAXNotSupportedException e) {
						 throw new RuntimeException(e);
					}
					
					PostParser converter = new PostParser(mainApp, parser, imageLoader, frImages); 
					converter.convert(post, holder.postTextLayout);
				}
				
				if (post.likesText != null) {
					holder.postLikeText.setVisibility(View.VISIBLE);
					// strip HTML tags from the likes text
					holder.postLikeText.setText(post.likesText.replaceAll("<[a-zA-Z\\/][^>]*>", ""));
				}
				else {
					holder.postLikeText.setVisibility(View.GONE);
				}
				break;
				
			case TYPE_SECTIONTITLE:
				SectionTitle sectionTitle = (SectionTitle) getItem(position);
				if (sectionTitle.title != null) {
					holder.sectionTitleText.setVisibility(View.VISIBLE);
					holder.sectionTitleText.setText(sectionTitle.title);
				}
				else {
					holder.sectionTitleText.setVisibility(View.GONE);
				}
				break;
			
			case TYPE_PAGER: 
				Pager pager = (Pager) getItem(position);
				// On page 1 the first and previous buttons show their off images. When there is
				// one page of one, all four are off.
				if (currentPage == 1) {
					holder.pagerFirstPage
							.setImageResource(R.drawable.pager_firstpageoff);
					holder.pagerPrevPage
							.setImageResource(R.drawable.pager_prevpageoff);
				} else {
					holder.pagerFirstPage.setImageResource(R.drawable.pager_firstpage);
					holder.pagerPrevPage.setImageResource(R.drawable.pager_prevpage);
				}

				if (currentPage == numPages) {
					holder.pagerNextPage
							.setImageResource(R.drawable.pager_nextpageoff);
					holder.pagerLastPage
							.setImageResource(R.drawable.pager_lastpageoff);
				} else {
					holder.pagerNextPage.setImageResource(R.drawable.pager_nextpage);
					holder.pagerLastPage.setImageResource(R.drawable.pager_lastpage);
				}
				
				// Builds the "you are on page" text from the youareonpage resource, for example
				// with currentPage 2 and numPages 5.
				String text = MessageFormat.format(mainApp.getString(R.string.youareonpage), currentPage, numPages);
				String backgroundColor = DataManager.getInstance(mainApp).getHeaderColor();
				// Either the top or the bottom caption is shown, never both, so each pager row's
				// textTop decides where the page text goes.
				if (pager.textTop) {
					if (backgroundColor != null) {
						holder.pagerTopText.setBackgroundColor(Color.parseColor(backgroundColor));
					}
					holder.pagerTopText.setVisibility(View.VISIBLE);
					holder.pagerTopText.setText(text);
					holder.pagerBottomText.setVisibility(View.GONE);
				} else {
					if (backgroundColor != null) {
						holder.pagerBottomText.setBackgroundColor(Color.parseColor(backgroundColor));
					}
					holder.pagerTopText.setVisibility(View.GONE);
					holder.pagerBottomText.setText(text);
					holder.pagerBottomText.setVisibility(View.VISIBLE);
				}
				break;
				
			case TYPE_WEBAD:
				WebAd webAd = (WebAd) getItem(position);
				if (webAd.isAdMob) {
					// Asks for a new AdMob ad every time the row is bound, including on recycling.
					holder.adMobAdView.requestFreshAd();
				}
				else {
					// The ad page is loaded with JavaScript on, from the forum's base URL plus the
					// ad script, and webAd.location is passed as the p parameter.
					holder.webAdView.getSettings().setJavaScriptEnabled(true);
					holder.webAdView.loadUrl(mainApp.getForumData().get("forumURL")
					   		+ "/forumrunner/ad.php?p=" + webAd.location);
				}
				break;
				
			case TYPE_LINKROW:
				// The text is always the viewpoll string. Fields of the LinkRow item are not read.
				holder.linkText.setText(mainApp.getString(R.string.viewpoll));
				
		}
		
		return convertView;
	}

	public void addPost(Post item) {
		// Posts need no set entry, since a position found in no set is a post.
		listData.add(item);
		notifyDataSetChanged();
	}
	
	public void addSectionTitle(SectionTitle item) {
		listData.add(item);
		// The new row's position is the last index, found after the append.
		sectionTitleSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}
	
	public void addPager(Pager item) {
		listData.add(item);
		pagerSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}
	
	public void addWebAd(WebAd item) {
		listData.add(item);
		webAdSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}
	
	public void addLinkRow(LinkRow item) {
		listData.add(item);
		linkRowSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}
	
	/**
	 * Sends each row to its typed add method. An object of any other class is ignored without
	 * notice.
	 */
	public void add(Object item) {
		if (item instanceof Post) {
			addPost((Post) item);
		}
		else if (item instanceof SectionTitle) {
			addSectionTitle((SectionTitle) item);
		}
		else if (item instanceof Pager) {
			addPager((Pager) item);
		}
		else if (item instanceof WebAd) {
			addWebAd((WebAd) item);
		}
		else if (item instanceof LinkRow) {
			addLinkRow((LinkRow) item);
		}
	}
	
	public void remove(int position) {
		switch (getItemViewType(position)) {
			case TYPE_SECTIONTITLE:
				// Takes the removed position out of its own set before the list entry is removed.
				sectionTitleSet.remove(position);
				break;
			
			case TYPE_PAGER:
				pagerSet.remove(position);
				break;
				
			case TYPE_WEBAD:
				webAdSet.remove(position);
				break;

			case TYPE_LINKROW:
				linkRowSet.remove(position);
				break;
		}
		listData.remove(position);
		// Later rows move up one, and so do their positions
		RowPositions.remove(sectionTitleSet, position);
		RowPositions.remove(pagerSet, position);
		RowPositions.remove(webAdSet, position);
		RowPositions.remove(linkRowSet, position);
		notifyDataSetChanged();
	}
	
	/**
	 * Does nothing on an empty list.
	 */
	public void removeLast() {
		if (listData.size() > 0) {
			int last = listData.size() - 1;
			remove(last);
		}
	}
	
	/**
	 * Empties the list one row at a time from the end, so each step calls remove and
	 * notifyDataSetChanged.
	 */
	public void removeAll() {
		while (listData.size() > 0) {
			removeLast();
		}
	}
	
}
