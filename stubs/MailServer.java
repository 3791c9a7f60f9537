// Stand-in for the mail service the client talks to: serves the sample mailbox of a data file
// over HTTP on 127.0.0.1, with the sign-in, answers and framing the client expects. Plain Java SE 17,
// run with the source launcher: java stubs/MailServer.java [port=8025] [data=stubs/mailbox.txt]
// The data file is read once and never written; sessions, sign-in failures, the challenge, read
// state and sent mail live in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers requests on /m by first checking, in signedIn, for a known SID cookie or a posted
 * Email/Passwd form, then dispatching on the v, view and s parameters to the contact list,
 * attachment, search, conversation or send handler. Each answer is written through Out as writeUTF
 * strings, counted field lists and length-prefixed byte frames. A Fail or IllegalArgumentException
 * becomes a plain-text status instead. All handlers share the static mailbox that load fills from
 * the data file in main before the server starts, and conversation and send change it. Once three
 * sign-ins have failed, each later attempt must also echo the token and the five letters of the
 * latest challenge picture, and a success resets that count.
 */
public class MailServer {
    static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final Pattern LINK = Pattern.compile("(https?://[^\\s<>\"]*[^\\s<>\".,;:!?)'])"
            + "|([\\w.%+-]+@[\\w-]+(?:\\.[\\w-]+)+)|(\\+?\\d{7,})");
    static final String SIGNATURE = "Sent from my phone";
    static final int PAGE = 20, CUT = 1500, WHOLE_MAX = 60000;
    static final String LETTERS = "ACEFHJLPRTUY";
    // 3x5 cells per letter of LETTERS, top row first
    static final int[] GLYPHS = {
        0b010_101_111_101_101, 0b011_100_100_100_011, 0b111_100_110_100_111, 0b111_100_110_100_100,
        0b101_101_111_101_101, 0b001_001_001_101_010, 0b100_100_100_100_111, 0b110_101_110_100_100,
        0b110_101_110_101_101, 0b111_010_010_010_010, 0b101_101_101_101_111, 0b101_101_010_010_010 };

    record Att(String name, String mime, byte[] data) {
        char mark() { return mime.startsWith("image/") ? 'i' : mime.startsWith("text/") ? 'd' : 'f'; }
    }

    static final class Contact {
        String id, name = "";
        final List<String[]> entries = new ArrayList<>(); // {kind letter, label, value} in file order
    }

    static final class Msg {
        String id, thread, from = "", to = "", cc = "", bcc = "", subject = "", body = "";
        LocalDateTime date;
        final Set<String> labels = new HashSet<>();
        final List<Att> atts = new ArrayList<>();
    }

    /** An answer that is not HTTP 200. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String why) { super(why); this.status = status; }
    }

    /** Answer body: values, field lists and byte frames. */
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);

        Out v(String... values) throws IOException {
            for (String s : values) out.writeUTF(fit(s, 65535));
            return this;
        }

        Out list(List<String> fields) throws IOException {
            v(String.valueOf(fields.size()));
            for (String f : fields) v(f);
            return this;
        }

        Out bytes(byte[] b) throws IOException {
            out.writeInt(b.length);
            out.write(b);
            return this;
        }
    }

    static String account, password;
    static final List<Contact> contacts = new ArrayList<>();
    static final List<Msg> messages = new ArrayList<>();
    static final Set<String> sessions = new HashSet<>();
    static final SecureRandom random = new SecureRandom();
    static int failures, sentCount;
    static String token, word;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        load(Path.of(args.length > 1 ? args[1] : "stubs/mailbox.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/m", MailServer::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    // ---- requests

    static void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        int status = 200;
        byte[] answer;
        try {
            Map<String, String> q = params(query);
            Out o = new Out();
            if (signedIn(ex, o)) {
                dispatch(q, o);
            }
            answer = o.buf.toByteArray();
        } catch (Fail f) {
            status = f.status;
            answer = (f.getMessage() + "\n").getBytes(UTF_8);
        } catch (IllegalArgumentException e) {
            status = 400;
            answer = ("bad request: " + e.getMessage() + "\n").getBytes(UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + query + " -> " + status + " " + answer.length);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "text/plain");
        ex.sendResponseHeaders(status, answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }

    static void dispatch(Map<String, String> q, Out o) throws IOException {
        if ("cl".equals(q.get("v"))) {
            contacts(q, o);
        } else if ("att".equals(q.get("view"))) {
            attachment(q, o);
        } else if ("q".equals(q.get("s"))) {
            search(q, o);
        } else if ("c".equals(q.get("v"))) {
            conversation(q, o);
        } else if ("sm".equals(q.get("v"))) {
            send(q, o);
        } else {
            throw new Fail(400, "unknown request");
        }
    }

    /** True when the request may be served; else the refusal is written to o. */
    static boolean signedIn(HttpExchange ex, Out o) throws IOException {
        String sid = cookie(ex, "SID");
        if (sid != null && sessions.contains(sid)) {
            return true;
        }
        Map<String, String> form = ex.getRequestMethod().equals("POST")
                ? params(new String(ex.getRequestBody().readAllBytes(), UTF_8)) : Map.of();
        String name = form.getOrDefault("Email", "").trim(), pw = form.getOrDefault("Passwd", "");
        if (name.isEmpty() && pw.isEmpty()) {
            o.v("login", "N", "Your session has ended. Please sign in again.");
            return false;
        }
        if (failures >= 3 && !challengeMet(form)) {
            challenge(o, "Too many failed attempts. Type the characters in the picture as well.");
            return false;
        }
        if (!nameMatches(name) || !password.equals(pw)) {
            if (++failures >= 3) {
                challenge(o, "Wrong name or password. Type the characters in the picture as well.");
            } else {
                o.v("login", "B", "Wrong name or password.");
            }
            return false;
        }
        failures = 0;
        token = word = null;
        sid = hex(16);
        sessions.add(sid);
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
        return true;
    }

    static boolean challengeMet(Map<String, String> form) {
        return token != null && token.equals(form.get("logintoken"))
                && word.equalsIgnoreCase(form.getOrDefault("logincaptcha", "").trim());
    }

    static void challenge(Out o, String message) throws IOException {
        token = hex(8);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++) b.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        word = b.toString();
        o.v("login", "C", message, token).bytes(picture(word));
    }

    static boolean nameMatches(String name) {
        return name.equalsIgnoreCase(account) || local(name).equalsIgnoreCase(account)
                || name.equalsIgnoreCase(local(account));
    }

    /** v=cl: the contact list, all (a) or frequent (p). */
    static void contacts(Map<String, String> q, Out o) throws IOException {
        String panel = q.get("pnl");
        if (!"a".equals(panel) && !"p".equals(panel)) throw new Fail(400, "pnl must be a or p");
        boolean phones = "1".equals(q.get("cipn"));
        Map<Contact, Integer> seen = appearances();
        Comparator<Contact> byName = Comparator.comparing(MailServer::sortName, String.CASE_INSENSITIVE_ORDER);
        List<Contact> all = contacts.stream().sorted(byName).toList();
        List<Contact> frequent = all.stream().filter(seen::containsKey)
                .sorted(Comparator.comparing((Contact c) -> -seen.get(c)).thenComparing(byName)).toList();
        List<Contact> shown = panel.equals("a") ? all : frequent;
        o.v("cl").list(List.of("pnl=" + panel, "cipn=" + (phones ? 1 : 0))).list(List.of("me=" + account))
                .list(List.of("a=" + all.size(), "p=" + frequent.size())).v(String.valueOf(shown.size()));
        for (Contact c : shown) {
            List<String> f = new ArrayList<>(List.of("u=" + c.id));
            if (!c.name.isEmpty()) f.add("r=" + c.name);
            for (String[] e : c.entries) {
                if (!phones && !e[0].equals("e")) continue;
                if (!e[1].isEmpty()) f.add("l=" + e[1]);
                f.add(e[0] + "=" + e[2]);
            }
            o.list(f);
        }
    }

    /** s=q: one page of thread summaries matching the search, newest first. */
    static void search(Map<String, String> q, Out o) throws IOException {
        String query = q.getOrDefault("q", "");
        int start = Math.max(0, Integer.parseInt(q.getOrDefault("st", "0")));
        List<List<Msg>> found = threads().stream().filter(t -> t.stream().anyMatch(m -> matches(m, query))).toList();
        List<List<Msg>> page = found.subList(Math.min(start, found.size()), Math.min(start + PAGE, found.size()));
        o.v("tl", String.valueOf(found.size()), String.valueOf(page.size()));
        for (List<Msg> t : page) {
            Msg newest = t.get(t.size() - 1);
            Set<String> senders = new LinkedHashSet<>();
            t.forEach(m -> senders.add(sender(m)));
            List<String> f = new ArrayList<>(List.of("i=" + newest.id, "f=" + String.join(", ", senders),
                    "d=" + shownDate(newest.date), "s=" + t.get(0).subject, "n=" + t.size()));
            flag(f, "o", t.stream().anyMatch(m -> m.labels.contains("unread")));
            flag(f, "g", t.stream().anyMatch(m -> m.labels.contains("starred")));
            flag(f, "h", t.stream().anyMatch(m -> !m.atts.isEmpty()));
            o.list(f);
        }
    }

    /** v=c: the conversation holding message th, oldest first; serving it marks it read. */
    static void conversation(Map<String, String> q, Out o) throws IOException {
        Msg target = message(q.get("th"));
        List<Msg> t = threads().stream().filter(x -> x.contains(target)).findFirst().orElseThrow();
        boolean whole = "0".equals(q.get("trc"));
        o.v("cv", t.get(0).subject, String.valueOf(t.size()));
        for (Msg m : t) {
            List<String> f = new ArrayList<>(List.of("i=" + m.id, "f=" + sender(m), "d=" + shownDate(m.date),
                    "s=" + m.subject));
            flag(f, "g", m.labels.contains("starred"));
            flag(f, "o", m.labels.contains("unread") || m == t.get(t.size() - 1));
            for (int i = 0; i < m.atts.size(); i++) {
                Att a = m.atts.get(i);
                f.add("a=" + (i + 1) + "," + a.mark() + "," + a.name());
            }
            o.list(f).v(whole && m == target ? fit(links(m.body), WHOLE_MAX) : shortBody(m.body));
        }
        t.forEach(m -> m.labels.remove("unread"));
    }

    /** view=att: attachment attid of message th, as picture, text lines or a description. */
    static void attachment(Map<String, String> q, Out o) throws IOException {
        Msg m = message(q.get("th"));
        int n = Integer.parseInt(q.getOrDefault("attid", "0"));
        if (n < 1 || n > m.atts.size()) throw new Fail(404, "no attachment " + n + " in " + m.id);
        Att a = m.atts.get(n - 1);
        o.v("attid");
        if (a.mime().startsWith("image/")) {
            boolean original = "0".equals(q.get("trc"));
            o.v("i", a.name()).bytes(original ? a.data() : scaled(a.data(),
                    Integer.parseInt(q.getOrDefault("w", "0")), Integer.parseInt(q.getOrDefault("h", "0"))));
            return;
        }
        List<String> lines;
        if (a.mime().startsWith("text/") && !a.mime().equals("text/html")) {
            o.v("t", a.mime(), String.valueOf(a.data().length), a.name());
            lines = new String(a.data(), UTF_8).lines().toList();
        } else {
            o.v("A", a.mime(), a.name());
            lines = a.mime().equals("text/html") ? htmlLines(new String(a.data(), UTF_8))
                    : List.of(a.name() + ": " + a.mime() + ", " + a.data().length + " bytes");
        }
        for (String line : lines) o.v(":" + line);
    }

    /** v=sm: stores a new sent thread when every address of to is valid. */
    static void send(Map<String, String> q, Out o) throws IOException {
        String to = q.getOrDefault("to", "");
        List<String> parts = splitAddresses(to);
        String bad = parts.stream().map(p -> nameAndAddress(p)[1]).filter(a -> !validAddress(a)).findFirst()
                .orElse(null);
        if (parts.isEmpty() || bad != null) {
            o.v("sm", "err", parts.isEmpty() ? "Add at least one recipient."
                    : "\"" + bad + "\" is not a valid address.");
            return;
        }
        Msg m = new Msg();
        do {
            m.id = "s" + ++sentCount;
        } while (find(m.id) != null);
        m.thread = m.id;
        m.date = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        m.from = account;
        m.to = to;
        m.subject = q.getOrDefault("su", "");
        m.body = q.getOrDefault("bd", "").replace("\r\n", "\n")
                + ("1".equals(q.get("sig")) ? "\n-- \n" + SIGNATURE : "");
        m.labels.add("sent");
        messages.add(m);
        o.v("sm", "ok", m.id);
    }

    // ---- mailbox queries

    /** Threads, each oldest message first, ordered newest thread first. */
    static List<List<Msg>> threads() {
        Map<String, List<Msg>> byThread = new LinkedHashMap<>();
        for (Msg m : messages) byThread.computeIfAbsent(m.thread, k -> new ArrayList<>()).add(m);
        byThread.values().forEach(t -> t.sort(Comparator.comparing((Msg m) -> m.date)));
        return byThread.values().stream()
                .sorted(Comparator.comparing((List<Msg> t) -> t.get(t.size() - 1).date).reversed()).toList();
    }

    static Msg find(String id) {
        return messages.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
    }

    static Msg message(String id) {
        if (id == null) throw new Fail(400, "th missing");
        Msg m = find(id);
        if (m == null) throw new Fail(404, "no message " + id);
        return m;
    }

    /** How often each contact's addresses appear in from/to/cc/bcc; contacts never seen are absent. */
    static Map<Contact, Integer> appearances() {
        Map<String, Contact> byAddress = new HashMap<>();
        for (Contact c : contacts) {
            for (String[] e : c.entries) if (e[0].equals("e")) byAddress.put(e[2].toLowerCase(Locale.ROOT), c);
        }
        Map<Contact, Integer> seen = new HashMap<>();
        for (Msg m : messages) {
            for (String part : splitAddresses(String.join(",", m.from, m.to, m.cc, m.bcc))) {
                Contact c = byAddress.get(nameAndAddress(part)[1].toLowerCase(Locale.ROOT));
                if (c != null) seen.merge(c, 1, Integer::sum);
            }
        }
        return seen;
    }

    /** The name, or the first mail address for a contact without one. */
    static String sortName(Contact c) {
        return !c.name.isEmpty() ? c.name
                : c.entries.stream().filter(e -> e[0].equals("e")).map(e -> e[2]).findFirst().orElse(c.id);
    }

    /** Search syntax: alternatives split on " OR ", each a list of terms that must all match. */
    static boolean matches(Msg m, String query) {
        for (String alternative : query.split(" OR ")) {
            boolean all = true;
            for (String term : alternative.trim().split(" +")) all &= term(m, term.toLowerCase(Locale.ROOT));
            if (all) return true;
        }
        return false;
    }

    static boolean term(Msg m, String t) {
        int colon = t.indexOf(':');
        String value = t.substring(colon + 1);
        switch (colon > 0 ? t.substring(0, colon) : "") {
            case "from": return contains(m.from, value);
            case "to": return contains(m.to, value);
            case "cc": return contains(m.cc, value);
            case "bcc": return contains(m.bcc, value);
            case "subject": return contains(m.subject, value);
            case "in": case "label": return m.labels.contains(value);
            case "is": return (value.equals("unread") || value.equals("starred")) && m.labels.contains(value);
            case "has": return value.equals("attachment") && !m.atts.isEmpty();
            default: return t.isEmpty() || contains(String.join("\n", m.subject, m.body, m.from, m.to, m.cc), t);
        }
    }

    static boolean contains(String text, String lowerNeedle) {
        return text.toLowerCase(Locale.ROOT).contains(lowerNeedle);
    }

    // ---- answer text

    static void flag(List<String> fields, String key, boolean on) {
        if (on) fields.add(key + "=1");
    }

    static String sender(Msg m) {
        List<String> parts = splitAddresses(m.from);
        if (parts.isEmpty()) return "";
        String[] na = nameAndAddress(parts.get(0));
        return na[0].isEmpty() ? na[1] : na[0];
    }

    static String shownDate(LocalDateTime d) {
        LocalDate today = LocalDate.now();
        String pattern = d.toLocalDate().equals(today) ? "HH:mm"
                : d.getYear() == today.getYear() ? "MMM d" : "yyyy-MM-dd";
        return d.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
    }

    /** A body over CUT characters is cut at its last newline before CUT, with a link to the rest. */
    static String shortBody(String body) {
        if (body.length() <= CUT) return links(body);
        int cut = body.lastIndexOf('\n', CUT - 1);
        return links(body.substring(0, cut > 0 ? cut : CUT)) + "\n<a href=\"fetchall\">[full message]</a>";
    }

    /** Web addresses, mail addresses and long digit runs become the client's link markup. */
    static String links(String text) {
        Matcher mt = LINK.matcher(text);
        StringBuilder b = new StringBuilder();
        while (mt.find()) {
            String s = mt.group(), url = mt.group(1) != null ? s : (mt.group(2) != null ? "mailto:" : "tel:") + s;
            mt.appendReplacement(b, Matcher.quoteReplacement("<a href=\"" + url + "\">" + s + "</a>"));
        }
        return mt.appendTail(b).toString();
    }

    static List<String> htmlLines(String html) {
        String text = html.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
        return text.lines().map(String::strip).filter(l -> !l.isEmpty()).toList();
    }

    /** The longest prefix of s whose modified UTF-8 form (writeUTF) has at most max bytes. */
    static String fit(String s, int max) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
            if (n > max) return s.substring(0, i);
        }
        return s;
    }

    // ---- addresses (the rule of Message.parseAddresses)

    /** Splits on ',' and ';' outside quotes and <...>; empty parts are dropped. */
    static List<String> splitAddresses(String s) {
        List<String> parts = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false, angled = false;
        for (char c : s.toCharArray()) {
            if (c == '"' && !angled) quoted = !quoted;
            if (c == '<' && !quoted) angled = true;
            if (c == '>' && !quoted) angled = false;
            if ((c == ',' || c == ';') && !quoted && !angled) {
                parts.add(b.toString().trim());
                b.setLength(0);
            } else {
                b.append(c);
            }
        }
        parts.add(b.toString().trim());
        parts.removeIf(String::isEmpty);
        return parts;
    }

    /** {name, address} of "Name <address>" or of a bare address. */
    static String[] nameAndAddress(String part) {
        int lt = part.indexOf('<'), gt = part.indexOf('>', lt + 1);
        if (lt < 0 || gt < 0) return new String[] {"", part.trim()};
        return new String[] {part.substring(0, lt).replace("\"", "").trim(), part.substring(lt + 1, gt).trim()};
    }

    static boolean validAddress(String a) {
        int at = a.indexOf('@');
        return at > 0 && at == a.lastIndexOf('@') && a.substring(at + 1).contains(".") && !a.matches(".*[\\s<>].*");
    }

    static String local(String name) {
        int at = name.indexOf('@');
        return at < 0 ? name : name.substring(0, at);
    }

    // ---- HTTP helpers

    static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String p : s.split("&")) {
            int eq = p.indexOf('=');
            if (!p.isEmpty()) m.put(decode(eq < 0 ? p : p.substring(0, eq)), eq < 0 ? "" : decode(p.substring(eq + 1)));
        }
        return m;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith(name + "=")) return c.trim().substring(name.length() + 1);
            }
        }
        return null;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---- pictures

    /** The picture scaled down (never up) to fit w x h, as PNG; undecodable data is sent as it is. */
    static byte[] scaled(byte[] data, int w, int h) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) return data;
        double f = Math.min(1, Math.min(w > 0 ? (double) w / img.getWidth() : 1,
                h > 0 ? (double) h / img.getHeight() : 1));
        int nw = Math.max(1, (int) Math.round(img.getWidth() * f));
        int nh = Math.max(1, (int) Math.round(img.getHeight() * f));
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, nw, nh, null);
        g.dispose();
        return png(out);
    }

    /** A 120x40 challenge picture of word, drawn as blocks (no fonts needed). */
    static byte[] picture(String word) throws IOException {
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 6; i++) {
            g.drawLine(random.nextInt(120), random.nextInt(40), random.nextInt(120), random.nextInt(40));
        }
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < word.length(); i++) {
            int bits = GLYPHS[LETTERS.indexOf(word.charAt(i))], x = 8 + i * 22, y = 5 + random.nextInt(7);
            for (int p = 0; p < 15; p++) {
                if ((bits >> (14 - p) & 1) != 0) g.fillRect(x + p % 3 * 5, y + p / 3 * 5, 5, 5);
            }
        }
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // ---- data file

    static void load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, UTF_8);
        List<List<String[]>> records = new ArrayList<>();
        List<String[]> record = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank()) {
                if (!record.isEmpty()) records.add(record);
                record = new ArrayList<>();
                continue;
            }
            if (line.startsWith("#")) continue;
            int colon = line.indexOf(':');
            if (colon < 0) throw new IOException(file + ":" + (i + 1) + ": no key");
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (key.equals("body")) {
                List<String> body = new ArrayList<>();
                if (!value.isEmpty()) body.add(value);
                while (true) {
                    if (++i >= lines.size()) throw new IOException(file + ": body without closing '.'");
                    if (lines.get(i).equals(".")) break;
                    body.add(lines.get(i).startsWith(".") ? lines.get(i).substring(1) : lines.get(i));
                }
                value = String.join("\n", body);
            }
            record.add(new String[] {key, value});
        }
        if (!record.isEmpty()) records.add(record);
        for (List<String[]> r : records) {
            switch (r.get(0)[0]) {
                case "account" -> {
                    if (account != null) throw new IOException(file + ": more than one account");
                    account = r.get(0)[1];
                    password = value(r, "password", "");
                }
                case "contact" -> contacts.add(readContact(r));
                case "message" -> messages.add(readMessage(r, file.toAbsolutePath().getParent()));
                default -> throw new IOException(file + ": unknown record " + r.get(0)[0]);
            }
        }
        if (account == null) throw new IOException(file + ": no account");
    }

    static Contact readContact(List<String[]> r) {
        Contact c = new Contact();
        c.id = r.get(0)[1];
        c.name = value(r, "name", "");
        for (String[] kv : r) {
            String kind = kv[0].split(" ", 2)[0], label = kv[0].substring(kind.length()).trim();
            if (kind.equals("email") || kind.equals("phone") || kind.equals("mobile")) {
                String letter = kind.equals("email") ? "e" : kind.equals("phone") ? "p" : "m";
                c.entries.add(new String[] {letter, label, kv[1]});
            }
        }
        return c;
    }

    static Msg readMessage(List<String[]> r, Path dir) throws IOException {
        Msg m = new Msg();
        m.id = r.get(0)[1];
        m.thread = value(r, "thread", m.id);
        m.date = LocalDateTime.parse(value(r, "date", ""), DATA_DATE);
        m.from = value(r, "from", "");
        m.to = value(r, "to", "");
        m.cc = value(r, "cc", "");
        m.bcc = value(r, "bcc", "");
        m.subject = value(r, "subject", "");
        m.body = value(r, "body", "");
        for (String label : value(r, "labels", "").toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!label.isEmpty()) m.labels.add(label);
        }
        for (String[] kv : r) {
            if (!kv[0].equals("attach")) continue;
            Path p = dir.resolve(kv[1]);
            String name = p.getFileName().toString(), mime = URLConnection.guessContentTypeFromName(name);
            m.atts.add(new Att(name, mime != null ? mime : "application/octet-stream", Files.readAllBytes(p)));
        }
        return m;
    }

    static String value(List<String[]> r, String key, String def) {
        return r.stream().filter(kv -> kv[0].equals(key)).map(kv -> kv[1]).findFirst().orElse(def);
    }
}
