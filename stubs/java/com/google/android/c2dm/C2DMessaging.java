/* Stand-in for the C2DM push service's client: a plain stand-in; registering does nothing. */
package com.google.android.c2dm;

import android.content.Context;

public class C2DMessaging {
    public static void register(Context context, String senderId) {
    }
}
