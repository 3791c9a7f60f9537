/*
 * Draws a row for one message. The first line holds the sender on the left and the date on the
 * right. The second line holds a type icon chosen from the marked and attachment flags, then the
 * subject, then icon 1 at the right edge when the message is flagged. paint switches both fonts to
 * bold for marked messages, so getPreferredHeight measures with whatever fonts the last paint
 * left, starting from the plain font.
 */
package unnamed;

// 详情行：第一行左侧为值、右侧为标签，第二行为图标与文本
public final class DetailRow extends Element {
   public Message entry;
   private Font2 labelFont;
   private Font2 valueFont;

   public DetailRow(Message entry, int width) {
      super("");
      this.labelFont = FontSet.getPlainFont();
      this.valueFont = FontSet.getPlainFont();
      this.entry = entry;
      this.width = width;
   }

   // 高度 = 值字体高度 + Max(标签字体高度, 图标高度) + 边距
   public final int getPreferredHeight() {
      GraphicsWrapper icon = StringUtil.getIcon(1);
      int valueHeight = this.valueFont.getHeight();
      int labelHeight = this.labelFont.getHeight();
      int iconHeight = icon == null?0:icon.getImageHeight();
      // 8 covers the 4 px top inset used by paint and 4 px below, 2 matches the gap between the
      // lines in paint, and 1 is the separator row. For example, a 14 px font and a 16 px icon
      // give 14+16+11 = 41.
      return valueHeight + Math.max(labelHeight, iconHeight) + 8 + 2 + 1;
   }

   public final void paint(GraphicsWrapper g, int x, int y, int width, int height, Element focused) {
      Font2 font = this.entry.marked?FontSet.getBoldFont():FontSet.getPlainFont();
      int left = x + 4;
      // Both fonts follow the marked flag, which also changes the height reported by later calls
      // to getPreferredHeight.
      this.valueFont = this.labelFont = font;
      int top = y + 4;

      // 选中行蓝色高亮
      int background = focused == this?5673456:16777215;
      g.setColor(background);
      g.fillRect(x, y, width, height);
      // The date is measured and drawn in the bold font whether or not the message is marked.
      g.setFont(FontSet.getBoldFont());

      // 绘制右侧标签
      String label = this.entry.date.toString();
      int labelWidth = TextInputForm.stringWidth(FontSet.getBoldFont(), label);
      int color = focused == this?16777215:6710886;
      g.setColor(color);
      // The date is right-aligned with a 4 px margin.
      TextInputForm.drawString(g, label, x + width - labelWidth - 4, top);

      // 绘制左侧值
      g.setFont(this.labelFont);
      color = focused == this?16777215:0;
      g.setColor(color);
      // Value width leaves room for its own 4 px left margin, the label, its 4 px right margin and an
      // 8 px gap.
      String value = TextInputForm.fitWithSuffix(this.entry.sender, this.labelFont, width - 4 - labelWidth - 4 - 8);
      TextInputForm.drawString(g, value, left, top);

      // 图标与类型
      int rowY = top + (this.labelFont.getHeight() + 2);
      GraphicsWrapper icon = StringUtil.getIcon(1);
      int iconHeight = icon != null?icon.getImageHeight():0;
      int rowHeight = Math.max(iconHeight, this.valueFont.getHeight());
      // Picks icon 2 to 5 from the marked and hasAttachments flags.
      int typeIconId = !this.entry.marked?(this.entry.hasAttachments?5:3):(this.entry.hasAttachments?4:2);

      // 绘制类型图标（如有）
      GraphicsWrapper typeIcon = StringUtil.getIcon(typeIconId);
      if(typeIcon != null) {
         TextInputForm.drawImage(g, typeIcon, left, rowY + (rowHeight - typeIcon.getImageHeight()) / 2);
         left += typeIcon.getImageWidth() + 4;
      }

      // 绘制值
      String text = this.entry.subject;
      // The subject width subtracts the flag icon plus 4 px only when that icon will be drawn,
      // then the type icon, then 12 px of margins. For example, 240 − (16 + 16 + 12) = 196.
      int iconSpace = this.entry.flagged && icon != null?icon.getImageWidth() + 4:0;
      int typeIconWidth = typeIcon != null?typeIcon.getImageWidth():0;
      text = TextInputForm.truncate(text, this.valueFont, width - (iconSpace + typeIconWidth + 4 + 8));
      g.setFont(this.valueFont);
      TextInputForm.drawString(g, text, left, rowY + (rowHeight - this.valueFont.getHeight()) / 2);

      // 绘制值图标（如有需要）
      if(this.entry.flagged && icon != null) {
         TextInputForm.drawImage(g, icon, x + width - 4 - icon.getImageWidth(), rowY + (rowHeight - icon.getImageHeight()) / 2);
      }

      // 绘制分隔线
      g.setColor(13421772);
      // The separator uses the row's last pixel row.
      g.drawLine(x, y + height - 1, x + width, y + height - 1);
   }
}
