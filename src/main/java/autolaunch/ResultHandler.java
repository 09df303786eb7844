/*
 * Handles the results of three launchers, chosen by the n given at construction. A VPN permission
 * result either starts the VPN or goes to recovery mode, a notification permission result is only
 * logged, and a picked document is imported. Import checks the extension, buffers the stream and
 * rejects blank or duplicate configs. It then writes the bytes to the next user_server_ file,
 * stores the file's shown name and selects it.
 */
package autolaunch;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Results of the activity's launchers: 0 VPN permission, 1 notification permission, 2 picked .ovpn document.
 */
public final class ResultHandler implements ActivityResultCallback {
    public final AutoLaunchActivity activity;
    public final int n;

    public ResultHandler(AutoLaunchActivity activity, int n) {
        this.activity = activity;
        this.n = n;
    }

    @Override
    public void onActivityResult(Object result) {
        AutoLaunchActivity a = activity;
        switch (n) {
            case 0:
                // A cancelled dialog, any other result code and a result of another type all count
                // as denial.
                if (result instanceof ActivityResult && ((ActivityResult) result).getResultCode() == Activity.RESULT_OK) {
                    a.startVpnIfProfileValid();
                } else {
                    // Another server cannot help without the permission: straight to recovery.
                    a.reportError("Permiso VPN denegado");
                    a.enterRecoveryMode("Permiso VPN denegado");
                }
                break;
            case 1:
                // Boolean.TRUE.equals treats null or any non-Boolean result as denied.
                a.logMessage("Permiso de notificaciones: " + (Boolean.TRUE.equals(result) ? "concedido" : "denegado"));
                break;
            case 2:
                // A null result, as when the picker is closed without a choice, is not a Uri and
                // lands in the cancel branch.
                if (result instanceof Uri) {
                    importOvpn(a, (Uri) result);
                } else {
                    a.logMessage("Selección de archivo cancelada");
                }
                break;
            default:
                break;
        }
    }

    private static void importOvpn(AutoLaunchActivity a, Uri uri) {
        try {
            String displayName = a.queryDisplayName(uri);
            // The extension is checked only when the name has a dot after its first character.
            // "Home.OVPN" gives "ovpn", while "config" and ".ovpn" skip the check and are
            // accepted.
            if (displayName != null && displayName.lastIndexOf('.') > 0) {
                String extension = displayName.substring(displayName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
                if (!AutoLaunchActivity.ovpnExtensions.contains(extension)) {
                    a.reportError("El archivo debe ser .ovpn");
                    return;
                }
            }
            byte[] data;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    a.reportError("No se pudo leer el archivo seleccionado");
                    return;
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                }
                data = buffer.toByteArray();
            }
            // The UTF-8 text is used only for the checks; the file receives the original bytes
            // unchanged.
            String config = new String(data, StandardCharsets.UTF_8);
            if (config.trim().isEmpty()) {
                a.reportError("El archivo seleccionado está vacío");
                return;
            }
            // The duplicate check runs before any file is written, so a repeated server leaves no
            // file behind.
            if (a.hasMatchingRemoteSource(config)) {
                a.reportInfo("Este servidor ya está agregado");
                return;
            }
            int index = a.nextServerIndex();
            // Index 3, for example, gives user_server_3.ovpn. FileOutputStream overwrites an
            // existing file of that name.
            File target = new File(a.getUserProfilesDir(), "user_server_" + index + ".ovpn");
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(data);
            }
            String fileName = AutoLaunchActivity.buildCustomFileName(index, displayName == null ? "" : displayName);
            // The shown name is stored under the file's name first; then the file becomes the
            // selected profile and the label is refreshed.
            a.saveCustomProfileName(target.getName(), fileName);
            a.saveCustomProfile(target.getName());
            a.updateProfileLabel();
            a.reportInfo("Servidor agregado: " + AutoLaunchActivity.formatServerLabel(index, fileName));
        } catch (Exception e) {
            a.reportError("No se pudo importar el archivo: " + e.getLocalizedMessage());
        }
    }
}
