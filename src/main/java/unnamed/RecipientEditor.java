/*
 * Text entry screen for recipient addresses that returns to its owner's panel. While a TextBox is
 * current, any command except cancel stores the text in address and, if it is not blank, trims and
 * parses it into recipients. On success it notifies the owner through touchItem(1, this); a parse
 * error shows a message and keeps the editor open. Cancel clears the text instead. Outside the
 * TextBox, the edit command and the alert's dismiss reopen the text box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

// 收件人输入框窗口
public final class RecipientEditor extends TextInputForm {
   public String address;
   public Vector recipients;
   private final CommandScreen owner;

   public RecipientEditor(CommandScreen owner) {
      super(1, 1, Resources.getString(71), owner.panel, GraphicsWrapper.getSurface().getDisplay());
      this.owner = owner;
      this.backCommand = ViewPanel.getItem(2);
   }

   public final void open() {
      super.show(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      String label = command.getLabel();
      if(GraphicsWrapper.getSurface().getDisplay().getCurrent() instanceof TextBox) {
         // 保存收件人.
         if(!Strings.cancelLabel.equals(label)) {
            super.commandAction(command, displayable);
            this.address = this.getText();
            if(!StringUtil.isBlank(this.address)) {
               this.address = this.address.trim();
               // Cleared first so that a failed parse leaves recipients null rather than holding
               // an earlier list.
               this.recipients = null;

               // 解析地址
               try {
                  this.recipients = Message.parseAddresses(this.address, true);
               } catch (IllegalArgumentException e) {
                  StringUtil.showMessage(GraphicsWrapper.getSurface(), Resources.getString(70), StringUtil.format(Resources.getString(69), this.address, "EM_ADDR"), this);
                  // Returns before switching back to the owner, so the user can correct the input.
                  return;
               }

               this.owner.touchItem(1, this);
            }
         } else {
            this.setText("");
         }

         // Also reached for blank input, which stores the blank text in address but leaves
         // recipients as they were.
         GraphicsWrapper.getSurface().getDisplay().setCurrent(this.owner.panel);
      } else if(command != Alert.DISMISS_COMMAND) {
         if(Strings.editLabel.equals(label)) {
            this.show(this);
         } else {
            super.commandAction(command, displayable);
         }
      } else {
         this.show(this);
      }
   }
}
