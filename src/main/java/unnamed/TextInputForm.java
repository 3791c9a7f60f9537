package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputForm extends Element implements CommandListener {
   private String[] lines;
   private String text;
   private String detail;
   private String[] detailLines;
   private int width;
   private int maxLines;
   private Font2 font;
   private TextBox textBox;
   private Command okCommand;
   private Display display;
   private Canvas canvas;
   private String title;
   private int maxSize;
   private int constraints;
   private boolean lastCharVisible;
   public ConversationView listener;
   public Command backCommand;
   private boolean active;
   public boolean highlighted;

   public final Element self() {
      return this;
   }

   public final Font2 getFont() {
      return this.font;
   }

   public TextInputForm(int maxLines, int height, String title, Canvas canvas, Display display) {
      this.listener = null;
      this.active = false;
      this.font = FontSet.getPlainFont();
      this.maxSize = 2048;
      this.constraints = TextField.ANY;
      this.lastCharVisible = false;
      this.highlighted = false;
      this.maxLines = maxLines;
      super.height = height;
      this.title = title;
      this.canvas = canvas;
      this.display = display;
      this.text = "";
      this.lines = new String[0];
      this.okCommand = new Command(Resources.getString(100), Command.OK, 1);
      this.backCommand = new Command(Resources.getString(25), Command.CANCEL, 2);
   }

   public final synchronized void show(CommandListener listener) {
      this.textBox = new TextBox(this.title, this.text, this.maxSize, this.constraints == TextField.PASSWORD && this.lastCharVisible ? TextField.ANY : this.constraints);
      this.textBox.addCommand(this.okCommand);
      this.textBox.addCommand(this.backCommand);
      this.textBox.setCommandListener(listener);
      this.display.setCurrent(this.textBox);
   }

   private void wrapLines(int width) {
      int width2 = width - 10;
      this.width = width;
      this.lines = splitText(this.font, this.text, width2, -1, null, true);
      if (this.detail != null) {
         int oldDetailLineCount = -1;
         if (this.detailLines != null) {
            oldDetailLineCount = this.detailLines.length;
         }

         this.detailLines = splitText(this.font, this.detail, width2, -1, null, true);
         if (oldDetailLineCount != -1 && oldDetailLineCount < this.detailLines.length) {
            String[] detailLines = new String[oldDetailLineCount];

            for(int i = 0; i < oldDetailLineCount; ++i) {
               detailLines[i] = this.detailLines[i];
            }

            detailLines[oldDetailLineCount - 1] = truncate(this.detailLines[oldDetailLineCount - 1], this.font, width2) + "...";
            this.detailLines = detailLines;
         }
      } else {
         this.detailLines = null;
      }

   }

   public final void setDetail(String detail) {
      this.detail = detail;
      this.detailLines = null;
      if (this.detail != null) {
         this.detail = "\n" + detail;
      }

      this.refresh();
   }

   public final String getDetail() {
      return this.detail != null && this.detail.startsWith("\n") ? this.detail.substring(1) : this.detail;
   }

   public final synchronized String getText() {
      String text = this.textBox != null ? this.textBox.getString() : this.text;
      return StringUtil.trim(text);
   }

   public void commandAction(Command c, Displayable d) {
      if (c == this.okCommand) {
         this.commitText();
         this.refresh();
      } else if (c == this.backCommand) {
         this.textBox = null;
      }

      if (c == this.okCommand || c == this.backCommand) {
         this.display.setCurrent(this.canvas);
         this.canvas.repaint();
      }

   }

   public static void drawArrow(GraphicsWrapper gr, int x, int y, int level, int color, int direction) {
      int cx = x;
      int cy = y;
      int n = level / 2;
      switch(direction) {
      case Canvas.UP:
         cy = y - n;
         break;
      case Canvas.LEFT:
         cx = x - n;
         break;
      default:
         return;
      case Canvas.RIGHT:
         cx = x + n;
         break;
      case Canvas.DOWN:
         cy = y + n;
      }

      int n1 = 1;
      gr.setColor(color);

      while(level-- > 0) {
         if (direction != Canvas.LEFT && direction != Canvas.RIGHT) {
            gr.drawLine(cx, cy, cx + n1 - 1, cy);
         } else {
            gr.drawLine(cx, cy, cx, cy + n1 - 1);
         }

         if (direction != Canvas.LEFT && direction != Canvas.UP) {
            n1 += 2;
            --cx;
            --cy;
         } else {
            ++cy;
            n1 -= 2;
            ++cx;
         }
      }

   }

   public static void drawCorners(GraphicsWrapper gr, int outColor, int inColor, int x0, int x1, int y0, int y1) {
      gr.setColor(outColor);
      gr.drawLine(x0, y0, x0 + 1, y0);
      gr.drawLine(x0, y0, x0, y0 + 1);
      gr.drawLine(x0, y1, x0, y1 - 1);
      gr.drawLine(x0, y1, x0 + 1, y1);
      gr.drawLine(x1, y0, x1 - 1, y0);
      gr.drawLine(x1, y0, x1, y0 + 1);
      gr.drawLine(x1, y1, x1 - 1, y1);
      gr.drawLine(x1, y1, x1, y1 - 1);
      drawDots(gr, inColor, x0, x1, y0, y1);
   }

   public static void drawDots(GraphicsWrapper gr, int color, int x0, int x1, int y0, int y1) {
      gr.setColor(color);
      gr.drawLine(x0, y0, x0, y0);
      gr.drawLine(x0, y1, x0, y1);
      gr.drawLine(x1, y0, x1, y0);
      gr.drawLine(x1, y1, x1, y1);
   }

   private static void drawTick(GraphicsWrapper g, int x, int y, int w, int i) {
      int h = y + w;
      int xo = -w / 8;
      int yo = -w / 4;
      int xc = x + w / 2;
      g.drawLine(xc + xo, h + yo - i, x + w + xo, y + w / 2 + yo - i);
      g.drawLine(xc + xo, h + yo - i, x + w / 4 + xo, y + 3 * w / 4 + yo - i);
   }

   public static GraphicsWrapper loadImage(byte[] buffer, int offset, int length) {
      try {
         return Resources.getStore().getImageFactory().fromBytes(buffer, offset, length);
      } catch (Exception e) {
         Log.error("UI", e);
         return null;
      }
   }

   public static String fitWithSuffix(String text, Font2 normalFont, int maxWidth) {
      int spaceParenIndex = findSuffixStart(text);
      String suffix = "";
      if (spaceParenIndex > 0) {
         suffix = text.substring(spaceParenIndex, text.length());
      }

      return fitTextWithSuffix(text, normalFont, maxWidth, suffix);
   }

   public static String[] wrapText(Font2 font, String text, int width, int maxLines, Resources res) {
      return res == null ? new String[0] : splitText(font, text, width, maxLines, res, false);
   }

   public final synchronized void commitText() {
      this.text = this.textBox.getString();
      this.textBox = null;
      if (this.listener != null && !StringUtil.isBlank(this.text)) {
         this.listener.touchItem(6, this);
      }

   }

   public final void refresh() {
      if (this.active && this.listener != null) {
         this.wrapLines(super.height);
         this.listener.refreshLayout();
      }

   }

   private static boolean isSpace(char chr) {
      return chr == ' ';
   }

   public final boolean handleKey(int keyCode, int action) {
      if (action == Canvas.FIRE || Resources.isEditKey(keyCode)) {
         this.show(this);
         return true;
      } else {
         return false;
      }
   }

   public final int getHeight() {
      int lineCount = this.maxLines;
      if (this.active && this.lines.length + this.detailCount() > this.maxLines) {
         lineCount = this.lines.length + this.detailCount();
      }

      return this.font.getHeight() * Math.max(1, lineCount) + 10;
   }

   private int detailCount() {
      return this.detailLines != null ? this.detailLines.length : 0;
   }

   public static int findSuffixStart(String text) {
      if (text.endsWith(")")) {
         return text.lastIndexOf(' ', text.lastIndexOf('('));
      } else {
         return -1;
      }
   }

   public final void setConstraints(int constraints, boolean showLast) {
      this.constraints = constraints;
      if (constraints == TextField.PASSWORD) {
         this.lastCharVisible = showLast;
      }

   }

   public final void setListener(boolean active, ConversationView listener) {
      this.active = active;
      this.listener = listener;
   }

   public static int drawFrame(GraphicsWrapper g, int x, int y, int size, boolean checked) {
      return drawInsetBox(g, x, y, size, checked, true);
   }

   public static void addSpacer(ConversationView view, int width, int height) {
      view.addItem(new Element(width, height));
   }

   public static void drawImage(GraphicsWrapper g, GraphicsWrapper image, int x, int y) {
      g.drawImageAt(image, x, y);
   }

   public static void drawString(GraphicsWrapper gr, String str, int x, int y) {
      gr.drawText(str, x, y);
   }

   public static String truncate(String str, Font2 font, int width) {
      return ellipsize(str, font, width, false);
   }

   public static int stringWidth(Font2 font, String text) {
      return font.stringWidth(text);
   }

   public static int charWidth(Font2 font, char ch) {
      return font.charWidth(ch);
   }

   public final int getInnerWidth() {
      return super.height - 10;
   }

   public static GraphicsWrapper createImage(String filename) {
      return new GraphicsWrapper(ImageLoader.load(filename));
   }

   public static void setRgb(GraphicsWrapper gr, int r, int g, int b) {
      gr.setColor(r << 16 | g << 8 | b);
   }

   public final void setText(String text) {
      this.text = text;
      this.refresh();
   }

   public static void drawRing(GraphicsWrapper g, int x, int y, int w, int color) {
      int old = g.getColor();
      g.setColor(color);

      try {
         int i = 1;
         if (w >= 20) {
            i = 2;
         }

         for(int j = 0; j <= w / 6; ++j) {
            drawTick(g, x + i, y + i, w - 2 * i - 1, j);
            if (j > 0) {
               drawTick(g, x + i, y + i, w - 2 * i - 1, -j);
            }
         }
      } finally {
         g.setColor(old);
      }

   }

   public static int drawInsetBox(GraphicsWrapper g, int x, int y, int w, boolean ring, boolean plain) {
      g.setColor(16777215);
      g.fillRect(x, y, w, w);
      int s = 3 * w / 2;

      for(int i = 0; i < s; ++i) {
         int j = 222 + 33 * i / s;
         setRgb(g, j, j, j);
         int x0 = i <= w ? 0 : i - w;
         int y0 = i <= w ? i : w;
         g.drawLine(x + x0, y + y0, x + y0, y + x0);
      }

      if (ring) {
         drawRing(g, x, y, w, !plain ? 9211020 : 3892131);
      }

      g.setColor(11776947);
      g.drawLine(x, y + w, x + w, y + w);
      g.drawLine(x + w, y, x + w, y + w);
      g.setColor(8421504);
      g.drawLine(x, y, x + w, y);
      g.drawLine(x, y, x, y + w);
      return w;
   }

   // Text may embed glyphs as '\u0001' followed by the glyph character.
   public static void layoutLine(GraphicsWrapper gr, Font2 font, String text, int x, int y, int[] trim, Resources res) {
      int height = font.getHeight();
      int width = 0;
      int length = text.length();
      int pos = 0;
      if (gr != null) {
         gr.setFont(font);
      }

      while(true) {
         int nextImage = text.indexOf('\u0001', pos);
         if (nextImage < 0) {
            if (pos < length) {
               if (pos != 0) {
                  text = text.substring(pos);
               }

               if (gr != null) {
                  gr.drawText(text, x + width, y);
               }

               width += font.stringWidth(text);
            }

            trim[0] = width;
            trim[1] = height;
            return;
         }

         String segment = text.substring(pos, nextImage);
         if (gr != null) {
            gr.drawText(segment, x + width, y);
         }

         width += font.stringWidth(segment);

         if (nextImage + 1 < length) {
            char img = text.charAt(nextImage + 1);
            if (res.hasGlyph(img)) {
               height = Math.max(height, res.glyphHeight(img));
               if (gr != null) {
                  int row = y + (height - res.glyphHeight(img)) / 2;
                  res.drawGlyph(img, gr, x + width, row);
               }

               width += res.glyphWidth(img);
            }
         }

         pos = nextImage + 2;
      }
   }

   public static int[] layoutLines(GraphicsWrapper g, Font2 font, String[] text, int x, int y, Resources res) {
      int height = 0;
      int trim = 0;
      int[] measurements = new int[2];

      for(int i = 0; i < text.length; ++i) {
         layoutLine(g, font, text[i], x, y + height, measurements, res);
         trim = Math.max(trim, measurements[0]);
         height += measurements[1];
      }

      measurements[0] = trim;
      measurements[1] = height;
      return measurements;
   }

   public static String clipText(String text, Font2 font, int width) {
      if ((text == null || text.length() != 0) && width != 0 && stringWidth(font, text) >= width) {
         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < text.length(); ++i) {
            buffer.append(text.charAt(i));
            if (stringWidth(font, buffer.toString()) > width) {
               buffer.deleteCharAt(buffer.length() - 1);
               break;
            }
         }

         return buffer.toString();
      } else {
         return text;
      }
   }

   public static String fitTextWithSuffix(String text, Font2 font, int width, String suffix) {
      if (!text.endsWith(suffix)) {
         return truncate(text, font, width);
      } else {
         int suffixWidth = stringWidth(font, suffix);
         if (suffixWidth <= width) {
            String preSuffix = text.substring(0, text.length() - suffix.length());
            return ellipsize(preSuffix, font, width - suffixWidth, false) + suffix;
         } else {
            return clipText(suffix, font, width);
         }
      }
   }

   public static String fitWithExtension(String text, Font2 normalFont, int width) {
      int pos = text.lastIndexOf('.');
      String extension = "";
      int extensionWidth = 0;
      if (pos > 0 && text.length() - pos <= 5 && pos > 2) {
         extension = text.substring(pos - 2, text.length());
         text = text.substring(0, pos - 2);
         extensionWidth = stringWidth(normalFont, extension);
      }

      return ellipsize(text, normalFont, width - extensionWidth, false) + extension;
   }

   // title and content on separate lines, cut to maxLen characters when maxLen is positive
   public static String composeText(String title, String content, int maxLen) {
      String text = title + "\n" + content;
      if (maxLen > 0 && text.length() > maxLen) {
         text = text.substring(0, maxLen);
      }
      return text;
   }

   public final void paint(GraphicsWrapper g, int x, int y, int w, int h, Element selected) {
      if (w != this.width) {
         this.wrapLines(w);
      }

      g.setColor(16777215);
      g.fillRect(x + 3, y + 3, w - 4, h - 4);
      if (this == selected) {
         g.setColor(5673456);
         g.drawRect(x + 1, y + 1, w - 2, h - 2);
         g.setColor(8498416);
         g.drawRect(x, y, w, h);
         drawDots(g, 10271984, x, x + w, y, y + h);
         g.setColor(14017789);
         g.drawRect(x - 1, y - 1, w + 2, h + 2);
         drawCorners(g, 14937340, 15791356, x - 1, x + w + 1, y - 1, y + h + 1);
         g.setColor(14017789);
         int top = y + 2;
         int left = x + 2;
         int bottom = y + h - 2;
         int right = x + w - 2;
         g.drawLine(left, top, right, top);
         g.drawLine(left, top, left, bottom);
         g.setColor(12506617);
         g.drawLine(left, top, left, top);
      } else {
         int top = y + 1;
         int bottom = y + h - 1;
         int left = x + 1;
         int right = x + w - 1;
         g.setColor(11776947);
         g.drawLine(right, top, right, bottom);
         g.drawLine(left, bottom, right, bottom);
         g.setColor(8421504);
         g.drawLine(left, top, right, top);
         g.drawLine(left, top, left, bottom);
         g.setColor(15198183);
         int itop = y + 2;
         int ileft = x + 2;
         int ibottom = y + h - 2;
         int iright = x + w - 2;
         g.drawLine(ileft, itop, iright, itop);
         g.drawLine(ileft, itop, ileft, ibottom);
         g.setColor(14277081);
         g.drawLine(ileft, itop, ileft, itop);
      }

      int yo = y + 5;
      g.setFont(this.font);
      String statusLine = "";
      int lineCount = h / this.font.getHeight();
      if (!this.active) {
         lineCount = Math.min(this.maxLines, lineCount);
      }

      lineCount = Math.min(lineCount, this.lines.length + this.detailCount());

      for(int i = 0; i < lineCount; ++i) {
         if (i >= this.lines.length) {
            if (this.detailLines != null) {
               statusLine = this.detailLines[i - this.lines.length];
               g.setColor(9211020);
               yo = y + this.getHeight() - 5 - (this.detailLines.length - (i - this.lines.length)) * this.font.getHeight();
            }
         } else {
            statusLine = this.lines[i];
            g.setColor(this.highlighted ? 9211020 : 0);
         }

         // Password input: mask every character.
         if (this.constraints == TextField.PASSWORD) {
            int j = 0;
            StringBuffer sb = new StringBuffer();

            for(; j < statusLine.length(); ++j) {
               sb.append('*');
            }

            statusLine = sb.toString();
         }

         drawString(g, statusLine, x + 5, yo);
         yo += this.font.getHeight();
      }

   }

   public static String[] splitText(Font2 fnt, String str, int wrapWidth, int maxLines, Resources res, boolean newlineWrap) {
      if (fnt != null && str != null && wrapWidth > 0 && str.length() != 0) {
         if (maxLines <= 0) {
            maxLines = Integer.MAX_VALUE;
         }

         int textWidth = 0;
         int length = str.length();
         // widthMap[k] is the width of character k - 1; widthMap[0] holds the total width.
         int[] widthMap = new int[length + 1];

         int i;
         for(i = 1; i <= length; ++i) {
            char c = str.charAt(i - 1);
            if (c == 1) {
               if (i < length) {
                  if (res == null) {
                     widthMap[i] = fnt.stringWidth(str.substring(i - 1, i + 1));
                  } else {
                     widthMap[i] = res.glyphWidth(str.charAt(i));
                  }

                  textWidth += widthMap[i];
                  ++i;
                  widthMap[i] = 0;
               } else {
                  widthMap[i] = 0;
               }
            } else {
               int size = fnt.charWidth(c);
               textWidth += size;
               widthMap[i] = size;
            }
         }

         widthMap[0] = textWidth;
         int indexOfBreak;
         if (newlineWrap || widthMap[0] > wrapWidth) {
            indexOfBreak = -1;
            Vector textVector = new Vector();
            i = str.length();

            int scanPos;
            for(scanPos = 1; scanPos < str.length(); ++scanPos) {
               char c0 = str.charAt(scanPos - 1);
               char c1 = str.charAt(scanPos);
               if (RecordEntry.canBreak(c0, c1)) {
                  indexOfBreak = scanPos;
                  break;
               }
            }

            if (newlineWrap || indexOfBreak >= 0 && textVector.size() <= maxLines) {
               int lineStart = 0;

               for(scanPos = 1; scanPos < widthMap.length; scanPos = lineStart + 1) {
                  int lineWidth = 0;
                  int j;
                  boolean newline = false;

                  while(true) {
                     j = scanPos;
                     if (j >= widthMap.length || lineWidth + widthMap[j] > wrapWidth) {
                        break;
                     }

                     if (newlineWrap && str.charAt(j - 1) == '\n') {
                        newline = true;
                        ++j;
                        break;
                     }

                     lineWidth += widthMap[j];
                     scanPos = j + 1;
                  }

                  int eoi = j - 1;
                  String subStr;
                  if (newline && eoi > lineStart) {
                     subStr = str.substring(lineStart, eoi - 1);
                  } else {
                     subStr = str.substring(lineStart, eoi);
                  }

                  int next;
                  for(next = eoi; next < i && isSpace(str.charAt(next)); ++next) {
                     ;
                  }

                  // Move the line end back to the last allowed break position.
                  if (!newline && next == eoi && j < widthMap.length) {
                     char c2 = str.charAt(next);
                     int breakPostSubStr;
                     if (!RecordEntry.canBreak(subStr.charAt(subStr.length() - 1), c2)) {
                        breakPostSubStr = -1;

                        for(int k = subStr.length() - 1; k >= 1; --k) {
                           if (RecordEntry.canBreak(subStr.charAt(k - 1), subStr.charAt(k))) {
                              breakPostSubStr = k;
                              break;
                           }
                        }
                     } else {
                        breakPostSubStr = subStr.length();
                     }

                     if (breakPostSubStr >= 0) {
                        next = lineStart + breakPostSubStr;
                        subStr = str.substring(lineStart, next);
                     }
                  }

                  lineStart = next;

                  while(subStr.length() > 0 && isSpace(subStr.charAt(subStr.length() - 1))) {
                     subStr = subStr.substring(0, subStr.length() - 1);
                  }

                  textVector.addElement(subStr);
               }
            }

            // Fall back to breaking at any character.
            if (!newlineWrap && (indexOfBreak < 0 || textVector.size() > maxLines)) {
               i = 1;
               indexOfBreak = 0;
               textVector.removeAllElements();

               while(i < widthMap.length) {
                  int lineWidth = 0;

                  int lineEnd;
                  for(lineEnd = i; lineEnd < widthMap.length && lineWidth + widthMap[lineEnd] <= wrapWidth; ++lineEnd) {
                     lineWidth += widthMap[lineEnd];
                  }

                  int breakPostSubStr = lineEnd - 1;
                  String line = str.substring(indexOfBreak, breakPostSubStr);

                  for(indexOfBreak = breakPostSubStr; indexOfBreak < length && isSpace(str.charAt(indexOfBreak)); ++indexOfBreak) {
                     ;
                  }

                  textVector.addElement(line);
                  i = indexOfBreak + 1;
               }
            }

            String[] splitLines = new String[textVector.size()];
            textVector.copyInto(splitLines);
            return splitLines;
         } else {
            return new String[]{str};
         }
      } else {
         return new String[0];
      }
   }

   public static String ellipsize(String text, Font2 normalFont, int width, boolean space) {
      int textLen = text.length();
      if (textLen != 0 && width != 0 && stringWidth(normalFont, text) >= width) {
         String ellipsizeChars = textLen <= 2 ? (textLen != 2 ? "." : "..") : "...";
         int widthLimit = Math.max(width - stringWidth(normalFont, ellipsizeChars), 0);
         StringBuffer buffer = new StringBuffer("");
         boolean lastSpace = false;

         for(int i = 0; stringWidth(normalFont, buffer.toString()) <= widthLimit && i < textLen - 1; ++i) {
            char myChar = text.charAt(i);
            if (space) {
               if (myChar != ' ') {
                  buffer.append(myChar);
                  lastSpace = false;
               } else if (!lastSpace) {
                  buffer.append(' ');
                  lastSpace = true;
               }
            } else {
               buffer.append(myChar);
            }
         }

         if (stringWidth(normalFont, buffer.toString()) > widthLimit) {
            buffer.deleteCharAt(buffer.length() - 1);
         }

         buffer.append(ellipsizeChars);
         return buffer.toString();
      } else {
         return text;
      }
   }
}
