package unnamed;

/** Marker for a dialog drawn over the current screen. */
public interface Overlay {
}
