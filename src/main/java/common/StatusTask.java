/*
 * Shows a message as a toast when run, and level decides how long it stays.
 */
package common;

import android.widget.Toast;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

/**
 * Shows a status line to the user as a toast; level 1 (errors) stays longer.
 */
public final class StatusTask implements Runnable {
    private final AutoLaunchActivity activity;
    private final String message;
    private final int level;

    public StatusTask(AutoLaunchActivity activity, String message, int level) {
        this.activity = activity;
        this.message = message;
        this.level = level;
    }

    @Override
    public void run() {
        // Nothing is shown once the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Any level other than 1 gets the short duration.
        Toast.makeText(activity, message, level == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
