package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the stubs/ mail server on a free loopback port and the App inside MicroEmulator's
 * headless runtime (record stores in memory), and drives the app the way keys and the phone's
 * text box do.
 */
public abstract class Harness {
    static Process server;
    static int port;
    static App app;

    @BeforeClass
    public static void startAll() throws Exception {
        startServer("stubs/mailbox.txt");
        File jad = File.createTempFile("mail", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("src/main/resources/app.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replaceAll("Mail-Server:.*", "Mail-Server: http://127.0.0.1:" + port + "/m").getBytes("UTF-8"));
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.App"});
        waitFor(() -> GraphicsWrapper.getSurface() != null && GraphicsWrapper.getSurface().panel != null
                && GraphicsWrapper.getSurface().panel.getPanel(GraphicsWrapper.getSurface().panel.getScreenState()) != null);
        app = GraphicsWrapper.getSurface();
        waitFor(() -> app.getDisplay().getCurrent() != null);
    }

    static void startServer(String data) throws Exception {
        server = new ProcessBuilder("java", "stubs/MailServer.java", "0", data).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null && !line.startsWith("listening on ")) {
        }
        port = Integer.parseInt(line.substring("listening on ".length()).trim());
        Thread drain = new Thread(() -> {
            try {
                while (in.readLine() != null) {
                }
            } catch (Exception e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    @AfterClass
    public static void stopAll() {
        if (server != null) {
            server.destroy();
        }
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until no request is in progress and no overlay shows. */
    static void settle() throws InterruptedException {
        Thread.sleep(100);
        waitFor(() -> ViewPanel.focused() == null);
        Thread.sleep(50);
    }

    static CommandScreen current() {
        return app.panel.getPanel(app.panel.getScreenState());
    }

    static void key(int k) {
        app.panel.keyPressed(k);
    }

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Focuses the field, opens its text box with the select key, types and confirms with OK. */
    static void type(CommandScreen s, TextInputForm field, String text) throws Exception {
        type(s, field, text, Strings.OK);
    }

    /** As type, but leaves the text box with the command labelled label. */
    static void type(CommandScreen s, TextInputForm field, String text, String label) throws Exception {
        waitFor(() -> app.getDisplay().getCurrent() == app.panel);
        s.activate(field);
        key(FIRE);
        waitFor(() -> app.getDisplay().getCurrent() instanceof TextBox);
        Displayable d = app.getDisplay().getCurrent();
        ((TextBox) d).setString(text);
        fire(d, label);
        waitFor(() -> app.getDisplay().getCurrent() == app.panel);
    }

    /** Sends the command labelled label of displayable d to its listener. */
    static void fire(Displayable d, String label) throws Exception {
        Method cmds = Displayable.class.getDeclaredMethod("getCommands");
        cmds.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        Vector v = (Vector) cmds.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /**
     * Closes the app and starts a new one on the same record stores, after putting back the
     * statics that a new VM starts with (session, sign-in fields, the loaded settings).
     */
    static void restart() throws Exception {
        app.destroyApp(true);
        DataStream.reset();
        setStatic(LoginForm.class, "email", "");
        setStatic(LoginForm.class, "password", "");
        setStatic(LoginForm.class, "notice", null);
        setStatic(Resources.class, "store", null);
        setStatic(ViewPanel.class, "overlay", null);
        app = new App();
        app.startApp();
        waitFor(() -> app.getDisplay().getCurrent() == app.panel);
        settle();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static LoginForm login() {
        return (LoginForm) app.panel.getPanel(5);
    }

    /** Types the name and password on the login screen and presses Sign in. */
    static void signIn(String email, String password) throws Exception {
        LoginForm f = login();
        type(f, (TextInputForm) field(f, "emailField"), email);
        type(f, (TextInputForm) field(f, "passwordField"), password);
        key(RIGHT_SOFT);
        settle();
    }
}
