package com.veltevio.spirit.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.veltevio.spirit.core.MainHandler;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.taskutil.ThreadPool;
import com.veltevio.spirit.util.FileUtils2;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from a URL (http/https) or a local file path in ImageViews. The placeholder is set
 * at once; the image is fetched and decoded on a pool thread and set on the main thread, unless
 * the view was given another source in the meantime (list rows are reused). Decoded images are
 * kept in a memory cache sized to an eighth of the heap.
 */
public class ImageLoadManager {

    private static final String TAG = "ImageLoadManager";
    // 解码后的最长边
    private static final int MAX_SIZE = 1024;

    private static volatile ImageLoadManager instance;

    private final LruCache<String, Bitmap> cache;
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

    private ImageLoadManager() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(Math.max(maxKb, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public void display(ImageView view, String url) {
        display(view, url, null);
    }

    public void display(final ImageView view, final String url, Drawable placeholder) {
        if (view == null) {
            return;
        }
        synchronized (requests) {
            requests.put(view, url);
        }
        if (TextUtils.isEmpty(url)) {
            view.setImageDrawable(placeholder);
            return;
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(placeholder);
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    return;
                }
                cache.put(url, bitmap);
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String wanted;
                        synchronized (requests) {
                            wanted = requests.get(view);
                        }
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
    public Bitmap load(String source) {
        try {
            byte[] data;
            if (source.startsWith("http://") || source.startsWith("https://")) {
                data = fetch(source);
            } else {
                String path = source.startsWith("file://") ? source.substring("file://".length()) : source;
                File file = new File(path);
                if (!file.isFile()) {
                    Logger.log(TAG, "no image file " + path);
                    return null;
                }
                BitmapFactory.Options options = boundsOf(null, path);
                return BitmapFactory.decodeFile(path, options);
            }
            if (data == null) {
                return null;
            }
            BitmapFactory.Options options = boundsOf(data, null);
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception | OutOfMemoryError e) {
            Logger.log(TAG, "load " + source + " failed: " + e);
            return null;
        }
    }

    private static BitmapFactory.Options boundsOf(byte[] data, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            BitmapFactory.decodeFile(path, options);
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return options;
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
            InputStream in = connection.getInputStream();
            try {
                return FileUtils2.readAll(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
