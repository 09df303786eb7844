package compat;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * Idle-allowed alarms on the elapsedRealtime clock (ELAPSED_REALTIME_WAKEUP).
 */
public final class AlarmCompat {
    private AlarmCompat() {
    }

    public static void setExactAndAllowWhileIdle(AlarmManager alarm, long triggerAtMs, PendingIntent operation) {
        alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, operation);
    }

    public static void setAndAllowWhileIdle(AlarmManager alarm, long triggerAtMs, PendingIntent operation) {
        alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, operation);
    }
}
