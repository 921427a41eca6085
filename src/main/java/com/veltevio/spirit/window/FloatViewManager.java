package com.veltevio.spirit.window;


import com.veltevio.spirit.core.MainHandler;
import com.veltevio.spirit.floatview.FloatViewFactory;
import com.veltevio.spirit.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the float views that are showing (last one on top) and builds new ones by tag through
 * FloatViewFactory. The controller's calls may
 * come from any thread and run on the main thread.
 */
public class FloatViewManager {

    private static final String TAG = "FloatViewManager";

    private static FloatViewManager instance;

    private final FloatViewCreator creator = new FloatViewFactory();
    private final List<BaseFloatView> views = new ArrayList<>();
    private final Controller controller = new Controller();

    private FloatViewManager() {
    }

    public static synchronized FloatViewManager getInstance() {
        if (instance == null) {
            instance = new FloatViewManager();
        }
        return instance;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * The view for the tag; null when the tag is unknown or the builder is of the wrong kind for it.
     */
    public BaseFloatView create(int tag, Dialogs.Builder builder) {
        try {
            BaseFloatView view = creator.create(tag, builder);
            if (view != null) {
                return view;
            }
        } catch (ClassCastException e) {
            Logger.error(TAG, "wrong builder for float view " + tag + ": " + e.getMessage());
            return null;
        }
        Logger.warn(TAG, "no float view for tag " + tag);
        return null;
    }

    /**
     * The float view on top, or null.
     */
    public BaseFloatView getTopView() {
        synchronized (views) {
            return views.isEmpty() ? null : views.get(views.size() - 1);
        }
    }

    public BaseFloatView findView(int tag) {
        synchronized (views) {
            for (int i = views.size() - 1; i >= 0; i--) {
                if (views.get(i).getFloatViewTag() == tag) {
                    return views.get(i);
                }
            }
        }
        return null;
    }

    public List<BaseFloatView> getViews() {
        synchronized (views) {
            return new ArrayList<>(views);
        }
    }

    void onViewShown(BaseFloatView view) {
        synchronized (views) {
            views.remove(view);
            views.add(view);
        }
    }

    void onViewClosed(BaseFloatView view) {
        synchronized (views) {
            views.remove(view);
        }
    }

    public class Controller {

        /**
         * Builds the float view for the tag and shows it on top.
         */
        public void show(final int tag, final Dialogs.Builder builder) {
            MainHandler.getInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    showNow(tag, builder);
                }
            });
        }

        /**
         * Same as show, on the main thread only; gives the view, or null when it could not be
         * built or added.
         */
        public BaseFloatView showNow(int tag, Dialogs.Builder builder) {
            BaseFloatView view = create(tag, builder);
            if (view == null) {
                return null;
            }
            return view.show() ? view : null;
        }

        /**
         * Opens the float view of the tag, or closes it when it is already open.
         */
        public void toggle(final int tag) {
            MainHandler.getInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    BaseFloatView view = findView(tag);
                    if (view != null) {
                        view.close();
                    } else {
                        showNow(tag, null);
                    }
                }
            });
        }

        /**
         * Shows the float view of the tag over the current one, once.
         */
        public void showOnce(final int tag) {
            MainHandler.getInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (findView(tag) == null) {
                        showNow(tag, null);
                    }
                }
            });
        }

        /**
         * Closes the float view on top.
         */
        public void close() {
            MainHandler.getInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    BaseFloatView top = getTopView();
                    if (top != null) {
                        top.close();
                    }
                }
            });
        }

        /**
         * Takes every float view off the screen except the important ones.
         */
        public void hide() {
            MainHandler.getInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    List<BaseFloatView> showing = getViews();
                    for (int i = showing.size() - 1; i >= 0; i--) {
                        if (!showing.get(i).isImportant()) {
                            showing.get(i).close();
                        }
                    }
                }
            });
        }
    }
}
