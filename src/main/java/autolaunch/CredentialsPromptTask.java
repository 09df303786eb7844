/*
 * When run on the activity's thread, builds and shows a non-cancelable dialog with a username
 * field and a password field. Connect requires both fields and stores them under the current
 * profile's name in auto_launch_prefs and on the VpnProfile. It then saves and starts the profile,
 * while empty input posts a fresh prompt instead. Cancel raises the failure category to AUTH and
 * puts the activity into recovery mode. The again flag only changes the title.
 */
package autolaunch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.AutoLaunchActivity;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Asks the username and password of an auth-user-pass profile, stores them for the profile and starts it.
 */
public final class CredentialsPromptTask implements Runnable {
    private final AutoLaunchActivity activity;
    private final boolean again;
    private final VpnProfile profile;

    public CredentialsPromptTask(AutoLaunchActivity activity, boolean again, VpnProfile profile) {
        this.activity = activity;
        this.again = again;
        this.profile = profile;
    }

    @Override
    public void run() {
        final AutoLaunchActivity a = activity;
        // Nothing is shown when the activity is finishing or destroyed, since a dialog needs a
        // live window.
        if (a.isFinishing() || a.isDestroyed()) {
            return;
        }
        final EditText userInput = new EditText(a);
        userInput.setHint("Usuario");
        userInput.setSingleLine(true);
        // The username is prefilled when known; the password field always starts empty.
        if (profile.username != null) {
            userInput.setText(profile.username);
        }
        final EditText passwordInput = new EditText(a);
        passwordInput.setHint("Contraseña");
        passwordInput.setSingleLine(true);
        // Masks the typed password characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(userInput);
        form.addView(passwordInput);

        new AlertDialog.Builder(a)
                .setTitle(again ? "Credenciales rechazadas, ingrésalas de nuevo" : "Credenciales del servidor VPN")
                .setView(form)
                .setCancelable(false)
                .setPositiveButton("Conectar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The username is trimmed, but the password is taken as typed, so leading
                        // or trailing spaces stay part of it.
                        String user = userInput.getText().toString().trim();
                        String password = passwordInput.getText().toString();
                        if (user.isEmpty() || password.isEmpty()) {
                            a.reportError("Usuario y contraseña son obligatorios");
                            // The dialog closes on any button click, so a new task with the same
                            // again flag shows the prompt once more.
                            a.runOnUiThread(new CredentialsPromptTask(a, again, profile));
                            return;
                        }
                        String name = a.currentProfileName();
                        // Keys are auth_username_ and auth_password_ followed by
                        // currentProfileName, so each profile keeps its own pair; apply writes
                        // them in the background.
                        a.getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).edit()
                                .putString("auth_username_" + name, user)
                                .putString("auth_password_" + name, password).apply();
                        profile.username = user;
                        profile.password = password;
                        ProfileManager.saveProfile(a, profile);
                        a.logMessage("Credenciales guardadas para este perfil");
                        a.startVpnProfile(profile);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Raised only when AUTH outranks the category already recorded.
                        if (FailureCategory.AUTH.priority > a.failureCategory.priority) {
                            a.failureCategory = FailureCategory.AUTH;
                        }
                        a.reportError("Credenciales no ingresadas");
                        a.enterRecoveryMode("Credenciales no ingresadas");
                    }
                })
                .show();
    }
}
