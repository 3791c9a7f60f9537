/*
 * Runs the sign-in screen: static fields hold the email, password, secret and notice across
 * rebuilds, and buildForm recreates the email and password inputs from them each time. submit
 * copies the inputs into those fields, checks them, and either shows an error through showMessage
 * or shows and focuses the panel; readFrom and showForm also go through showMessage. Every
 * showMessage call wipes the stored login record and resets DataStream, then rebuilds the form,
 * adding an error line and, while a notice is set, an icon, an extra secret input and a prompt.
 * saveCredentials and loadCredentials write and read that login record in two layouts, chosen by
 * the CookieCredential marker.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends CommandScreen implements CommandListener {
    /**
     * Label texts are read once, when the class loads; buildForm drops each label's last character
     * to make the input hint, so neither label may be empty.
     */
    private static final String emailLabel = Resources.getString(166);
    private static final String passwordLabel = Resources.getString(164);
    public static final String SIGN_IN_NEW = Resources.getString(256);
    /**
     * Shared by every instance and kept across rebuilds; buildForm copies email and password back
     * into the new inputs, and showMessage empties password when called with secure set.
     */
    private static String email = "";
    private static String password = "";
    private static String secret = "";

    /**
     * Non-null makes showMessage add the icon, secret input and prompt, and turns the error text
     * black instead of red; readFrom sets it on a "C" record, and setNotice sets it directly.
     */
    private static String notice = null;

    public static String getSecret() {
        return secret;
    }

    public static String getPassword() {
        return password;
    }

    public static String getEmail() {
        return email;
    }

    public static String getNotice() {
        return notice;
    }

    public static String getDomain() {
        String domain = "";

        int index = email.indexOf("@");
        if (index != -1) {
            domain = email.substring(index + 1);
        }

        return domain.toLowerCase();
    }

    private TextInputForm emailField;
    private TextInputForm secretField;
    private TextInputForm passwordField;
    private MultiLineLabel errorLabel;
    private MultiLineLabel appLabel;
    private GraphicsWrapper icon;

    /**
     * Registers itself as its own command listener and builds the inputs at once, so emailField
     * and passwordField exist before showMessage or submit reads them.
     */
    public LoginForm() {
        super(null);
        backgroundColor = 15265530;
        listener = this;
        rightCommand = ViewPanel.getItem(6);
        leftCommand = ViewPanel.getItem(5);
        mode = 4;
        setLayout(5);
        buildForm();
    }

    /**
     * Looks up the form in panel slot 5, which must hold a LoginForm for the cast to succeed, and
     * shows the message with secure set, so the remembered password is cleared.
     */
    public static void showForm(String errorMessage) {
        ViewPanel panel = GraphicsWrapper.getSurface().panel;
        ViewPanel.setLocked(false);

        panel.show();
        panel.setFullScreenMode(true);
        LoginForm f = (LoginForm) panel.getPanel(5);
        f.showMessage(errorMessage, true);
    }

    public static void setNotice(String n) {
        notice = n;
    }

    /**
     * Overwrites the "LoginStore" record with null and flushes; showMessage calls this on every
     * display, so showing any message also drops the saved login.
     */
    public static void clearCredentials() {
        ByteSink l = Resources.getStore().openSink();
        l.save("LoginStore", null);
        l.flush();
    }

    /**
     * Treats activating any item like the select key with FIRE, so the normal key path handles it.
     */
    public final void onItemAction(Element item, int contentX, int contentY) {
        handleKeyPress(AppSettings.keySelect, Canvas.FIRE);
    }

    /**
     * Cuts the domain at its last '.'. "mail.example.org" gives "mail.example", and a domain
     * with no dot gives "".
     */
    public static String getDomainName() {
        String d = getDomain();
        int end = d.lastIndexOf('.');
        return end != -1 ? d.substring(0, end) : "";
    }

    /**
     * A blank domain, from an email without '@' or with nothing after it, counts as a match, as do
     * the two listed domains; getDomain already lowercases, so the extra toLowerCase calls change
     * nothing.
     */
    public static boolean isGoogleAccount() {
        String domain = getDomain();
        return StringUtil.isBlank(domain) || domain.toLowerCase().equals("gmail.com") || domain.toLowerCase().equals("googlemail.com");
    }

    /**
     * SIGN_IN_NEW and BACK are matched by label text, while item 4 is matched by identity and
     * marks a dialog open before submitting.
     */
    public final void commandAction(Command c, Displayable d) {
        String cmd = c.getLabel();

        if (SIGN_IN_NEW.equals(cmd)) {
            submit();
        } else if (Strings.BACK.equals(cmd)) {
            GraphicsWrapper.getSurface().openSettings();
        } else if (c == ViewPanel.getItem(4)) {
            ViewPanel.setDialogOpen(true);
            submit();
        }
    }

    /**
     * Reads a tag and an error message in that order; tag "C" also reads the notice and an encoded
     * icon, "B" only sets secure, and any other tag leaves secure false so the password survives.
     * notice is set before showMessage runs, so the secret input appears.
     */
    public final void readFrom(DataStream ds) {
        boolean isSecure = false;
        String d = StringUtil.readField(ds);
        String errorMessage = StringUtil.readField(ds);
        if (d.equals("C")) {
            isSecure = true;
            notice = StringUtil.readField(ds);

            icon = StringUtil.decodeImage(ds.nextBytes());
        } else if (d.equals("B")) {
            isSecure = true;
        }
        showMessage(errorMessage, isSecure);
    }

    /**
     * Hides the error and app labels on a key that the store accepts while a text input is
     * selected and nothing is busy; the key goes on to the superclass afterwards in every case.
     */
    public final boolean handleKeyPress(int keyCode, int action) {
        if (Resources.getStore().handleKey(panel, keyCode)) {
            if (!isBusy()) {
                if (errorLabel != null && errorLabel.visible) {
                    Element current = getSelectedItem();
                    if (current != null && current instanceof TextInputForm) {
                        errorLabel.visible = false;
                        if (appLabel != null) {
                            appLabel.visible = false;
                        }
                        refreshLayout();
                    }
                }

            }
        }

        return super.handleKeyPress(keyCode, action);
    }

    /**
     * Writes the email followed by DataStream state, not the password, then sets the
     * CookieCredential marker so loadCredentials reads this layout; any exception ends the save
     * without a report, and nothing is flushed unless asked.
     */
    public static void saveCredentials(boolean flush) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeUTF(email);

            DataStream.writeState(d, true, true);

            ByteSink l = Resources.getStore().openSink();
            l.save("LoginStore", b.toByteArray());

            b.close();
            d.close();

            l.save("CookieCredential", new byte[]{1});

            if (flush) {
                l.flush();
            }

        } catch (Exception ex) {
        }
    }

    /**
     * cookies picks the source: the store sink's raw bytes or RecordReader. Without the
     * CookieCredential marker the record is read as email then password; with it, as email then
     * DataStream state, matching saveCredentials. A null source leaves every field as it was, and
     * any failure is rethrown unchanged.
     */
    public static void loadCredentials(boolean cookies) {
        try {
            DataInput in = null;
            if (!cookies) {
                byte[] d = Resources.getStore().openSink().read("LoginStore");
                if (d != null) {
                    in = new DataInputStream(new ByteArrayInputStream(d));
                }
            } else {
                in = RecordReader.open("LoginStore");
            }

            if (in != null) {
                email = in.readUTF();
                if (Resources.getStore().openSink().load("CookieCredential") == null) {
                    password = in.readUTF();
                    return;
                }
                DataStream.readState(in);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The inputs are copied into the static fields before checking, so the form rebuilt by
     * showMessage still shows what was typed when it is rejected.
     */
    private void submit() {
        email = emailField.getText();
        password = passwordField.getText();
        if (secretField != null) {
            secret = secretField.getText();
        }

        String message = null;

        if (StringUtil.isBlank(emailField.getText())
                || StringUtil.isBlank(passwordField.getText())) {
            message = Resources.getString(157);
        } else if (email.indexOf(" ") != -1) {
            message = Resources.getString(158);
        }

        if (message == null) {
            // Valid input whose domain isGoogleAccount rejects still ends as a message: the
            // template gets the host, the domain and the server filled into its three named
            // placeholders, one pass each. Only accepted input reaches the panel's show and focus.
            if (!isGoogleAccount()) {
                String host = GraphicsWrapper.getSurface().getHost();
                message = StringUtil.format(Resources.getString(156), host, "GMAIL_DOMAIN");
                message = StringUtil.format(message, getDomain(), "DASHER_DOMAIN");
                message = StringUtil.format(message, Message.getServer(), "MOBILE_WEB_URL");

                showMessage(message, false);
            } else {
                panel.show();
                panel.focus();
            }
        } else {
            showMessage(message, false);
        }
    }

    /**
     * secure decides whether the remembered password is dropped; false keeps it, so the rebuilt
     * password input is refilled.
     */
    private void showMessage(String errorMessage, boolean secure) {
        if (secure) {
            password = "";
        }

        // Storage is cleared and DataStream reset on every call, before the rebuild.
        clearCredentials();
        DataStream.reset();

        buildForm();

        if (appLabel != null) {
            appLabel.visible = false;
        }

        if (!StringUtil.isBlank(errorMessage)) {
            errorLabel = new MultiLineLabel(errorMessage);
            errorLabel.setColor(notice == null ? 0xff0000 : 0x000000);
            errorLabel.wrapToWidth(getContentWidth() - 10);
            addItem(errorLabel);
        }

        // The secret input takes the email input's inner width, so it lines up with the fields
        // buildForm just made.
        if (notice != null) {
            addItem(new IconItem(icon), 32);
            secretField = new TextInputForm(1, emailField.getInnerWidth(),
                    Resources.getString(163), panel, GraphicsWrapper.getSurface().getDisplay());
            secretField.setListener(true, this);

            addItem(secretField, 32);

            MultiLineLabel promptLabel = new MultiLineLabel(Resources.getString(159));
            promptLabel.setColor(0xff0000);
            promptLabel.wrapToWidth(getContentWidth() - 10);
            addItem(promptLabel);
        }

        // Focus goes to the email input while it is empty, otherwise to the password input.
        TextInputForm focus = StringUtil.isBlank(emailField.getText()) ? emailField : passwordField;
        activate(focus);

        panel.showPanel(5);

        refreshLayout();
        panel.repaint();
    }

    /**
     * Starts from an empty layout each time, so it can run repeatedly; it replaces emailField,
     * passwordField and appLabel but not secretField.
     */
    private void buildForm() {
        reset();

        GraphicsWrapper icon = StringUtil.getIcon(6);
        if (icon != null) {
            addItem(new IconItem(icon), 32);
        }

        fitWidth(panel.getWidth(), 5);

        // Width left for an input after a 10-pixel margin and one font height.
        int inputWidth = panel.getWidth() - 10 - font.getHeight();

        Font2 labelFont = FontSet.getPlainFont();

        int labelWidth = Math.max(TextInputForm.stringWidth(labelFont,
                emailLabel), TextInputForm.stringWidth(labelFont,
                passwordLabel));
        labelWidth = Math.min(labelWidth, inputWidth);

        // Labels go above the inputs when they take more than 40% of the content width. With
        // inputWidth 210, labels 70 and 90 wide and contentWidth 220: 90 > 88, so labels sit above
        // and inputs keep 210; with contentWidth 230, 90 <= 92, so labels sit beside, offset is 94
        // and inputs shrink to 116.
        boolean below = labelWidth > (contentWidth * 4) / 10;

        int offset = below ? 0 : labelWidth + 4;
        inputWidth -= offset;

        int alignment = below ? 2 : 4;
        int labelAlignment = below ? Graphics.LEFT : Graphics.RIGHT;

        // The label gets a ':' suffix fitted into labelWidth + 1 pixels; fixedWidth and the shared
        // alignment line both labels up.
        MultiLineLabel emailItem = new MultiLineLabel(TextInputForm
                .fitTextWithSuffix(emailLabel, labelFont, labelWidth + 1, ":"),
                labelFont);
        emailItem.fixedWidth = labelWidth;
        emailItem.alignment = labelAlignment;
        addItem(emailItem);
        emailField = new TextInputForm(1, inputWidth, emailLabel
                .substring(0, emailLabel.length() - 1),
                panel, GraphicsWrapper.getSurface().getDisplay());
        emailField.setListener(true, this);
        emailField.setText(email);
        emailField.refresh();

        addItem(emailField, alignment);

        MultiLineLabel passwordItem = new MultiLineLabel(TextInputForm
                .fitTextWithSuffix(passwordLabel, labelFont, labelWidth + 1, ":"),
                labelFont);
        passwordItem.fixedWidth = labelWidth;
        passwordItem.alignment = labelAlignment;
        addItem(passwordItem);
        passwordField = new TextInputForm(1, inputWidth,
                passwordLabel.substring(0, passwordLabel.length() - 1), panel, GraphicsWrapper.getSurface().getDisplay());
        passwordField.setListener(true, this);
        // Masked entry unless the UseClearTextForPasswordFields flag is on; it defaults to off.
        passwordField.setConstraints(TextField.PASSWORD, Resources.getFlag("UseClearTextForPasswordFields", false));
        passwordField.setText(password);
        passwordField.refresh();
        addItem(passwordField, alignment);

        fitWidth(panel.getWidth(), 5);

        // Fills the host into the APP_DESKTOP_URL placeholder and wraps to the content width less
        // 10; showMessage hides this label right after each rebuild.
        String text = StringUtil.format(Resources.getString(161), GraphicsWrapper.getSurface().getHost(), "APP_DESKTOP_URL");

        appLabel = new MultiLineLabel(text);
        appLabel.fixedWidth = getContentWidth() - 10;
        appLabel.wrapToWidth(getContentWidth() - 10);
        addItem(appLabel);
    }

    // Passes any failure on to the caller unchanged, checked or not
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
