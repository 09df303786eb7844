/*
 * Lets AutoLaunchActivity hand out its no-argument callbacks as one Kotlin Function0 class, where
 * n picks the body and each result is boxed as Object. Index 0 saves the paused panel's timer and
 * may turn the preset off, index 1 saves the main timer, and index 2 tells whether the device is a
 * TV. Any other index returns null.
 */
package autolaunch;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.PackageManager;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

import kotlin.jvm.functions.Function0;

/**
 * The activity's no-argument functions; the index picks the body.
 */
public final class ActivityFunction implements Function0<Object> {
    public final AutoLaunchActivity activity;
    public final int n;

    public ActivityFunction(AutoLaunchActivity activity, int n) {
        this.activity = activity;
        this.n = n;
    }

    @Override
    public Object invoke() {
        AutoLaunchActivity a = activity;
        switch (n) {
            case 0: {
                boolean saved = a.savePausedTimerInput();
                SharedPreferences prefs = a.getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE);
                // A typed value replaces the "Xuper" preset.
                if (saved && prefs.getBoolean("xuper_preset_enabled", false) && a.getDisconnectSeconds() != 120L) {
                    prefs.edit().putBoolean("xuper_preset_enabled", false).apply();
                    // The flag is true only while setChecked runs and is reset right after it.
                    a.suppressPresetListener = true;
                    a.pausedXuperPresetCheckbox.setChecked(false);
                    a.suppressPresetListener = false;
                }
                return saved;
            }
            case 1:
                return a.saveTimerInput();
            case 2:
                return isTv(a);
            default:
                return null;
        }
    }

    /**
     * A television UI mode answers true at once; otherwise either the leanback or the television
     * system feature counts.
     */
    private static boolean isTv(Context context) {
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
    }
}
