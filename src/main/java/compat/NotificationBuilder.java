/*
 * Collects a notification's parts in fields and builds it with the platform Notification.Builder
 * on the given channel: icon, title, text, big-text style, category, priority, visibility, tap
 * intent, and the ongoing and only-alert-once flags.
 */
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import styles.Style;

public final class NotificationBuilder {
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public String category;
    public int priority;
    public int visibility;
    public PendingIntent contentIntent;
    public Style style;
    public int flags;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    // Bounds a text before it goes into the notification.
    public static CharSequence text(CharSequence cs) {
        if (cs == null || cs.length() <= MAX_TEXT_LENGTH) return cs;
        return cs.subSequence(0, MAX_TEXT_LENGTH);
    }

    public NotificationBuilder setStyle(Style style) {
        this.style = style;
        return this;
    }

    public NotificationBuilder addFlag(int flag) {
        this.flags |= flag;
        return this;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        final Notification.Builder b = new Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setCategory(category)
            .setPriority(priority)
            .setVisibility(visibility)
            .setContentIntent(contentIntent)
            .setOngoing((flags & Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        if (style != null) {
            b.setStyle(new Notification.BigTextStyle().bigText(style.text));
        }
        return b.build();
    }
}
