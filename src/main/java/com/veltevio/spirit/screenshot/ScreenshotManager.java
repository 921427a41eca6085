/*
 * Captures the screen from a MediaProjection into files. A virtual display renders into an
 * ImageReader, whose listener raises a frame-available flag, and each capture call saves the
 * latest image. It writes either a raw pixel file at one fixed path or a rotated PNG at a path the
 * caller gives. start must run first, because it sets the handler, the display size and the
 * projection that setupVirtualDisplay uses. onConfigurationChanged rebuilds the display and reader
 * after an orientation change, and stop releases them. ImageSaveTask does the writing
 * synchronously on the calling thread.
 */
package com.veltevio.spirit.screenshot;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.veltevio.spirit.config.SpiritConfigBase;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script.ServiceKeys;
import com.veltevio.spirit.script.ServiceManager;
import com.veltevio.spirit.script2.ImageCallback;
import com.veltevio.spirit.script2.ScreenShotService;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.FileUtils;
import com.veltevio.spirit.util.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(21)
public class ScreenshotManager {
    /**
     * Created when the class is first used, and the constructor prepares the raw-file path at that
     * time.
     */
    private static ScreenshotManager instance = new ScreenshotManager();
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private WindowManager windowManager;
    private int width;
    private int height;
    private int densityDpi;
    /**
     * -1 matches no Configuration orientation and start never sets it, so the first configuration
     * change after start always rebuilds the display.
     */
    private int orientation = -1;
    private ImageReader imageReader = null;
    /**
     * Guarded by the double check in setupVirtualDisplay. onConfigurationChanged resets it to
     * false so that the next setup builds everything again.
     */
    private boolean virtualDisplayCreated = false;
    private ScreenshotPath screenshotPath;
    /**
     * Raised by the image listener on the handler's thread and cleared by capture calls on the
     * caller's thread.
     */
    private volatile AtomicBoolean frameAvailable = new AtomicBoolean(false);
    private Handler handler;
    private boolean projectionStarted = false;
    /**
     * Counts capture calls that found no new frame, and resets only when an image was actually
     * acquired. From 6 onward, every call tries to save anyway.
     */
    private int failCount = 0;

    // Display rotation corrected by the current configuration orientation.
    public static int getScreenRotation() {
        Context context = AppContext.getContext();
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int screenOrientation = context.getResources().getConfiguration().orientation;
        // Example: ROTATION_90 (1) with a portrait configuration becomes 0, and ROTATION_0 (0)
        // with a landscape configuration becomes 1. ROTATION_270 (3) with a portrait configuration
        // becomes 2, the value of ROTATION_180.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                rotation = rotation - 1;
            }
        } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                rotation = rotation + 1;
            }
        }
        return rotation;
    }

    // Positive degrees rotate clockwise.
    private void rotateAndCompress(Bitmap bmp, int degrees, FileOutputStream output) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // For plus or minus 90 degrees the new bitmap has width and height swapped. The source
        // bitmap is not recycled here; the caller recycles it.
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        // The quality value 100 is ignored for PNG, which is lossless.
        rotated.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (rotated != null) {
            rotated.recycle();
        }
    }


    public static ScreenshotManager getInstance() {
        return instance;
    }

    /**
     * Sets up the fixed raw-file path under the work directory once. Every raw capture and every
     * blank frame overwrites this same file.
     */
    private ScreenshotManager() {
        screenshotPath = new ScreenshotPath();
        screenshotPath.setPath(SpiritConfigBase.getWorkDir() + "/screenshot_main.raw");
        FileUtils.prepareFile(screenshotPath.getPath());
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Builds the reader and virtual display only once until the flag is reset, using
     * double-checked locking on virtualDisplayCreated, so later calls return true without doing
     * anything. On any exception it calls stop and returns false, and none of its callers check
     * the result.
     */
    private boolean setupVirtualDisplay() {
        try {
            if (!virtualDisplayCreated) {
                synchronized (this) {
                    if (!virtualDisplayCreated) {
                        // acquireLatestImage needs at least two buffers to skip to the newest
                        // frame. width and height must already have been set by
                        // initDisplayMetrics.
                        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                        // The virtual display renders into the image reader's surface.
                        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder-display", width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                                , imageReader.getSurface(), null, null);
                        // Set inside the lock, before the listener is attached, so a second caller
                        // that gets the lock afterwards does not create another display.
                        virtualDisplayCreated = true;
                        // Runs on the main-looper handler for each new frame. It looks up the
                        // screenshot service binder every time and passes it this process's pid
                        // before raising the flag.
                        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                            @Override
                            public void onImageAvailable(ImageReader reader) {
                                Logger.debug("RawBitmapUtil", "image available");
                                try {
                                    IBinder binder = ServiceManager.getInstance().getService(ServiceKeys.KEY_FOR_SCREEN_SHOT_PID);
                                    Logger.debug("RawBitmapUtil", "screen shot binder : " + binder);
                                    if (binder != null) {
                                        ScreenShotService service = ScreenShotService.Stub.asInterface(binder);
                                        service.setPid(Process.myPid());
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                Logger.debug("RawBitmapUtil", "pid : " + Process.myPid());
                                // Raised even when the binder lookup failed, so capture still goes
                                // ahead.
                                frameAvailable.set(true);
                            }
                        }, handler);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            return false;
        }
        return true;
    }

    /**
     * Reacts only after start, and only when the orientation differs from the last one seen. It
     * detaches the surface and closes the reader before releasing the display. It then reads the
     * size again so the new reader matches the rotated screen.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (projectionStarted) {
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (virtualDisplay != null) {
                    virtualDisplay.setSurface(null);
                    if (imageReader != null) {
                        imageReader.close();
                    }
                    virtualDisplay.release();
                }
                virtualDisplayCreated = false;
                initDisplayMetrics();
                setupVirtualDisplay();
            }
        }
    }

    /**
     * Package-private and called from ScreenCaptureActivity once consent has produced a
     * projection. The handler and display metrics are set before setupVirtualDisplay reads them.
     */
    void start(MediaProjection mediaProjection) {
        handler = new Handler(Looper.getMainLooper());
        initDisplayMetrics();
        this.mediaProjection = mediaProjection;
        // 新系统要求先注册回调才能创建虚拟显示
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, handler);
        // Enables onConfigurationChanged. It is never cleared, not even by stop.
        projectionStarted = true;
        setupVirtualDisplay();
    }

    /**
     * Density comes from the default display, but width and height come from ScreenUtils. With no
     * window manager the previous values stay, and they are 0 before the first successful call.
     */
    private void initDisplayMetrics() {
        if (windowManager == null) {
            windowManager = (WindowManager) AppContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        if (windowManager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            this.densityDpi = metrics.densityDpi;
            this.width = ScreenUtils.getScreenWidth();
            this.height = ScreenUtils.getScreenHeight();
        }

    }

    /**
     * If the acquire fails, image stays null and ImageSaveTask writes a blank raw file instead.
     * failCount resets only when an image was obtained. The image is closed only after the
     * synchronous save has finished.
     */
    private void saveLatestImage() {
        Image image = null;
        try {
            image = imageReader.acquireLatestImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ImageSaveTask(image).run();
        if (image != null) {
            failCount = 0;
            image.close();
        }
    }

    /**
     * Same steps as saveLatestImage, but it writes a PNG to savePath in the given mode and reports
     * through imageCallback.
     */
    private void saveImage(String savePath, int mode, ImageCallback imageCallback) {
        Image image = null;
        try {
            image = imageReader.acquireLatestImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ImageSaveTask(image, savePath, mode, imageCallback).run();
        if (image != null) {
            failCount = 0;
            image.close();
        }
    }

    /**
     * Returns the fixed raw path whether or not the file was rewritten. When no new frame is
     * flagged, misses 1 to 5 leave the previous file in place, and from the sixth miss a save is
     * attempted anyway.
     */
    public String captureRawPath() {
        setupVirtualDisplay();
        if (frameAvailable.get()) {
            frameAvailable.set(false);
            saveLatestImage();
        } else {
            failCount += 1;
            if (failCount >= 6) {
                saveLatestImage();
            }
        }
        return screenshotPath.getPath();
    }

    /**
     * Unlike captureRawPath, a miss below the threshold still answers the callback, with false, so
     * the caller hears about each miss.
     */
    public void capture(String savePath, int mode, ImageCallback imageCallback) {
        Logger.debug("RawBitmapUtil", "prepare for record");

        setupVirtualDisplay();
        Logger.debug("RawBitmapUtil", "fail count : " + failCount);
        if (frameAvailable.get()) {
            frameAvailable.set(false);
            saveImage(savePath, mode, imageCallback);
        } else {
            failCount += 1;
            if (failCount >= 6) {
                saveImage(savePath, mode, imageCallback);
            } else {
                try {
                    imageCallback.onSendImage(savePath, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called by setupVirtualDisplay when it fails, as well as by other code. Errors are printed,
     * not thrown.
     */
    public void stop() {
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
            if (imageReader != null) {
                imageReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the raw-file path. volatile makes a path set on one thread visible to readers on other
     * threads.
     */
    private static class ScreenshotPath {
        private volatile String path = "";

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Writes one frame synchronously. Without a savePath it writes the raw file at the fixed path.
     * With one, it writes a PNG rotated according to mode, then reports to the callback whether
     * that worked.
     */
    private class ImageSaveTask implements Runnable {
        /**
         * The caller owns the image and closes it after run returns; run only drops its own
         * reference.
         */
        private Image image;
        private String savePath;
        private int mode;
        private ImageCallback callback;

        public ImageSaveTask(Image image) {
            this.image = image;
        }

        public ImageSaveTask(Image image, String savePath, int mode, ImageCallback callback) {
            this.image = image;
            this.savePath = savePath;
            this.mode = mode;
            this.callback = callback;
        }

        // Little-endian 32-bit encoding.
        private byte[] toBytes(int value) {
            // Example: 1080 (0x438) becomes the bytes 0x38, 0x04, 0x00, 0x00.
            return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF), (byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF)};
        }

        @Override
        public void run() {
            try {
                String stateString = "";
                // The display state is read twice: once here only to name it in the log, and again
                // below to make the decision.
                switch (ScreenshotManager.getInstance().getWindowManager().getDefaultDisplay().getState()) {
                    case Display.STATE_UNKNOWN:
                        stateString = "STATE_UNKNOWN";
                        break;
                    case Display.STATE_OFF:
                        stateString = "STATE_OFF";
                        break;
                    case Display.STATE_ON:
                        stateString = "STATE_ON";
                        break;
                    case Display.STATE_DOZE:
                        stateString = "STATE_DOZE";
                        break;
                    case Display.STATE_DOZE_SUSPEND:
                        stateString = "STATE_DOZE_SUSPEND";
                        break;
                    case Display.STATE_VR:
                        stateString = "STATE_VR";
                        break;
                }
                Logger.debug("RawBitmapUtil", "display state " + stateString);
                int displayState = ScreenshotManager.getInstance().getWindowManager().getDefaultDisplay().getState();
                boolean succ = false;
                // With the display off, the raw file is rewritten as zero bytes even when a
                // savePath was given, and the callback gets false.
                if (displayState != Display.STATE_OFF) {
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        // RGBA_8888 has one plane with a pixel stride of 4 bytes. Each row takes
                        // rowStride bytes, and the bytes after the visible pixels are alignment
                        // padding.
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        long start = System.currentTimeMillis();
                        int shotWidth = image.getWidth();
                        int shotHeight = image.getHeight();
                        // Here width means bytes of visible pixels per row and hides the field of
                        // the same name. Example: 1080 pixels at stride 4 gives 4320 bytes, and a
                        // row stride of 4352 leaves 32 bytes of padding.
                        int width = pixelStride * shotWidth;
                        int padding = rowStride - width;
                        byte[] buf = new byte[width];
                        FileOutputStream fos = null;
                        try {
                            if (savePath == null) {
                                // Raw file: width, height, a marker value, then rows without padding.
                                fos = new FileOutputStream(new File(screenshotPath.getPath()));
                                fos.write(toBytes(shotWidth));
                                fos.write(toBytes(shotHeight));
                                fos.write(toBytes(1));

                                for (int i = 0; i < shotHeight; i++) {
                                    buffer.get(buf, 0, width);
                                    fos.write(buf, 0, width);
                                    // Reading the padding bytes into buf moves the buffer past
                                    // them without writing them to the file.
                                    buffer.get(buf, 0, padding);
                                }
                            } else {
                                fos = new FileOutputStream(savePath);
                                Bitmap bitmap;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // The bitmap is made wide enough to hold whole padded rows, so
                                    // copyPixelsFromBuffer can read the buffer as it is. Example:
                                    // 32 padding bytes at stride 4 add 8 pixels, giving 1088
                                    // columns.
                                    bitmap = Bitmap.createBitmap(shotWidth + padding / pixelStride, shotHeight, Bitmap.Config.ARGB_8888, false);
                                    Logger.debug("RawBitmapUtil", "hasAlpha > oreo : " + bitmap.hasAlpha());
                                } else {
                                    // Before Oreo the createBitmap overload that takes hasAlpha is
                                    // not available, so alpha is turned off and the bitmap is
                                    // filled with black after it is created.
                                    bitmap = Bitmap.createBitmap(shotWidth + padding / pixelStride, shotHeight, Bitmap.Config.ARGB_8888);
                                    Logger.debug("RawBitmapUtil", "hasAlpha < oreo : " + bitmap.hasAlpha());
                                    bitmap.setHasAlpha(false);
                                    bitmap.eraseColor(Color.BLACK);
                                }
                                Logger.debug("RawBitmapUtil", "hasAlpha : " + bitmap.hasAlpha());
                                bitmap.copyPixelsFromBuffer(buffer);

                                // Crops off the padding columns, leaving the original shotWidth by
                                // shotHeight.
                                Bitmap bitmapCropped = Bitmap.createBitmap(bitmap, 0, 0, shotWidth, shotHeight);
                                switch (mode) {
                                    // Mode 0: ROTATION_90 is turned 90 degrees clockwise and
                                    // ROTATION_270 90 degrees counter-clockwise. ROTATION_0 and
                                    // any other rotation are written as captured.
                                    case 0:
                                        if (getScreenRotation() == Surface.ROTATION_0) {
                                            bitmapCropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        } else if (getScreenRotation() == Surface.ROTATION_90) {
                                            rotateAndCompress(bitmapCropped, 90, fos);
                                        } else if (getScreenRotation() == Surface.ROTATION_270) {
                                            rotateAndCompress(bitmapCropped, -90, fos);
                                        } else {
                                            bitmapCropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        }
                                        break;
                                    // Mode 1: ROTATION_0 is turned 90 degrees clockwise and
                                    // ROTATION_270 is turned 180 degrees. The others are written
                                    // as captured.
                                    case 1:
                                        if (getScreenRotation() == Surface.ROTATION_0) {
                                            rotateAndCompress(bitmapCropped, 90, fos);
                                        } else if (getScreenRotation() == Surface.ROTATION_90) {
                                            bitmapCropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        } else if (getScreenRotation() == Surface.ROTATION_270) {
                                            rotateAndCompress(bitmapCropped, 180, fos);
                                        } else {
                                            bitmapCropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        }
                                        break;
                                    // Mode 2: ROTATION_0 is turned 90 degrees counter-clockwise
                                    // and ROTATION_90 is turned 180 degrees. The others are
                                    // written as captured.
                                    case 2:
                                        if (getScreenRotation() == Surface.ROTATION_0) {
                                            rotateAndCompress(bitmapCropped, -90, fos);
                                        } else if (getScreenRotation() == Surface.ROTATION_90) {
                                            rotateAndCompress(bitmapCropped, 180, fos);
                                        } else if (getScreenRotation() == Surface.ROTATION_270) {
                                            bitmapCropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        } else {
                                            bitmapCropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        }
                                        break;
                                }
                                if (bitmapCropped != null) {
                                    bitmapCropped.recycle();
                                }
                            }
                            fos.flush();
                            fos.close();
                            // Becomes true only after the stream has closed without error, for
                            // both raw and PNG writes.
                            succ = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            closeQuietly(fos);
                        }

                        // Only PNG requests report back; raw captures have no callback.
                        if (savePath != null) {
                            callback.onSendImage(savePath, succ);
                        }
                        Logger.info("RawBitmapUtil", "RawBitmapUtil截图为原始数据耗时毫微秒：" + (System.currentTimeMillis() - start));
                    } else {
                        Logger.info("RawBitmapUtil", "image为空");
                        if (savePath != null) {
                            callback.onSendImage(savePath, false);
                        }
                    }
                } else {
                    succ = saveWhiteImage();
                    Logger.info("RawBitmapUtil", "generateWhiteImage");
                    if (savePath != null) {
                        callback.onSendImage(savePath, false);
                    }
                }
                // A failed write, or a missing image, falls back to a blank raw file at the fixed
                // path, even when a savePath was given. In the display-off branch the blank file
                // is tried a second time if the first attempt failed.
                if (!succ) {
                    saveWhiteImage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Drops this task's reference; the caller still closes the image.
            image = null;
            Logger.info("RawBitmapUtil", "write main done");
        }

        /**
         * Writes the same 12-byte header as a raw capture, but uses the manager's width and height
         * instead of an image's. It then writes width*4 zero bytes per row. Example: 1080x2340
         * gives 12 bytes plus 4320 bytes for each of 2340 rows.
         */
        private boolean saveWhiteImage() {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(new File(screenshotPath.getPath()));
                fos.write(toBytes(ScreenshotManager.getInstance().getWidth()));
                fos.write(toBytes(ScreenshotManager.getInstance().getHeight()));
                fos.write(toBytes(1));

                byte[] empties = new byte[ScreenshotManager.getInstance().getWidth() * 4];
                for (int i = 0; i < ScreenshotManager.getInstance().getHeight(); i++) {
                    fos.write(empties, 0, ScreenshotManager.getInstance().getWidth() * 4);
                }
                fos.flush();
                fos.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                closeQuietly(fos);
                return false;
            }
        }

        // A write that failed still releases its file.
        private void closeQuietly(FileOutputStream fos) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
