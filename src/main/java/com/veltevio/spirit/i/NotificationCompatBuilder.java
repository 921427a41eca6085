/*
 * Turns the fields collected by a NotificationCompat.Builder into a platform Notification.Builder.
 * The constructor copies everything at once. The time, icon, content view and the ongoing and
 * auto-cancel flags come from the compat builder's template Notification, and the rest from its
 * fields. build then lets the builder's Style act through this wrapper, builds the notification,
 * and lays the style's content, big and heads-up views over the result.
 */
package com.veltevio.spirit.i;

import android.app.Notification;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * 把 NotificationCompat.Builder 收集的设置交给系统的 Notification.Builder。
 */
class NotificationCompatBuilder implements NotificationBuilderWrapper {

    /**
     * Kept for build, which still needs the style, the sound stream and the custom content view
     * after construction.
     */
    private final NotificationCompat.Builder compat;
    private final Notification.Builder builder;

    @SuppressWarnings("deprecation")
    NotificationCompatBuilder(NotificationCompat.Builder b) {
        this.compat = b;
        // The channel constructor exists only from API 26. Without a channel id, or on older
        // versions, the deprecated context-only constructor is used, hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && b.channelId != null) {
            builder = new Notification.Builder(b.context, b.channelId);
        } else {
            builder = new Notification.Builder(b.context);
        }
        Notification n = b.notification;
        // The ongoing and auto-cancel values are read back out of the template's flag bits:
        // FLAG_ONGOING_EVENT set there becomes setOngoing(true).
        builder.setWhen(n.when)
                .setSmallIcon(n.icon)
                .setContent(n.contentView)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setContentTitle(b.contentTitle)
                .setContentText(b.contentText)
                .setContentInfo(b.contentInfo)
                .setContentIntent(b.contentIntent)
                .setDeleteIntent(b.deleteIntent)
                .setLargeIcon(b.largeIcon)
                .setNumber(b.number)
                .setSubText(b.subText)
                .setUsesChronometer(b.useChronometer)
                .setPriority(b.priority)
                .setProgress(b.progressMax, b.progress, b.progressIndeterminate)
                .setLocalOnly(b.localOnly)
                .setGroup(b.groupKey)
                .setGroupSummary(b.groupSummary)
                .setSortKey(b.sortKey)
                .setCategory(b.category)
                .setColor(b.color)
                .setVisibility(b.visibility)
                .setPublicVersion(b.publicVersion);
        if (b.extras != null) {
            // addExtras merges into the builder's extras rather than replacing them.
            builder.addExtras(b.extras);
        }
        for (NotificationCompat.Action action : b.actions) {
            // Each action is carried over with its title and intent only. The icon is null and no
            // remote inputs are added.
            builder.addAction(new Notification.Action.Builder(null, action.title, action.actionIntent).build());
        }
    }

    public Notification build() {
        NotificationCompat.Style style = compat.style;
        if (style != null) {
            // apply runs before builder.build, so a style can still change the platform builder
            // through this wrapper.
            style.apply(this);
        }
        Notification notification = builder.build();
        // 声音流沿用 Builder 里设的值
        notification.audioStreamType = compat.notification.audioStreamType;
        if (style != null) {
            // The style's content view is used when the build produced none, or when the compat
            // builder has its own custom content view. If the style returns null, the built view
            // stays.
            if (notification.contentView == null || compat.contentView != null) {
                RemoteViews content = style.makeContentView(this);
                if (content != null) {
                    notification.contentView = content;
                }
            }
            // The big and heads-up views replace the built ones only when the style supplies them.
            RemoteViews big = style.makeBigContentView(this);
            if (big != null) {
                notification.bigContentView = big;
            }
            RemoteViews headsUp = style.makeHeadsUpContentView(this);
            if (headsUp != null) {
                notification.headsUpContentView = headsUp;
            }
        }
        return notification;
    }
}
