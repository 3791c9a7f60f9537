/*
 * Wraps MIDP drawing so one type serves as a drawing surface (around a Graphics or an Image), as a
 * font (around a Font, drawing through drawString), and as a modal prompt overlay on a
 * CommandScreen. The prompt constructor saves the owner's commands, menus and listener, installs
 * its own commands and itself as listener, and wraps its title into lines. drawDialog paints those
 * lines in a box above the soft keys, and commandAction or close puts the saved owner state back.
 * The static surface set by setSurface supplies the panel that prompts size against and attach to,
 * so it must be set before any prompt is built.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsWrapper implements CommandListener, Font2, Overlay {

    /**
     * Title lines from wrapText; in progress mode the last one ends with the appended dots.
     */
    private String[] lines;
    private int[] lineOffsets;
    private CommandScreen owner;
    /**
     * Owner state captured at construction and put back by close.
     */
    private Command savedLeftCommand, savedRightCommand;
    private ItemMenu savedLeftMenu, savedRightMenu;
    private CommandListener savedListener;
    /**
     * In a prompt this selects progress mode (dots appended, panel progress shown); in a font it
     * makes drawString apply color before drawing.
     */
    private boolean wrapLines;
    private boolean showBorder;
    private int contentWidth;
    
    public Command defaultCommand;
    private Command leftCommand;

    /**
     * Shared by all instances; read and written only through swapSurface.
     */
    private static App currentSurface;

    private Font2 textFont;
    private Font font;
    public Graphics graphics;
    public Image image;
    public String text;
    public char mnemonic;
    public int color;

    public GraphicsWrapper() {}
    public GraphicsWrapper(boolean a) {}
    public GraphicsWrapper(boolean a, boolean b, boolean c) {}
    public GraphicsWrapper(boolean a, boolean b) {
	this(false);
    }
    /**
     * Setting the listener after the main constructor replaces this prompt as the owner's
     * listener, so commands reach the given listener instead of commandAction and the prompt is
     * not closed automatically.
     */
    public GraphicsWrapper(CommandScreen owner, String title, Command left, Command right, CommandListener listener) {
	this(owner, title, left, right, null, (char)0);
	setListener(listener);
    }
    
    private GraphicsWrapper(CommandScreen owner, String title, Command left, Command right, String text, char mnemonic) {
	this(owner, title, left, right, text, mnemonic, false, false);
    }

    public GraphicsWrapper(CommandScreen owner, String title,
                            Command left, Command right, String text, char mnemonic, boolean wrap, boolean border) {

	color = -1;
	wrapLines = wrap;
	// The dots are appended before wrapping; drawDialog treats the end of the last wrapped line as
	// these dots.
	if (wrapLines) title += "...";
	// The wrap width leaves 10 pixels on each side for text drawn at x = 10: a 240-pixel panel
	// gives contentWidth 239 and a wrap width of 219.
	this.contentWidth = getSurface().panel.getWidth() - 1;
	
	lines = TextInputForm.wrapText
	    (FontSet.getPlainFont(), title, (contentWidth - 20), -1, CommandScreen.getKeyImages());
	
	// Laid out with no target graphics at 0,0; the second element of the result, plus padding,
	// sizes the box in drawDialog.
	lineOffsets = TextInputForm.layoutLines
	    (null, FontSet.getPlainFont(), lines, 0, 0, CommandScreen.getKeyImages());
	this.owner = owner;
	this.leftCommand = left;
	this.defaultCommand = right;
	// Captured before anything changes, because setCommand and setListener below overwrite these
	// owner fields.
	savedLeftCommand = owner.leftCommand;
	savedRightCommand = owner.rightCommand;
	savedLeftMenu = owner.leftMenu;
	savedRightMenu = owner.rightMenu;
	savedListener = owner.listener;

	ViewPanel panel = getSurface().panel;
	// Clearing first keeps the owner's native commands from showing beside the prompt's.
	panel.clearCommands();
	owner.setRightMenu(null);
	owner.setLeftMenu(null);
	setCommand(left, true);
	setCommand(right, false);
	// Routes both soft-key and native command events to commandAction.
	setListener(this);
	this.text = text;
	this.mnemonic = mnemonic;
	showBorder = border;
	if (wrapLines) {
	    // Progress mode clears the panel title and starts the panel's progress indicator for the
	    // owner; close stops it.
	    panel.setTitle(null);
	    panel.startProgress(owner);
	}
    }

    public int getImageHeight() {
	return image.getHeight();
    }
    public int getImageWidth() {
	return image.getWidth();
    }
    public boolean hasNoCommands() {
	return defaultCommand == null && leftCommand == null;
    }
    /**
     * fromBytes gives a wrapper around an immutable image; createBlank gives a mutable one.
     */
    public GraphicsWrapper fromBytes(byte[] packImageData, int offset, int length) {
	return new GraphicsWrapper(javax.microedition.lcdui.Image.createImage(packImageData, offset, length));
    }
    public void getRgb(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
	image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }
    public GraphicsWrapper createBlank(int width, int height) {
	return new GraphicsWrapper(javax.microedition.lcdui.Image.createImage(width, height));
    }
    public GraphicsWrapper fromString(String img) {
	return new GraphicsWrapper(ImageLoader.load(img));
    }
    public void drawImageAt(GraphicsWrapper img, int x, int y) {
	graphics.drawImage(img.image, x, y, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
    }
    /**
     * Delegates to the current text font, which draws onto this wrapper's graphics with its own
     * Font and, if it uses color, its own color.
     */
    public void drawText(String s, int x, int y) {
	textFont.drawString(this, s, x, y);
    }
    /**
     * Called on a font wrapper with the drawing surface as target; a font without color keeps the
     * surface's current color.
     */
    public void drawString(GraphicsWrapper target, String s, int x, int y) {
	Graphics g = target.graphics;
	if (wrapLines) g.setColor(color);
	g.setFont(font);
	g.drawString(s, x, y, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
    }
    public int getColorValue() {
	return color;
    }
    public GraphicsWrapper(javax.microedition.lcdui.Graphics g) {
	this.graphics = g;
	// The default text font has wrapLines true and color 0, so drawString draws black in the
	// graphics' own font until setFont replaces it.
	textFont = new GraphicsWrapper(g.getFont());
    }
    public GraphicsWrapper(javax.microedition.lcdui.Font font) {
	wrapLines = true;
	this.font = font;
    }
    /**
     * The second assignment wins: wrapLines ends up equal to useColor.
     */
    public GraphicsWrapper(javax.microedition.lcdui.Font font, boolean useColor) {
	wrapLines = true;
	this.font = font;
	wrapLines = useColor;
    }
    /**
     * Image.getGraphics works only on mutable images, such as those from createBlank.
     */
    public GraphicsWrapper getOffscreen() {
	return new GraphicsWrapper(image.getGraphics());
    }
    public GraphicsWrapper(javax.microedition.lcdui.Image img) {
	this.image = img;
    }
    public Font2 getFont() {
	return textFont;
    }
    public void clipRect(int x, int y, int width, int height) {
	graphics.clipRect(x, y, width, height);
    }
    public void setFont(Font2 font) {
	this.textFont = font;
    }
    public void drawLine(int x1, int y1, int x2, int y2) {
	graphics.drawLine(x1, y1, x2, y2);
    }
    public int getColor() {
	return graphics.getColor();
    }
    public int getHeight() {
	return font.getHeight();
    }
    public void fillRect(int x, int y, int width, int height) {
	graphics.fillRect(x, y, width, height);
    }
    public void setClip(int x, int y, int width, int height) {
	graphics.setClip(x, y, width, height);
    }
    public int getClipWidth() {
	return graphics.getClipWidth();
    }
    public int getClipX() {
	return graphics.getClipX();
    }
    public int getClipY() {
	return graphics.getClipY();
    }
    public int getBaseline() {
	return font.getBaselinePosition();
    }
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
	graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
	graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    public int stringWidth(String text) {
	return font.stringWidth(text);
    }
    public void translate(int x, int y) {
	graphics.translate(x, y);
    }
    public int getClipHeight() {
	return graphics.getClipHeight();
    }
    public int charWidth(char text) {
	return font.charWidth(text);
    }
    public void drawRect(int x, int y, int width, int height) {
	graphics.drawRect(x, y, width, height);
    }
    public void setColor(int color) {
	graphics.setColor(color);
    }
    public GraphicsWrapper(javax.microedition.lcdui.Font font, int color) {
	wrapLines = true;
	this.font = font;
	this.color = color;
    }

    // size: 1 small, 2 medium, 3 large
    public Font2 createFont(int size, boolean bold, boolean underlined, int color, boolean colored) {
	int style;
	if (!bold) {
	    style = Font.STYLE_PLAIN;
	} else {
	    style = Font.STYLE_BOLD;
	}
	if (underlined) style |= Font.STYLE_UNDERLINED;
	if (size != 1) {
	    if (size != 2) {
		if (size == 3) size = Font.SIZE_LARGE;
	    } else {
		size = Font.SIZE_MEDIUM;
	    }
	} else {
	    size = Font.SIZE_SMALL;
	}
	Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
	if (colored) return new GraphicsWrapper(f, color);
	return new GraphicsWrapper(f, false);
    }

    /**
     * The owner's soft-key field is always updated; the command is also added to the native panel
     * only when native commands are enabled, and a null command adds nothing.
     */
    private void setCommand(Command command, boolean left) {
	if (!left) {
	    owner.rightCommand = command;
	} else {
	    owner.leftCommand = command;
	}
	if (AppSettings.useNativeCommands && command != null)
	    getSurface().panel.addCommand(command);
    }

    private void setListener(CommandListener listener) {
	owner.listener = listener;
	 if (AppSettings.useNativeCommands) 
	    getSurface().panel.setCommandListener(listener);
    }

    /**
     * One synchronized method serves as both setter and getter: null reads the current surface
     * without replacing it, so a surface once set cannot be cleared.
     */
    private static synchronized App swapSurface(App app) {
	if (app != null)
	    currentSurface = app;
	return currentSurface;
    }

    public static final void setSurface(App app) {
	swapSurface(app);
    }
    
    public static final App getSurface() {
	return swapSurface(null);
    }

    public void drawDialog(GraphicsWrapper img, int offset) {
	Font2 font = FontSet.getPlainFont();
	// Box height is the laid-out text extent plus 20, giving 10 pixels of padding above and below;
	// startY puts the box directly above the soft keys.
	int cnt = lineOffsets[1] + 20;
	int startY = (getSurface().panel.getHeight() - cnt - ConversationView.getSoftKeysHeight());
	int textLineY = startY + 10;
	int hl = startY;
	int arcSize = StringUtil.cornerRadius(font);
	
	// Three rounded rectangles painted in order, each over the last: a light shadow offset by one
	// pixel, a dark frame, then the pale fill inset inside it.
	img.setColor(0xCCCCCC);
	img.fillRoundRect(2, hl + 1, contentWidth - 1, cnt - 1, arcSize, arcSize);
	img.setColor(0x656565);
	img.fillRoundRect(1, hl, contentWidth - 1, cnt - 1, arcSize, arcSize);
	img.setColor(0xFFFBC6);
	img.fillRoundRect(2, hl + 1, contentWidth - 3, cnt - 3, arcSize, arcSize);
	img.setColor(0x000000);
	// The target keeps this plain font as its text font after drawing.
	img.textFont = font;
	
	String value = lines[lines.length - 1];
	if (wrapLines) {
	    // hide some of the trailing dots depending on the animation step
	    StringBuffer sb = new StringBuffer(value);
	    // Deletes 2 − offset characters: offset 0 leaves one dot, 1 leaves two, 2 or more leaves
	    // all three.
	    for (int i = 1; i < 3 - offset; i++) {
		sb.deleteCharAt(sb.length() - 1);
	    }
	    lines[lines.length - 1] = sb.toString();
	}
	TextInputForm.layoutLines(img, font, lines, 10, textLineY, CommandScreen.getKeyImages());
	// Restores the full last line so the next frame trims from all three dots again.
	if (wrapLines)
	    lines[lines.length - 1] = value;
    }

    /**
     * Text goes to the owner only for the default (right) command and only if the prompt carries
     * text; any non-null command then closes the prompt with a repaint.
     */
    public void commandAction(Command c, Displayable d) {
	boolean ok = c == defaultCommand;
	boolean copy = text != null;
	if (ok && copy)
	    owner.onKeyText (text, mnemonic);
	if (c != null)
	    close(true);
    }

    /**
     * Restores commands first, then menus and listener. The left menu is put back even when null,
     * the right menu only when one was saved, and the listener only when one was saved, otherwise
     * the owner keeps this prompt as its listener. The overlay is cleared before the layout
     * refresh and optional repaint.
     */
    public void close(boolean refresh) {
	ViewPanel panel = getSurface().panel;
	panel.clearCommands();
	setCommand(savedLeftCommand, true);
	setCommand(savedRightCommand, false);
	owner.setLeftMenu(savedLeftMenu);
	if (savedRightMenu != null) {
	    savedRightMenu.restore();
	    owner.setRightMenu(savedRightMenu);
	}
	if (savedListener != null) 
	    owner.listener = savedListener;
	if (wrapLines) panel.stopProgress();
	if (AppSettings.useNativeCommands)
	    panel.attach(owner);
	ViewPanel.setOverlay(null);
	if (showBorder) panel.invalidateLayout();
	if (refresh) panel.repaint();
    }
}
