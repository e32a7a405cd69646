package net.dradebex.android.forumrunner.shadows;

import android.widget.TabHost;
import android.widget.TabWidget;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's ShadowTabHost looks its TabWidget up in the activity's content, so a TabHost in a
 * list row that is not attached yet has none. The framework finds it among the TabHost's own children.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowTabHost {
  @RealObject private TabHost realTabHost;

  @Implementation
  @Override
  protected TabWidget getTabWidget() {
    return (TabWidget) realTabHost.findViewById(android.R.id.tabs);
  }
}
