/*
 * A tap on a picker row makes that server the custom profile, then refreshes the label, shows a
 * confirmation and closes the dialog.
 */
package autolaunch;

import android.content.DialogInterface;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

import java.util.List;

/**
 * A row of the added-servers picker selects that server; row 0 is the header.
 */
public final class ServerClickListener implements DialogInterface.OnClickListener {
    private final AutoLaunchActivity activity;
    private final List servers;

    public ServerClickListener(AutoLaunchActivity activity, List servers) {
        this.activity = activity;
        this.servers = servers;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Row n maps to servers[n - 1], so row 1 is the first server. The header or an
        // out-of-range row returns early and leaves the dialog open.
        if (which <= 0 || which > servers.size()) {
            return;
        }
        UserServer server = (UserServer) servers.get(which - 1);
        activity.saveCustomProfile(server.file.getName());
        activity.updateProfileLabel();
        activity.reportInfo("Servidor seleccionado: " + AutoLaunchActivity.formatServerLabel(server.index, server.displayName));
        dialog.dismiss();
    }
}
