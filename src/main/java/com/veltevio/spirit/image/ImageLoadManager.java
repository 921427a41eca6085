package com.veltevio.spirit.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.veltevio.spirit.core.MainHandler;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.taskutil.ThreadPool;
import com.veltevio.spirit.util.FileUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from a URL (http/https) or a local file path in ImageViews. The placeholder is set
 * at once; the image is fetched and decoded on a pool thread and set on the main thread, unless
 * the view was given another source in the meantime (list rows are reused).
 */
public class ImageLoadManager {

    private static final String TAG = "ImageLoadManager";

    /**
     * volatile, so double-checked getInstance never hands out a partly built instance.
     */
    private static volatile ImageLoadManager instance;

    // 每个控件最后一次请求的地址
    private final Map<ImageView, String> requests = new WeakHashMap<>();

    public static ImageLoadManager getInstance() {
        if (instance == null) {
            synchronized (ImageLoadManager.class) {
                if (instance == null) {
                    instance = new ImageLoadManager();
                }
            }
        }
        return instance;
    }

    public void display(final ImageView view, final String url, Drawable placeholder) {
        if (view == null) {
            return;
        }
        // The source is recorded before the empty check. An empty or null url therefore also makes
        // any load still running for this view miss the match later.
        synchronized (requests) {
            requests.put(view, url);
        }
        // A null placeholder clears the view until the image arrives.
        view.setImageDrawable(placeholder);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread, so the network or disk read stays off the main thread.
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    // A failed load posts nothing, so the placeholder remains.
                    return;
                }
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String wanted;
                        synchronized (requests) {
                            wanted = requests.get(view);
                        }
                        // Checked on the main thread just before setting. If the view was given
                        // another url in the meantime, this bitmap is dropped.
                        if (url.equals(wanted)) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads and decodes the image; null when it cannot be had. Runs on a pool thread.
     */
    private static Bitmap load(String source) {
        try {
            // Only these lower-case scheme prefixes count as network sources; everything else is
            // treated as a file path.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                byte[] data = fetch(source);
                return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            return BitmapFactory.decodeFile(source.startsWith("file://") ? source.substring("file://".length()) : source);
        } catch (Exception | OutOfMemoryError e) {
            Logger.log(TAG, "load " + source + " failed: " + e);
            return null;
        }
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log(TAG, url + " answered " + connection.getResponseCode());
                return null;
            }
            // The whole body is read into memory before it is decoded.
            return FileUtils.readAll(connection.getInputStream());
        } finally {
            // Runs after a non-200 return as well.
            connection.disconnect();
        }
    }
}
