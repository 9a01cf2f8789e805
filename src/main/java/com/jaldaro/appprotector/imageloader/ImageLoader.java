package com.jaldaro.appprotector.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.bellebex.protectpronew.R;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One loader per process. Images are decoded on a worker thread, scaled down to about the
 * requested size, and set on the UI thread only if the view was not bound to another image since.
 * A null, missing or unreadable file gives the app's ic_launcher.
 */
public class ImageLoader {
    private static ImageLoader sInstance;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Map<ImageView, String> mBound = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public static synchronized ImageLoader get(Context context) {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    /**
     * @param uri a file:// uri or a plain file path, or null
     */
    public void displayImageFromUriLater(final String uri, final Activity activity, final ImageView view, final int size) {
        if (uri == null) {
            mBound.remove(view);
            view.setImageResource(R.drawable.ic_launcher);
            return;
        }
        mBound.put(view, uri);
        mExecutor.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = decode(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri, size);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!uri.equals(mBound.get(view))) {
                            return;
                        }
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        } else {
                            view.setImageResource(R.drawable.ic_launcher);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
