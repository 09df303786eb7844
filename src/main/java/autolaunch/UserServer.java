/*
 * Immutable value for an added server. The pickers list these and map row n to the element at n -
 * 1.
 */
package autolaunch;

import java.io.File;

/**
 * An added server: user_server_<index>.ovpn in the profile directory and its shown name.
 */
public final class UserServer {
    public final int index;
    public final File file;
    public final String displayName;

    public UserServer(int index, File file, String displayName) {
        this.index = index;
        this.file = file;
        this.displayName = displayName;
    }
}
