/*
 * Creates the status notification channel and hands back a builder bound to it.
 */
package ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * API 26+ calls of the auto-launch screen.
 */
public final class ApiCompat {
    public static final String STATUS_CHANNEL_ID = "autolaunch_status";

    private ApiCompat() {
    }

    /**
     * A notification builder on the screen's status channel, created (or kept) first.
     */
    public static Notification.Builder createNotificationBuilder(Context context) {
        // Registering an existing channel id again still leaves one channel, so this can run
        // before every builder; NotificationChannel and this Builder constructor need API 26.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(STATUS_CHANNEL_ID, "Estado VPN", NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(context, STATUS_CHANNEL_ID);
    }
}
