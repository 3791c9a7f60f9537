/*
 * Creates every font once when the class loads, through the image factory, and returns the small
 * or large regular and bold fonts according to a static flag that defaults to small.
 */
package unnamed;

public final class FontSet {
  private static final Font2 plainFont;
  private static final Font2 boldFont;
  private static final Font2 largeBoldFont;
  private static final Font2 largeFont;
  private static boolean useSmallFonts = true;

  static {
    plainFont = createFont(1, false);
    boldFont = createFont(1, true);
    largeBoldFont = createFont(3, true);
    // created without keeping a reference
    createFont(1, false);
    createFont(1, true);
    largeFont = createFont(3, false);
    createFont(2, false);
    createFont(2, true);
  }

  private static Font2 createFont(int size, boolean bold) {
    return Resources.getStore().getImageFactory().createFont(size, bold, false, -1, false);
  }

  public static void setUseSmallFonts(boolean small) {
    useSmallFonts = small;
  }

  public static Font2 getBoldFont() {
    return useSmallFonts ? boldFont : largeBoldFont;
  }

  public static Font2 getPlainFont() {
    return useSmallFonts ? plainFont : largeFont;
  }

  /**
   * Compares the two regular fonts, so true means that toggling setUseSmallFonts changes the line
   * height.
   */
  public static boolean fontsDiffer() {
    return plainFont.getHeight() != largeFont.getHeight();
  }
}
