package net.dradebex.android.forumrunner.shadows;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 35's ActivityThread.performLaunchActivity (reached from LocalActivityManager.startActivity ->
 * ActivityThread.startActivityNow) calls SdkSandboxActivityAuthority.isSdkSandboxActivityIntent(
 * mSystemContext, intent). Under Robolectric mSystemContext is null (NPE) and, if set, the
 * IPackageManager proxy does not support getSdkSandboxPackageName(). No app here is an SDK sandbox.
 */
@Implements(
    className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
    isInAndroidSdk = false,
    minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    return false;
  }
}
