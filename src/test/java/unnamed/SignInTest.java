/*
 * Covers sign-in against the local server. Before each test, null is saved under Settings and
 * LoginStore and the app restarts, so every test starts signed out on the login form. Fields are
 * read reflectively, and messages are checked through the error label's text and colour.
 * restartServer replaces the server process on the same port, which drops the sessions and failure
 * counts it held; tests use it to undo failed attempts or to make a saved session invalid.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Before;
import org.junit.Test;

public class SignInTest extends Harness {
    @Before
    public void signedOut() throws Exception {
        ByteSink s = Resources.getStore().openSink();
        s.save("Settings", null);
        s.save("LoginStore", null);
        restart();
    }

    /** A new stand-in server on the same port: issued sessions and sign-in failures are gone. */
    static void restartServer() throws Exception {
        server.destroy();
        // Waiting for the old process to exit frees the port before the new one binds it.
        server.waitFor();
        server = new ProcessBuilder("java", "stubs/MailServer.java", "" + port, "stubs/mailbox.txt").redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line;
        // Blocks until the server reports it is listening; a null line means it ended first, which
        // the assert reports.
        while ((line = in.readLine()) != null && !line.startsWith("listening on ")) {
        }
        assertNotNull("server did not start", line);
        // A daemon thread keeps reading the server's output so the process never blocks on a full
        // pipe.
        Thread t = new Thread(() -> { try { while (in.readLine() != null) { } } catch (Exception e) { } });
        t.setDaemon(true);
        t.start();
    }

    static TextInputForm in(String name) throws Exception {
        return (TextInputForm) field(login(), name);
    }

    static void assertShown(String text, int color) throws Exception {
        assertEquals(5, app.panel.getScreenState());
        MultiLineLabel l = (MultiLineLabel) field(login(), "errorLabel");
        assertEquals(text, l.text);
        // Red 0xff0000 is used for form and server errors; the picture challenge messages use
        // colour 0.
        assertEquals(color, l.brightColor);
    }

    static void assertInbox() throws Exception {
        assertSame(app.panel.getPanel(0), current());
        DetailRow first = (DetailRow) current().getItem(0);
        assertEquals("Bea Castro", first.entry.sender);
        assertTrue(first.entry.subject.startsWith("Neighbourhood garden"));
    }

    @Test
    public void rightNameAndPasswordOpenTheInbox() throws Exception {
        signIn("pat", "secret");
        assertInbox();
    }

    @Test
    public void theFormChecksItsFieldsBeforeSending() throws Exception {
        LoginForm f = login();
        // Signing in with empty fields shows string 157 and selects the email field.
        key(RIGHT_SOFT);
        assertShown(Resources.getString(157), 0xff0000);
        assertSame(in("emailField"), f.getSelectedItem());
        type(f, in("emailField"), "pat");
        key(RIGHT_SOFT);
        assertShown(Resources.getString(157), 0xff0000);
        assertSame(in("passwordField"), f.getSelectedItem());
        // Leaving the text box with Back keeps the password empty, so the check fails again.
        type(f, in("passwordField"), "secret", Strings.BACK);
        key(RIGHT_SOFT);
        assertShown(Resources.getString(157), 0xff0000);
        // A name with a space gets a different message, string 158.
        type(f, in("emailField"), "pat x");
        type(f, in("passwordField"), "secret");
        key(RIGHT_SOFT);
        assertShown(Resources.getString(158), 0xff0000);
        type(f, in("emailField"), "pat@Example.com");
        key(RIGHT_SOFT);
        // The message for an outside domain names this server with the harness's port.
        assertShown("Accounts at example.com are not served here; sign in with a name of 127.0.0.1:" + port
                + " or open http://127.0.0.1:" + port + "/m.", 0xff0000);
        // A domain rejection keeps the password, and the form is still in state 5 after settling.
        assertEquals("secret", in("passwordField").getText());
        settle();
        assertEquals(5, app.panel.getScreenState());
    }

    @Test
    public void wrongPasswordsGetTheServersMessageThenThePicture() throws Exception {
        try {
            signIn("pat", "wrong");
            assertShown("Wrong name or password.", 0xff0000);
            // A rejected password clears the password field but keeps the name; no picture field
            // exists yet.
            assertEquals("", in("passwordField").getText());
            assertEquals("pat", in("emailField").getText());
            assertNull(field(login(), "secretField"));
            signIn("pat", "wrong");
            signIn("pat", "wrong");
            // After the third wrong attempt the message asks for the picture and a notice token is
            // set.
            assertShown("Wrong name or password. Type the characters in the picture as well.", 0);
            String token = LoginForm.getNotice();
            assertNotNull(token);
            // The picture item is third from the end of the form's items.
            assertTrue(login().getItem(login().getItemCount() - 3) instanceof IconItem);
            type(login(), in("passwordField"), "secret");
            type(login(), in("secretField"), "wrong");
            key(RIGHT_SOFT);
            settle();
            assertShown("Too many failed attempts. Type the characters in the picture as well.", 0);
            // A wrong picture answer brings a new token.
            assertFalse(token.equals(LoginForm.getNotice()));
        } finally {
            // The server keeps counting failures, so it is replaced to keep the challenge out of
            // later tests.
            restartServer();
        }
    }

    @Test
    public void aSavedSessionSurvivesARestartUntilTheServerRejectsIt() throws Exception {
        // Turning on save-login before signing in makes the session get stored in LoginStore.
        SettingsForm.settings.saveLogin = true;
        SettingsForm.saveSettings(true);
        signIn("pat", "secret");
        assertInbox();
        assertNotNull(Resources.getStore().openSink().load("LoginStore"));
        restart();
        // After the restart the password is empty yet the inbox shows, so the stored session
        // signed in.
        assertEquals("", LoginForm.getPassword());
        assertInbox();
        // The new server has no record of the session, so the next start is rejected, keeps the
        // name and removes LoginStore.
        restartServer();
        restart();
        assertShown("Your session has ended. Please sign in again.", 0xff0000);
        assertEquals("pat", in("emailField").getText());
        assertNull(Resources.getStore().openSink().load("LoginStore"));
    }
}
