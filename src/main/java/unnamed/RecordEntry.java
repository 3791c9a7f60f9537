package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordEntry implements DataSource, Runnable, ByteSink, BackgroundTask
{
    public String name;
    public String label;
    public byte[] data;
    public String title;
    public String prefix;
    public Vector children;
    public String storeName;
    public int state;
    private StorageBackend owner;
    private ByteSink listener;
    private long timeoutMillis;
    private boolean waiting;
    private long deadline;
    private Resources storage;
    public static char[] charTable;
    public static byte[] classTable;
    private static boolean tablesReady;
    private static final byte[] tableData;
    
    public byte[] load(final String s) {
        return this.storage.load(s);
    }
    
    public boolean hasName() {
        return !StringUtil.isBlank(this.storeName);
    }
    
    public String getName() {
        if (this.name == null) {
            this.name = this.label.toLowerCase();
        }
        return this.name;
    }
    
    public final byte[] getData() {
        return this.data;
    }
    
    public void flush() {
        this.storage.flush();
    }
    
    public void run() {
        StorageBackend.sinkOf(this.owner).write(this.data, this.name);
    }
    
    public void commit() {
        StorageBackend.probeWrites(this.owner, StorageBackend.getSizes());
    }
    
    public RecordEntry() {
        this(false);
    }
    
    public RecordEntry(final boolean b) {
        this.storage = new Resources(this);
    }
    
    public RecordEntry(final boolean b, final boolean b2) {
        this("", "");
    }
    
    public RecordEntry(final StorageBackend owner) {
        this.owner = owner;
    }
    
    public RecordEntry(final String storeName, final String label, final String title, final Vector children) {
        this.storeName = storeName;
        this.label = label;
        this.title = title;
        this.children = children;
        final String lowerCase = this.label.toLowerCase();
        if (lowerCase.length() > 4) {
            this.prefix = lowerCase.substring(0, 4);
        }
        else {
            this.prefix = lowerCase;
        }
    }
    
    public RecordEntry(final String storeName, final String title, final String name) {
        this.storeName = storeName;
        this.title = title;
        this.name = name;
        int state;
        if (!"".equals(storeName) && !"".equals(storeName) && !"".equals(storeName) && !"".equals(storeName) && !"".equals(storeName)) {
            state = 2;
        }
        else {
            state = 0;
        }
        this.state = state;
    }
    
    private RecordEntry(final String storeName, final String name) {
        this.storeName = storeName;
        this.name = name;
        this.children = new Vector();
    }
    
    public RecordEntry(final byte[] data) {
        this.data = data;
    }
    
    public RecordEntry(final StorageBackend owner, final String name, final byte[] data) {
        this.owner = owner;
        this.name = name;
        this.data = data;
    }
    
    public RecordEntry(final String storeName, final int state) {
        this.storeName = storeName;
        this.state = state;
    }
    
    public RecordEntry(final ByteSink listener, final long timeoutMillis) {
        this.deadline = -1L;
        this.state = -1;
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }
    
    public void addChild(final RecordEntry recordEntry) {
        this.children.addElement(recordEntry);
    }
    
    public boolean hasChild(final String s) {
        return Message.contains(this.children, s);
    }
    
    public boolean save(final String s, final byte[] array) {
        return this.storage.save(s, array);
    }
    
    public String findValue() {
        return this.findChildText("", "");
    }
    
    public String findDefault() {
        return this.findChildText("", "");
    }
    
    public String findChildValue() {
        final String name = this.name;
        for (int size = this.children.size(), i = 0; i < size; ++i) {
            final RecordEntry recordEntry = (RecordEntry)this.children.elementAt(i);
            if ("".equals(recordEntry.storeName) && "".equals(recordEntry.name)) {
                return Message.format(name, recordEntry.title);
            }
        }
        return Message.format(name, "");
    }
    
    private String findChildText(final String storeName, final String name) {
        for (int size = this.children.size(), i = 0; i < size; ++i) {
            final RecordEntry recordEntry = (RecordEntry)this.children.elementAt(i);
            if (name.equals(recordEntry.name) && storeName.equals(recordEntry.storeName)) {
                return recordEntry.title;
            }
        }
        return "";
    }
    
    public void collectChildren(final String s, final Vector vector) {
        for (int size = this.children.size(), i = 0; i < size; ++i) {
            final RecordEntry recordEntry = (RecordEntry)this.children.elementAt(i);
            if (recordEntry.storeName.equals(s)) {
                vector.addElement(recordEntry);
            }
        }
    }
    
    public int write(final byte[] array, final String s) {
        try {
            return this.writeRecords(array, s);
        }
        catch (StoreException ex) {
            Log.error(s, ex);
            return ex.code;
        }
    }
    
    public synchronized byte[] read(final String s) {
        byte[] array = null;
        // a missing store is not deleted, an empty or unreadable one is
        boolean delete = true;
        try {
            final RecordStore store = RecordStore.openRecordStore(s, false);
            try {
                if (store.getNumRecords() > 0) {
                    array = store.getRecord(1);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreNotFoundException ex) {
            delete = false;
        }
        catch (RecordStoreException ex) {
            array = null;
            Log.error(s, ex);
        }
        if (array == null && delete) {
            this.deleteStore(s);
        }
        return array;
    }
    
    public int findRecord(final String s) {
        int n = -1;
        boolean b = true;
        try {
            final RecordStore store = RecordStore.openRecordStore(s, false);
            try {
                if (store.getNumRecords() > 0) {
                    n = store.getSize();
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreNotFoundException ex) {
            b = false;
        }
        catch (RecordStoreException ex) {
            n = -1;
            Log.error(s, ex);
        }
        if (n == -1 && b) {
            this.deleteStore(s);
        }
        return n;
    }
    
    public synchronized int writeRecords(final byte[] array, final String s) throws StoreException {
        byte[] array2;
        if (array == null) {
            array2 = new byte[0];
        }
        else {
            array2 = array;
        }
        this.removeStore(s);
        try {
            final RecordStore open = RecordStore.openRecordStore(s, true);
            int n = -1;
            try {
                try {
                    open.addRecord(array2, 0, array2.length);
                    n = open.getSize();
                }
                finally {
                    open.closeRecordStore();
                }
            }
            finally {
                if (n < 0) {
                    this.deleteStore(s);
                }
            }
            return n;
        }
        catch (RecordStoreException ex) {
            int size = -1;
            throwStoreError(ex);
            return size;
        }
    }
    
    public boolean deleteStore(final String s) {
        try {
            this.removeStore(s);
            return true;
        }
        catch (StoreException ex) {
            Log.error(s, ex);
            return false;
        }
    }
    
    private static void throwStoreError(final RecordStoreException ex) throws StoreException {
        throw new StoreException(ex.getMessage(), (ex instanceof RecordStoreFullException) ? -2 : -1);
    }
    
    private synchronized void removeStore(final String s) throws StoreException {
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (RecordStoreNotFoundException ex) {
            return;
        }
        catch (RecordStoreException ex) {
            throwStoreError(ex);
        }
    }
    
    public synchronized void deleteWithPrefix(final String s) {
        final String[] listRecordStores = RecordStore.listRecordStores();
        if (listRecordStores != null) {
            for (int i = 0; i < listRecordStores.length; ++i) {
                final String s2 = listRecordStores[i];
                if (s2.startsWith(s)) {
                    this.deleteStore(s2);
                }
            }
        }
    }
    
    public synchronized String[] listWithPrefix(final String name) {
        final Vector vector = new Vector();
        final String[] listRecordStores = RecordStore.listRecordStores();
        if (listRecordStores != null) {
            for (int i = 0; i < listRecordStores.length; ++i) {
                final String name2 = listRecordStores[i];
                if (name2.startsWith(name)) {
                    vector.addElement(name2);
                }
            }
        }
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }
    
    // tells whether a line may be broken between the two characters
    public static boolean canBreak(final char c, final char c2) {
        if (!RecordEntry.tablesReady) {
            initTables();
        }
        int charClass = getCharClass(c);
        final int charClass2 = getCharClass(c2);
        if (charClass == 3) {
            return true;
        }
        if (charClass == 4 && charClass2 == 2) {
            return false;
        }
        if (charClass == 4 || charClass == 2 || charClass == 17) {
            return true;
        }
        if (charClass2 == 3 || charClass2 == 4 || charClass2 == 2 || charClass2 == 17 || charClass2 == 5 || charClass2 == 26) {
            return false;
        }
        if (charClass == 26) {
            return true;
        }
        if (charClass == 0) {
            charClass = 8;
        }
        final int n = (charClass2 == 0) ? 8 : charClass2;
        if (n == 29 || charClass == 29) {
            return false;
        }
        if (charClass != 5 && n == 18) {
            return false;
        }
        if (charClass == 18) {
            return false;
        }
        if (n == 12 || n == 6 || n == 13 || n == 15) {
            return false;
        }
        if (charClass == 11) {
            return false;
        }
        if (charClass == 7 && n == 11) {
            return false;
        }
        if (charClass == 12 && n == 25) {
            return false;
        }
        if (charClass == 27 && n == 27) {
            return false;
        }
        if (charClass == 5) {
            return true;
        }
        if (n == 7 || charClass == 7) {
            return false;
        }
        if (n == 35 || charClass == 35) {
            return true;
        }
        if (n == 1 || n == 14 || n == 25) {
            return false;
        }
        if (charClass == 20) {
            return false;
        }
        if ((charClass == 8 || charClass == 30 || charClass == 28 || charClass == 16) && n == 28) {
            return false;
        }
        if (charClass == 30 && n == 10) {
            return false;
        }
        if (charClass == 8 && n == 16) {
            return false;
        }
        if (charClass == 16 && n == 8) {
            return false;
        }
        if (charClass == 9 && (n == 30 || n == 8)) {
            return false;
        }
        if (charClass == 10 && n == 8) {
            return false;
        }
        if ((charClass == 12 || charClass == 16) && (n == 10 || n == 9)) {
            return false;
        }
        if ((charClass == 10 || charClass == 9) && (n == 11 || n == 16)) {
            return false;
        }
        if ((charClass == 14 || charClass == 13 || charClass == 16 || charClass == 15) && n == 16) {
            return false;
        }
        if (charClass == 22 && (n == 22 || n == 23 || n == 31 || n == 32)) {
            return false;
        }
        if ((charClass == 23 || charClass == 31) && (n == 23 || n == 24)) {
            return false;
        }
        if ((charClass == 24 || charClass == 32) && n == 24) {
            return false;
        }
        if ((charClass == 22 || charClass == 23 || charClass == 24 || charClass == 31 || charClass == 32) && (n == 28 || n == 10)) {
            return false;
        }
        if (charClass == 9 && (n == 22 || n == 23 || n == 24 || n == 31 || n == 32)) {
            return false;
        }
        if (charClass == 8 && n == 8) {
            return false;
        }
        if (charClass == 13 && n == 8) {
            return false;
        }
        if (charClass == 12 && n == 8 && (c == '\u3001' || c == '\u3002')) {
            return true;
        }
        if ((charClass == 8 || charClass == 16) && n == 11) {
            return false;
        }
        if (charClass == 12 && (n == 8 || n == 16)) {
            return false;
        }
        return true;
    }
    
    private static int getCharClass(final char c) {
        final byte[] classTable = RecordEntry.classTable;
        final char[] charTable = RecordEntry.charTable;
        int n = 0;
        // binary search for the last range start not above c
        for (int n2 = charTable.length, i = n2; i - n > 1; i = n2) {
            final int n3 = (i - n) / 2 + n;
            n2 = n3;
            if (c >= charTable[n3]) {
                n = n3;
                n2 = i;
            }
        }
        if (charTable.length == 0 || c < charTable[n]) {
            n = -1;
        }
        int n4 = classTable[n];
        switch (n4) {
            case 19:
            case 21: {
                n4 = 8;
                break;
            }
            case 33:
            case 34: {
                n4 = 8;
                break;
            }
            case 35: {
                n4 = 30;
                break;
            }
        }
        if (c >= '\u3033' && c <= '\u3035') {
            return 28;
        }
        return n4;
    }
    
    // unpacks the range table: the top two bits of each byte select a repeat,
    // a step of 1, a step of 2 or a variable-length step
    private static synchronized void initTables() {
        if (RecordEntry.tablesReady) {
            return;
        }
        RecordEntry.charTable = new char[1664];
        RecordEntry.classTable = new byte[1664];
        int i = 0;
        int n = 0;
        while (i < RecordEntry.tableData.length) {
            switch (RecordEntry.tableData[i] & ~0x3F) {
                case 0: {
                    for (int j = RecordEntry.tableData[i] & 0x3F, n2 = 0; n2 < j; ++n2, ++n) {
                        RecordEntry.charTable[n] = RecordEntry.charTable[n - j];
                        RecordEntry.classTable[n] = RecordEntry.classTable[n - j];
                    }
                    ++i;
                    break;
                }
                case 64: {
                    RecordEntry.charTable[n] = '\u0001';
                    RecordEntry.classTable[n] = (byte)(RecordEntry.tableData[i] & 0x3F);
                    ++n;
                    ++i;
                    break;
                }
                case -128: {
                    RecordEntry.charTable[n] = '\u0002';
                    RecordEntry.classTable[n] = (byte)(RecordEntry.tableData[i] & 0x3F);
                    ++n;
                    ++i;
                    break;
                }
                default: {
                    RecordEntry.classTable[n] = (byte)(RecordEntry.tableData[i] & 0x3F);
                    int shift = 0;
                    while (true) {
                        ++i;
                        RecordEntry.charTable[n] += (char)((RecordEntry.tableData[i] & 0x7F) << shift);
                        shift += 7;
                        if ((RecordEntry.tableData[i] & 0x80) == 0x0) {
                            break;
                        }
                    }
                    ++n;
                    ++i;
                    break;
                }
            }
        }
        for (int k = 1; k < RecordEntry.charTable.length; ++k) {
            RecordEntry.charTable[k] += RecordEntry.charTable[k - 1];
        }
        RecordEntry.tablesReady = true;
    }
    
    public synchronized int awaitResult() {
        if (this.state == -1) {
            try {
                this.waiting = true;
                this.notifyAll();
                while (this.deadline < 0L && this.state == -1) {
                    this.wait();
                }
                if (this.deadline >= 0L) {
                    long n;
                    for (n = this.deadline - System.currentTimeMillis(); n > 0L && this.state == -1; n = this.deadline - System.currentTimeMillis()) {
                        this.wait(n);
                    }
                    if (-n < this.timeoutMillis / 2L) {
                        if (this.state == -1) {
                            this.state = 1;
                        }
                    }
                    else {
                        this.state = 2;
                    }
                }
            }
            catch (InterruptedException ex) {
                this.state = 2;
            }
        }
        return this.state;
    }
    
    public void runProbe() {
        synchronized (this) {
            try {
                while (!this.waiting) {
                    this.wait();
                }
                this.deadline = System.currentTimeMillis() + this.timeoutMillis;
            }
            catch (InterruptedException ex) {
                this.state = 2;
                return;
            }
            finally {
                this.notifyAll();
            }
        }
        boolean b = false;
        try {
            final long currentTimeMillis = System.currentTimeMillis();
            final byte[] array = new byte[1000];
            this.listener.writeRecords(array, ":test");
            if (Diagnostics.isEnabled()) {
                Diagnostics.record("", System.currentTimeMillis() - currentTimeMillis, "", array.length, "", 1);
            }
            b = true;
        }
        catch (Throwable t) {}
        synchronized (this) {
            if (this.state == -1) {
                this.state = (b ? 0 : 2);
                this.notifyAll();
            }
        }
        this.listener.deleteStore(":test");
    }
    
    static {
        final byte[] array = new byte[""
            .length()];
        int i = 1;
        int n = 0;
        while (n < array.length) {
            final char char1 = ""
                .charAt(i);
            final int n2 = i + 1;
            array[n] = (byte)((char1 > '\u007f') ? ('\u007f' - char1) : char1);
            ++n;
            i = n2;
        }
        tableData = array;
    }
}
