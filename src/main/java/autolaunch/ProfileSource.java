package autolaunch;

/**
 * Where the active profile comes from. AutoLaunchActivity switches on the ordinal: ASSET 0, CUSTOM 1.
 */
public enum ProfileSource {
    ASSET,
    CUSTOM
}
