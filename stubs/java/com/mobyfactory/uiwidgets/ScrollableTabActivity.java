/*
 * Stand-in for the ScrollableTabActivity widget library, which no package registry serves: a small
 * working replacement with only the members the app calls. An ActivityGroup with a scrollable row
 * of tab buttons over a content area; the current tab's activity runs through
 * getLocalActivityManager(), so getCurrentActivity() returns it.
 */
package com.mobyfactory.uiwidgets;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ScrollableTabActivity extends ActivityGroup {
    public static abstract class SliderBarActivityDelegate {
        protected abstract void onTabChanged(int tabIndex);
    }

    private static class Tab {
        String title;
        int iconId;
        Intent intent;
    }

    private final ArrayList<Tab> tabs = new ArrayList<Tab>();
    private final ArrayList<Button> buttons = new ArrayList<Button>();
    private LinearLayout tabBar;
    private FrameLayout content;
    private SliderBarActivityDelegate delegate;
    private int currentTab = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        tabBar = new LinearLayout(this);
        scroller.addView(tabBar);
        root.addView(scroller);
        setContentView(root);
    }

    public void setDelegate(SliderBarActivityDelegate delegate) {
        this.delegate = delegate;
    }

    public void addTab(String title, int iconId, int unused, int highlightShade, Intent intent) {
        Tab tab = new Tab();
        tab.title = title;
        tab.iconId = iconId;
        tab.intent = intent;
        tabs.add(tab);
    }

    public void removeAllTabs() {
        tabs.clear();
        buttons.clear();
        tabBar.removeAllViews();
        content.removeAllViews();
        getLocalActivityManager().removeAllActivities();
        currentTab = -1;
    }

    public void commit(boolean keepCurrentTab) {
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            Button button = new Button(this);
            button.setText(tabs.get(i).title);
            button.setCompoundDrawablesWithIntrinsicBounds(0, tabs.get(i).iconId, 0, 0);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setCurrentTab(index);
                }
            });
            buttons.add(button);
            tabBar.addView(button);
        }
        if (!tabs.isEmpty()) {
            setCurrentTab(keepCurrentTab && currentTab >= 0 && currentTab < tabs.size() ? currentTab : 0);
        }
    }

    public void setCurrentTab(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        currentTab = index;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setBackgroundColor(i == index ? Color.WHITE : Color.DKGRAY);
            buttons.get(i).setTextColor(i == index ? Color.BLACK : Color.WHITE);
        }
        View view = getLocalActivityManager().startActivity("tab" + index, tabs.get(index).intent).getDecorView();
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        if (delegate != null) {
            delegate.onTabChanged(index);
        }
    }
}
