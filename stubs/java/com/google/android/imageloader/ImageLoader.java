/*
 * Stand-in for the ImageLoader library, which no package registry serves: a small working
 * replacement with only the members the app calls. It fetches an image in the background (with
 * the given Cookie header), decodes it and sets it on the view on the main thread.
 */
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.WeakHashMap;

public class ImageLoader {
    public enum BindResult { OK, LOADING, ERROR }

    public interface Callback {
        void onImageLoaded(ImageView view, String url);

        void onImageError(ImageView view, String url, Throwable error);
    }

    private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    /** The last address bound to each view; a late image for an older address is not shown. */
    private static final WeakHashMap<ImageView, String> bound = new WeakHashMap<ImageView, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BindResult bind(final ImageView view, final String url, final Callback callback, final String cookie) {
        if (url == null || url.length() == 0) {
            return BindResult.ERROR;
        }
        bound.put(view, url);
        synchronized (cache) {
            if (cache.containsKey(url)) {
                view.setImageBitmap(cache.get(url));
                return BindResult.OK;
            }
        }
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (cookie != null) {
                        conn.setRequestProperty("Cookie", cookie);
                    }
                    InputStream in = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap == null) {
                        error = new Exception("Not an image: " + url);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                handler.post(new Runnable() {
                    public void run() {
                        if (result != null) {
                            synchronized (cache) {
                                cache.put(url, result);
                            }
                            if (url.equals(bound.get(view))) {
                                view.setImageBitmap(result);
                            }
                            if (callback != null) {
                                callback.onImageLoaded(view, url);
                            }
                        } else if (callback != null) {
                            callback.onImageError(view, url, failure);
                        }
                    }
                });
            }
        }).start();
        return BindResult.LOADING;
    }
}
