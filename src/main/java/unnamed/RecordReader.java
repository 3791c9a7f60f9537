package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;

public final class RecordReader {
    /**
     * The named record of the shared sink as a stream, or null when it is missing.
     */
    public static DataInput open(String name) {
        byte[] data = Resources.getStore().openSink().load(name);
        if (data == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
