/*
 * Lays out message text containing <a href> tags as positioned blocks and lets the user move
 * between links and open them. setText splits the text into words, cuts over-wide words, stores
 * each enabled link's URL, and tags every word with a link id. It then joins runs of words with
 * the same id into blocks placed by x and y. paint rebuilds per-link visible and active flags from
 * the host's viewport. moveCursor, handleKey and resetCursor read those flags, so keyboard focus
 * lands only on links that are on screen. Subclasses supply the base added to link ids and the
 * action for fetchall URLs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// 富文本组件（正文内容、可点击链接）
public abstract class RichTextList extends Element implements Selectable {
   /**
    * One entry per link, allocated only when the text has links. Each paint clears and rebuilds
    * it.
    */
   public boolean[] activeFlags;
   public Vector blocks;
   /**
    * Holds the y of the last paint; hit tests and updateLinkFlags add it to block tops.
    */
   public int scrollOffset = 0;
   /**
    * URLs of enabled links in the order found. A URL's position here plus getLinkBase() is its
    * link id.
    */
   private Vector links = new Vector();
   public CommandScreen host;
   // 奇数值指向链接 cursor >> 1，偶数值位于链接之间
   public int cursor = 0;
   /**
    * One shared style that supplies the extra line height of links and, with its text swapped,
    * draws every link.
    */
   private static Attachment measureStyle = new Attachment("", FontSet.getBoldFont(), 3, Message.defaultStyle(), '\0');
   /**
    * Set when left or right is pressed on an off-screen link; the next paint consumes it.
    */
   private boolean needsReset = false;
   public boolean[] visibleFlags;

   // 判断内容是否可向上滚动
   private boolean canScrollUp() {
      return this.host.hasEarlier(this.host.toLinkIndex(this.host.focusIndex));
   }

   // 判断内容是否可向下滚动
   private boolean canScrollDown() {
      return this.host.hasLater(this.host.toLinkIndex(this.host.focusIndex));
   }

   // 解析文本内容为Element列表并设置
   public final void setText(String content) {
      Font2 font = FontSet.getBoldFont();
      int lineHeight = font.getHeight();
      // The 12 px kept free matches the 6 px left inset that paint adds to every block.
      int maxWidth = this.width - 12;
      this.blocks = new Vector();
      this.links.removeAllElements();
      // Null or empty text leaves blocks empty and keeps the flag arrays from the previous text.
      if(content != null && !"".equals(content)) {
         Vector words = new Vector();
         int linkBase = this.getLinkBase();
         Vector linkIds = new Vector();
         int tagLength = "<a href=\"".length();
         int start = 0;
         int length = content.length();

         // A word ends at a tab (turned into a space), at a newline, space or '<' (kept at the
         // word's end), or at the last character.
         for(int pos = 0; pos < length; ++pos) {
            String word;
            switch(content.charAt(pos)) {
            case '\t':
               word = content.substring(start, pos) + ' ';
               break;
            case '\n':
            case ' ':
            case '<':
               word = content.substring(start, pos + 1);
               break;
            default:
               if(pos >= length - 1) {
                  word = content.substring(start);
                  break;
               }

               continue;
            }

            int linkId = -1;
            start = pos + 1;
            String url = null;
            boolean isLink = false;
            // Text before the '<' is emitted as plain words first, so a link begins with its own
            // entries.
            if(word.endsWith("<")) {
               int wordLength = word.length();
               if(wordLength > 1) {
                  wrapWords(word.substring(0, wordLength - 1), words, font, maxWidth);
                  padLinkIds(linkIds, words, -1);
               }

               // Only the exact prefix <a href=" starts a link. Any other '<' goes to the else
               // below, which steps start back so the '<' begins the next word.
               if(content.substring(pos, Math.min(pos + tagLength, length)).equals("<a href=\"")) {
                  int urlStart = pos + "<a href=\"".length();
                  // The URL runs to the next quote, and textStart skips that quote and one more
                  // character. For <a href="x">go</a> at 0: urlStart 9, urlEnd 10, url "x",
                  // textStart 12, textEnd 14, and pos becomes 17.
                  int urlEnd = content.indexOf("\"", urlStart + 1);
                  if(urlEnd != -1) {
                     int textStart = urlEnd + 2;
                     url = content.substring(urlStart, urlEnd);
                     int textEnd = content.indexOf("</a>", textStart);
                     if(textEnd != -1) {
                        isLink = true;
                        wrapWords(content.substring(textStart, textEnd), words, font, maxWidth);
                        // pos now rests on the '>' of </a>, so the loop's ++pos continues after
                        // the tag.
                        pos = textEnd + "</a>".length() - 1;
                        start = pos + 1;
                     }
                  }
               }

               if(isLink) {
                  boolean enabled;
                  // tel: links count only when the surface has phone support, all others only with
                  // web support. A disabled link's text was already added, and it keeps id -1.
                  if(!url.startsWith("tel:")) {
                     enabled = GraphicsWrapper.getSurface().isWebEnabled();
                  } else {
                     enabled = GraphicsWrapper.getSurface().isPhoneEnabled();
                  }

                  if(enabled) {
                     linkId = linkBase + this.links.size();
                     this.links.addElement(url);
                  }
               } else {
                  --start;
               }
            } else {
               wrapWords(word, words, font, maxWidth);
            }

            // Every word added in this pass gets the same id, so linkIds stays parallel to words.
            padLinkIds(linkIds, words, linkId);
         }

         StringBuffer buffer = new StringBuffer();
         int count = words.size();
         int last = count - 1;
         int rowHeight = 0;
         int y = 0;
         int x = 0;

         // Joins consecutive words with the same link id into one block. It stops when a word ends
         // with a newline, when the id changes, or when the next word no longer fits in what
         // remains of the row (maxWidth - x).
         for(int i = 0; i < count; ++i) {
            boolean newLine = false;
            buffer.setLength(0);
            RecordEntry entry = (RecordEntry)words.elementAt(i);
            buffer.append(entry.storeName);
            // Each word entry carries its text in storeName and its pixel width in state.
            int lineWidth = entry.state;
            Integer linkId = (Integer)linkIds.elementAt(i);

            while(i < last) {
               if(((RecordEntry)words.elementAt(i)).storeName.endsWith("\n")) {
                  newLine = true;
                  break;
               }

               if(!linkId.equals(linkIds.elementAt(i + 1))) {
                  break;
               }

               RecordEntry next = (RecordEntry)words.elementAt(i + 1);
               if(next.state + lineWidth >= maxWidth - x) {
                  break;
               }

               ++i;
               buffer = buffer.append(next.storeName);
               lineWidth += next.state;
            }

            int bufferLength = buffer.length();
            // A trailing newline is dropped from the text that is drawn.
            if(bufferLength > 0 && buffer.charAt(bufferLength - 1) == '\n') {
               buffer.setLength(bufferLength - 1);
            }

            Element block;
            if(linkId.intValue() != -1) {
               // Link rows grow to fit the link style's extra line height. rowHeight is the
               // tallest block so far on the row. The block keeps x in its width field and y in
               // top, which is how paint and onPointerClick read them.
               rowHeight = Math.max(rowHeight, lineHeight + measureStyle.getLineHeight() - 1);
               block = new Element(x, y, rowHeight, buffer.toString().trim(), linkId.intValue());
            } else {
               rowHeight = Math.max(rowHeight, lineHeight);
               block = new Element(x, y, rowHeight, buffer.toString());
            }

            this.blocks.addElement(block);
            // After x advances, a new row starts when the next word no longer fits. For example,
            // with maxWidth 228, x 200 and a 40 px next word, 28 < 40 wraps.
            if(!newLine && i + 1 < count) {
               x += lineWidth;
               if(maxWidth - x < ((RecordEntry)words.elementAt(i + 1)).state) {
                  newLine = true;
               }
            }

            if(newLine) {
               y += rowHeight;
               rowHeight = 0;
               x = 0;
            }
         }

         // The flag arrays are sized by the link count.
         if(this.hasLinks()) {
            this.visibleFlags = new boolean[this.getItemCount()];
            this.activeFlags = new boolean[this.getItemCount()];
         }
      }

   }

   // 将文本拆分成单词列表（超宽则逐字符换行）
   private static void wrapWords(String text, Vector words, Font2 font, int maxWidth) {
      // A word that fits is added whole with its measured width. A wider word is cut character by
      // character into pieces that each stay under maxWidth, each with the width of its own
      // characters. For example, with maxWidth 20 and 6 px characters, "abcdefg" becomes "abc" 18,
      // "def" 18 and "g" 6.
      int textWidth = font.stringWidth(text);
      if(textWidth > maxWidth) {
         int width = 0;
         int pos = 0;
         int nextWidth = 0;
         int start = 0;
         int length = text.length();
         int pieceWidth;

         while(true) {
            pieceWidth = nextWidth;
            // pieceWidth takes the width reached so far, so at the end it holds the final piece's
            // width.
            if(pos >= length) {
               break;
            }

            nextWidth = width + TextInputForm.charWidth(font, text.charAt(pos));
            if(nextWidth >= maxWidth) {
               words.addElement(new RecordEntry(text.substring(start, pos), pieceWidth));
               start = pos;
               nextWidth = 0;
               width = 0;
               continue;
            }

            ++pos;
            width = nextWidth;
         }

         if(start < pos) {
            words.addElement(new RecordEntry(text.substring(start, pos), pieceWidth));
         }
      } else {
         words.addElement(new RecordEntry(text, textWidth));
      }

   }

   // 按向下方向重置光标
   public void moveToEnd() {
      // DOWN takes resetCursor's non-UP branch, which places the cursor before the first active
      // link.
      this.resetCursor(Canvas.DOWN);
   }

   // 返回当前选中链接的索引（-1表示未选中链接）
   public final int getFocusedIndex() {
      return (this.cursor & 1) == 1?this.cursor >> 1:-1;
   }

   // 是否有选中的链接项
   public final boolean hasSelection() {
      return this.getFocusedIndex() != -1;
   }

   public final boolean isLinkVisible(int index) {
      // Out-of-range indices, including -1 from getFocusedIndex, and texts without links give
      // false.
      return this.visibleFlags != null && index >= 0 && index < this.visibleFlags.length?this.visibleFlags[index]:false;
   }

   public final boolean isLinkActive(int index) {
      return this.activeFlags != null && index >= 0 && index < this.activeFlags.length?this.activeFlags[index]:false;
   }

   public final boolean isItemActive(int index) {
      // A link counts as reachable if either flag is set; moveCursor needs both before it
      // repaints.
      return this.isLinkVisible(index) || this.isLinkActive(index);
   }

   public boolean hasLinks() {
      return this.links.size() > 0;
   }

   public Attachment getStyle(int index) {
      return measureStyle;
   }

   public int getItemCount() {
      return this.links.size();
   }

   /**
    * Joins the trimmed texts of non-empty blocks with single spaces and turns non-breaking spaces
    * into spaces. It stops adding blocks once maxLength is reached, so the last block can push the
    * result past it. The trailing space is removed, and it returns an empty string before setText
    * runs.
    */
   public final String getTextPreview(int maxLength) {
      if(this.blocks != null) {
         Vector blocks = this.blocks;
         StringBuffer buffer = new StringBuffer();
         int index = 0;

         for(int size = blocks.size(); index < size && buffer.length() < maxLength; ++index) {
            String text = ((Element)blocks.elementAt(index)).text.replace('\u00a0', ' ').trim();
            if(text.length() > 0) {
               buffer.append(text);
               buffer.append(' ');
            }
         }

         index = buffer.length();
         if(index > 0) {
            buffer.setLength(index - 1);
         }

         return buffer.toString();
      } else {
         return "";
      }
   }

   // 计算总内容高度
   public final int getContentHeight() {
      // Bottom edge of the last block. Requires setText to have run.
      if(this.blocks.size() == 0) {
         return 0;
      } else {
         Element lastBlock = (Element)this.blocks.elementAt(this.blocks.size() - 1);
         return lastBlock.top + lastBlock.height;
      }
   }

   // 绘制可见范围内的文本块，链接项单独绘制
   public void paint(GraphicsWrapper g, int x, int y, int width, int height, Element focusedItem) {
      this.scrollOffset = y;
      // Flags start cleared on every paint, so after the rebuild they reflect only the current
      // viewport.
      if(this.visibleFlags != null) {
         for(int i = 0; i < this.visibleFlags.length; ++i) {
            this.visibleFlags[i] = false;
            this.activeFlags[i] = false;
         }
      }

      // Flags are rebuilt first, so the deferred reset sees what this paint shows.
      this.updateLinkFlags();
      if(this.needsReset) {
         this.resetCursor(Canvas.RIGHT);
         this.needsReset = false;
      }

      Font2 font = this.font;
      Vector items = this.blocks;
      boolean focused = focusedItem == this;
      int i = 0;
      g.setFont(font);
      g.setColor(0);
      int lineHeight = font.getHeight();
      int viewportHeight = this.host.getViewportHeight();
      int viewportTop = this.host.getViewportTop();

      for(int size = items.size(); i < size; ++i) {
         Element item = (Element)items.elementAt(i);
         // A block's x is held in its width field, plus a 6 px left inset.
         int drawX = 6 + item.width;
         int drawY = y + item.top;
         // Blocks above the viewport are skipped, and the first block starting below it ends the
         // paint. This relies on setText adding blocks in increasing y order.
         if(drawY + lineHeight >= viewportTop) {
            if(drawY > viewportTop + viewportHeight) {
               return;
            }

            if(item.isLink()) {
               // A link is highlighted only when it holds the cursor and this element has focus.
               boolean selected = this.getFocusedIndex() == item.index && focused;
               measureStyle.setText(item.text);
               this.drawLink(g, drawX, drawY, selected, item.index);
               g.setColor(0);
            } else {
               TextInputForm.drawString(g, item.text, drawX, drawY);
            }
         }
      }

   }

   // 绘制单个链接，返回其高度
   public final int drawLink(GraphicsWrapper g, int x, int y, boolean focused, int index) {
      // 根据焦点情况设置绘制样式
      Attachment style = this.getStyle(index);
      int width = this.width;
      int height = style.getPreferredHeight();
      Attachment focus = focused?style:null;
      style.paint(g, x, y, width, height, focus);
      return height;
   }

   // 打开链接URL
   public final void openLink(int index) {
      // index is a position in links. mailto: opens a compose screen for the address after the
      // prefix, fetchall calls the subclass, and tel: and all other URLs go to the browser.
      String url = this.links.elementAt(index).toString();
      if(url.startsWith("mailto:")) {
         Message.composeMail(url.substring("mailto:".length()), GraphicsWrapper.getSurface().panel);
      } else if(url.startsWith("tel:")) {
         StringUtil.openBrowser(GraphicsWrapper.getSurface(), url);
      } else if(url.startsWith("fetchall")) {
         this.fetchAll();
      } else {
         StringUtil.openBrowser(GraphicsWrapper.getSurface(), url);
      }
   }

   public RichTextList(CommandScreen host, int width) {
      super("");
      this.host = host;
      this.width = width;
   }

   public abstract int getLinkBase();

   public abstract void fetchAll();

   private static void padLinkIds(Vector linkIds, Vector words, int linkId) {
      // Appends ids until linkIds is as long as words; words already covered keep their ids.
      for(int i = linkIds.size(); i < words.size(); ++i) {
         linkIds.addElement(new Integer(linkId));
      }

   }

   // 上下移动光标
   public final boolean moveCursor(int step) {
      // Steps the cursor by step over even positions until it lands on a link. At either end it
      // returns true only if the host can still scroll that way and the cursor has already moved.
      // Otherwise it returns false and restores the previous position when the old link was active
      // (top) or visible (bottom). For example, with 2 links, cursor 1 and step 1, it passes 2 and
      // stops at 3; the upper limit is 4.
      int previous = this.cursor;
      int focusedIndex = this.getFocusedIndex();
      boolean wasActive = this.isLinkActive(focusedIndex);
      boolean wasVisible = this.isLinkVisible(focusedIndex);

      do {
         if(this.cursor + step < 0) {
            if(this.canScrollUp()) {
               return previous != this.cursor;
            }

            if(wasActive) {
               this.cursor = previous;
            }

            return false;
         }

         if(this.cursor + step > this.getItemCount() * 2) {
            if(!this.canScrollDown()) {
               if(wasVisible) {
                  this.cursor = previous;
               }
            } else if(previous != this.cursor) {
               return true;
            }

            return false;
         }

         this.cursor += step;
      } while(!this.hasSelection());

      // A link with neither flag set is refused: the cursor goes back and false leaves the key
      // unconsumed.
      if(!this.isItemActive(this.getFocusedIndex())) {
         this.cursor = previous;
         return false;
      } else {
         int newIndex = this.getFocusedIndex();
         boolean fullyShown = this.isLinkVisible(newIndex) && this.isLinkActive(newIndex);
         // A partly shown link, with only one flag set, keeps the cursor but reports false.
         if(fullyShown) {
            GraphicsWrapper.getSurface().panel.repaint();
            return true;
         } else {
            return false;
         }
      }
   }

   // 处理按键事件（上/下切换链接，选择键激活链接）
   public boolean handleKey(int keyCode, int action) {
      // If the focused link is off screen, navigation re-anchors first. Up resets from the end,
      // down resets from the start unless the cursor is already at the end, and left and right
      // defer the reset to the next paint and give the key back.
      if(!this.isItemActive(this.getFocusedIndex()) && (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.RIGHT || action == Canvas.LEFT)) {
         switch(action) {
         case Canvas.UP:
            // UP re-anchors only when the host cannot scroll up any further.
            if(!this.canScrollUp()) {
               this.resetCursor(Canvas.UP);
            }
            break;
         case Canvas.LEFT:
         case Canvas.RIGHT:
            this.needsReset = true;
            return false;
         case Canvas.DOWN:
            // DOWN skips the reset when the cursor is already at the end position.
            if(this.cursor != this.getItemCount() * 2) {
               this.resetCursor(Canvas.DOWN);
            }
         }
      }

      // Without the select key, only up and down do anything, and only if links exist. The select
      // key opens the focused link when there is one; everything else returns false.
      if(!AppSettings.instance().matches(GraphicsWrapper.getSurface().panel, keyCode)) {
         if(action == Canvas.DOWN) {
            if(this.hasLinks()) {
               return this.moveCursor(1);
            }
         } else if(action == Canvas.UP) {
            if(this.hasLinks()) {
               return this.moveCursor(-1);
            }
         }
      } else if(this.hasLinks() && this.hasSelection()) {
         this.activateFocused();
         return true;
      }

      return false;
   }

   // 激活当前选中的链接
   public void activateFocused() {
      // Callers make the cursor odd first: handleKey checks hasSelection, and onPointerClick sets
      // it directly.
      this.openLink(this.getFocusedIndex());
   }

   // 重置光标到第一个或最后一个链接
   private void resetCursor(int direction) {
      // UP puts the cursor just after the last active link (i*2+2), so a step of -1 lands
      // on it. If the host can still scroll down, it goes to the end instead. Other directions put
      // it just before the first active link (i*2), unless the host can scroll up. It stays 0 when
      // nothing qualifies. Example: 3 links, last active link 1, cursor 4, step -1 gives 3.
      this.cursor = 0;
      int count;
      int i;
      if(direction == Canvas.UP) {
         if(this.canScrollDown()) {
            this.cursor = this.getItemCount() * 2;
            return;
         }

         for(i = this.getItemCount() - 1; i >= 0; --i) {
            if(this.isItemActive(i)) {
               this.cursor = i * 2 + 2;
               break;
            }
         }
      } else if(!this.canScrollUp()) {
         count = this.getItemCount();

         for(i = 0; i < count; ++i) {
            if(this.isItemActive(i)) {
               this.cursor = i * 2;
               break;
            }
         }
      }

   }

   // 处理指针点击（命中测试可点击链接）
   public boolean onPointerClick(int pointerX, int pointerY) {
      // A hit on a link block compares against its x (held in width) plus its text width, and
      // against its top shifted by the last paint's y. The hit moves the cursor onto that link and
      // opens it at once.
      if(this.blocks != null && this.blocks.size() > 0) {
         for(int i = 0; i < this.blocks.size(); ++i) {
            Element block = (Element)this.blocks.elementAt(i);
            if(block.isLink()) {
               int textWidth = TextInputForm.stringWidth(this.font, block.text);
               if(block.width <= pointerX && pointerX <= block.width + textWidth && block.top + this.scrollOffset <= pointerY && pointerY <= block.top + this.scrollOffset + block.height) {
                  this.cursor = block.index * 2 + 1;
                  this.activateFocused();
                  return true;
               }
            }
         }
      }

      return false;
   }

   // 根据各链接块的位置更新其可见/激活标记
   public void updateLinkFlags() {
      // For each link block, builds a bare LayoutSpec spanning the block's on-screen y and height
      // and asks the host whether it is visible or active. Results are ORed because one link can
      // span several blocks, and ids outside the arrays are skipped.
      if(this.visibleFlags != null) {
         for(int i = 0; i < this.blocks.size(); ++i) {
            Element block = (Element)this.blocks.elementAt(i);
            if(block.isLink()) {
               LayoutSpec spec = new LayoutSpec(null, 0);
               spec.bounds.y = block.top + this.scrollOffset + 0;
               spec.bounds.height = block.height;
               if(block.index >= 0 && block.index < this.visibleFlags.length) {
                  this.visibleFlags[block.index] |= this.host.isVisible(spec);
                  this.activeFlags[block.index] |= this.host.isActive(spec);
               }
            }
         }

      }
   }
}
