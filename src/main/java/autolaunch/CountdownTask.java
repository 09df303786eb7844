/*
 * Holds the run id that was current when the reminder was scheduled and checks it through
 * AutoLaunchActivity.isCurrentRunId when run, so reminders left from an earlier run do nothing.
 * remainingSeconds is fixed at creation, so a value of 10 prints "Auto-desconexión en 10s".
 */
package autolaunch;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

/**
 * Reminder of the seconds left before the auto-disconnect, only while its run is current.
 */
public final class CountdownTask implements Runnable {
    private final AutoLaunchActivity activity;
    private final long runId;
    private final long remainingSeconds;

    public CountdownTask(AutoLaunchActivity activity, long runId, long remainingSeconds) {
        this.activity = activity;
        this.runId = runId;
        this.remainingSeconds = remainingSeconds;
    }

    @Override
    public void run() {
        if (AutoLaunchActivity.isCurrentRunId(runId)) {
            activity.reportInfo("Auto-desconexión en " + remainingSeconds + "s");
        }
    }
}
