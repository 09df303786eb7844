/*
 * Runs small pieces of UI-thread work chosen by n, and the types of first and second depend on the
 * case. They are an activity and a text, a Function1 and its argument, or an activity and a
 * VpnProfile.
 */
package common;

import autolaunch.CredentialsPromptTask;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.AutoLaunchActivity;

import kotlin.jvm.functions.Function1;

/**
 * Work handed to the UI thread: 4 profile label, 6 a list to a callback, 9 the credentials prompt again.
 */
public final class DispatchTask implements Runnable {
    private final int n;
    private final Object first;
    private final Object second;

    public DispatchTask(int n, Object first, Object second) {
        this.n = n;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (n) {
            case 4: {
                AutoLaunchActivity activity = (AutoLaunchActivity) first;
                // The paused panel's text view may not exist; in that case the label is dropped.
                if (activity.pausedSelectedProfileText != null) {
                    activity.pausedSelectedProfileText.setText((String) second);
                }
                break;
            }
            case 6:
                ((Function1) first).invoke(second);
                break;
            case 9:
                new CredentialsPromptTask((AutoLaunchActivity) first, true, (VpnProfile) second).run();
                break;
            // Any other code does nothing.
            default:
                break;
        }
    }
}
