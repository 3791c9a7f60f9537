package unnamed;

/**
 * Timing lines on standard output, "tag:ms k=v ...", when the Diagnostics property is true.
 */
public final class Diagnostics {
    public static boolean isEnabled() {
        return Resources.getFlag("Diagnostics", false);
    }

    // kv holds names and values in turn
    public static void record(String tag, long ms, String[] kv) {
        StringBuffer buf = new StringBuffer();
        buf.append(tag).append(':').append(ms);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            buf.append(' ').append(kv[i]).append('=').append(kv[i + 1]);
        }
        System.out.println(buf.toString());
    }

    public static void record(String tag, long ms, String k, int v) {
        record(tag, ms, new String[] {k, String.valueOf(v)});
    }

    public static void record(String tag, long ms, String k1, int v1, String k2, int v2) {
        record(tag, ms, new String[] {k1, String.valueOf(v1), k2, String.valueOf(v2)});
    }
}
