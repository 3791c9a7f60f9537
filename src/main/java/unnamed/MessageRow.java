/*
 * Draws one row of a message list as a rounded bubble, with a header holding the subject (or a
 * numbered divider label), the date and the flag and attachment icons. When isExpanded returns
 * false, the row also shows the truncated sender, the attachment entries and the inherited
 * rich-text body. Rows built with a number and no message are divider rows. Item indices put the
 * attachment entries first and the inherited links after them, so getItemCount, getStyle,
 * getLinkBase and activateFocused all shift by attachmentEntryCount. paint records attachTop,
 * which onPointerClick and updateLinkFlags later use to find the attachment entries.
 */
package unnamed;

public final class MessageRow extends RichTextList {

    public Message message;
    /** Truncated sender line. */
    private String text;
    /**
     * Header text color when the header is not highlighted; divider rows get 0x666666.
     */
    private int color;

    /**
     * Returns false only for a marked message whose thread is not selected in the list; unmarked
     * messages, selected threads and divider rows without a message all return true. The sender,
     * attachments and body are measured and drawn only when it returns false.
     */
    private boolean isExpanded() {
        if (message != null) {
            boolean isExpanded = list.isSelected(message.threadKey);
            if (isExpanded || message.marked) {
                return isExpanded;
            }
        }
        return true;
    }

    private static final int PAD_BIG = 6;
    private Font2 font = FontSet.getPlainFont();
    private MessageList list;
    public int number = -1; // number in the list
    public int depth;

    /**
     * Builds a divider row: message stays null, so the message-dependent branches in paint, select
     * and the attachment methods are skipped.
     */
    public MessageRow(int number, int width, MessageList list, int depth) {
        super(list, width);
        this.number = number;
        this.list = list;
        this.color = 0x666666;
        this.depth = depth;
    }

    public MessageRow(Message message, int width, MessageList list, int color, int depth) {
        super(list, width);
        this.message = message;
        this.list = list;
        this.color = color;
        String sender = this.message.sender;
        // A blank sender is replaced by resource string 89, formatted with the RECIP key, before
        // truncation.
        if (StringUtil.isBlank(sender)) {
            sender = StringUtil.format(Resources.getString(89), sender, "RECIP");
        }
        // Fits the sender into the row width minus PAD_BIG on each side, 12 px in all.
        text = TextInputForm.truncate( sender, font, width - 2*PAD_BIG);

        // message must be assigned before this point, because attachmentEntryCount reads it to size
        // the array.
        if (this.message.hasAttachments) {
        	// Each entry gets the same inner width as the sender line; attachmentEntryCount
        	// decides whether these are per-attachment entries or one summary entry.
        	attachments = new Attachment[ attachmentEntryCount() ];
        	for (int i=0; i < attachmentEntryCount(); ++i) {
        		attachments[i] = new Attachment(attachmentLabel(i), font, 3, Message.defaultStyle(), getAttachmentMark(i));
                attachments[i].setWidth(width - 2*PAD_BIG);
        	}
        }

        this.depth = depth;
    }

    public final void openAttachment( int index) {
        openAttachmentUrl( index, false);
    }

    /** Shows this message in the list held by screen slot 6. */
    public final void fetchAll() {
        ((MessageList) GraphicsWrapper.getSurface().panel.getPanel(6)).showMessage(message, true);
    }

    public final Attachment getStyle(int linkIndex) {
        // Indices below the entry count select attachment entries; the rest go to the inherited
        // links.
        return  (linkIndex >= attachmentEntryCount()) ? super.getStyle(linkIndex) : attachments[linkIndex];
    }
    
    public final int getItemCount() {
        return attachmentEntryCount() + super.getItemCount();
    }

    public final boolean hasLinks() {
    	return (message != null && message.hasAttachments) || super.hasLinks();
    }

    /** Number of attachment entries shown before the links. */
    private int attachmentEntryCount() {
        if (message != null && message.hasAttachments) {
            // Two or fewer attachments get one entry each; three or more collapse into a single
            // summary entry.
            if (message.attachmentCount() <= 2) {
                return message.attachmentCount();
            }
            return 1;
        }
        return 0;
    }

    public final int getLinkBase() {
    	return attachmentEntryCount();
    }

    /**
     * isAttachmentIndex sorts the focused index: a real attachment opens its URL, a summary entry
     * opens the attachment list, and anything else is treated as a link.
     */
    public final void activateFocused() {
        if (!isAttachmentIndex( getFocusedIndex())) {
            int focused = getFocusedIndex();
            // a single summary entry for several attachments opens the attachment list
            if (focused >= 0 && focused < attachmentEntryCount() && attachmentEntryCount() == 1 && message.attachmentCount() != 1) {
                ViewPanel screen = GraphicsWrapper.getSurface().panel;
                ((AttachmentsForm) screen.getPanel(10)).loadAttachments(this);
                screen.showPanel(10);
                screen.repaint();
                return;
            }
            // Links are numbered after the attachment entries, so with two entries a focused index
            // of 3 opens link 1.
            openLink(getFocusedIndex() - attachmentEntryCount());
            return;
        }
        openAttachment(getFocusedIndex());
    }

    /**
     * Opens the attachment in a new tab of screen slot 9, passing its id, the thread key, this
     * row's width and the large-text setting; fullsize adds trc=0.
     */
    private void openAttachmentUrl( int cursor, boolean fullsize) {
    	MessageBodyScreen msgBodyScreen = (MessageBodyScreen) GraphicsWrapper.getSurface().panel.getPanel(9);
        String url = message.attachmentUrls[ cursor];
        msgBodyScreen.openTab( url,"view=att&disp=vah&h=500&attid=" + message.getAttachmentId( cursor)
        			+ "&th=" + message.threadKey + "&w=" + width + "&j=" + (AppSettings.instance().useLargeText() ? 1 : 0)
					+ (!fullsize ? "" : "&trc=0")
				);
    } 

    private String attachmentLabel(int i) {
        // More than two attachments produce one summary label holding the count; otherwise the
        // attachment URL itself is the label.
        if (message.attachmentCount() > 2) {
            return StringUtil.format(Resources.getString(22), 
            		message.attachmentCount() + "", "NUM_ATT");
        }
        return message.attachmentUrls[i];
    }

    /**
     * Attachment hit areas are stacked downward from attachTop, which only paint sets, so clicks
     * are matched against the last painted layout; clicks outside them go to the inherited
     * handler.
     */
    public final boolean onPointerClick(int x, int y) {
        if (getItemCount() > 0) {
        	if (attachments != null) {
        		int attTop = attachTop;
        		for (int i=0; i < attachments.length; ++i) {
		        	if (PAD_BIG <= x && x <= PAD_BIG + attachments[i].getWidth() && attTop <= y && y <= attTop + attachments[i].getHeight()) {
		        		cursor = 2*i + 1;
		                activateFocused();
		                return true;
		        	}
		        	attTop += attachments[i].getHeight();
        		}
        	}
            return super.onPointerClick( x, y);
        }
        return false;
    }

    public final boolean handleKey( int key, int action) {
        // When isExpanded is false, the inherited handler sees the key first; otherwise, or when
        // it declines, only keys accepted by AppSettings.matches are consumed, and those call
        // select.
        if (isExpanded() ||  !super.handleKey( key, action)) {
            if (!AppSettings.instance().matches( GraphicsWrapper.getSurface().panel, key)) {
                return false;
            }
            if (select()) {
                GraphicsWrapper.getSurface().panel.repaint();
            }
        }
        return true;
    }

    public final void onActivate(Element restoredFocus) {
        select();
    }

    /** Toggles selected state and marks this message as read. 
     */
    public final boolean select() {
        // Acts only when this row is not already the list's current item, and returns false
        // otherwise.
        if (list.getCurrent() != this) {
            if (message != null) {
                String threadKey = message.threadKey;
                // Marked messages toggle their thread's selection and reset the cursor; unmarked
                // ones clear it, become the active message and are marked read.
                if (message.marked) {
                    list.setSelected(threadKey, !list.isSelected(threadKey)); // toggle
                    cursor = 0;
                }
                else {
                    list.setSelected(threadKey, false);   
                    list.setActive(this.message);
                    message.markRead();
                }
            }
            else { // divider row
            	list.clearActive();
            }
            list.refresh();

            return true;
        }
        return false;
    }
    
    private boolean isAttachmentIndex(int cursor) { 
    	// With one or two attachments every entry is a real attachment; with three or more, the
    	// single entry at index 0 is a summary and returns false.
    	return 0 <= cursor && cursor < attachmentEntryCount() && (attachmentEntryCount() != 1 || message.attachmentCount() == 1);
    }

    private char getAttachmentMark( int cursor) {
    	// Only per-attachment entries get a mark character; the summary entry gets 0.
    	return (message.attachmentCount() <= 2) ?  message.charAt( cursor) : 0;
    }


    public final void openFocusedAttachment( boolean fullsize) {
    	if (isAttachmentIndex( getFocusedIndex())) {
    		openAttachmentUrl( getFocusedIndex(), fullsize);
    	}
    } 

    public final void refresh() {
        super.refresh();
        // Refreshing while isExpanded is false marks the message read.
        if (!isExpanded() &&  message != null) {
            message.markRead();
        }
    }

    public final void updateLinkFlags() {
    	int top = 0;
    	if (attachments != null) {
    		for (int i=0; i < attachments.length; ++i) {
    			Attachment att = attachments[i];
				LayoutSpec layoutSpec = new LayoutSpec( null, 0);
				// Each entry's box is placed at attachTop plus the heights of the entries above
				// it, matching the layout paint uses.
				layoutSpec.bounds.y = top + attachTop;
				layoutSpec.bounds.height = att.getHeight();
		    	if (visibleFlags != null && i < visibleFlags.length) {
					// Flags are ORed, so this loop can set them but never clear them; entries
					// beyond the flag arrays are skipped.
					visibleFlags[i] |= host.isVisible( layoutSpec);
					activeFlags[i] |= host.isActive( layoutSpec);
		    	}
				top += att.getHeight();
    		}
    	}
    	super.updateLinkFlags();
    }

    /**
     * Set by paint to the y of the first attachment entry; stays -1 until the row has been painted
     * with its body shown.
     */
    private int attachTop = -1;
    private Attachment[] attachments;

    public final int getPreferredHeight() {
        // With a 16 px bold font, a 14 px plain font, a 50 px body and no attachments, a message
        // row gives 16+14+50+14+12+6 = 112, while a divider row numbered 3 gives 16+6+6 = 28.
        int height = FontSet.getBoldFont().getHeight();
        GraphicsWrapper flagIcon = StringUtil.getIcon(1);
        if (message != null && message.flagged && flagIcon != null) {
            height = Math.max(flagIcon.getImageHeight(), height);
        }

        boolean isExpanded = isExpanded();
        if (!isExpanded) {
            height += font.getHeight();
            height += getContentHeight(); 
            height += font.getHeight();
            height += 2*PAD_BIG; 
            if (attachments != null) {
            	for (int i=0; i < attachments.length; ++i) {
            		height += attachments[i].getHeight();
            	}
            }
        }
        height += PAD_BIG;

        // Only rows with a positive number get the extra bottom PAD_BIG; message rows keep number
        // -1.
        if (number <= 0) {
            return height;
        }
        return height + PAD_BIG;
    }
    
    public final void paint(GraphicsWrapper g, int x, int y, int w, int h, Element relativeTo) {
        boolean isExpanded = isExpanded();
        if (isExpanded) {
        	// When isExpanded returns true, the bubble is drawn at three times the given height.
        	h = 3 * h; 
        }
        
        int viewNum = list.focusIndex;
        boolean isLast = (viewNum >= list.getItemCount() - 1); 
        // True when the row after the list's focus index is this row and relativeTo is a
        // MessageRow whose isExpanded is true; a blue boundary is then drawn one font height short
        // of the bottom.
        boolean nextHasDetail = !isLast && list.getItem(viewNum + 1) == this && (relativeTo instanceof MessageRow) && ((MessageRow)relativeTo).isExpanded(); 
        
        // Draw the outer bubble indicating that this is the currently detailed message
        final int INDICATE_RADIUS = width/10;
        g.setColor((relativeTo == this && isExpanded) ? 0x5691F0 : 0xFFFFFF); 
        g.fillRoundRect(x - 1, y + 2, w + 2, h - 1 - 4, INDICATE_RADIUS, INDICATE_RADIUS);
        
        g.setColor( message != null ? 0xD6D6D6 : 0xEFEFEF);
        g.drawRoundRect(x - 1, y + 0, w + 2, h - 1 - 0, INDICATE_RADIUS, INDICATE_RADIUS);

        g.setColor( message != null ? 0xB6B6B6 : 0xCFCFCF);
        g.drawRoundRect(x - 1, y + 1, w + 2, h - 1 - 2, INDICATE_RADIUS, INDICATE_RADIUS);
        
        if (nextHasDetail) {
            final int boundaryHeight = font.getHeight();
            g.setColor( 0x528AE7);
            g.drawRoundRect(x - 1, y + 0, w + 2, h - 1 - 0 - boundaryHeight, INDICATE_RADIUS, INDICATE_RADIUS);
            g.setColor( 0x4275C6);
            g.drawRoundRect(x - 1, y + 1, w + 2, h - 1 - 2 - boundaryHeight, INDICATE_RADIUS, INDICATE_RADIUS);
            g.setColor( 0xFFFFFF);
            g.fillRoundRect(x - 1, y + 0 + 5, w + 2, h - 1 - 0 - boundaryHeight, INDICATE_RADIUS, INDICATE_RADIUS);
        }
        // Bubble itself
        g.setColor( (message != null && this == relativeTo) ? 0x5691F0 : 0x999999);
        g.drawRoundRect(x - 1, y + 2, w + 2, h - 1 - 4, INDICATE_RADIUS, INDICATE_RADIUS);


        // Several offset outlines thicken the blue border of the focused row when its body is
        // shown.
        if (this == relativeTo && !isExpanded) {
            final int lineY = y + 2;
            g.setColor( 0x5691F0);
            g.drawRoundRect(x, lineY + 0, w - 1, h - 1 - 2*2 - 2, INDICATE_RADIUS, INDICATE_RADIUS);    
            g.drawRoundRect(x + 1, lineY + 0, w - 1, h - 1 - 2*2 - 2, INDICATE_RADIUS, INDICATE_RADIUS);    
            g.drawRoundRect(x + 2, lineY + 0, w - 1, h - 1 - 2*2 - 2, INDICATE_RADIUS, INDICATE_RADIUS);    
	        g.drawRoundRect(x - 1, lineY + 0, w - 1, h - 1 - 2*2 - 2, INDICATE_RADIUS, INDICATE_RADIUS);
	        g.drawRoundRect(x - 2, lineY + 0, w - 1, h - 1 - 2*2 - 2, INDICATE_RADIUS, INDICATE_RADIUS);
	        g.drawRoundRect(x, lineY + 0 + 1, w - 1, h - 1 - 2*2 - 2, INDICATE_RADIUS, INDICATE_RADIUS);    
	        g.drawRoundRect(x, lineY + 0 + 2, w - 1, h - 1 - 2*2 - 2, INDICATE_RADIUS, INDICATE_RADIUS);    
	    }
        
	    // Divider rows get four more nested outlines, and their text moves down 4 px.
	    if (message == null) {
	    	g.setColor( 0xCFCFCF);
	    	g.drawRoundRect(x - 1, y + 3, w + 2, h - 1 - 6, INDICATE_RADIUS, INDICATE_RADIUS);
	    	g.setColor( 0x999999);
	    	g.drawRoundRect(x - 1, y + 4, w + 2, h - 1 - 8, INDICATE_RADIUS, INDICATE_RADIUS);
	    	g.setColor( 0xCFCFCF);
	    	g.drawRoundRect(x - 1, y + 5, w + 2, h - 1 - 10, INDICATE_RADIUS, INDICATE_RADIUS);
	    	g.setColor( (this == relativeTo) ? 0x5691F0 : 0x999999);
	    	g.drawRoundRect(x - 1, y + 6, w + 2, h - 1 - 12, INDICATE_RADIUS, INDICATE_RADIUS);
	    	y += 4;
	    }
        
        y += 6;

        // Header text turns white on the blue fill used when the focused row has isExpanded true.
        g.setColor((this == relativeTo && isExpanded) ? 0xFFFFFF : color);
        Font2 fontUsed = (message != null) ? FontSet.getBoldFont() : this.font;
        int textHeight = fontUsed.getHeight();
        // Load the icons so we can ascertain what the right height of the bar is drawn (center-aligned)
        GraphicsWrapper attachIcon = StringUtil.getIcon(0),
            flagIcon = StringUtil.getIcon(1);
        if (message != null && message.flagged && flagIcon != null) {
            textHeight = Math.max(flagIcon.getImageHeight(), textHeight);
        }
        
        int nx = PAD_BIG;
        int dateWidth = (message != null) ? TextInputForm.stringWidth(this.font, message.date) : 0;
        // ----- subject -----        
        String headline = (message == null) ? StringUtil.format(Resources.getString(91), "" + this.number,  "NUM") :
                message.subject;
        // With w 240, a 10 px attachment icon, no flag and a 40 px date, the subject gets
        // 240-18-(10+6+40) = 166 px.
        int availableWidth = w - 3*PAD_BIG;
        if ( message != null) {
            int reserved = 0;
            if (message.flagged && flagIcon != null) {
                reserved += flagIcon.getImageWidth() + PAD_BIG;
            }
            if (message.hasAttachments && attachIcon != null) {
                reserved += attachIcon.getImageWidth() + PAD_BIG;
            }
            reserved += dateWidth;
            availableWidth -= reserved;
        }
        headline = TextInputForm.truncate(headline, fontUsed, availableWidth);
        // Divider rows center their text
        if (message == null) {
            // Divider labels are centered in the row width.
            nx = (width/2) - TextInputForm.stringWidth(this.font, headline)/2;
        }
        g.setFont(fontUsed);
        TextInputForm.drawString(g, headline, nx,
                StringUtil.centerY(y, textHeight, fontUsed.getHeight()));
        
        if ( message != null) {
            g.setFont( this.font);
            g.setColor( (this == relativeTo && isExpanded) ? 0xFFFFFF : 0x666666);
            // Date and icons are laid out right to left: with w 240 and a 40 px date the date
            // starts at 193, and a 10 px attachment icon at 177.
            int rightX = w - 1 - PAD_BIG - dateWidth;
            TextInputForm.drawString(g, message.date, rightX,
                    StringUtil.centerY(y, textHeight, this.font.getHeight()));
            if (message.hasAttachments && attachIcon != null) {
            	rightX -= PAD_BIG + attachIcon.getImageWidth();
                TextInputForm.drawImage(g, attachIcon, rightX,
                        StringUtil.centerY(y, textHeight, attachIcon.getImageHeight()));
            }
            if (message.flagged && flagIcon != null) {
            	rightX -= PAD_BIG + flagIcon.getImageWidth();
                TextInputForm.drawImage(g, flagIcon, rightX,
                        StringUtil.centerY(y, textHeight, flagIcon.getImageHeight()) );
            }
        }
        y += textHeight;
        if ( !isExpanded) {
            g.setColor(0);
            g.setFont(this.font);
            TextInputForm.drawString(g, text, PAD_BIG, y);
            y += this.font.getHeight();
            // Records where the attachment entries start, for onPointerClick and updateLinkFlags.
            attachTop = y;
            if (attachments != null) {
            	for (int i=0; i < attachments.length; ++i) {
            		boolean focusedAttachment = ( (getFocusedIndex() == i) && relativeTo == this);
            		y += drawLink( g, PAD_BIG, y, focusedAttachment, i );
            	}
            }
            // The inherited body is drawn below the attachments after a gap of 2*PAD_BIG.
            super.paint(g, x, y + 2*PAD_BIG, w, h, relativeTo);
        }
    }
    
}
