package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Persists key-value pairs in a single RMS record (LONG values only). */
public final class PropertyStore {
    private static PropertyStore instance;
    private ErrorListener errorLog = null;
    /**
     * The name is the record store's identity; data saved under another name is not found.
     */
    private static final String STORE_NAME = "PropertiesStore_v01";
    private Hashtable cache = null;

    static {
        // Created eagerly; the instance is also the monitor guarding the cache and every save.
        instance = new PropertyStore();
    }

    private PropertyStore() {}

    public static PropertyStore getInstance() { return instance; }

    public final Long getLong(String key) {
        try {
            synchronized (instance) {
                Object cached = getCache().get(key);
                if (cached instanceof Long) return (Long) cached;
            }
        } catch (RecordStoreException e) {
            // The error listener must be set beforehand, because the failure paths here call it
            // without a null check.
            errorLog.reportError((short) 36, null, e);
        }
        return null;
    }

    public final void putLong(String key, long value) throws RecordStoreException {
        synchronized (instance) {
            // getLong fills the cache first. A failed load leaves an empty table in place before
            // saving, so the cache is non-null below.
            Long current = getLong(key);
            // The record is rewritten only when the value actually changes.
            if (current == null || current.longValue() != value) {
                cache.put(key, new Long(value));
                save(cache);
            }
        }
    }

    public final void setErrorLog(ErrorListener errorLog) { this.errorLog = errorLog; }

    private Hashtable getCache() throws RecordStoreException {
        if (cache == null) {
            try { cache = loadCache(); }
            catch (Exception e) {
                synchronized (instance) {
                    cache = new Hashtable();
                    save(cache);
                }
                errorLog.notifyStatus((short) 2, (short) 37);
            }
        }
        return cache;
    }

    private Hashtable loadCache() throws RecordStoreException {
        Hashtable table = new Hashtable();
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(STORE_NAME, false);
            data = recordStore.getRecord(1);
        } catch (RecordStoreNotFoundException e) {
            // A missing store yields an empty table. Nothing is written until the first putLong.
            errorLog.reportError((short) 38, null, e);
        } finally { if (recordStore != null) try { recordStore.closeRecordStore(); } catch (RecordStoreException ex) {} }
        if (data != null) {
            Packet packet = new Packet(data, 0);
            while (packet.remaining() > 0) {
                String key = packet.readString();
                byte type = packet.readByte();
                // Record layout: a string key, a type byte, then for type 1 an 8-byte long.
                if (type == 1) table.put(key, new Long(packet.readLong()));
            }
        }
        return table;
    }

    private static void save(Hashtable table) throws RecordStoreException {
        Packet packet = new Packet();
        Enumeration iter = table.keys();
        while (iter.hasMoreElements()) {
            String key = (String)iter.nextElement();
            packet.writeString(key);
            Object v = table.get(key);
            if (v instanceof Long) { packet.writeByte((byte) 1); packet.writeLong(((Long)v).longValue()); }
        }
        packet.flip();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            byte[] arr = packet.getData();
            int off = packet.getPosition(), len = packet.remaining();
            // All properties live in record 1: the first save adds it to the empty store, later
            // saves overwrite it.
            if (rs.getNumRecords() == 0) rs.addRecord(arr, off, len);
            else rs.setRecord(1, arr, off, len);
        } finally {
            if (rs != null) try { rs.closeRecordStore(); } catch (RecordStoreException ex) {}
        }
    }
}
