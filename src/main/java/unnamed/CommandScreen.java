/*
 * Provides the base screen for the list views: it converts keypad presses and menu picks into
 * actions, builds the shared command menu and paints the soft-key bar and centered title. Each
 * command label gets a keypad shortcut in createCommand, and dispatchKey maps a pressed key back
 * through keyToIndex to the same action, so both depend on the same key string from getKeyChars.
 * Subclasses override the empty hooks (handleCommand, onKeyText, onUp, onDown, onSelect) to react.
 * Layout sizes subtract the soft-key height and the title height from the panel height, so the
 * title has to be known before the base view is sized.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class CommandScreen extends ConversationView implements CommandListener
{
  public String title;
  public ViewPanel panel;
  public int colorDark;
  public int colorLight;
  public int colorShadow;
  public int colorHighlight;

  /**
   * Menu label for the quit item; onCommand compares a picked label against it to decide whether
   * to quit.
   */
  private static final String appNameShort;

  static
  {
    appNameShort = StringUtil.format( Resources.getString(170),
                                      GraphicsWrapper.getSurface().getShortName(), "APP_NAME_SHORT");
  }

  /**
   * Key glyph images shared by every MenuItem this class builds; filled once by loadKeyImages.
   */
  private static Resources keyImages;
  /**
   * Menu whose picks onCommand treats as navigation between panels rather than as general
   * commands.
   */
  public static ItemMenu commandTarget;

  /**
   * Label of the optional action item that buildMenu adds; onCommand opens panel 11 when it is
   * picked.
   */
  private static final String actionLabel;

  static
  {
    actionLabel = Resources.getString(177);
  }

  /**
   * Both set to half the panel width when the screen is built.
   */
  public int centerX;
  public int centerX2;
  /**
   * Extra space reserved below the content; set by setBounds and subtracted from the viewport
   * height.
   */
  public int bottomOffset;

  public final void addSpacer(int width, int height)
  {
    TextInputForm.addSpacer(this, width, height);
  }

   public void onToggle(int index, boolean enabled)
  {
  }

   public void onKeyText(String command, char keyChar)
  {
  }

   public synchronized boolean handleKey(int keyCode)
  {
    return false;
  }

   public boolean handleCommand(String command)
  {
    return false;
  }

   public boolean onUp()
  {
    return false;
  }

   public boolean onDown()
  {
    return false;
  }

   public void onSelect()
  {
  }

   public void onClose()
  {
  }

   public synchronized void handleEvent(DataStream data)
  {
  }

   public String getDefaultTitle()
  {
    return Resources.getString(167);
  }

   public String getTitle()
  {
    return title;
  }

  /**
   * Closing any open menu before the repaint keeps the menu from being drawn over the refreshed
   * content.
   */
  private void reloadScreen()
  {
    closeCurrent();
    panel.repaint();
    panel.refresh();
  }

  private void openHome()
  {
    ScreenRegistry.forPanel( panel ).openScreen(  ChildSearch.getRoot());
  }

  // Maps a pressed key to its shortcut action
  public final boolean dispatchKey(int keyCode)
  {
    char keyChar;
    if (keyCode != Canvas.KEY_POUND)
    {
      if (keyCode != Canvas.KEY_STAR)
      {
        if (!StringUtil.isPrintable(keyCode))
        {
          keyChar = '\0';
        }
        else
        {
          keyChar = (char) keyCode;
        }
      } else
      {
        keyChar = '*';
      }
    } else
    {
      keyChar = '#';
    }
    // With a focused item and a different mnemonic, the key is left to other handlers and no
    // shortcut runs.
    if ((ViewPanel.focused() != null) && (ViewPanel.focused().mnemonic != keyChar))
    {
      return false;
    }

    int command = keyToIndex(keyChar);
    boolean rehandle;

    switch ( command)
    {
    case 0:
      rehandle = true;
      confirmSave(true);
      break;
    case 4:
      rehandle = handleCommand(Strings.EDIT);
      break;
    case 5:
      rehandle = handleCommand(Strings.DELETE);
      break;
    case 6:
      rehandle = handleCommand(Strings.SEARCH);
      break;
    case 9:
      onKeyText( Strings.NEW, keyChar);
      rehandle = true;
      break;
    case 7:
    case 22:
    case 23:
      rehandle = true;
      onKeyText(Strings.CALL, keyChar);
      break;
    case 8:
      rehandle = true;
      onKeyText(Strings.REPLY, keyChar);
      break;
    case 18:
      onKeyText(Strings.FORWARD, keyChar);
      rehandle = true;
      break;
    case 3:
      onDown();
      rehandle = true;
      break;
    case 10:
      onUp();
      rehandle = true;
      break;
    case 2:
      rehandle = true;
      openHome();
      break;
    case 1:
      rehandle = true;
      reloadScreen();
      break;
    case 11:
      rehandle = true;
      onSelect();
      break;
    default:
      rehandle = false;
      break;
    }

    // Every action that was handled also closes an open menu, so a shortcut never leaves a stale
    // menu on screen.
    if (rehandle)
      closeCurrent();

    return rehandle;
  }

  /**
   * Picks from commandTarget switch panels by label; a textColor of 0 limits the CONTACTS, MAIL
   * and MORE shortcuts to items left at the default color. Other picks route DRAFT to the home
   * screen, resume items to the saved draft, LIST and CANCEL to a reload, the action label to
   * panel 11, and the short app name to quitting.
   */
  public void onCommand(ItemMenu menu, MenuItem item)
  {
    String label = item.text;
    if (menu == commandTarget)
    {
      if (!label.equals(Strings.MAIN))
      {
        if (Strings.SAVE.equals(label))
        {
          ((ContactSearchScreen) panel.getPanel(2)).setTab(0, null);
        } else if (label.equals(Strings.CONTACTS) && item.textColor == 0)
        {
          panel.showPanel(4);
        } else if (label.equals(Strings.MAIL) && item.textColor == 0)
        {
          panel.showPanel(7);
        } else if (label.equals(Strings.MORE) && item.textColor == 0)
        {
          panel.showPanel(12);
        } else
        {
          // Search and folder tabs open as kind 2, contact tabs as kind 0, and every other label
          // as kind 1.
          panel.openPanel(label, TabKinds.isSearchTab(label) || TabKinds.isFolderTab(label) ? 2 : (TabKinds.isContactTab(label) ? 0 : 1));
        }

      } else
      {
        confirmSave(true);
      }
    } else if (Strings.DRAFT.equals(label))
    {
      openHome();
    } else if (isResumeCommand(label))
    {
      openScreen("draft");
    } else if (!(Strings.LIST.equals(label) || Strings.CANCEL.equals(label)))
    {
      if (actionLabel.equals(label))
      {
        panel.showPanel(11);
      } else if (!"Calendar".equals(label) && appNameShort.equals(label))
      {
        GraphicsWrapper.getSurface().quit();
      }
    } else
    {
      reloadScreen();
    }
  }

  public final void closeCurrent()
  {
    if (super.openMenu != null)
    {
      super.openMenu.onClose();
    }
  }

  /**
   * The request is sent with the list's query plus the optional sync suffix; only when it returns
   * true is anything changed. When exiting, the cursor is cleared to -1 before the save, and the
   * list panel is shown in either case.
   */
  public final void confirmSave(boolean isExiting)
  {
    ThreadList form = ((ThreadList) panel.getPanel(0));
    if (DataStream.request( form.query + buildSuffix(true),  form, Resources.getString(264)))
    {
      if (isExiting)
      {
        form.setCursor( -1);
        form.save();
      }
      panel.showPanel(0);
    }
  }

  public final int getPageHeight()
  {
    // Within one second of the panel being shown, a page is a quarter of the free height: for
    // example (320 - 30 soft keys - 20 title) / 4 = 67.
    if (System.currentTimeMillis() - panel.lastShown < 1000L)
    {
      return (panel.getHeight() - ConversationView.getSoftKeysHeight() - getTitleHeight(title)) / 4;
    }
    return super.getPageHeight();

  }

  /**
   * The bar gets a highlight line at y and a shadow line at y+1, and its body starts at y+2. Each
   * label is cut to half the width minus 2; in left-to-right layouts the left label sits at x=2
   * and the right one is right-aligned, and right-to-left layouts swap the two. With width 240 and
   * a right label 50 wide, that label starts at 240 - 50 - 2 = 188.
   */
  public final void paintSoftKeys(GraphicsWrapper g, int x, int y, int width, int height, String leftCommand, String rightCommand)
  {
    StringUtil.drawPanel(g, colorLight, colorDark, x, y + 2, width, height - 2);
    g.setColor(colorHighlight);
    g.drawLine(x, y, width, y);
    g.setColor(colorShadow);
    g.drawLine(x, y + 1, width, y + 1);
    Font2 font = FontSet.getBoldFont();
    g.setFont(font);
    g.setColor(0);

    y += ConversationView.getPadding() + 1;
    if (null != leftCommand)
    {
      int commandStartX = 2;
      String truncatedText = TextInputForm.truncate(leftCommand, font, width / 2 - 2);
      if (Resources.rightToLeft)
      {
        commandStartX = width - TextInputForm.stringWidth(font, truncatedText) - 2;
      }
      TextInputForm.drawString(g, truncatedText, commandStartX, y);
    }
    if (null != rightCommand)
    {
      int commandStartX = 2;
      String truncatedText = TextInputForm.truncate(rightCommand, font, width / 2 - 2);
      if (!Resources.rightToLeft)
      {
        commandStartX = width - TextInputForm.stringWidth(font, truncatedText) - 2;
      }
      TextInputForm.drawString(g, truncatedText, commandStartX, y);
    }
  }

  public final void alignRight(int y)
  {
    addSpacer(panel.getWidth() - getContentWidth(), y);
  }

  /**
   * The title bar sits above the scrolled area, so its height is taken off y to give a
   * content-relative position.
   */
  public final void scrollTo(int scrollDelta, int y)
  {
    super.scrollTo(scrollDelta, y - getTitleHeight(getTitle()));
  }

  public final void setHeight(int height)
  {
    super.setHeight(height);
  }

  /**
   * The offset is stored before the resize because the viewport height is computed from it: panel
   * height minus soft keys, title and offset.
   */
  public final void setBounds(int offset)
  {
    bottomOffset = offset;
    super.setBounds( panel, panel.getWidth(), panel.getHeight() - ConversationView.getSoftKeysHeight() - getTitleHeight(title) - bottomOffset);
  }

  public final void setColors(int darkColor, int lightColor, int shadowColor, int highlightColor)
  {
    colorDark = darkColor;
    colorLight = lightColor;
    colorShadow = shadowColor;
    colorHighlight = highlightColor;
  }

  public static MenuItem createCommand(String label)
  {
    return createCommand(label, false);
  }

  /**
   * Each known label maps to a fixed index into the shortcut string, and that character becomes
   * the item's mnemonic. Unknown labels get -1 and no mnemonic. When key characters are turned off
   * the string is empty, so every item ends up with '\0'.
   */
  public static MenuItem createCommand(String label, boolean value)
  {
    int keyIndex = 0;
    if (!Strings.MAIN.equals(label))
    {
      if ((!Strings.EDIT.equals(label)) && (!Strings.EDIT_ALT.equals(label)))
      {
        if ((!Strings.DELETE.equals(label)) && (!Strings.DELETE_ALT.equals(label)))
        {
          if ((Strings.SEARCH.equals(label)) || (Strings.SEARCH_ALT.equals(label)))
          {
            keyIndex = 6;
          } else if (!Strings.NEW.equals(label))
          {
            if ((!Strings.NEW_ALT.equals(label)) && (!Strings.SYNC.equals(label)))
            {
              if ((!Strings.SYNC_ALT.equals(label)) && (!Strings.REFRESH.equals(label)))
              {
                if (Strings.CALL.equals(label))
                {
                  keyIndex = 7;
                } else if (Strings.REPLY.equals(label))
                {
                  keyIndex = 8;
                } else if (Strings.DRAFT.equals(label))
                {
                  keyIndex = 2;
                } else if (Strings.LIST.equals(label))
                {
                  keyIndex = 1;
                } else if (Strings.EXIT.equals(label))
                {
                  keyIndex = 11;
                } else
                {
                  keyIndex = -1;
                }
              } else
              {
                keyIndex = 10;
              }
            } else
            {
              keyIndex = 3;
            }
          } else
          {
            keyIndex = 9;
          }

        } else
        {
          keyIndex = 5;
        }
      } else
      {
        keyIndex = 4;
      }
    } else
    {
      keyIndex = 0;
    }
    char keychar;
    if (keyIndex != -1)
    {
      String keyChars = getKeyChars();
      if (0 <= keyIndex && keyIndex < keyChars.length())
      {
        keychar = keyChars.charAt(keyIndex);
      } else
      {
        keychar = '\0';
      }
    } else
    {
      keychar = '\0';
    }
    return new MenuItem(label, keychar, keyImages, value);
  }

  /**
   * Items are added in a fixed order: the default-title submenu, the home submenu, LIST, DRAFT, an
   * optional resume item for a cached draft, an optional action item, and last the quit item.
   */
  public final Vector buildMenu( ItemMenu editMenu, ItemMenu homeMenu, boolean isSecondary)
  {
    MenuItem item;
    GraphicsWrapper icon;

    Vector items = new Vector();
    items.addElement( new MenuItem( getDefaultTitle(), editMenu, keyImages, isSecondary));
    items.addElement( new MenuItem( Resources.getString(171), homeMenu, keyImages, false));

    items.addElement( createCommand( Strings.LIST, false));
    items.addElement( createCommand( Strings.DRAFT, false));

    // A cached draft adds a resume item. The SUBJ placeholder becomes the formatted subject, or a
    // fallback text when the subject is blank, and the RESUME placeholder becomes the text that
    // isResumeCommand searches for.
    CacheEntry entry = ScreenRegistry.getEntry("draft");
    if ( entry != null)
    {
      String title = (entry.getString("subj", ""));
      if (!StringUtil.isBlank(title))
      {
        title = ChildSearch.formatSubject(title);
      } else
      {
        title = Resources.getString(232);
      }
      String label = Strings.SUBJECT;
      label = StringUtil.format(label, title, "SUBJ");
      label = StringUtil.format(label, Resources.getString(173), "RESUME");
      item = (createCommand(label, false));

      item.textColor = 16711680;
      items.addElement(item);
    }

    if (FeatureFlags.isSupported())
    {
      item = (createCommand(actionLabel, false));

      icon = (StringUtil.getIcon(7));
      if (icon != null)
        item.accessory = icon;
      items.addElement(item);
    }

    items.addElement( new MenuItem( CommandScreen.appNameShort));
    return items;
  }

  public void onPaint(GraphicsWrapper g, int x, int y, int width, int height)
  {
  }

  /**
   * The title is drawn centered, with 3 px kept free on each side. With width 240 and a text 100
   * px wide it starts at x + 120 - 50.
   */
  public void paintTitle(GraphicsWrapper g, int x, int y, int width, int height)
  {
    // 1. Get the text that fits
    String textToDraw = truncateTitle(width - 6);
    // 2. Calculate the center position
        Font2 boldFont = FontSet.getBoldFont();
        int textWidth = boldFont.stringWidth(textToDraw);
    int xPos = x + (width / 2) - (textWidth / 2);
    // 3. Draw it just below the top padding
    TextInputForm.drawString(g, textToDraw, xPos, ConversationView.getPadding() + 1);
  }

  /**
   * Newlines are turned into spaces so the title stays on one line, and a null title is treated as
   * empty before it is fitted to the width.
   */
  public String truncateTitle(int width)
  {
    // 1. Get the title
    String str = getTitle();
    // 2. Replace newlines with spaces
    if (str != null)
    {
      str = getTitle().replace('\n', ' ');
    } else
    {
      str = "";
    }
    // 3. Fit it to the width using the bold font
    Font2 f = FontSet.getBoldFont();
    return TextInputForm.fitWithSuffix(str, f, width);
  }

  /**
   * The base view is sized before any field is set, so its height uses the static getTitleHeight
   * of the passed title; a null title takes no height. Key images are loaded here so that menus
   * built later always have them.
   */
  public CommandScreen(String title)
  {
    super(GraphicsWrapper.getSurface().panel,
            GraphicsWrapper.getSurface().panel.getWidth(),
            GraphicsWrapper.getSurface().panel.getHeight() - ConversationView.getSoftKeysHeight() - getTitleHeight(title));

    colorDark = 11718655;
    colorLight = 14477823;
    colorShadow = 15594234;
    colorHighlight = 10075903;
    bottomOffset = 0;
    loadKeyImages();

    panel = GraphicsWrapper.getSurface().panel;
    super.backgroundColor = 14740735;
    this.title = title;
    centerX = panel.getWidth() / 2;
    centerX2 = panel.getWidth() / 2;
  }

  public static Font2 getFont()
  {
    return FontSet.getBoldFont();
  }

  public static Resources getKeyImages()
  {
    return keyImages;
  }

  /**
   * The result is empty unless a tag is requested and auto-sync is on.
   */
  public static String buildSuffix(boolean appendTag)
  {
    String baseMessage = "";
    if (appendTag && SettingsForm.isAutoSync())
    {
      baseMessage = baseMessage + ChildSearch.getSuffixTag();
    }
    return baseMessage;
  }

  private static String getKeyChars()
  {
    if (Resources.noKeyChars)
    {
      return "";
    }
    return "0123456789*#";
  }

  /**
   * Synchronized lazy load, so the image sheet is created only once even when screens are built
   * from several threads.
   */
  public static synchronized void loadKeyImages()
  {
    if (keyImages == null)
    {
      keyImages = new Resources("/keys.png", "0123456789#*acdfimrsy!/");
    }
  }

  /**
   * 0 and non-printable keys give -1; otherwise the result is the key's position in the shortcut
   * string, for example '#' gives 11 and '*' gives 10.
   */
  public static int keyToIndex(int key)
  {
    int index = -1;
    if (key != 0)
    {
      if ( StringUtil.isPrintable(key) )
      {
        index = (getKeyChars().indexOf((char) key));
      }
    }
    return index;
  }

  public static boolean isResumeCommand(String command)
  {
    boolean control = false;
    if (command != null)
    {
      if (command.indexOf(Resources.getString(173)) > -1)
      {
        control = true;
      }
    }

    return control;
  }

  /**
   * A null title takes no height. The MAIN title with unread items grows, when the alert icon is
   * present, to at least the icon height plus padding above and below.
   */
  public static int getTitleHeight(String title)
  {
    if (title != null)
    {
      int height = ConversationView.getTitleBarHeight();
      if (title.equals(Strings.MAIN) && GraphicsWrapper.getSurface().hasUnread())
      {
        GraphicsWrapper alertImage = StringUtil.getIcon(9);
        if (alertImage != null)
        {
          return Math.max(height, alertImage.getImageHeight() + (2 * ConversationView.getPadding()));
        }
      }
      return height;
    }
    return 0;
  }

  public void openScreen(String screenName)
  {
    ScreenRegistry registry = ScreenRegistry.forPanel( panel);
    registry.openScreen(screenName);
  }

  /**
   * OK closes an open menu, or goes back when no menu is open, and then repaints; BACK only
   * repaints. Running out of memory shows an alert, and any other error is logged rather than
   * thrown.
   */
  public void commandAction(Command c, Displayable d)
  {
    try
    {
      String displayTitle = c.getLabel();
      if (!Strings.OK.equals(displayTitle))
      {
        if (Strings.BACK.equals(displayTitle))
        {
          panel.repaint();
        }
      } else
      {
        if (hasOpenMenu())
        {
          closeCurrent();
        } else
        {
          panel.goBack();
        }
        panel.repaint();
      }
    } catch (OutOfMemoryError
            e)
    {
      StringUtil.showAlert( GraphicsWrapper.getSurface());
    } catch (Throwable
            e)
    {
      StringUtil.logError( GraphicsWrapper.getSurface(), StringUtil.logTag,
              e);
    }
  }
}
