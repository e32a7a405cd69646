/* Stand-in for the AdMob ad service's SDK: a plain stand-in that keeps the publisher id and shows no ads. */
package com.admob.android.ads;

public class AdManager {
    public static void setPublisherId(String id) {
    }
}
