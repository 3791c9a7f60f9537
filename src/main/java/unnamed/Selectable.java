package unnamed;

/** Marker for items that take focus and the select key. */
public interface Selectable {
}
