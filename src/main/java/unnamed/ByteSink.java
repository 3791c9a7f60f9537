package unnamed;

/**
 * Named-record byte store. write returns the stored size, -1 on failure and -2 when the store is
 * full; read and load return null for a missing record.
 */
public interface ByteSink {
    byte[] read(String name);

    int write(byte[] data, String name);

    int writeRecords(byte[] data, String name) throws StoreException;

    int findRecord(String name);

    boolean deleteStore(String name);

    void deleteWithPrefix(String prefix);

    String[] listWithPrefix(String prefix);

    byte[] load(String name);

    // null data deletes the record
    boolean save(String name, byte[] data);

    void flush();
}
