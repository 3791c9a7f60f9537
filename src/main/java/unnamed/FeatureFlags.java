package unnamed;

public final class FeatureFlags {
    /**
     * True only when slot 11 holds a screen; it is left empty, so the feature entry stays hidden.
     */
    public static boolean isSupported() {
        return GraphicsWrapper.getSurface().screens.elementAt(11) != null;
    }
}
