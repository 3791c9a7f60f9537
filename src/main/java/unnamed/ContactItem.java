/*
 * Draws a list row for a record: its label, its title on a second line when expanded, an optional
 * checkbox, and an icon on the right when the record has child items. Height is recomputed through
 * measureHeight only when expanded actually changes. FIRE toggles selected, which the checkbox
 * shows on the next paint. showBox is a public flag set by the owner; when set, it shifts the text
 * right by the box and its gap.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

// 列表项（带复选框）
public final class ContactItem extends Element {
   private static final Font2 dateFont = FontSet.getBoldFont();
   private static final Font2 titleFont = FontSet.getBoldFont();
   public final RecordEntry entry;
   public boolean selected;      // 是否被选中
   public boolean showBox;       // 是否显示复选框
   private boolean expanded;      // 是否显示第二行

   // 构造函数：entry = 记录，width = 初始宽度
   public ContactItem(RecordEntry entry, int width) {
      super("");
      this.selected = false;
      this.entry = entry;
      this.width = width;
      this.expanded = false;
      // Rows start collapsed, one title line tall.
      this.height = measureHeight(this.expanded);
   }

   // 设置是否显示第二行，同时调整高度
   public final void setExpanded(boolean expanded) {
      // Height changes only on a real switch, so repeated calls with the same value leave the
      // layout alone.
      if(this.expanded != expanded) {
         this.expanded = expanded;
         this.height = measureHeight(expanded);
      }
   }

   // 动作 8 切换选中状态
   public final boolean handleKey(int keyCode, int action) {
      // Returns true to mark the key consumed; every other action is left to the caller.
      if(action == Canvas.FIRE) {
         this.selected = !this.selected;
         return true;
      } else {
         return false;
      }
   }

   public final void paint(GraphicsWrapper g, int x, int y, int width, int height, Element focused) {
      int textY = y + 2;          // 文字起始Y（加2px垂直微调）

      // 1. 绘制背景
      int background = focused != this?16777215:5673456;  // 选中用蓝色，未选中用白色
      g.setColor(background);
      g.fillRect(x, y, width, height);

      // 2. 绘制选中复选框（如果需要）
      int boxSize = measureHeight(true) / 3;     // 复选框边长
      int boxGap = boxSize * 2 / 3;              // 复选框与文字间距
      int textX = x + boxGap;                    // 下一个元素的X坐标
      if(this.showBox) {
         TextInputForm.drawFrame(g, textX, y + (height - boxSize) / 2, boxSize, this.selected);
         if(focused == this) {
            g.setColor(14017789);
            // The focus outline is drawn over the frame that drawFrame just painted.
            g.drawRect(textX, y + (height - boxSize) / 2, boxSize, boxSize);
         }

         textX += boxSize + boxGap;   // 文字向右偏移
      }

      // 3. 绘制标题（第一行）
      int textColor = focused != this?0:16777215;   // 选中时白色文字
      g.setColor(textColor);
      g.setFont(titleFont);
      GraphicsWrapper icon = StringUtil.getIcon(8);
      // The text width also reserves the icon width plus 4 px whenever the icon exists, even if it
      // is not drawn, and it is clamped at zero for very narrow rows.
      int textWidth = width - (textX - x);               // 剩余宽度
      if(icon != null) {
         textWidth = textWidth - icon.getImageWidth() - 4;
      }

      if(textWidth < 0) {
         textWidth = 0;
      }

      TextInputForm.drawString(g, TextInputForm.truncate(this.entry.label, titleFont, textWidth), textX, textY);
      int secondY = textY + titleFont.getHeight();

      // 4. 绘制第二行，仅当 expanded=true
      if(this.expanded) {
         g.setFont(dateFont);
         TextInputForm.drawString(g, TextInputForm.truncate(this.entry.title, dateFont, textWidth), textX, secondY);
      }

      // 5. 有子条目时在右侧绘制图标
      if(icon != null && this.entry.children != null && Message.hasItems(this.entry.children)) {
         // The icon sits 2 px inside the right edge.
         TextInputForm.drawImage(g, icon, x + width - icon.getImageWidth() - 2, y + (height - icon.getImageHeight()) / 2);  // 垂直居中
      }

      // 6. 绘制底部分隔线
      g.setColor(13421772);
      g.drawLine(x, y + height - 1, x + width, y + height - 1);
   }

   // 计算行高：withSecondLine=true时包含第二行
   private static int measureHeight(boolean withSecondLine) {
      // One title line plus 5 px. The separator line takes the last pixel row of this height.
      int base = titleFont.getHeight() + 4 + 1;
      return withSecondLine?base + dateFont.getHeight():base;
   }
}
