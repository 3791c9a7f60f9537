/*
 * Checks the first screen after start: the login form in state 5 is what the display shows, with
 * email and password fields, the new sign-in label on the right soft key and Back on the left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest extends Harness {
    @Test
    public void startShowsTheLoginForm() throws Exception {
        assertEquals(5, app.panel.getScreenState());
        LoginForm f = login();
        assertSame(f, current());
        assertSame(app.panel, app.getDisplay().getCurrent());
        assertNotNull(field(f, "emailField"));
        assertNotNull(field(f, "passwordField"));
        assertEquals(LoginForm.SIGN_IN_NEW, f.rightCommand.getLabel());
        assertEquals(Strings.BACK, f.leftCommand.getLabel());
    }
}
