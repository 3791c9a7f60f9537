/*
 * Shows a contact list with a four-character search box that is filled by multi-tap digits or by
 * direct letter keys. requestList asks the server for the list of the current mode: panel "a" for
 * mode 1, "p" otherwise. handleEvent parses headers, meta, per-mode counts and contact records
 * from the response, adds one row per address, and appends a no-results label group and a "more"
 * row. Each search edit changes searchText, and refreshSearch then re-filters the rows through
 * ChildSearch and rebuilds the menu of the current tab. hasList and loaded are cleared by
 * requestList and set again by handleEvent, and tab picks the folder menu (0) or the contact menu
 * (1).
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ContactSearchScreen extends CommandScreen implements Selectable, CommandListener, ResponseListener {

    /**
     * Multi-tap letters, indexed by keyCode - KEY_NUM0, the code of the digit key '0'.
     * The last character of each group is the digit itself, so cycling past the letters types the
     * digit.
     */
    private static final String[] LETTER_GROUPS = { "0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
    /**
     * Maps a record's title to the first RecordEntry added with that title. addContact fills it,
     * findEntry reads it, and it is cleared before every rebuild of the list.
     */
    private final Hashtable entriesByAddress;
    /**
     * Replaced with a new RefreshThread on every startRefresh call.
     */
    public volatile RefreshThread refreshThread;
    /**
     * Either 1 or 2, starting at 2; it chooses the requested panel ("a" or "p"), the count shown
     * in the title and which tab item carries the arrow.
     */
    private int mode;
    /**
     * Read by onPaint to decide whether the caret is drawn; it is forced off while a multi-tap key
     * waits to be painted.
     */
    private volatile boolean cursorOn;
    /**
     * Digit of the last multi-tap key, or -1 when none; LEFT and RIGHT reset it so the next press
     * starts a new character instead of cycling.
     */
    private volatile int lastKeyIndex;
    /**
     * Set by a multi-tap press and consumed by the next paintBody, which stamps lastKeyTime.
     */
    private volatile boolean keyPending;
    /**
     * Start of the one-second multi-tap window, stamped when the frame showing the key has been
     * painted rather than when the key arrived.
     */
    public long lastKeyTime;
    /**
     * Index into the current letter group for the next press of the same key; a new key sets it to
     * 0 and the press itself then moves it to 1.
     */
    private int cycleIndex;
    /**
     * moreItem, searchGroup and searchLabel are created at the end of handleEvent and stay null
     * until a list has loaded, which updateSearchState checks.
     */
    private Attachment moreItem;
    private Element searchGroup;
    private MultiLineLabel searchLabel;
    private ItemMenu contactMenu;
    private ItemMenu folderMenu;
    private boolean hasList;
    /**
     * Enables the tab switch items in addTabItems; cleared by requestList and set in handleEvent's
     * finally block, so it is set even after a failed parse.
     */
    private boolean loaded;
    /**
     * The editing paths in handleKeyPress keep it at most four characters, matching the four cells
     * drawn by onPaint.
     */
    public StringBuffer searchText;
    /**
     * -1 until the first setTab; after that it is 0 (folder menu, FIRE opens details) or 1
     * (contact menu).
     */
    public int tab;
    private Hashtable headers;
    private Hashtable meta;
    /**
     * Keyed by mode as an Integer (1 or 2) and filled from the "a" and "p" counts of the last
     * response.
     */
    private Hashtable counts;

    public ContactSearchScreen() {
        super("");
        lastKeyIndex = -1;
        keyPending = false;
        cursorOn = true;
        lastKeyTime = Long.MIN_VALUE;
        cycleIndex = -1;
        searchText = new StringBuffer();
        tab = -1;
        hasList = false;
        loaded = false;
        headers = null;
        meta = null;
        counts = null;
        entriesByAddress = new Hashtable();
        // Starts in mode 2, so the first request asks for panel "p".
        mode = 2;
        // Both menus exist from the start, so updateMenus only has to replace their items.
        contactMenu = new ItemMenu(getMenuOwner(), buildContactMenuItems(), panel.getWidth(), panel.getAvailableHeight(), this, false, panel);
        folderMenu = new ItemMenu(getMenuOwner(), buildFolderMenuItems(), panel.getWidth(), panel.getAvailableHeight(), this, false, panel);
        listener = this;
    }

    public void updateMenus() {
        // Only the menu of the current tab is rebuilt; with tab still -1 neither menu is touched.
        if ( tab != 0 ) {
            if ( tab == 1 ) {
                contactMenu.setItems(buildContactMenuItems(), panel.getWidth(), panel.getAvailableHeight());
            }
        } else {
            folderMenu.setItems(buildFolderMenuItems(), panel.getWidth(), panel.getAvailableHeight());
        }
    }

    public Vector getCheckedAddresses() {
        return ChildSearch.checkedAddresses(this);
    }

    public void touchItem(final int event, final Element element) {
        // Event 1 is treated as a finished RecipientEditor, whose recipients and address are
        // forwarded to updateResults.
        if ( event == 1 ) {
            final RecipientEditor editor = (RecipientEditor) element;
            updateResults(editor.recipients, editor.address);
        }
    }

    public RecordEntry findEntry(String contactKey) {
        return (RecordEntry)entriesByAddress.get(contactKey);
    }

    public void setPosition(final int position, final int width) {
        // The height passed on is reduced by the soft menu height so the list does not run under
        // the soft menu.
        super.setPosition(position, width - super.softMenuHeight);
    }

    public void toggleCursor() {
        cursorOn = !cursorOn;
    }

    public String getHeaderValue(final String propertyName) {
        // Returns an empty string both before any response and for a key the response did not
        // contain.
        return ( headers != null && headers.containsKey(propertyName) ) ? (String) headers.get(propertyName) : "";
    }

    public String getOtherValue(final String propertyName) {
        return ( meta != null && meta.containsKey(propertyName) ) ? (String) meta.get(propertyName) : "";
    }

    private Integer getCount(final int tabIndex) {
        // null before the first response, or when the server sent no count for that mode.
        return ( counts != null ) ? ((Integer) counts.get(new Integer(tabIndex))) : null;
    }

    public void onMoreSelected(final Element element) {
        // Only the "more" row reacts; it switches to mode 1, which reloads the list.
        if ( element == moreItem ) {
            setMode(1);
        }
    }

    private void setMode(final int newMode) {
        mode = newMode;
        // The title is rebuilt right after the request, so it shows the count of the new mode from
        // the previous response until handleEvent rebuilds it.
        requestList(true);
        super.title = modeLabel(mode);
    }

    /**
     * The clear key is handled as LEFT, which deletes the last search character, unless
     * clearKeyCode is -9999.
     */
    public void handleSoftKey(final int keyCode) {
        // A clearKeyCode of -9999 turns the mapping off, so every soft key then goes to the
        // superclass.
        if ( keyCode == Platform.clearKeyCode && Platform.clearKeyCode != -9999 ) {
            handleKeyPress(Platform.backspaceKey, Canvas.LEFT);
        } else {
            super.handleSoftKey(keyCode);
        }
    }

    /**
     * Returns false and leaves the count unchanged when no count is known or when the sum would be
     * negative; for example 5 with amount -7 gives -2 and is rejected.
     */
    private boolean incrementCount(final int tabIndex, final int amount) {
        final Integer count = getCount(tabIndex);
        if ( count != null ) {
            final Integer newCount = new Integer(count.intValue() + amount);
            if ( newCount.intValue() >= 0 ) {
                counts.put(new Integer(tabIndex), newCount);
                return true;
            }
        }
        return false;
    }

    private MenuItem makeSearchItem(final String name, final Vector v) {
        // Offers the entry's "m" and "p" children under id 101, which onCommand opens in the
        // browser.
        return ChildSearch.createMenuItem(name, v, new String[] { "m", "p" }, 101, Strings.LABEL_ACTION, true, this, panel);
    }

    private void startRefresh(final boolean cursorOn) {
        // Stores the caret state before starting a new RefreshThread that gets this screen in both
        // arguments.
        this.cursorOn = cursorOn;
        (refreshThread = new RefreshThread(this, this)).start();
    }

    /**
     * isModeOne, showsBox and isModeOneFlag all test for 1; callers pass them either mode or tab.
     */
    private static boolean isModeOne(final int mode) {
        return mode == 1;
    }

    private static boolean showsBox(final int mode) {
        return mode == 1;
    }

    private static boolean isModeOneFlag(final int mode) {
        return mode == 1;
    }

    public boolean handleKeyPress(final int keyCode, final int eventType) {
        // Multi-tap applies only while not busy and with input not locked; when input is locked,
        // digits fall to the direct-typing branch below.
        if ( Platform.isDigitKey(keyCode) && !isBusy() && !Platform.lockInput ) {
            // multi-tap: the same key within a second cycles the last letter
            final long now = System.currentTimeMillis();
            final int digitIndex = keyCode - Canvas.KEY_NUM0;
            final String letters = ContactSearchScreen.LETTER_GROUPS[digitIndex];
            if ( lastKeyIndex == digitIndex && now - lastKeyTime < 1000L ) {
                if ( searchText.length() > 0 ) {
                    // Worked example for key 2 ("abc2"): the first press appends 'a' and sets
                    // cycleIndex to 1, and repeats within a second give 'b', 'c', '2', then 'a'
                    // again, because 4 % 4 is 0.
                    searchText.setCharAt(searchText.length() - 1, letters.charAt(cycleIndex % letters.length()));
                }
            } else {
                cycleIndex = 0;
                // With four characters already typed, a new key drops the last one, so the new
                // letter takes the fourth cell.
                if ( searchText.length() >= 4 ) {
                    searchText = searchText.deleteCharAt(searchText.length() - 1);
                }
                searchText.append(letters.charAt(0));
            }
            // Leaves the refresh and the timestamp to paintBody, which sees keyPending and
            // restarts the one-second window.
            keyPending = true;
            cursorOn = false;
            lastKeyIndex = digitIndex;
            ++cycleIndex;
            refreshSearch();
            return true;
        }
        // Letter keys, and digits while input is locked, are typed as their own character codes;
        // once four characters are typed, the fourth is overwritten.
        if ( Platform.isLetterKey(keyCode) || Platform.isDigitKey(keyCode) && Platform.lockInput ) {
            final char keyChar = (char) keyCode;
            if ( searchText.length() < 4 ) {
                searchText.append(keyChar);
            } else {
                searchText.setCharAt(3, keyChar);
            }
            startRefresh(false);
            refreshSearch();
            return true;
        }
        switch ( eventType ) {
            case Canvas.RIGHT: {
                // Ends the current multi-tap cycle, so pressing the same key again appends a new
                // character.
                if ( searchText.length() > 0 ) {
                    lastKeyIndex = -1;
                }
                panel.repaint();
                return true;
            }
            case Canvas.LEFT: {
                // Deletes the last character and refreshes with the caret on; on an empty box only
                // a repaint happens.
                if ( searchText.length() > 0 ) {
                    lastKeyIndex = -1;
                    searchText.deleteCharAt(searchText.length() - 1);
                    startRefresh(true);
                    refreshSearch();
                }
                panel.repaint();
                return true;
            }
            case Canvas.FIRE: {
                // On the folder tab, FIRE on a contact row opens screen 13 with that row's entry;
                // every other case falls through to the superclass.
                if ( tab == 0 && !isBusy() ) {
                    final Element selected = getSelectedItem();
                    if ( selected != null && selected instanceof ContactItem ) {
                        final ContactItem contact = (ContactItem)selected;
                        final ContactDetails screen = (ContactDetails)GraphicsWrapper.getSurface().screens.get(13);
                        screen.setEntry(contact.entry);
                        return true;
                    }
                    break;
                } else {
                    break;
                }
            }
        }
        // Reached by every key not consumed above, and reports the key as unhandled to the caller.
        super.handleKeyPress(keyCode, eventType);
        return false;
    }

    private static Hashtable parseParams(final DataStream stream) {
        final Hashtable hashtable = new Hashtable();
        // Reads a count field and then that many "key=value" fields; each field must contain '=',
        // and a repeated key keeps its last value.
        for (int count = StringUtil.parseCount(StringUtil.readField(stream)), i = 0; i < count; ++i) {
            final String data = StringUtil.readField(stream);
            hashtable.put(data.substring(0, data.indexOf("=")), StringUtil.afterEquals(data));
        }
        return hashtable;
    }

    public void commandAction(final Command command, final Displayable displayable) {
        final String label = command.getLabel();
        if ( Strings.LABEL_BACK.equals(label) || Strings.LABEL_CLOSE.equals(label) ) {
            // The current view is closed only while busy and with closeOnBack set; otherwise Back
            // and Close just shut the soft menu.
            if ( !isBusy() || !Platform.closeOnBack ) {
                panel.setMenuOpen(false);
                return;
            }
            closeCurrent();
            panel.repaint();
        } else {
            super.commandAction(command, displayable);
        }
    }

    public void paintBody(final GraphicsWrapper g) {
        if ( keyPending ) {
            // Hides the caret for the frame that shows a fresh multi-tap character.
            cursorOn = false;
        }
        super.paintBody(g);
        if ( keyPending ) {
            // The timestamp is taken after painting, so the next press of the same key within a
            // second of seeing the letter cycles it.
            lastKeyTime = System.currentTimeMillis();
            keyPending = false;
            startRefresh(false);
        }
    }

    public void updateResults(final Vector selected, final String editorValue) {
        // The number of filtered matches is added to the current mode's count, and also to mode
        // 1's count when the current mode is 2; for example counts 10 and 30 with 3 matches become
        // 13 and 33.
        final Hashtable matches = ChildSearch.collectFiltered(this, selected, this, true, true, editorValue, false);
        final int matchCount = matches.size();
        incrementCount(mode, matchCount);
        if (mode != 1) {
            incrementCount(1, matchCount);
        }
        super.title = modeLabel(mode);
        panel.repaint(0, 0, super.contentWidth, panel.getViewHeight());
    }

    public void onCommand(final ItemMenu menu, final MenuItem item) {
        final int itemId = item.itemId;
        switch (itemId) {
            case 100:
                // Id 100 (Refresh) reloads the list of the current mode with a progress message.
                requestList(true);
                break;
            case 101:
            {
                // Id 101 opens the normalized address of the chosen child entry in the browser.
                final String s = StringUtil.normalizeAddress(item.entry.title);
                StringUtil.openBrowser(GraphicsWrapper.getSurface(), s);
                return;
            }
            case 102:
            {
                // Id 102 starts a mail to the child's address with its angle brackets removed.
                final String stripBrackets = StringUtil.stripBrackets(item.entry.title);
                Message.composeMail(stripBrackets, panel);
                return;
            }
            // Ids 104 and 105 come from addTabItems and switch to mode 1 or 2; any other id is
            // ignored.
            case 104:
                setMode(1);
                return;
            case 105:
                setMode(2);
                return;
            case 400:
                // Id 400 (Add recipient) opens a RecipientEditor, whose result comes back through
                // touchItem.
                new RecipientEditor(this).open();
                return;
            default:
                break;
        }
    }

    private String modeLabel(final int mode) {
        // A count of 12 gives the token "(12)", which replaces "CONTACT_COUNT" in resource string
        // 79 for mode 1 or 81 otherwise; with no count the token is empty.
        final Integer count = getCount(mode);
        final StringBuffer buildToken = new StringBuffer();
        buildToken.append("(").append(count).append(")");
        final String labelToken = (count != null) ? buildToken.toString() : "";
        String contactFormat;
        switch (mode) {
            case 1:
                contactFormat = Resources.getString(79);
                break;
            default:
                contactFormat = Resources.getString(81);
                break;
        }
        return StringUtil.format(contactFormat, labelToken, "CONTACT_COUNT");
    }

    private void requestList(final boolean showProgress) {
        // Runs the garbage collector before requesting, so memory is reclaimed before the new list
        // is parsed.
        System.gc();
        String panelType;
        switch (mode) {
            case 1:
                panelType = "a";
                break;
            default:
                panelType = "p";
                break;
        }
        // Clearing these makes setTab request again and disables the tab items until handleEvent
        // runs.
        this.hasList = false;
        loaded = false;
        // For mode 1 the query is "v=cl&pnl=a&cipn=1"; with showProgress false no progress message
        // is passed.
        final String query = "v=cl&pnl=" + panelType + "&" + "cipn=1";
        String msg;
        if ( !showProgress ) {
            msg = null;
        } else {
            msg = Resources.getString(260);
        }
        DataStream.request(query, this, msg);
    }

    private void updateSearchState(final boolean visible) {
        // Does nothing until handleEvent has created the group and the label.
        if (searchGroup != null && searchLabel != null) {
            searchGroup.visible = visible;
            if (visible) {
                // Resource string 73 gets the search text in place of "STR", wrapped to the panel
                // width minus 4 and centered.
                searchLabel.setText(StringUtil.format(Resources.getString(73), searchText.toString(), "STR"));
                searchLabel.padding = 2;
                searchLabel.wrapToWidth(panel.getWidth() - 4);
                searchLabel.alignment = Graphics.HCENTER;
            }
            searchLabel.visible = visible;
            if (moreItem != null) {
                // The "more" row appears whenever text is typed outside mode 1, and it keeps the
                // group visible even when the no-results label is hidden.
                final boolean moreVisible = searchText.length() > 0 && mode != 1;
                if (moreVisible) {
                    moreItem.setText(Resources.getString(82));
                    searchGroup.visible = true;
                }
                moreItem.visible = moreVisible;
            }
        }
    }

    /**
     * The hasList field is set by handleEvent once a list has arrived and cleared by requestList.
     * With a list present it is re-filtered or rebuilt; without one, a new list is requested.
     */
    public synchronized void setTab(int newTab, final Vector selected) {
        if (hasList) {
            if (selected != null) {
                // The tab test functions receive newTab here, so the re-filter follows the tab
                // being shown.
                ChildSearch.collectFiltered(this, selected, this, isModeOneFlag(newTab), isModeOne(newTab), null, true);
            } else {
                invalidateItems();
                updateMenus();
            }
        } else {
            // Without a list the rows and the address map are cleared before requesting; the new
            // rows arrive later through handleEvent.
            reset();
            entriesByAddress.clear();
            requestList(true);
        }
        if (hasList) {
            startRefresh(true);
        }
        // The layout is rebuilt when the tab changes or text is typed, and the rebuild always
        // empties the search box.
        if (tab != newTab || searchText.length() != 0) {
            int layoutType;
            ItemMenu menu;
            switch (newTab) {
                case 0:
                    menu = folderMenu;
                    layoutType = 1;
                    break;
                default:
                    layoutType = 2;
                    menu = contactMenu;
                    // Any tab other than 0 is stored as 1, so tab only ever holds -1, 0 or 1.
                    if (newTab != 1) {
                        newTab = 1;
                    }
                    break;
            }
            tab = newTab;
            super.title = modeLabel(this.mode);
            layoutSpec = ViewPanel.createLayout(layoutType);
            activate(menu);
            setItemHeight(FontSet.getPlainFont().getHeight() * 2);
            searchText.setLength(0);
            refreshSearch();
        }
        // The panel is shown on every call, whichever branch ran.
        panel.showPanel(2);
    }

    private Vector buildContactMenuItems() {
        final Vector menuItems = new Vector();
        // Refresh always comes first, and a menu item for the selected contact is added only when
        // a visible contact row with children is selected.
        menuItems.addElement(new MenuItem(Strings.LABEL_REFRESH, 100));
        final Element item = this.getSelectedItem();
        boolean valid = false;
        if (item instanceof ContactItem) {
            if (item.visible) {
                valid = true;
            }
        }
        if (valid) {
            final RecordEntry entry = ((ContactItem)item).entry;
            final Vector v = entry.children;
            if (v != null) {
                final MenuItem menuItem = this.makeSearchItem(entry.label, v);
                // makeSearchItem may return null, and then no item is added.
                if (menuItem != null) {
                    menuItems.addElement(menuItem);
                }
            }
        }
        menuItems.addElement(new MenuItem(Strings.LABEL_ADD_RECIPIENT, 400));
        menuItems.addElement(MenuItem.createSpacer(14540253));
        this.addTabItems(menuItems);
        return menuItems;
    }

    private Vector buildFolderMenuItems() {
        final Vector menuItems = new Vector();
        final Element item = this.getSelectedItem();
        boolean valid = false;
        if (item instanceof ContactItem) {
            if (item.visible) {
                valid = true;
            }
        }
        if (valid) {
            final RecordEntry entry = ((ContactItem)item).entry;
            Vector v = entry.children;
            // A contact without children but with a title gets a single "e" entry built from its
            // title, so both actions can still be offered.
            if (v == null) {
                if (!StringUtil.isBlank(entry.title)) {
                    v = new Vector();
                    v.addElement(new RecordEntry("e", entry.title, ""));
                }
            }
            if (v != null) {
                MenuItem menuItem = this.makeSearchItem(entry.label, v);
                if (menuItem != null) {
                    menuItems.addElement(menuItem);
                }
                // Id 102 is built from the "e" children, alongside the id 101 item built from the
                // "m" and "p" children.
                menuItem = ChildSearch.createMenuItem(entry.label, v, new String[] { "e" }, 102, Strings.LABEL_ACTION_ALT, false, this, panel);
                if (menuItem != null) {
                    menuItems.addElement(menuItem);
                }
            }
        }
        // The spacer is added only when there is something above it to separate from the tab
        // items.
        if (!menuItems.isEmpty()) {
            menuItems.addElement(MenuItem.createSpacer(14540253));
        }
        this.addTabItems(menuItems);
        return menuItems;
    }

    /**
     * array is a one-element holder for the last visible item; matches are linked to it and then
     * replace it.
     */
    private ContactItem addContact(final RecordEntry entry, final Vector selected, final String editorValue, final int width, final ContactItem[] array) {
        final String title = entry.title;
        // The first entry with a given non-blank title wins; later rows sharing that title are not
        // stored.
        if (!StringUtil.isBlank(title) && !entriesByAddress.containsKey(title)) {
            entriesByAddress.put(title, entry);
        }
        final ContactItem item = new ContactItem(entry, width);
        item.showBox = showsBox(this.tab);
        // The row is visible when it matches the query relative to the previous match; each match
        // is linked to that match and becomes the new one.
        if (item.visible = ChildSearch.matchesQuery(array[0], item, searchText.toString().toLowerCase(), isModeOne(this.tab))) {
            ChildSearch.linkItems(array[0], item, isModeOneFlag(this.tab));
            array[0] = item;
        }
        // Restores the checked state that handleEvent captured before reset.
        if (selected.contains(entry.title)) {
            item.selected = true;
        }
        addItem(item);
        // Re-selects the row whose title was selected before the reload.
        if (editorValue != null && editorValue.equals(entry.title)) {
            activate(item);
        }
        return item;
    }

    private void refreshSearch() {
        // lastMatch starts as null, so the first matching row is linked to nothing.
        final boolean hasQuery = searchText.length() > 0;
        ContactItem lastMatch = null;
        final String query = searchText.toString().toLowerCase();
        final long startTime = System.currentTimeMillis();
        final int totalCount = getItemCount();
        boolean hasAnyMatch = false;
        for (int i = 0; i < totalCount; ++i) {
            final Element element = getItem(i);
            if (element instanceof ContactItem) {
                final ContactItem contactItem = (ContactItem) element;
                // Rows that are not contacts, such as the search label and the "more" row, are
                // left unchanged.
                final boolean matches = ChildSearch.matchesQuery(lastMatch, contactItem, query, isModeOne(tab));
                contactItem.showBox = showsBox(tab);
                contactItem.visible = matches;
                if (matches) {
                    ChildSearch.linkItems(lastMatch, contactItem, isModeOneFlag(tab));
                    hasAnyMatch = true;
                    lastMatch = contactItem;
                }
            }
        }
        updateMenus();
        // Records the filter time as "fc" together with the item count and the query length.
        if (Diagnostics.isEnabled()) {
            Diagnostics.record("fc", System.currentTimeMillis() - startTime,
                new String[] { "ct", String.valueOf(getItemCount()),
                "ln", String.valueOf(query.length()) });
        }
        // The no-results label is shown only when text is typed and no row matches.
        updateSearchState(!hasAnyMatch && hasQuery);
        refreshLayout();
        updateScrollBar();
        panel.repaint();
    }

    private void addTabItems(final Vector vector) {
        // pairs of tab number and menu item id
        final int[] tabData = { 1, 104, 2, 105 };
        for (int i = 0; i < tabData.length; ++i) {
            final int tabNumber = tabData[i++];
            final int itemId = tabData[i];
            final MenuItem item = new MenuItem(modeLabel(tabNumber), itemId);
            // The item of the current mode is marked with an arrow.
            if (mode == tabNumber) {
                item.hasArrow = true;
            }
            item.setEnabled(loaded);
            vector.addElement(item);
        }
    }

    public void onPaint(final GraphicsWrapper graphicsWrapper, int x, final int y, final int width, final int height) {
        // The background is always filled; the search box and its label are drawn only once a list
        // exists.
        graphicsWrapper.setColor(14740735);
        graphicsWrapper.fillRect(x, y, width, height);
        if (hasList) {
            graphicsWrapper.setColor(13421772);
            graphicsWrapper.drawLine(x, y + height - 1, x + width, y + height - 1);
            final Font2 labelFont = FontSet.getPlainFont();
            final Font2 headerFont = FontSet.getBoldFont();
            final int charWidth = TextInputForm.stringWidth(labelFont, "m");
            final int charHeight = labelFont.getHeight();
            final int boxHeight = charHeight + 2 + 1;
            x += 5;
            final int boxTop = (height - boxHeight) / 2 + y;
            graphicsWrapper.setColor(0);
            graphicsWrapper.setFont(headerFont);
            // The box is four times the width of "m" plus 3; with an 8-pixel "m" it is 35 pixels
            // wide.
            final int boxWidth = charWidth * 4 + 2 + 1;
            // The "Search:" label is fitted into the width minus the box width minus 16, for
            // example 176 - 35 - 16 = 125 pixels.
            final String headerLabel = TextInputForm.fitTextWithSuffix(Strings.LABEL_SEARCH, headerFont, width - 15 - boxWidth - 2 + 1, ":");
            TextInputForm.drawString(graphicsWrapper, headerLabel, x, boxTop);
            final int boxLeftEdge = x + (TextInputForm.stringWidth(headerFont, headerLabel) + 5);
            int currentX = boxLeftEdge + 2;
            graphicsWrapper.setColor(16777215);
            graphicsWrapper.fillRect(boxLeftEdge, boxTop, boxWidth, boxHeight);
            graphicsWrapper.setColor(11776947);
            graphicsWrapper.drawLine(boxLeftEdge, boxTop + boxHeight, boxLeftEdge + boxWidth, boxTop + boxHeight);
            graphicsWrapper.drawLine(boxLeftEdge + boxWidth, boxTop, boxLeftEdge + boxWidth, boxTop + boxHeight);
            final int currentY = boxTop + 2;
            graphicsWrapper.setColor(8421504);
            graphicsWrapper.drawLine(boxLeftEdge, boxTop, boxLeftEdge + boxWidth, boxTop);
            graphicsWrapper.drawLine(boxLeftEdge, boxTop, boxLeftEdge, boxTop + boxHeight);
            int activeCharIndex = -1;
            if (cursorOn) {
                // The caret sits after the last character, or in the fourth cell once all four are
                // filled.
                activeCharIndex = searchText.length();
                if (activeCharIndex >= 0) {
                    if (activeCharIndex >= 4) {
                        activeCharIndex--;
                    }
                } else {
                    activeCharIndex = 0;
                }
            }
            for (int i = 0; i < 4; ++i, currentX += charWidth) {
                if (activeCharIndex == i) {
                    final int caretBottom = currentY + charHeight - 1;
                    graphicsWrapper.setColor(6710886);
                    graphicsWrapper.drawLine(currentX, currentY, currentX, caretBottom);
                    graphicsWrapper.drawLine(currentX + 1, currentY, currentX + 1, caretBottom);
                }
                graphicsWrapper.setColor(0);
                graphicsWrapper.setFont(labelFont);
                if (searchText.length() > i) {
                    final String glyphLabel = String.valueOf(searchText.charAt(i));
                    final int glyphWidth = TextInputForm.stringWidth(labelFont, glyphLabel);
                    // Each character is centered in its cell: a 4-pixel glyph in an 8-pixel cell
                    // is drawn 2 pixels in.
                    TextInputForm.drawString(graphicsWrapper, glyphLabel, currentX + (charWidth - glyphWidth) / 2, currentY);
                }
            }
        }
    }

    public void sendSearchQuery(final String name, final Vector addresses) {
        // For the addresses [x, y] the query is "to:x OR from:x OR cc:x OR bcc:x OR to:y OR ... OR
        // bcc:y"; an empty vector gives an empty query.
        final String[] array = { "to", "from", "cc", "bcc" };
        final StringBuffer sb = new StringBuffer();
        final Enumeration elements = addresses.elements();
        while (elements.hasMoreElements()) {
            final String s = (String) elements.nextElement();
            for (int i = 0; i < array.length; ++i) {
                sb.append(array[i]);
                sb.append(":");
                sb.append(s);
                if (i < array.length - 1) {
                    sb.append(" OR ");
                }
            }
            if (elements.hasMoreElements()) {
                sb.append(" OR ");
            }
        }
        final String searchQuery = sb.toString();
        // The title is resource string 237 with "NAME" replaced by the contact's name.
        final String contactTitle = StringUtil.format(Resources.getString(237), name, "NAME");
        panel.request(searchQuery, "s=q&q=", 0, contactTitle, null);
    }

    public synchronized void handleEvent(final DataStream stream) {
        // The checked addresses and the selected title are taken before reset so addContact can
        // restore them on the new rows.
        final Vector selectedItems = ChildSearch.checkedAddresses(this);
        String title = null;
        if (this.getSelectedItem() instanceof ContactItem) {
            title = ((ContactItem)this.getSelectedItem()).entry.title;
        }
        this.reset();
        entriesByAddress.clear();
        this.startRefresh(true);
        // Set before parsing, so setTab already re-filters and does not request again while rows
        // are being added.
        this.hasList = true;
        try {
            final long populateStart = System.currentTimeMillis();
            final int rowWidth = this.getContentWidth();
            // The response is read in order: headers, meta, counts, then the entries.
            this.headers = parseParams(stream);
            this.meta = parseParams(stream);
            final Hashtable parsedCounts = new Hashtable();
            for (int countCount = StringUtil.parseCount(StringUtil.readField(stream)), i = 0; i < countCount; ++i) {
                final String countEntry = StringUtil.readField(stream);
                final String countType = countEntry.substring(0, countEntry.indexOf("="));
                int modeKey = -1;
                // A count keyed "a" is stored for mode 1 and one keyed "p" for mode 2; other keys
                // and non-numeric values are skipped.
                if (!"a".equals(countType)) {
                    if ("p".equals(countType)) {
                        modeKey = 2;
                    }
                }
                else {
                    modeKey = 1;
                }
                if (modeKey >= 0) {
                    final String countValue = StringUtil.afterEquals(countEntry);
                    try {
                        parsedCounts.put(new Integer(modeKey), new Integer(countValue));
                    }
                    catch (NumberFormatException ex) {}
                }
            }
            this.counts = parsedCounts;
            super.title = this.modeLabel(this.mode);
            final int entryCount = StringUtil.parseCount(StringUtil.readField(stream));
            this.items.ensureCapacity(entryCount);
            final ContactItem[] lastContact = { null };
            this.panel.repaint();
            for (int entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
                // "l" labels the next address, "u" and "r" describe the contact itself
                String storeTitle = "";
                Vector storeChildren = null;
                String storeName = "";
                String realName = "";
                final int propCount = StringUtil.parseCount(StringUtil.readField(stream));
                String primaryEmail = "";
                for (int propIndex = 0; propIndex < propCount; ++propIndex) {
                    final String propEntry = StringUtil.readField(stream);
                    // Only the first character of a field selects its kind, and the value is the
                    // text after '='.
                    final String propKey = propEntry.substring(0, 1);
                    final String propValue = StringUtil.afterEquals(propEntry);
                    if ("e".equals(propKey)) {
                        String contactName = propValue;
                        if (contactName.length() > 0 && contactName.charAt(0) == '<') {
                            contactName = StringUtil.stripBrackets(contactName);
                        }
                        // An "e" with a pending "l" label becomes a labelled child; an unlabelled
                        // "e" becomes the primary address, and a later unlabelled one replaces it.
                        if (!StringUtil.isBlank(storeTitle)) {
                            final RecordEntry child = new RecordEntry(propKey, contactName, storeTitle);
                            if (storeChildren == null) {
                                storeChildren = new Vector();
                            }
                            storeChildren.addElement(child);
                        } else {
                            primaryEmail = contactName;
                        }
                        storeTitle = "";
                    }
                    else if ("u".equals(propKey)) {
                        storeName = propValue;
                    }
                    else if ("r".equals(propKey)) {
                        realName = propValue;
                    }
                    else if ("l".equals(propKey)) {
                        storeTitle = propValue;
                    }
                    else {
                        // "p" and "m" values always become children and take any pending label;
                        // every kind other than "u" and "r" clears the label.
                        if ("p".equals(propKey) || "m".equals(propKey)) {
                            final RecordEntry entry = new RecordEntry(propKey, propValue, storeTitle);
                            if (storeChildren == null) {
                                storeChildren = new Vector();
                            }
                            storeChildren.addElement(entry);
                        }
                        storeTitle = "";
                    }
                }
                if (storeChildren != null && !StringUtil.isBlank(primaryEmail)) {
                    // The primary address is put first among the children so the menus list it
                    // first.
                    storeChildren.insertElementAt(new RecordEntry("e", primaryEmail, ""), 0);
                }
                final String recordTitle = ChildSearch.joinTitle(realName, primaryEmail);
                // The joined name is the record's label and the primary address its title; the
                // alternate rows below reuse this label and the children.
                final RecordEntry record = new RecordEntry(storeName, recordTitle, primaryEmail, storeChildren);
                this.addContact(record, selectedItems, title, rowWidth, lastContact);
                if (record.children != null) {
                    // every further address of the contact gets its own row
                    for (int childCount = record.children.size(), childIndex = 0; childIndex < childCount; ++childIndex) {
                        final RecordEntry child2 = (RecordEntry)record.children.elementAt(childIndex);
                        if (StringUtil.sameText("e", child2.storeName)) {
                            final String altTitle = child2.title;
                            // Skips the primary address, which is already the record's title, so
                            // each further address gets exactly one extra row.
                            if (!StringUtil.sameText(record.title, altTitle)) {
                                final RecordEntry altRecord = new RecordEntry(record.storeName, record.label, altTitle, record.children);
                                this.addContact(altRecord, selectedItems, title, rowWidth, lastContact);
                            }
                        }
                    }
                    if (lastContact[0] != null) {
                        this.refreshLayout();
                        // Repaints for the first 15 entries and then every tenth one, so a long
                        // list does not repaint on every row.
                        if (entryIndex < 15 || entryIndex % 10 == 0) {
                            this.panel.repaint();
                        }
                    }
                }
            }
            // The group, label and "more" row go after all contacts, so refreshSearch filters
            // around them.
            this.searchGroup = new Element(10, FontSet.getBoldFont().getHeight());
            this.addItem(this.searchGroup);
            this.searchLabel = new MultiLineLabel("", 0, false);
            this.addItem(this.searchLabel, 32);
            this.updateSearchState(false);
            this.moreItem = new Attachment(Resources.getString(82), FontSet.getBoldFont(), 1);
            final int moreWidth = this.panel.getWidth() - this.scrollBar.getWidth();
            this.moreItem.setWidth(moreWidth);
            this.moreItem.setListener(this);
            this.moreItem.visible = false;
            this.addItem(this.moreItem, 32);
            // The no-results label is shown when the list loaded with search text but no row
            // matched.
            final boolean noResults = lastContact[0] == null && searchText.length() > 0;
            this.updateSearchState(noResults);
            this.panel.repaint();
            if (Diagnostics.isEnabled()) {
                Diagnostics.record("po", System.currentTimeMillis() - populateStart, "ct", entryCount, "sz", this.getItemCount());
            }
        }
        catch (OutOfMemoryError e) {
            // On running out of memory the panel cache is released and an alert is shown; whatever
            // rows were already added stay.
            this.panel.releaseCache();
            StringUtil.showAlert(GraphicsWrapper.getSurface());
        }
        finally {
            // Set even after a failure, so the tab items are enabled again.
            loaded = true;
        }
    }
}
