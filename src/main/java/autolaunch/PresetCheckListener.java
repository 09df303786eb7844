/*
 * Reacts to the preset checkbox by storing its state and then refreshing the paused timer field
 * from the saved disconnect seconds.
 */
package autolaunch;

import android.content.Context;
import android.widget.CompoundButton;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

/**
 * The "Xuper" preset box: checked stores the preset and 120 s, unchecked clears the preset.
 */
public final class PresetCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final int n;
    private final AutoLaunchActivity activity;

    public PresetCheckListener(int n, AutoLaunchActivity activity) {
        this.n = n;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        AutoLaunchActivity a = activity;
        // While the activity sets suppressPresetListener, changes are ignored entirely: nothing is
        // stored and the field is left as it is.
        if (a.suppressPresetListener) {
            return;
        }
        a.getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).edit().putBoolean("xuper_preset_enabled", checked).apply();
        if (checked) {
            a.saveDisconnectSeconds(120L);
        }
        // Unchecking leaves the saved seconds alone, so the field then shows whatever value was
        // stored before.
        a.pausedTimerSecondsInput.setText(String.valueOf(a.getDisconnectSeconds()));
    }
}
