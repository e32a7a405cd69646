/*
 * Feeds a ListView with a mixed list of forums, threads, text buttons, section titles and pagers,
 * each drawn with its own row layout. The add methods store each object in one ordered list and
 * record its position in a set for its type. getItemViewType reads those sets, and any position
 * found in none of them counts as a forum. getView inflates a layout once per recycled row, caches
 * its child views in a ViewHolder kept as the row's tag, then fills them from the item at that
 * position. Pager rows read the public currentPage and numPages fields, so callers set these
 * before the list redraws. Clicks on pager and text-button rows go to the activity that owns the
 * row's context.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.activity.SubscribedActivity;
import net.dradebex.android.forumrunner.data.Forum;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.utils.DataManager;

public class SubscribedAdapter extends BaseAdapter {
	
	/**
	 * View type codes run from 0 to 4, so each stays below getViewTypeCount, as ListView's
	 * recycler requires of every value getItemViewType returns.
	 */
	public static final int TYPE_FORUM = 0;
	public static final int TYPE_THREAD = 1;
	public static final int TYPE_TEXTBUTTON = 2;
	public static final int TYPE_SECTIONTITLE = 3;
	public static final int TYPE_PAGER = 4;
	
	/**
	 * Five, one more than the highest code; ListView keeps a separate pool of recycled rows for
	 * each type.
	 */
	private static final int TYPE_MAX_COUNT =
			TYPE_PAGER+1;
	
	/**
	 * Static, so every adapter shares it and each new instance's constructor overwrites it;
	 * getView uses it for strings, resources, the header colour and the cookie store.
	 */
	private static volatile ForumRunnerApplication mainApp;
	
	private ArrayList<Object> listData = new ArrayList<Object>();
	/**
	 * Positions in listData of the rows of each non-forum type; forums have no set of their own
	 * and are found by elimination.
	 */
	private TreeSet<Number> textButtonSet = new TreeSet<Number>();
	private TreeSet<Number> threadSet = new TreeSet<Number>();
	private TreeSet<Number> sectionTitleSet = new TreeSet<Number>();
	private TreeSet<Number> pagerSet = new TreeSet<Number>();
	private LayoutInflater inflater;
	private ImageLoader imageLoader = new ImageLoader();
	/**
	 * Read only when a pager row is bound: a value of 1 greys out the first and previous arrows,
	 * and a value equal to numPages greys out next and last.
	 */
	public int currentPage;
	public int numPages;
	
	public SubscribedAdapter(Context c) {
        mainApp = (ForumRunnerApplication) c.getApplicationContext();
        inflater = (LayoutInflater) c.getSystemService
        	      (Context.LAYOUT_INFLATER_SERVICE);
    }
	
	@Override
	public int getItemViewType(int position) {
		// Checks thread first, then text button, section title and pager; a position in no set,
		// including an out-of-range one, yields TYPE_FORUM.
		return threadSet.contains(position) ? TYPE_THREAD :
			textButtonSet.contains(position) ? TYPE_TEXTBUTTON :
			sectionTitleSet.contains(position) ? TYPE_SECTIONTITLE :
			pagerSet.contains(position) ? TYPE_PAGER :
			TYPE_FORUM;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	public int getCount() {
        return listData.size();
    }
	
	/**
	 * Forum rows are counted by subtraction, since they are the only type without a set: with 10
	 * rows, 6 threads, 1 section title and 2 pagers, TYPE_FORUM gives 10-0-6-1-2 = 1. An unknown
	 * type code gives 0.
	 */
	public int getCountType(int type) {
		int ret;
		
		switch(type) {
		case TYPE_FORUM:
			ret = listData.size()-textButtonSet.size()-threadSet.size()-sectionTitleSet.size()-pagerSet.size();
			break;
			
		case TYPE_THREAD:
			ret = threadSet.size();
			break;
			
		case TYPE_TEXTBUTTON:
			ret = textButtonSet.size();
			break;
			
		case TYPE_SECTIONTITLE:
			ret = sectionTitleSet.size();
			break;
			
		case TYPE_PAGER:
			ret = pagerSet.size();
			break;
			
		default:
			ret = 0;
		}
		
		return ret;
	}

    public Object getItem(int position) {
        return listData.get(position);
    }
    
    /**
     * Scans in list order and returns the first matching title, or null when there is none or the
     * list is empty.
     */
    public SectionTitle getThreadSectionTitle() {
    	for (Object i : listData) {
    		if (!(i instanceof SectionTitle)) {
    			continue;
    		}
    		
    		SectionTitle s = (SectionTitle)i;
    		
    		// type 1 marks the section title above the thread list
    		if (s.type == 1) {
    			return s;
    		}
    	}
    	
    	return null;
    }

    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
    	// False makes ListView ask isEnabled for each row rather than treating every row as
    	// clickable.
    	return false;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	// Section titles are the only rows that cannot be selected or clicked.
    	return (getItemViewType(position) != TYPE_SECTIONTITLE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	int type = getItemViewType(position);
    	ViewHolder holder;
    	
        // ListView only hands back a recycled view from the pool for the same type, so a reused
        // row's tag already holds a ViewHolder with that type's fields filled in.
        if (convertView == null) {
        	holder = new ViewHolder();
        	
        	switch (type) {
        	case TYPE_FORUM:
        		convertView = inflater.inflate(R.layout.forumrow, parent, false);
        		holder.forumName = (TextView)convertView.findViewById(R.id.forumname);
        		holder.forumIcon = (ImageView)convertView.findViewById(R.id.forumicon);
        		break;
        		
        	case TYPE_TEXTBUTTON:
        		convertView = inflater.inflate(R.layout.textbutton, parent, false);
        		holder.textButton = (Button)convertView.findViewById(R.id.button);
        		holder.textButtonLine1 = (TextView)convertView.findViewById(R.id.line1);
        		holder.textButtonLine2 = (TextView)convertView.findViewById(R.id.line2);
        		break;
        		
        	case TYPE_SECTIONTITLE:
        		convertView = inflater.inflate(R.layout.sectiontitlerow, parent, false);
        		
        		// The header colour is applied only when the row is inflated; recycled title rows
        		// keep the colour they were created with.
        		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
        			convertView.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
        		}
        		
        		holder.sectionTitleText = (TextView)convertView.findViewById(R.id.sectiontitle);
        		break;
        		
        	case TYPE_PAGER:
        		convertView = inflater.inflate(R.layout.pager, parent, false);
        		holder.pagerFirstPage = (ImageView)convertView.findViewById(R.id.pager_firstpage);
        		// These listeners are attached once, at inflation. Each casts the row's context to
        		// SubscribedActivity and passes a code: 0 first page, 1 previous, 2 next, 3 last,
        		// 4 the page button.
        		holder.pagerFirstPage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((SubscribedActivity)v.getContext()).onPagerClicked(0);
					}
				});
        		holder.pagerPrevPage = (ImageView)convertView.findViewById(R.id.pager_prevpage);
        		holder.pagerPrevPage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((SubscribedActivity)v.getContext()).onPagerClicked(1);
					}
				});
        		holder.pagerNextPage = (ImageView)convertView.findViewById(R.id.pager_nextpage);
        		holder.pagerNextPage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((SubscribedActivity)v.getContext()).onPagerClicked(2);
					}
				});
        		holder.pagerLastPage = (ImageView)convertView.findViewById(R.id.pager_lastpage);
        		holder.pagerLastPage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((SubscribedActivity)v.getContext()).onPagerClicked(3);
					}
				});
        		holder.pagerTopText = (TextView)convertView.findViewById(R.id.pager_texttop);
        		holder.pagerBottomText = (TextView)convertView.findViewById(R.id.pager_textbottom);
        		holder.pagerButton = (Button)convertView.findViewById(R.id.pager_page);
        		holder.pagerButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((SubscribedActivity)v.getContext()).onPagerClicked(4);
					}
				});
        		break;
        		
        	case TYPE_THREAD:
        		convertView = inflater.inflate(R.layout.threadrow, parent, false);
        		holder.threadAvatar = (ImageView)convertView.findViewById(R.id.threadavatar);
        		holder.threadExtraImages[0] = (ImageView)convertView.findViewById(R.id.extraimage1);
        		holder.threadExtraImages[1] = (ImageView)convertView.findViewById(R.id.extraimage2);
        		holder.threadExtraImages[2] = (ImageView)convertView.findViewById(R.id.extraimage3);
        		holder.threadPoster = (TextView)convertView.findViewById(R.id.threadposter);
        		holder.threadDate = (TextView)convertView.findViewById(R.id.threaddate);
        		holder.threadTitle = (TextView)convertView.findViewById(R.id.threadtitle);
        		holder.threadSummary = (TextView)convertView.findViewById(R.id.threadsummary);
        		holder.threadPosts = (TextView)convertView.findViewById(R.id.threadposts);
        		break;
        	}

            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
        
        // Binding runs for new and recycled rows alike. That is why visibility, images and
        // typefaces are set on both sides of each condition: otherwise a reused row would keep the
        // previous item's state.
        switch(type) {
        case TYPE_FORUM:
        	Forum forum = (Forum)getItem(position);
        	
        	// A null name leaves whatever text the row last showed.
        	if (forum.forumName != null) {
        		holder.forumName.setText(forum.forumName);
        	}
        	
        	// Forums that carry a URL get the link icon; every other forum gets the plain forum
        	// icon.
        	if (forum.forumURL != null) {
        		holder.forumIcon.setImageResource(R.drawable.linkicon);
        	} else {
        		holder.forumIcon.setImageResource(R.drawable.forumicon);
        	}
        	
        	break;
        
        case TYPE_TEXTBUTTON:
        	TextButton tb = (TextButton)getItem(position);
        	
        	if (tb.buttonText != null) {
        		holder.textButton.setVisibility(View.VISIBLE);
        		holder.textButton.setText(tb.buttonText);
        		// A fresh listener is attached on each bind; it requires the row's context to be a
        		// ForumBrowserActivity.
        		holder.textButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ForumBrowserActivity browser = (ForumBrowserActivity)v.getContext();
						browser.onLoadMoreSelected();
					}
				});
        	} else {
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
        	SectionTitle sectionTitle = (SectionTitle)getItem(position);
        	
        	if (sectionTitle.title != null) {
        		holder.sectionTitleText.setVisibility(View.VISIBLE);
        		holder.sectionTitleText.setText(sectionTitle.title);
        	} else {
        		holder.sectionTitleText.setVisibility(View.GONE);
        	}
        	break;
        	
        case TYPE_PAGER:
        	Pager pager = (Pager)getItem(position);
        	
        	// Example: with currentPage 1 and numPages 1, both conditions hold and all four arrows
        	// show their "off" images.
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
        	
        	// currentPage and numPages fill the first and second arguments of the youareonpage
        	// format string.
        	String text = MessageFormat.format(mainApp.getString(R.string.youareonpage), currentPage, numPages);
        	
        	String backgroundColor = DataManager.getInstance(mainApp).getHeaderColor();
        	
        	// textTop picks which of the two text views shows the page text; the other is hidden.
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
        	
        case TYPE_THREAD:
        	net.dradebex.android.forumrunner.data.Thread thread = (net.dradebex.android.forumrunner.data.Thread)getItem(position);
        	
        	// Badge icons fill the three slots in a fixed order: announcement, attachment, poll.
        	// For a thread with attachments and a poll, slot 0 shows the paperclip, slot 1 the
        	// poll, and slot 2 is hidden.
        	ArrayList<Number> images = new ArrayList<Number>();
        	
        	if (thread.isAnnouncement) {
        		images.add(R.drawable.announcement);
        	}
        	
        	if (thread.hasAttachments) {
        		images.add(R.drawable.paperclip);
        	}
        	
        	if (thread.hasPoll) {
        		images.add(R.drawable.poll);
        	}
        	
        	for (int i = 0; i < 3; i++) {
        		if (i < images.size()) {
        			holder.threadExtraImages[i].setImageResource(images.get(i).intValue());
        			holder.threadExtraImages[i].setVisibility(View.VISIBLE);
        		} else {
        			holder.threadExtraImages[i].setVisibility(View.GONE);
        		}
        	}
        	
        	// The posts count sits on a rounded badge. With new posts it uses the header colour if
        	// one is set, and the sectionHeaderBackground resource colour if not; otherwise it is
        	// gray.
        	if (thread.threadPosts != null) {
        		int color = Color.GRAY;
        		int highColor = mainApp.getResources().getColor(R.color.sectionHeaderBackground);
        		
        		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
        			highColor = Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor());
        		}
        		
        		PaintDrawable pd;
        		
        		if (thread.hasNewPosts) {
        			pd = new PaintDrawable(highColor);
        		} else {
        			pd = new PaintDrawable(color);
        		}
        		
        		pd.setCornerRadius(5);
        		
        		LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.threadpostslayout);
        		ll.setBackgroundDrawable(pd);
        		holder.threadPosts.setText(mainApp.parsePost(thread.threadPosts));
        	}
        	
        	if (thread.threadAvatar != null) {
        		// If the avatar URL cannot be parsed, the exception is printed and the image still
        		// loads, with a null cookie string.
        		String cookieString = null;
    			
    			try {
    				cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(thread.threadAvatar));
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			
        		// An ERROR result from bind sets the placeholder at once; onImageError covers a
        		// load that fails later. Successful loads need no extra step.
        		if (imageLoader.bind(holder.threadAvatar, thread.threadAvatar, new ImageLoader.Callback() {
    				@Override
    				public void onImageError(ImageView view, String url,
    						Throwable error) {
    					view.setImageResource(R.drawable.noavatar);
    				}

    				@Override
    				public void onImageLoaded(ImageView view, String url) {
    				}
    			}, cookieString) == ImageLoader.BindResult.ERROR) {
    				holder.threadAvatar.setImageResource(R.drawable.noavatar);
    			}
    		} else {
    			holder.threadAvatar.setImageResource(R.drawable.noavatar);
    		}
        	
        	if (thread.threadPoster != null) {
        		holder.threadPoster.setText(thread.threadPoster);
        	}
        	
        	if (thread.threadDate != null) {
        		holder.threadDate.setText(thread.threadDate);
        	}
        	
        	if (thread.threadTitle != null) {
        		holder.threadTitle.setText(thread.threadTitle);
            	
            	// The typeface is set both ways because a recycled row may still be bold from a
            	// previous thread.
            	if (!thread.hasNewPosts) {
            		holder.threadTitle.setTypeface(Typeface.DEFAULT);
            	} else {
            		holder.threadTitle.setTypeface(Typeface.DEFAULT_BOLD);
            	}
        	}
        	
        	// The summary is hidden when it is null or empty, so a blank line takes no space.
        	if (thread.threadSummary != null && thread.threadSummary.length() > 0) {
        		holder.threadSummary.setVisibility(View.VISIBLE);
        		holder.threadSummary.setText(thread.threadSummary);
        	} else {
        		holder.threadSummary.setVisibility(View.GONE);
        	}
        	break;
        }
        
        return convertView;
    }
    
    /**
     * No set entry is recorded: any position absent from every set is already read as a forum.
     */
    public void addForum(Forum item) {
        listData.add(item);
        notifyDataSetChanged();
    }
    
    public void addThread(net.dradebex.android.forumrunner.data.Thread item) {
        listData.add(item);
        // Right after the add, size()-1 is the index of the new row, so the set holds its exact
        // position.
        threadSet.add(listData.size()-1);
        notifyDataSetChanged();
    }
    
    public void addTextButton(TextButton item) {
        listData.add(item);
        textButtonSet.add(listData.size()-1);
        notifyDataSetChanged();
    }
    
    public void addSectionTitle(SectionTitle item) {
        listData.add(item);
        sectionTitleSet.add(listData.size()-1);
        notifyDataSetChanged();
    }
    
    public void addPager(Pager item) {
        listData.add(item);
        pagerSet.add(listData.size()-1);
        notifyDataSetChanged();
    }
    
    /**
     * Objects of any other class are silently not added.
     */
    public void add(Object item) {
    	if (item instanceof Forum) {
    		addForum((Forum)item);
    	} else if (item instanceof net.dradebex.android.forumrunner.data.Thread) {
    		addThread((net.dradebex.android.forumrunner.data.Thread)item);
    	} else if (item instanceof TextButton) {
    		addTextButton((TextButton)item);
    	} else if (item instanceof SectionTitle) {
    		addSectionTitle((SectionTitle)item);
    	} else if (item instanceof Pager) {
    		addPager((Pager)item);
    	}
    }
    
    public void remove(int position) {
    	// The row's type has to be looked up before listData and the sets change, because
    	// afterwards the position refers to a different row.
    	switch(getItemViewType(position)) {
    	case TYPE_THREAD:
    		threadSet.remove(position);
    		break;
    		
    	case TYPE_TEXTBUTTON:
    		textButtonSet.remove(position);
    		break;
    		
    	case TYPE_SECTIONTITLE:
    		sectionTitleSet.remove(position);
    		break;
    		
    	case TYPE_PAGER:
    		pagerSet.remove(position);
    		break;
    	}
    	
    	listData.remove(position);
    	// Later rows move up one, and so do their positions
    	RowPositions.remove(threadSet, position);
    	RowPositions.remove(textButtonSet, position);
    	RowPositions.remove(sectionTitleSet, position);
    	RowPositions.remove(pagerSet, position);
    	// Observers are notified only after the list and every set agree again.
    	notifyDataSetChanged();
    }
    
    /**
     * Does nothing on an empty list.
     */
    public void removeLast() {
    	if (listData.size() > 0) {
    		int last = listData.size()-1;
    		remove(last);
    	}
    }
    
    public void removeAll() {
    	// Removing from the end means no later rows have to shift. Observers are notified once for
    	// each removed row.
    	while (listData.size() > 0) {
    		removeLast();
    	}
    }
    
    /**
     * Caches the child views of one inflated row. Only the fields for that row's type are filled;
     * the rest stay null.
     */
    public static class ViewHolder {
    	// Forum fields
    	public TextView forumName;
    	public ImageView forumIcon;
    	
    	// Thread fields
    	public ImageView[] threadExtraImages = new ImageView[3];
    	public ImageView threadAvatar;
    	public TextView threadPoster;
    	public TextView threadDate;
    	public TextView threadTitle;
    	public TextView threadSummary;
    	public TextView threadPosts;
    	public ImageView threadIcon;
    	
    	// Text Button fields
    	public Button textButton;
    	public TextView textButtonLine1;
    	public TextView textButtonLine2;
    	
    	// Section Title fields
    	public TextView sectionTitleText;
    	
    	// Pager fields
    	public Button pagerButton;
    	public ImageView pagerFirstPage;
    	public ImageView pagerPrevPage;
    	public ImageView pagerNextPage;
    	public ImageView pagerLastPage;
    	public TextView pagerTopText;
    	public TextView pagerBottomText;
    }
}
