package unnamed;

/** Device key facts. */
public class Platform {
    /** The clear key; -9999 disables it. */
    public static int clearKeyCode = -8;
    /** The key code the clear key is turned into (backspace). */
    public static int backspaceKey = 8;
    public static boolean lockInput = false;
    public static boolean closeOnBack = false;

    public static boolean isDigitKey(int keyCode) {
        return keyCode >= '0' && keyCode <= '9';
    }

    public static boolean isLetterKey(int keyCode) {
        return (keyCode >= 'a' && keyCode <= 'z') || (keyCode >= 'A' && keyCode <= 'Z');
    }

    /** The client uses plain http, so the warnings box stays hidden. */
    public static boolean supportsSecure() {
        return false;
    }
}
