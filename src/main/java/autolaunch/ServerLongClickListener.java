/*
 * Deletes the long-pressed server. The file goes first, then its shown name and its auth_username_
 * and auth_password_ entries in auto_launch_prefs. After that the label is refreshed and the
 * dialog closed.
 */
package autolaunch;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

import java.util.List;

/**
 * A long press on a row of the added-servers picker deletes that server; row 0 is the header.
 */
public final class ServerLongClickListener implements AdapterView.OnItemLongClickListener {
    private final List servers;
    private final AutoLaunchActivity activity;
    private final DialogInterface dialog;

    public ServerLongClickListener(List servers, AutoLaunchActivity activity, DialogInterface dialog) {
        this.servers = servers;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // Returning false for the header or an out-of-range row leaves the long press unconsumed.
        if (position <= 0 || position > servers.size()) {
            return false;
        }
        UserServer server = (UserServer) servers.get(position - 1);
        String fileName = server.file.getName();
        // A file that is already gone counts as deleted. Only a failed delete of an existing file
        // stops here, with the preferences untouched and the dialog still open.
        if (server.file.exists() && !server.file.delete()) {
            activity.reportError("No se pudo eliminar " + fileName);
            return true;
        }
        // Keys are formed from the file name, such as custom_profile_name_user_server_3.ovpn.
        activity.getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).edit().remove("custom_profile_name_" + fileName)
                .remove("auth_username_" + fileName).remove("auth_password_" + fileName).apply();
        activity.updateProfileLabel();
        activity.reportInfo("Servidor eliminado: " + AutoLaunchActivity.formatServerLabel(server.index, server.displayName));
        dialog.dismiss();
        return true;
    }
}
