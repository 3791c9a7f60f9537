/*
 * Layout spec for a ConversationView content area whose height is the form's viewport. When the
 * form has a scroll bar, top and bottom spacing each grow by thickness + 1. drawSeparators fills
 * those strips with a bar and an arrow: at the top while offset is positive, at the bottom while
 * percent is below 100.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends LayoutSpec {
   public final int getLeftPadding() {
      return 0;
   }

   public final int getContentHeight() {
      return this.form.getViewportHeight();
   }

   public final int getAdjustedSpacing(int side) {
      int spacing = super.getAdjustedSpacing(side);
      // For example, thickness 6 and base spacing 2 give 9 at top and bottom, while left and right
      // stay 2.
      return this.form.hasScrollBar() && (side == Graphics.TOP || side == Graphics.BOTTOM)?spacing + (thickness + 1):spacing;
   }

   public static int getSeparatorThickness() {
      return thickness;
   }

   public SeparatorItem(ConversationView form) {
      super(form);
   }

   // 在可继续滚动的一侧绘制带箭头的分隔条
   public final void drawSeparators(GraphicsWrapper g, int offset, int percent) {
      int size = thickness;
      int barHeight = size + 1;
      int barWidth = this.getWidth() - super.getAdjustedSpacing(Graphics.LEFT) - super.getAdjustedSpacing(Graphics.RIGHT);
      if(offset > 0) {
         g.setColor(15133941);
         // The top bar is drawn above the origin, inside the extra spacing this class adds over
         // the superclass.
         int topY = 0 - (this.getAdjustedSpacing(Graphics.TOP) - super.getAdjustedSpacing(Graphics.TOP));
         g.fillRect(0, topY, barWidth, barHeight);
         TextInputForm.drawArrow(g, barWidth / 2, topY + size / 2, size, 0, Canvas.UP);
      }

      if(percent < 100) {
         g.setColor(15133941);
         g.fillRect(0, this.getContentHeight(), barWidth, barHeight);
         TextInputForm.drawArrow(g, barWidth / 2, this.getContentHeight() + size / 2 + 1, size, 0, Canvas.DOWN);
      }

   }

   public final void drawBackground(GraphicsWrapper g, Rect bounds) {
      g.setColor(16777215);
      // When bit 1 of flags is set, the fill stops one pixel short on the right and bottom.
      int inset = (this.flags & 1) == 0?0:1;
      g.fillRect(bounds.x, bounds.y, bounds.width - inset, bounds.height - inset);
      super.drawBackground(g, bounds);
   }
}
