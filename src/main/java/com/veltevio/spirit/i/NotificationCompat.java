/*
 * A reduced notification builder and helpers: Builder writes the icon, content view and flags
 * straight into one android.app.Notification created in its constructor and keeps the other
 * settings in package-visible fields, then passes itself to NotificationCompatBuilder in build().
 * Style offers empty hooks that take a NotificationBuilderWrapper, Action holds one action's icon,
 * title, intent and inputs, and getExtras reads a notification's extras bundle according to the
 * API level.
 */
package com.veltevio.spirit.i;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationCompat {

    public static class Builder {
        String shortcutId;
        long timeout;
        boolean defaultsEnabled = true;
        public Context context;
        @Deprecated
        public ArrayList<String> people;
        public ArrayList<Action> actions;
        Notification notification;
        CharSequence contentTitle;
        CharSequence contentText;
        PendingIntent contentIntent;
        RemoteViews tickerView;
        RemoteViews contentView;
        PendingIntent deleteIntent;
        Bitmap largeIcon;
        CharSequence contentInfo;
        int number;
        Style style;
        CharSequence subText;
        boolean useChronometer;
        boolean colorized;
        int priority;
        int progress;
        int progressMax;
        boolean progressIndeterminate;
        String groupKey;
        boolean groupSummary;
        String sortKey;
        String category;
        Bundle extras;
        int color;
        int visibility;
        Notification publicVersion;
        boolean localOnly;
        String channelId;
        CharSequence[] remoteInputHistory;
        RemoteViews bigContentView;
        RemoteViews headsUpContentView;
        int priorityDiff;
        int mGroupAlertBehavior;
        boolean colorizedSet;


        @Deprecated
        public Builder(Context context) {
            // Passes a null channel id, so all setup happens in the two-argument constructor.
            this(context, null);
        }

        /**
         * Starts the notification stamped with the current wall-clock time in milliseconds, on the
         * default audio stream, with priority and colour 0 and empty action and people lists;
         * defaultsEnabled is already true from its initializer.
         */
        public Builder(Context context, String channelId) {
            this.actions = new ArrayList();
            this.colorized = false;
            this.color = 0;
            this.context = context;
            this.channelId = channelId;
            this.notification = new Notification();
            this.notification.when = System.currentTimeMillis();
            this.notification.audioStreamType = Notification.STREAM_DEFAULT;
            this.priority = 0;
            this.people = new ArrayList();
        }

        public Builder setSmallIcon(int iconId) {
            this.notification.icon = iconId;
            return this;
        }

        public Builder setContent(RemoteViews views) {
            this.notification.contentView = views;
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            this.setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            this.setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }

        public Notification build() {
            return new NotificationCompatBuilder(this).build();
        }

        /**
         * Sets or clears only the bits in mask and leaves the other flags alone; for example, with
         * flags 0x12 (ongoing plus auto-cancel), setOngoing(false) computes 0x12 & ~0x02 = 0x10,
         * so auto-cancel stays set.
         */
        private void setFlag(int mask, boolean value) {
            if(value) {
                this.notification.flags |= mask;
            } else {
                this.notification.flags &= ~mask;
            }

        }

        /**
         * Unlike setSmallIcon and the flag setters, this keeps the value on the builder and does
         * not write it into the notification.
         */
        public Builder setPriority(int pri) {
            this.priority = pri;
            return this;
        }
    }

    /**
     * Every hook here is a no-op and every view factory returns null; subclasses override only the
     * ones they need, since the class declares no abstract method.
     */
    public abstract static class Style {
        public Style() {
        }

        public void apply(NotificationBuilderWrapper builder) {
        }

        public void restoreFromExtras(Bundle extras) {
        }

        public RemoteViews makeContentView(NotificationBuilderWrapper builder) {
            return null;
        }

        public RemoteViews makeBigContentView(NotificationBuilderWrapper builder) {
            return null;
        }

        public RemoteViews makeHeadsUpContentView(NotificationBuilderWrapper builder) {
            return null;
        }
    }

    /**
     * Plain holder: icon, title and actionIntent are public fields, and the getters return the
     * stored references as they are.
     */
    public static class Action {
        public int icon;
        public CharSequence title;
        public PendingIntent actionIntent;
        Bundle extras;
        private RemoteInput[] remoteInputs;
        private RemoteInput[] dataOnlyRemoteInputs;
        private boolean allowGeneratedReplies;

        public int getIcon() {
            return this.icon;
        }

        public CharSequence getTitle() {
            return this.title;
        }

        public PendingIntent getActionIntent() {
            return this.actionIntent;
        }

        public Bundle getExtras() {
            return this.extras;
        }

        public boolean getAllowGeneratedReplies() {
            return this.allowGeneratedReplies;
        }

        public RemoteInput[] getRemoteInputs() {
            return this.remoteInputs;
        }

        public RemoteInput[] getDataOnlyRemoteInputs() {
            return this.dataOnlyRemoteInputs;
        }
    }

    /**
     * On KitKat and later this reads the platform extras field, on Jelly Bean it defers to
     * NotificationCompatJellybean, and on older levels it returns null, so callers must handle a
     * null bundle.
     */
    public static Bundle getExtras(Notification notif) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return notif.extras;
        } else {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN? NotificationCompatJellybean.getExtras(notif) : null;
        }
    }
}
