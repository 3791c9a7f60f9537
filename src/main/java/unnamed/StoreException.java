/*
 * An exception that carries a numeric code next to its message.
 */
package unnamed;

public class StoreException extends Exception {
    // -1 failure, -2 store full
    public final int code;

    public StoreException(String msg, int code) {
        super(msg);
        this.code = code;
    }
}
