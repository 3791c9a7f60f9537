/*
 * Mutable position and size; LayoutSpec keeps one as its bounds and draws its border inside them.
 */
package unnamed;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
}
