package unnamed;

import javax.microedition.lcdui.Canvas;

public class MenuItem extends Element {
  private final char iconChar;
  private final Resources keyImages;
  public final int itemId;
  public RecordEntry entry;
  private int bgColor;
  public GraphicsWrapper accessory;
  public ItemMenu submenu;
  public boolean selected;
  public boolean hasArrow;
  public int textColor;
  
  public final void setWidth(int i) {
	    this.width = i;
	  }
  
  public final void setEnabled(boolean b) {

	  this.enabled = b;
	  }
  
  public MenuItem(String label, ItemMenu submenu, Resources keyImages, boolean disabled) {
		this(label, '\000', keyImages, disabled);
		this.submenu = submenu;
	    }

  public MenuItem(String s, char iconChar, Resources keyImages, boolean disabled) {
    this(s, -1, iconChar, keyImages, disabled);
  }

  public MenuItem(String label, int itemId) {
	    this(label, itemId, '\000', null, false);
	  }
  
  public MenuItem(String label, int itemId, ItemMenu submenu, Resources keyImages,
			boolean disabled) {
		this(label, itemId, '\000', keyImages, disabled);
		this.submenu = submenu;
	}

  public MenuItem(String s, int id, char iconChar, Resources keyImages, boolean disabled) {
	super(s);
	this.selected = false;
    this.bgColor = 0xFFFFFF;
    this.hasArrow = false;
    this.textColor = 0;
    this.itemId = id;
    this.iconChar = iconChar;
    this.keyImages = keyImages;
    this.enabled = !disabled;
  }
  
  public static MenuItem createSpacer(int color) {
    MenuItem spacer;
    (spacer = new MenuItem("\u0001-", '\000', null, true)).textColor = color;
    return spacer;
  }

  private int glyphWidth() {
	    return this.keyImages != null ? this.keyImages.glyphWidth('0') : 13;
	  }

  private int getArrowSize() {
    return this.font.getHeight() - 4;
  }
  
  public MenuItem(String s, int itemid, RecordEntry entry) {
	    this(s, itemid);
	    this.entry = entry;
	  }

  public MenuItem(String s) {
    this(s, -1);
  }

  public final int getPreferredHeight() {
    if (!"\u0001-".equals(this.text)) {
      int height = Math.max(this.font.getHeight() + 2, this.glyphWidth());
      if (this.accessory != null) {
        return Math.max(height, this.accessory.getImageHeight() + 2);
      } else {
        return height;
      }
    } else {
      return Math.max(5, this.font.getHeight() / 3);
    }
  }

  public final void paint(GraphicsWrapper g, int x, int y, int width, int height, Element focused) {
    int bgPaint;
    if (focused == this) {
      bgPaint = this.selected ? 9286898 : 5673456;
    } else {
      bgPaint = this.bgColor;
    }

    g.setColor(bgPaint);
    if (g.getColor() != 16777215) {
      g.fillRect(x, y, width, height);
    }

    int height1 = this.getPreferredHeight();
    if (!"\u0001-".equals(this.text)) {
      int foreground;
      g.setFont(this.font);
      if (focused == this) {
    	  foreground = 16777215;
      } else {
    	  foreground = (this.selected || !this.enabled) ? 9079434 : this.textColor;
      }

      g.setColor(foreground);
      boolean hasIcon = this.iconChar != '\u0000';
      boolean hasKeyImages = this.keyImages != null;
      if (hasIcon && hasKeyImages) {
        int iconX = x + width - 5 - this.keyImages.glyphWidth(this.iconChar);
        int iconY = y + (height1 - this.keyImages.glyphHeight(this.iconChar)) / 2;
        this.keyImages.drawGlyph(this.iconChar, g, iconX, iconY);
      } else if (this.submenu == null) {
        if (this.hasArrow) {
          int size = this.getArrowSize();
          int color;
          if (focused == this) {
            color = g.getColor();
          } else {
            color = 3892131;
          }
          TextInputForm.drawRing(g, x + width - 5 - size, y + (height1 - size) / 2, size, color);
        }
      } else {
        int size = this.glyphWidth();
        TextInputForm.drawArrow(g, x + width - 5 - size / 2 - 1, y + height1 / 2, SeparatorItem.getSeparatorThickness(), g.getColor(), Canvas.RIGHT);
      }

      int textX = x + 5;
      String label = this.text;
      if (label != null) {
        int maxWidth = width - 10;
        if (this.iconChar != 0 || this.submenu != null) {
          maxWidth -= this.glyphWidth();
        } else if (this.hasArrow) {
          maxWidth -= this.getArrowSize();
        }

        if (this.accessory != null) {
          maxWidth -= this.accessory.getImageWidth();
        }

        if (maxWidth < TextInputForm.stringWidth(this.font, label)) {
          label = TextInputForm.fitWithSuffix(label, this.font, maxWidth);
        }

        int labelY = y + (height1 - this.font.getHeight()) / 2;
        TextInputForm.drawString(g, label, textX, labelY);
        textX += TextInputForm.stringWidth(this.font, label) + 5;
      }

      if (this.accessory != null) {
        y = y + (height1 - this.accessory.getImageHeight()) / 2;
        TextInputForm.drawImage(g, this.accessory, textX, y);
      }
    } else {
      g.setColor(this.textColor);
      int half = height1 / 2;
      g.drawLine(x + half, y + half, x + width - half - 1, y + half);
    }
  }
}
