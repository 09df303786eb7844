package autolaunch;

import java.io.File;

/**
 * The active profile: an asset name or a file in the profile directory. The trailing int of the
 * constructor is the default-argument mask (the defaulted argument is null).
 */
public final class ProfileSelection {
    public final ProfileSource source;
    public final String assetName;
    public final File file;

    public ProfileSelection(ProfileSource source, String assetName, File file, int mask) {
        this.source = source;
        this.assetName = assetName;
        this.file = file;
    }
}
