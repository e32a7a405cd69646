package net.dradebex.android.forumrunner.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's ShadowTabHost keeps tab specs without their indicators and looks the TabWidget up in
 * the activity's content, so a TabHost in a list row has no tabs to show or style. This shadow lets
 * the framework's own TabHost run, as on a device.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
  /** Lets the framework's TabSpec keep its indicator, as on a device. */
  @Implements(TabHost.TabSpec.class)
  public static class ShadowRealTabSpec {
  }
}
