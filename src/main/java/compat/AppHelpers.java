package compat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Window;

import androidx.core.view.WindowCompat;

import java.io.IOException;
import java.io.Reader;

import kotlin.io.TextStreamsKt;

/**
 * Small platform helpers of the auto-launch screen.
 */
public final class AppHelpers {
    private AppHelpers() {
    }

    public static SharedPreferences defaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The content is laid out edge to edge, under the (hidden) system bars.
     */
    public static void prepareWindow(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }

    public static String readText(Reader reader) throws IOException {
        return TextStreamsKt.readText(reader);
    }
}
