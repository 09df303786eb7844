/*
 * Handles select keys on the paused panel's preset checkbox. Center, enter and numpad enter are
 * consumed on both down and up, but toggle the box only on up, so one press toggles it once. Any
 * other key returns false and passes on.
 */
package autolaunch;

import android.view.KeyEvent;
import android.view.View;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

/**
 * D-pad center / enter toggles the preset box in TV mode.
 */
public final class CheckboxKeyListener implements View.OnKeyListener {
    private final int n;
    private final AutoLaunchActivity activity;

    public CheckboxKeyListener(int n, AutoLaunchActivity activity) {
        this.n = n;
        this.activity = activity;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            activity.pausedXuperPresetCheckbox.toggle();
        }
        return true;
    }
}
