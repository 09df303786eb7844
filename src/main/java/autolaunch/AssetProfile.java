/*
 * Immutable pair: the label names the entry in the preloaded-profile dialog, and the path is what
 * gets saved when it is picked.
 */
package autolaunch;

/**
 * A profile shipped in the assets: its asset path and its label.
 */
public final class AssetProfile {
    public final String path;
    public final String label;

    public AssetProfile(String path, String label) {
        this.path = path;
        this.label = label;
    }
}
