/*
 * Lists a message's attachments as one row each and opens the one the user picks. loadAttachments
 * clears the screen, stores the row, builds one Attachment element per URL of its message, and
 * keeps them in items in the same order. It then sets the title from the count. A tap, the select
 * key or the action command all end in handleKeyPress, which maps the focused element back to its
 * index and passes that to openAttachment on the stored row.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// 附件列表窗口
public final class AttachmentsForm extends CommandScreen implements CommandListener {
   private MessageRow model;
   private Element[] items;

   public AttachmentsForm() {
      super("");
      this.backgroundColor = 16777215;
      this.hasEarlier(4);
      this.gap = 4;
      this.scrollable = true;
      this.rightCommand = ViewPanel.getItem(1);
      this.listener = this;
   }

   public final void onItemAction(Element item, int x, int y) {
      // A tap on any row becomes a select key press with FIRE, so pointer and key selection share
      // one path.
      this.handleKeyPress(AppSettings.keySelect, Canvas.FIRE);
   }

   public final void commandAction(Command command, Displayable displayable) {
      super.commandAction(command, displayable);
      // The action command is replayed as a select key press on the panel, after the superclass
      // has handled the command.
      if(Strings.actionLabel.equals(command.getLabel())) {
         this.panel.keyPressed(AppSettings.keySelect);
      }

   }

   /**
    * The select key is consumed only when the focused element is one of the attachment rows. Its
    * position is then passed to model.openAttachment. Any other key, or focus elsewhere, falls
    * through to the superclass. loadAttachments must have run before this.
    */
   public final boolean handleKeyPress(int keyCode, int action) {
      if(AppSettings.instance().matches(this.panel, keyCode)) {
         Element selected = this.getSelectedItem();
         boolean found = false;
         if(selected != null) {
            for(int i = 0; i < this.items.length; ++i) {
               // This compares by identity. Index i matches attachmentUrls[i] because
               // loadAttachments filled items in the same order.
               if(this.items[i] == selected) {
                  this.model.openAttachment(i);
                  found = true;
                  break;
               }
            }
         }

         if(found) {
            return true;
         }
      }

      return super.handleKeyPress(keyCode, action);
   }

   public final void loadAttachments(MessageRow row) {
      this.reset();
      this.model = row;
      int count = this.model.message.attachmentCount();
      // Each load replaces items, and its length equals attachmentCount.
      this.items = new Element[count];

      for(int i = 0; i < count; ++i) {
         Attachment attachment = new Attachment(this.model.message.attachmentUrls[i], FontSet.getBoldFont(), 3, Message.defaultStyle(), this.model.message.charAt(i));
         // The row width leaves room for the scroll bar plus 8 px. For example, a 240 px panel and
         // a 6 px bar give 226.
         attachment.setWidth(this.panel.getWidth() - this.scrollBar.getWidth() - 8);
         this.addItem(attachment);
         this.items[i] = attachment;
      }

      // The count is formatted into resource string 22 together with the NUM_ATT key.
      this.title = StringUtil.format(Resources.getString(22), "" + count, "NUM_ATT");
   }
}
