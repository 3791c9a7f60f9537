package unnamed;

import javax.microedition.lcdui.Graphics;

// 显示图标/图片的组件
public final class IconItem extends Element {
   public GraphicsWrapper icon;
   public int alignment = Graphics.LEFT;   // 水平对齐方式
   public int fixedWidth = -1;

   public final boolean isSelectable() {
      return false;
   }

   public final boolean handleKey(int keyCode, int action) {
      return false;
   }

   public final int getPreferredWidth() {
      // -1 means unset. Any value of 0 or more overrides the icon width.
      return this.fixedWidth > -1?this.fixedWidth:this.width;
   }

   // 绘制图标(根据水平对齐方式 alignment 决定绘制位置)
   public final void paint(GraphicsWrapper g, int x, int y, int width, int height, Element focused) {
      int drawX = x;
      // Any value other than HCENTER or RIGHT, including the default LEFT, draws at x. Centring a
      // 20 px icon in 100 px draws at x + 40.
      switch(this.alignment) {
      case Graphics.HCENTER:
         drawX = x + width / 2 - this.icon.getImageWidth() / 2;  // 居中
         break;
      case Graphics.RIGHT:
         drawX = x + width - this.icon.getImageWidth();   // 右对齐
      }

      TextInputForm.drawImage(g, this.icon, drawX, y);
   }

   public IconItem(GraphicsWrapper icon) {
      this.icon = icon;
      // Size is taken once from the icon, so assigning a new icon later leaves width and height
      // unchanged.
      this.width = this.icon.getImageWidth();
      this.height = this.icon.getImageHeight();
   }
}
