package net.dradebex.android.forumrunner.shadows;

import android.app.Activity;
import android.app.ActivityGroup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric's built-in ShadowActivityGroup replaces getCurrentActivity() with a field that only
 * ShadowActivityGroup.setCurrentActivity() sets, so it returns null for real LocalActivityManager
 * children. This shadow restores the framework behaviour.
 */
@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowActivityGroup {
  @RealObject private ActivityGroup realGroup;

  @Implementation
  @Override
  protected Activity getCurrentActivity() {
    return realGroup.getLocalActivityManager().getCurrentActivity();
  }
}
