package unnamed;

/**
 * A drawable font: an lcdui font wrapper (GraphicsWrapper) or a font with measured metrics
 * (StorageBackend).
 */
public interface Font2 {
    public int getHeight();

    public int getBaseline();

    public int stringWidth(String s);

    public int charWidth(char c);

    /** The font's colour. */
    public int getColorValue();

    /** Draws s with its top-left corner at x, y. */
    public void drawString(GraphicsWrapper g, String s, int x, int y);
}
