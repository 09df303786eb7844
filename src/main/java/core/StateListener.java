/*
 * Receives VPN state changes. setConnectedVPN has an empty default, so only updateState must be
 * written.
 */
package core;

import android.content.Intent;

import de.blinkt.openvpn.core.ConnectionStatus;

public interface StateListener {
    void updateState(String state, String message, int resId, ConnectionStatus level, Intent intent);

    default void setConnectedVPN(String uuid) {
    }
}
