/*
 * Shows text wrapped into lines, painted in two colors: lines up to splitIndex in brightColor and
 * the rest in dimColor. Each constructor sets left alignment, no fixed width and no padding, then
 * calls initialize, which makes a single unwrapped line at the text's natural width. wrapToWidth
 * splits the text, picks splitIndex and sets the height. setText runs initialize again, which
 * undoes any wrapping until wrapToWidth is called again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MultiLineLabel extends Element {
  public int dimColor; // color of the lines after splitIndex
  public int brightColor;  // color of the lines up to splitIndex
  public String[] lines;
  public int splitIndex;
  public int alignment;
  public int fixedWidth;

  public int padding;

  public MultiLineLabel(String text, Font2 labelFont, int color) {
    super(text, labelFont);
    this.alignment = Graphics.LEFT;
    this.fixedWidth = -1;
    this.padding = 0;
    this.initialize(color, false);
  }

  public MultiLineLabel(String text, Font2 labelFont, boolean enabled) {
    super(text, labelFont);
    this.alignment = Graphics.LEFT;
    this.fixedWidth = -1;
    this.padding = 0;
    this.initialize(0, enabled);
  }

  public MultiLineLabel(String text, Font2 labelFont) {
    super(text, labelFont);
    this.alignment = Graphics.LEFT;
    this.fixedWidth = -1;
    this.padding = 0;
    this.initialize(0, false);
  }

  public MultiLineLabel(String text, int color, boolean enabled) {
    super(text, FontSet.getPlainFont());
    this.alignment = Graphics.LEFT;
    this.fixedWidth = -1;
    this.padding = 0;
    this.initialize(color, enabled);
  }

  public MultiLineLabel(String text, int color) {
    super(text, FontSet.getPlainFont());
    this.alignment = Graphics.LEFT;
    this.fixedWidth = -1;
    this.padding = 0;
    this.initialize(color, false);
  }

  public MultiLineLabel(String text) {
    super(text, FontSet.getPlainFont());
    this.alignment = Graphics.LEFT;
    this.fixedWidth = -1;
    this.padding = 0;
    this.initialize(0, false);
  }

  public final void setText(String text) {
    super.setText(text);
    // Both colors are reset to dimColor, so any earlier two-color setting is lost.
    this.initialize(this.dimColor, this.enabled);
  }

  public final void wrapToWidth(int width) {
    this.width = width;
    // A positive fixedWidth replaces the width just given, and padding is taken off both sides.
    lines = TextInputForm.splitText(font, this.text, this.getPreferredWidth() - 2 * this.padding, -1, null, true);
    if (this.dimColor != this.brightColor) {
      String label = this.text;
      int newlineIdx = this.text.indexOf('\n');
      if (newlineIdx > -1) {
        label = label.substring(0, newlineIdx);
      }

      int accumulatedWidth = 0;

      for(newlineIdx = 0; newlineIdx < this.lines.length; ++newlineIdx) {
        accumulatedWidth += TextInputForm.stringWidth(this.font, this.lines[newlineIdx]);
        if (accumulatedWidth >= TextInputForm.stringWidth(this.font, label)) {
          this.splitIndex = newlineIdx;
          break;
        }
      }
    }

    // Empty text that splits into no lines still gets one line of height.
    this.height = Math.max(lines.length, 1) * font.getHeight() + 2 * padding;
  }

  public final void paint(GraphicsWrapper g, int x, int y, int width, int height, Element focused) {
    g.setFont(font);
    y += padding;

    for (int i = 0; i < lines.length; i++) {
      int textColor;
      // splitIndex is 0 by default, so the first line is always bright.
      if (i <= splitIndex) {
        textColor = brightColor;
      } else {
        textColor = dimColor;
      }
      g.setColor(textColor);

      String line = lines[i];
      int lineWidth = font.stringWidth(line);
      int xPos;
      // RIGHT aligns right, LEFT left after the padding, and any other value centers the line.
      if (alignment != Graphics.RIGHT) {
        if (alignment != Graphics.LEFT) {
          xPos = x + width / 2 - lineWidth / 2;
        } else {
          xPos = x + padding;
        }
      } else {
        xPos = x + width - lineWidth;
      }

      TextInputForm.drawString(g, line, xPos, y);
      y += font.getHeight();
    }
  }

  public final int getPreferredHeight() {
    // Text that is not empty is at least one font line tall.
    return this.text.length() != 0 ? Math.max(super.getPreferredHeight(), this.font.getHeight()) : super.getPreferredHeight();
  }

  public final int getPreferredWidth() {
    // Any fixedWidth of -1 or below means the width set by initialize or wrapToWidth is used.
    return this.fixedWidth <= -1 ? this.width : this.fixedWidth;
  }

  private void initialize(int color, boolean enabled) {
    // Both colors start equal, so brightColor must be set afterwards for a two-color label.
    dimColor = color;
    brightColor = color;
    this.enabled = enabled;
    lines = new String[1];
    lines[0] = text;
    splitIndex = 0;
    width = TextInputForm.stringWidth(font, text);
    height = font.getHeight();
  }

  public final void setColor(int color) {
    // Equal colors make wrapToWidth skip computing splitIndex.
    dimColor = color;
    brightColor = color;
  }
}
