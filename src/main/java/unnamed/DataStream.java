/*
 * Sends a query to the server over HTTP on a background thread and hands the decoded answer to a
 * listener. The request method records the query for resend, makes the new instance current,
 * closes the previous request's progress dialog and starts the thread. The run method sends the
 * cookie jar with a GET, or posts the sign-in credentials when the jar is empty, then stores any
 * returned cookies and checks the status. Only the instance that is still current when the body
 * arrives delivers it, either to the sign-in form when the answer carries the login attribute or
 * to its listener. A body holds a leading string of space-separated attribute words, then values
 * read in order with nextValue and nextBytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP client. One instance is one request and its answer; the statics hold the cookie jar,
 * the newest ("current") request and each listener's last request for resend.
 */
public final class DataStream implements Runnable {
    // cookie name -> value, and the names of the persistent ones
    private static final Hashtable cookies = new Hashtable();
    /**
     * Values equal their keys, so only membership matters here: it marks a cookie that came with
     * expires= or max-age=.
     */
    private static final Hashtable persistent = new Hashtable();
    // listener -> {query, progress}
    private static final Hashtable lastRequests = new Hashtable();
    /**
     * Holds the newest request started. It is read and replaced under the class lock, so a
     * finished older request can tell it was superseded and drop its answer.
     */
    private static DataStream current;

    private String query;
    private ResponseListener listener;
    /**
     * Can be closed both by request and by the worker thread, so it is guarded by this instance's
     * lock and set to null once closed.
     */
    private GraphicsWrapper dialog;
    private DataInputStream in;
    /**
     * Padded with spaces so hasAttribute matches whole words. Until a body is set it is a single
     * space, so no attribute matches.
     */
    private String attributes = " ";

    private DataStream(String query, ResponseListener listener) {
        this.query = query;
        this.listener = listener;
    }

    /** Wraps an answer body and reads its attribute words. */
    public DataStream(byte[] body) {
        setBody(body);
    }

    private void setBody(byte[] body) {
        in = new DataInputStream(new ByteArrayInputStream(body));
        // The first value of every body is the attribute list. Wrapping it in spaces lets a word
        // match at either end, e.g. "a login" becomes " a login ".
        attributes = " " + nextValue() + " ";
    }

    /**
     * Starts query on its own thread; only the newest request delivers its answer. Without a
     * cookie and with blank credentials the sign-in form is shown instead and false returned.
     */
    public static boolean request(String query, ResponseListener l, String progress) {
        // Credentials matter only when the jar is empty, because that is exactly when run posts
        // them.
        if (cookies.isEmpty() && (StringUtil.isBlank(LoginForm.getEmail())
                || StringUtil.isBlank(LoginForm.getPassword()))) {
            LoginForm.showForm(null);
            return false;
        }
        // Queries starting with v=sm are not remembered, so resend repeats the listener's last
        // other query.
        if (!query.startsWith("v=sm")) {
            lastRequests.put(l, new String[] { query, progress });
        }
        DataStream ds = new DataStream(query, l);
        DataStream old;
        // The swap happens under the class lock, pairing with isCurrentRequest, so the old thread
        // sees on finishing that it is no longer current.
        synchronized (DataStream.class) {
            old = current;
            current = ds;
        }
        // closeDialog clears the field before closing, so the old thread calling it again later
        // does nothing.
        if (old != null) {
            old.closeDialog();
        }
        if (progress != null && l instanceof CommandScreen) {
            GraphicsWrapper d = new GraphicsWrapper((CommandScreen) l, progress, null, null, null, (char) 0, true, false);
            // Set under this request's lock because a concurrent request call may already be
            // closing it as the old request.
            synchronized (ds) {
                ds.dialog = d;
            }
            ViewPanel.setOverlay(d);
        }
        new Thread(ds).start();
        return true;
    }

    public static boolean resend(ResponseListener l) {
        String[] last = (String[]) lastRequests.get(l);
        // Returns false both when the listener has no remembered query and when request shows the
        // sign-in form instead.
        return last != null && request(last[0], l, last[1]);
    }

    /** Writes the selected cookies: a count, then name, value and persistence of each. */
    public static synchronized void writeState(DataOutputStream out, boolean persistentOnes, boolean temporaryOnes)
            throws IOException {
        // Matching cookies are copied first so the written count equals the number of entries that
        // follow.
        Hashtable selected = new Hashtable();
        for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            // A persistent cookie is kept when persistentOnes is true and any other when
            // temporaryOnes is. With both false, a count of zero is written.
            if (persistent.containsKey(name) ? persistentOnes : temporaryOnes) {
                selected.put(name, cookies.get(name));
            }
        }
        out.writeInt(selected.size());
        for (Enumeration e = selected.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            out.writeUTF(name);
            out.writeUTF((String) selected.get(name));
            out.writeBoolean(persistent.containsKey(name));
        }
    }

    public static synchronized void readState(DataInput in) throws IOException {
        // The jar is cleared first, so the stored state replaces the current cookies rather than
        // merging with them.
        reset();
        for (int n = in.readInt(); n > 0; n--) {
            String name = in.readUTF();
            cookies.put(name, in.readUTF());
            if (in.readBoolean()) {
                persistent.put(name, name);
            }
        }
    }

    public static synchronized void reset() {
        cookies.clear();
        persistent.clear();
    }

    /** UTF-8 percent-encoding; A-Z a-z 0-9 - _ . ~ are kept. */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        byte[] b;
        try {
            // Falls back to the platform default encoding if UTF-8 is rejected.
            b = s.getBytes("UTF-8");
        } catch (IOException e) {
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking turns the signed byte into 0..255, so each byte of a multibyte character
            // becomes its own escape, e.g. a space (32) gives %20 and byte 0xC3 gives %C3.
            int c = b[i] & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    public boolean hasAttribute(String name) {
        // Only whole words match: in " alogin x " the name login is not found, because no space
        // precedes it.
        return attributes.indexOf(" " + name + " ") >= 0;
    }

    /** The next value; past the end the EOFException is thrown undeclared. */
    public String nextValue() {
        try {
            // Each value is a length-prefixed modified UTF-8 string, as written by
            // DataOutput.writeUTF.
            return in.readUTF();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public byte[] nextBytes() {
        try {
            // A four-byte length precedes the bytes. A negative length throws
            // NegativeArraySizeException, and a body that is too short throws EOFException from
            // readFully.
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return b;
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public void run() {
        // The app is used for the alert, for error logging and to reach the sign-in panel.
        App app = GraphicsWrapper.getSurface();
        HttpConnection c = null;
        InputStream is = null;
        boolean delivered = false;
        try {
            c = (HttpConnection) Connector.open(Message.getServer() + "?" + query);
            // Without a cookie, the request becomes a form POST of the stored credentials in place
            // of a cookie GET.
            String cookie = cookieHeader();
            if (cookie != null) {
                c.setRequestMethod(HttpConnection.GET);
                c.setRequestProperty("Cookie", cookie);
            } else {
                String body = "Email=" + encode(LoginForm.getEmail()) + "&Passwd=" + encode(LoginForm.getPassword());
                // When a notice is set, it and the secret are posted as logintoken and
                // logincaptcha.
                if (LoginForm.getNotice() != null) {
                    body += "&logintoken=" + encode(LoginForm.getNotice()) + "&logincaptcha=" + encode(LoginForm.getSecret());
                }
                // Content-Length must count encoded bytes, not characters, so it is taken from the
                // UTF-8 array.
                byte[] data = body.getBytes("UTF-8");
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setRequestProperty("Content-Length", String.valueOf(data.length));
                OutputStream os = c.openOutputStream();
                os.write(data);
                os.close();
            }
            int status = c.getResponseCode();
            // Cookies are stored before the status check, so even a failing answer can set or
            // delete them.
            boolean cookieSet = readCookies(c);
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            // A newly set cookie clears the notice and, when the save-login setting is on, saves
            // the credentials.
            if (cookieSet) {
                LoginForm.setNotice(null);
                if (SettingsForm.isSaveLogin()) {
                    LoginForm.saveCredentials(true);
                }
            }
            is = c.openInputStream();
            byte[] answer = AppSettings.readAll(is);
            // The dialog is closed even when the answer will be dropped, since the request is over
            // either way.
            closeDialog();
            // A newer request has replaced this one, so its answer is discarded without telling
            // the listener.
            if (!isCurrent()) {
                return;
            }
            setBody(answer);
            // From here on, failures come from handling the answer, so they are still reported
            // even if a newer request has started since.
            delivered = true;
            // An answer carrying the login attribute goes to the sign-in form instead of the
            // listener.
            if (hasAttribute("login")) {
                ((LoginForm) app.panel.getPanel(5)).readFrom(this);
            } else {
                listener.handleEvent(this);
            }
        } catch (OutOfMemoryError e) {
            closeDialog();
            // Failures of a superseded request stay silent unless its answer had already been
            // handed on.
            if (delivered || isCurrent()) {
                StringUtil.showAlert(app);
            }
        } catch (Throwable t) {
            closeDialog();
            if (delivered || isCurrent()) {
                StringUtil.logError(app, StringUtil.logTag, t);
            }
        } finally {
            // Close failures are ignored, since the answer has already been handled or the failure
            // reported.
            try {
                if (is != null) {
                    is.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static synchronized boolean isCurrentRequest(DataStream ds) {
        return current == ds;
    }

    private boolean isCurrent() {
        return isCurrentRequest(this);
    }

    private void closeDialog() {
        GraphicsWrapper d;
        // Taking and clearing the field under the lock makes closing idempotent: of two racing
        // callers, only one gets the dialog.
        synchronized (this) {
            d = dialog;
            dialog = null;
        }
        if (d != null) {
            d.close(true);
        }
    }

    private static synchronized String cookieHeader() {
        // Null tells run to sign in with the credentials instead of sending cookies.
        if (cookies.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (sb.length() > 0) {
                sb.append("; ");
            }
            // For example, cookies a=1 and b=2 give "a=1; b=2", in the jar's enumeration order.
            sb.append(name).append('=').append(cookies.get(name));
        }
        return sb.toString();
    }

    /**
     * Puts every Set-Cookie of the answer in the jar; expires= or max-age= makes a cookie
     * persistent, an empty value deletes it. True when a cookie got a value.
     */
    private static boolean readCookies(HttpConnection c) throws IOException {
        boolean set = false;
        String header;
        // Header fields are walked by index until getHeaderField returns null. Only those keyed
        // Set-Cookie, in any case, are used.
        for (int i = 0; (header = c.getHeaderField(i)) != null; i++) {
            if (!"set-cookie".equalsIgnoreCase(c.getHeaderFieldKey(i))) {
                continue;
            }
            int semi = header.indexOf(';');
            String pair = semi < 0 ? header : header.substring(0, semi);
            // The options are lowercased so that Expires= and Max-Age= are recognised.
            String options = semi < 0 ? "" : header.substring(semi).toLowerCase();
            int eq = pair.indexOf('=');
            // Skips a pair with no '=' or with an empty name, such as "=abc".
            if (eq <= 0) {
                continue;
            }
            String name = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            synchronized (DataStream.class) {
                if (value.length() == 0) {
                    cookies.remove(name);
                    persistent.remove(name);
                } else {
                    set = true;
                    cookies.put(name, value);
                    // For example, "sid=abc; Path=/; Max-Age=3600" stores sid as persistent, while
                    // a later "sid=abc; Path=/" makes it temporary again.
                    if (options.indexOf("expires=") >= 0 || options.indexOf("max-age=") >= 0) {
                        persistent.put(name, name);
                    } else {
                        persistent.remove(name);
                    }
                }
            }
        }
        return set;
    }

    // Passes any failure on to the caller unchanged, checked or not
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast lets a checked exception leave without a throws clause. Nothing is ever
        // returned, so callers write throw rethrow(e) only to end the path.
        throw (T) thrown;
    }
}
