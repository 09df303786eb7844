/*
 * One OnClickListener class serves every button of the paused and recovery panels, with n
 * selecting the action on the shared AutoLaunchActivity's flags and methods. Pause and resume flip
 * flowPaused and simpleConfigVisible and redraw through showSimpleConfigView. Resume first saves
 * any typed timer value and then restarts the VPN from the active profile. Retry clears the
 * session and reposts retryRunnable, and the dialogs for preloaded profiles and the tutorial are
 * built each time they open.
 */
package autolaunch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

import java.util.ArrayList;

/**
 * Click handlers of the paused and recovery panels; the index picks the button.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final AutoLaunchActivity activity;
    public final int n;

    public ButtonClickListener(AutoLaunchActivity activity, int n) {
        this.activity = activity;
        this.n = n;
    }

    @Override
    public void onClick(View view) {
        AutoLaunchActivity a = activity;
        switch (n) {
            case 0:
            case 8:
                try {
                    // Opens the document picker for any MIME type; a failure to launch it is
                    // reported, not thrown.
                    a.ovpnPickerLauncher.launch(new String[]{"*/*"});
                } catch (Exception e) {
                    a.reportError("No se pudo abrir el selector de archivos: " + e.getLocalizedMessage());
                }
                break;
            case 1:
                a.saveTimerInput();
                break;
            case 2:
            case 3:
                // Indexes 2 and 3 both apply 10 seconds, while 4 and 5 apply 20 and 30.
                a.applyTimerSeconds(10L);
                break;
            case 4:
                a.applyTimerSeconds(20L);
                break;
            case 5:
                a.applyTimerSeconds(30L);
                break;
            case 6:
                retry(a);
                break;
            case 7:
                // Index 7 toggles on flowPaused, while index 12 only resumes.
                if (a.flowPaused) {
                    resume(a);
                } else {
                    pause(a);
                }
                break;
            case 9:
                choosePreloaded(a);
                break;
            case 10:
                a.showServerPicker();
                break;
            case 11:
                showTutorial(a);
                break;
            case 12:
                resume(a);
                break;
            default:
                break;
        }
    }

    private static void pause(AutoLaunchActivity a) {
        // Both flags are set before resetFlowState and showSimpleConfigView, so the view is
        // redrawn in the paused state.
        a.flowPaused = true;
        a.simpleConfigVisible = true;
        a.resetFlowState();
        a.logMessage("Proceso pausado");
        a.logMessage("VPN detenida por pausa");
        a.showSimpleConfigView();
    }

    private static void resume(AutoLaunchActivity a) {
        // A typed but unsaved timer value is saved first; an invalid one keeps the flow paused.
        CharSequence typed = a.pausedTimerSecondsInput.getText();
        String text = typed == null ? "" : typed.toString().trim();
        boolean xuper = a.getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).getBoolean("xuper_preset_enabled", false);
        // The text that counts as unchanged is "120" while the preset is on, otherwise the current
        // disconnect seconds; with the preset off and 45 seconds set, typing "45" skips the save,
        // while typing "60" saves first.
        String shown = xuper ? "120" : String.valueOf(a.getDisconnectSeconds());
        // ActivityFunction index 0 does the save; any result other than Boolean.TRUE returns here,
        // and the flow stays paused.
        if (!text.equals(shown) && !Boolean.TRUE.equals(new ActivityFunction(a, 0).invoke())) {
            return;
        }
        // Read before the flag is cleared: only leaving recovery mode resets the VPNGate attempts.
        boolean wasRecovering = a.recoveryMode;
        a.flowPaused = false;
        a.recoveryMode = false;
        a.simpleConfigVisible = false;
        a.logMessage("Proceso reanudado");
        if (wasRecovering) {
            a.resetVpnGateAttempts();
        }
        a.showSimpleConfigView();
        if (a.loadActiveProfile()) {
            a.startVpnIfPrepared();
        }
    }

    private static void retry(AutoLaunchActivity a) {
        a.resetSessionState();
        a.resetVpnGateAttempts();
        a.logMessage("Reintentando conexion VPN");
        a.showSimpleConfigView();
        // Removing first keeps one pending retry even when the button is pressed twice before it
        // runs.
        a.uiHandler.removeCallbacks(a.retryRunnable);
        a.uiHandler.post(a.retryRunnable);
    }

    private static void choosePreloaded(final AutoLaunchActivity a) {
        // Labels follow the list order, so the which index in the click handler picks the same
        // profile.
        final ArrayList profiles = a.listAssetProfiles();
        String[] labels = new String[profiles.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((AssetProfile) profiles.get(i)).label;
        }
        new AlertDialog.Builder(a)
                .setTitle("Perfiles precargados")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AssetProfile chosen = (AssetProfile) profiles.get(which);
                        // Saving the path and refreshing the label does not start the VPN.
                        a.saveAssetProfile(chosen.path);
                        a.updateProfileLabel();
                        a.reportInfo("Perfil seleccionado: " + chosen.label);
                    }
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    private static void showTutorial(AutoLaunchActivity a) {
        // Fixed text only; its button just closes the dialog.
        new AlertDialog.Builder(a)
                .setTitle("Tutorial: agregar un servidor")
                .setMessage("1. Pulsa Pausar.\n"
                        + "2. Pulsa \"Agregar servidor (.ovpn)\" y elige el archivo del servidor.\n"
                        + "3. El servidor queda seleccionado como \"Servidor N\"; con \"Servidores agregados\" puedes elegir otro "
                        + "o mantener pulsado uno para borrarlo.\n"
                        + "4. Si el servidor pide usuario y contraseña, se te pedirán al conectar.\n"
                        + "5. Pulsa Reanudar.")
                .setPositiveButton("Cerrar", null)
                .show();
    }
}
