/*
 * Immutable pair of origin and location for the active profile. The source decides whether
 * assetName or file is the one to read, and nothing here checks that the field is set.
 */
package autolaunch;

import java.io.File;

/**
 * The active profile: an asset name or a file in the profile directory.
 */
public final class ProfileSelection {
    public final ProfileSource source;
    public final String assetName;
    public final File file;

    public ProfileSelection(ProfileSource source, String assetName, File file) {
        this.source = source;
        this.assetName = assetName;
        this.file = file;
    }
}
