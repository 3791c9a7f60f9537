/*
 * Prints an error as "tag: throwable" to standard error.
 */
package unnamed;

public final class Log {
    public static void error(String tag, Throwable t) {
        System.err.println(tag + ": " + t);
    }
}
