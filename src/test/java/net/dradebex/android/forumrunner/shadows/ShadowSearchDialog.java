package net.dradebex.android.forumrunner.shadows;

import android.app.SearchManager;
import android.content.ComponentName;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * Robolectric opens no search dialog for Activity.startSearch. This shadow keeps the app data the
 * activity passed, so that the host can answer with what Android's search dialog sends.
 */
@Implements(SearchManager.class)
public class ShadowSearchDialog extends ShadowSearchManager {
  /** The app data of the search dialog that is open; null when none is. */
  public static Bundle appData;

  @Implementation
  protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity, Bundle appSearchData, boolean globalSearch) {
    appData = appSearchData != null ? appSearchData : new Bundle();
  }
}
