/*
 * Gathers AutoLaunchActivity's posted and delayed work into one Runnable class where n picks the
 * body, so the activity can post or cancel each step by its instance. The bodies read and write
 * the activity's public flow flags, such as flowPaused, vpnStartRequested, recoveryMode, vpnLevel,
 * targetLaunched and failureCategory, and call back into its methods. Each timed step therefore
 * checks those flags first and returns when the flow was paused, stopped or connected after it was
 * scheduled. Timeouts raise the failure category to NETWORK before entering failure mode, and
 * launchTarget opens the first launchable target found.
 */
package autolaunch;

import android.content.Intent;
import android.view.View;

import de.blinkt.openvpn.activities.AutoLaunchActivity;
import de.blinkt.openvpn.core.ConnectionStatus;

import java.util.ArrayList;
import java.util.HashSet;

import kotlin.jvm.functions.Function1;

/**
 * The activity's Runnables; the index picks the body.
 */
public final class ActivityTask implements Runnable {
    public final AutoLaunchActivity activity;
    public final int n;

    public ActivityTask(AutoLaunchActivity activity, int n) {
        this.activity = activity;
        this.n = n;
    }

    @Override
    public void run() {
        final AutoLaunchActivity a = activity;
        switch (n) {
            case 0:
                // Auto-disconnect deadline reached.
                a.stopVpn();
                break;
            case 1:
                // No connected level within the connect timeout.
                if (a.flowPaused || !a.vpnStartRequested || a.vpnLevel == ConnectionStatus.LEVEL_CONNECTED) {
                    return;
                }
                a.logMessage("Sin respuesta del servidor VPN");
                // Raised first, so failureCategory already holds NETWORK, or a higher category,
                // when enterFailureMode runs.
                raiseToNetwork(a);
                a.reportError("Tiempo de conexión agotado");
                a.enterFailureMode("Timeout de conexión");
                break;
            case 2:
                // The server did not accept the credentials in 10 s: handled as an authentication failure.
                if (a.flowPaused || !a.vpnStartRequested || a.vpnLevel == ConnectionStatus.LEVEL_CONNECTED) {
                    return;
                }
                // Goes through updateState with LEVEL_AUTH_FAILED instead of calling
                // enterFailureMode here, so the handling updateState gives that level applies.
                a.updateState("AUTH_FAILED", "Tiempo de autenticación agotado", 0, ConnectionStatus.LEVEL_AUTH_FAILED, null);
                break;
            case 3:
                // Start watchdog: the service reported no progress within 10 s.
                if (a.flowPaused || !a.vpnStartRequested) {
                    return;
                }
                a.logMessage("Sin respuesta del servidor VPN");
                raiseToNetwork(a);
                a.reportError("El servicio VPN no respondió en 10s");
                a.enterFailureMode("Sin respuesta del servicio VPN");
                break;
            case 4:
                // Retry the flow with the active profile.
                if (a.flowPaused || a.recoveryMode) {
                    return;
                }
                a.resetFlowState();
                if (a.loadActiveProfile()) {
                    a.startVpnIfPrepared();
                }
                break;
            case 5:
                a.checkStabilityAndLaunch();
                break;
            case 6:
                // A pending auto-disconnect deadline is armed again.
                if (!a.flowPaused) {
                    a.rescheduleDisconnect();
                }
                break;
            case 7:
                launchTarget(a);
                break;
            case 8:
            case 17:
                // First half of a restart: fresh VPNGate attempts and the panels as the flags say.
                a.resetVpnGateAttempts();
                a.updateProfileLabel();
                a.showSimpleConfigView();
                break;
            case 9:
            case 19:
                // Second half, 600 ms later: the flow starts again from the active profile.
                a.resumeRestartPending = false;
                if (a.isFinishing() || a.isDestroyed()) {
                    return;
                }
                if (a.loadActiveProfile()) {
                    a.startVpnIfPrepared();
                }
                break;
            case 15:
                // First run: the VPNGate list is being fetched.
                a.pausedPanel.setVisibility(View.GONE);
                a.recoveryPanel.setVisibility(View.GONE);
                a.logContainer.setVisibility(View.VISIBLE);
                a.postLogLine(0, "Descargando servidor VPNGate...");
                break;
            case 16:
                // Recovery panel.
                a.timerSecondsInput.setText(String.valueOf(a.getDisconnectSeconds()));
                updatePanels(a);
                break;
            case 20:
                updatePanels(a);
                break;
            default:
                break;
        }
    }

    /** A server that never answers is a network failure; a higher category already found is kept. */
    private static void raiseToNetwork(AutoLaunchActivity a) {
        if (FailureCategory.NETWORK.priority > a.failureCategory.priority) {
            a.failureCategory = FailureCategory.NETWORK;
        }
    }

    /**
     * The paused panel shows while the config view is on and the flow is paused or recovering, and
     * the recovery panel only while recovering; with recoveryMode and simpleConfigVisible both
     * true both panels show, and with simpleConfigVisible false both are hidden.
     */
    private static void updatePanels(AutoLaunchActivity a) {
        boolean showPaused = a.simpleConfigVisible && (a.flowPaused || a.recoveryMode);
        boolean showRecovery = a.simpleConfigVisible && a.recoveryMode;
        if (showPaused) {
            // Controls are restored only when the paused panel is about to show.
            a.restorePausedControls();
            a.updateProfileLabel();
        }
        a.pausedPanel.setVisibility(showPaused ? View.VISIBLE : View.GONE);
        a.recoveryPanel.setVisibility(showRecovery ? View.VISIBLE : View.GONE);
        // One button serves both actions; ButtonClickListener index 7 chooses pause or resume from
        // the same flag.
        a.pauseButton.setText(a.flowPaused ? "Reanudar" : "Pausar");
        a.updateFocusOrder(false);
    }

    private static void launchTarget(AutoLaunchActivity a) {
        // Launches at most once until targetLaunched is cleared, and never while paused or
        // recovering.
        if (a.targetLaunched || a.flowPaused || a.recoveryMode) {
            return;
        }
        // Raw collections of Intents that addUniqueIntent fills through the callback; seen stops
        // the same target being added twice.
        final HashSet seen = new HashSet();
        final ArrayList intents = new ArrayList();
        final AutoLaunchActivity owner = a;
        // Order decides which app opens: packages in targetPackages order, and within each one
        // leanback launcher entries before plain launcher ones; only the first collected intent is
        // started.
        for (String pkg : AutoLaunchActivity.targetPackages) {
            for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
                a.queryLaunchableActivities(pkg, category, new Function1() {
                    @Override
                    public Object invoke(Object intent) {
                        AutoLaunchActivity.addUniqueIntent(owner, seen, intents, (Intent) intent);
                        return null;
                    }
                });
            }
        }
        if (intents.isEmpty()) {
            a.reportError("No hay app destino instalada");
            return;
        }
        Intent launch = (Intent) intents.get(0);
        // NEW_TASK opens the target app in a task of its own.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            a.logMessage("INFO: Lanzando app " + launch.getPackage());
            a.startActivity(launch);
            // Set only after startActivity returns; if it throws, the error is reported and a
            // later run of this step can try again.
            a.targetLaunched = true;
            // Coming back to this screen after the app was opened starts the flow again.
            a.setRestartAfterUiClose(true);
        } catch (Exception e) {
            a.reportError("No se pudo abrir la app: " + e.getLocalizedMessage());
        }
    }
}
