/*
 * Declares a single method that hands back a block of raw bytes.
 */
package unnamed;

public interface DataSource {
    byte[] getData();
}
