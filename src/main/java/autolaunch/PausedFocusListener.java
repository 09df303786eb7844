/*
 * Each time one of the paused panel's controls gains focus, this refreshes the panel's focus order
 * by calling updateFocusOrder with false. Losing focus is ignored.
 */
package autolaunch;

import android.view.View;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

/**
 * Keeps the paused panel's D-pad focus order while its controls take focus (TV mode).
 */
public final class PausedFocusListener implements View.OnFocusChangeListener {
    private final AutoLaunchActivity activity;

    public PausedFocusListener(AutoLaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            activity.updateFocusOrder(false);
        }
    }
}
