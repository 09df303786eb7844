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
    private final int mask;

    public StatusTask(AutoLaunchActivity activity, String message, int level, int mask) {
        this.activity = activity;
        this.message = message;
        this.level = level;
        this.mask = mask;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Toast.makeText(activity, message, level == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
