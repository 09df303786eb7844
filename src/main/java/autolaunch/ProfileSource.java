/*
 * ASSET points at ProfileSelection.assetName, and CUSTOM points at its file.
 */
package autolaunch;

/**
 * Where the active profile comes from.
 */
public enum ProfileSource {
    ASSET,
    CUSTOM
}
