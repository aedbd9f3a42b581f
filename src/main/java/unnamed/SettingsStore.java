/*
 * Keeps named byte values in one MIDP record store, one record per key, and caches which record id
 * holds each key so reads and writes go straight to that record. getInstance opens the store once
 * and rebuilds the name-to-id table by reading the name at the front of each record. The other
 * accessors go through getBytes and putBytes, which add and strip that name prefix. Strings are
 * stored as UTF-8 and ints as four big-endian bytes, and the archive cache adds a 16-byte info
 * record of four such ints. If opening fails, reads give null or defaults and writes are dropped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The settings kept in the record store (RmsAreaIP, RmsUserName, RmsPassword, RmsSrvID, RmsResult,
 * RmsSaveInfo, RmsLastMapID, RmsLastCol, RmsLastMapRow, ...): one record a key, holding the key's
 * name and then its value's bytes.
 */
public final class SettingsStore {
    private static final String STORE_NAME = "SanJieRms";
    private static SettingsStore instance = null;
    /**
     * Null when opening failed; getBytes, putBytes and remove check it before touching the store.
     */
    private RecordStore store = null;
    /** Key name to record id. */
    private Hashtable records = new Hashtable();
    /**
     * The downloaded-archive cache: "RmsArchive" + id holds the archive's bytes and
     * "RmsArchiveInfo" + id its record {id, last use in seconds, stored size, expected size}.
     */
    public int[] getRecordInfo(int archiveId) {
        byte[] value = getBytes("RmsArchiveInfo" + archiveId);
        // A missing info record, or one shorter than four ints, counts as no info.
        if (value == null || value.length < 16) {
            return null;
        }
        int[] info = new int[4];
        for (int i = 0; i < 4; i++) {
            // Big-endian, the layout putArchiveInfo writes; for example the bytes 00 00 01 2C give
            // 300.
            info[i] = (value[i * 4] & 0xFF) << 24 | (value[i * 4 + 1] & 0xFF) << 16 | (value[i * 4 + 2] & 0xFF) << 8 | value[i * 4 + 3] & 0xFF;
        }
        return info;
    }

    /** The full size the archive has on the server, as last told by it; 0 when unknown. */
    public int getExpectedSize(int archiveId) {
        int[] info = getRecordInfo(archiveId);
        return info == null ? 0 : info[3];
    }

    public byte[] readArchive(int archiveId) {
        return getBytes("RmsArchive" + archiveId);
    }

    public void writeArchive(int archiveId, int expectedSize, byte[] data) {
        if (data == null) {
            return;
        }
        putBytes("RmsArchive" + archiveId, data);
        // Last use is stored as whole seconds since the epoch, cut to an int, and the stored size
        // is the length of the bytes just written.
        putArchiveInfo(new int[] {archiveId, (int) (System.currentTimeMillis() / 1000), data.length, expectedSize});
    }

    public void markArchiveUsed(int archiveId) {
        int[] info = getRecordInfo(archiveId);
        if (info != null) {
            // Only the last-use time changes; the ids and sizes are written back as read.
            info[1] = (int) (System.currentTimeMillis() / 1000);
            putArchiveInfo(info);
        }
    }

    private void putArchiveInfo(int[] info) {
        byte[] value = new byte[16];
        for (int i = 0; i < 4; i++) {
            value[i * 4] = (byte) (info[i] >> 24);
            value[i * 4 + 1] = (byte) (info[i] >> 16);
            value[i * 4 + 2] = (byte) (info[i] >> 8);
            value[i * 4 + 3] = (byte) info[i];
        }
        // info[0] is the archive id, so the info lands under the same id that getRecordInfo looks
        // up.
        putBytes("RmsArchiveInfo" + info[0], value);
    }

    private SettingsStore() {
        try {
            // Passing true creates the store on first run.
            store = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                // Each record begins with its key as written by writeUTF, so readUTF reads just
                // the key and the value bytes are left unread.
                records.put(in.readUTF(), new Integer(id));
            }
            e.destroy();
        } catch (Exception e) {
            store = null;
        }
    }

    /**
     * Synchronized so that two threads cannot each build an instance and open the store.
     */
    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /** False when the record store could not be opened (no storage space). */
    public boolean isOpen() {
        return store != null;
    }

    public byte[] getBytes(String key) {
        Integer id = (Integer) records.get(key);
        if (store == null || id == null) {
            return null;
        }
        try {
            byte[] record = store.getRecord(id.intValue());
            // writeUTF put a two-byte big-endian length before the key's bytes, so the value
            // starts after it; for the key "RmsLastCol" (10 ASCII bytes) the record begins 00 0A
            // and start is 12.
            int start = 2 + (((record[0] & 0xFF) << 8) | (record[1] & 0xFF));
            byte[] value = new byte[record.length - start];
            System.arraycopy(record, start, value, 0, value.length);
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    public void putBytes(String key, byte[] value) {
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(key);
            out.write(value);
            byte[] record = buffer.toByteArray();
            Integer id = (Integer) records.get(key);
            // A new key adds a record and remembers its id; a known key is overwritten in place,
            // so its id stays the same.
            if (id == null) {
                records.put(key, new Integer(store.addRecord(record, 0, record.length)));
            } else {
                store.setRecord(id.intValue(), record, 0, record.length);
            }
        } catch (Exception e) {
            // A failed write is printed and otherwise ignored, so callers cannot tell it happened.
            e.printStackTrace();
        }
    }

    public String getString(String key) {
        byte[] value = getBytes(key);
        if (value == null) {
            return null;
        }
        try {
            return new String(value, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public void save(String key, String value) {
        try {
            // A null value is stored as empty bytes, which getString reads back as "" rather than
            // null.
            putBytes(key, value == null ? new byte[0] : value.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getInt(String key) {
        return getIntOrDefault(key, 0);
    }

    public int getIntOrDefault(String key, int fallback) {
        byte[] value = getBytes(key);
        // A missing key or a value shorter than four bytes gives the fallback, so getInt returns 0
        // both for a stored 0 and for nothing stored.
        if (value == null || value.length < 4) {
            return fallback;
        }
        return (value[0] & 0xFF) << 24 | (value[1] & 0xFF) << 16 | (value[2] & 0xFF) << 8 | value[3] & 0xFF;
    }

    public void putInt(String key, int value) {
        putBytes(key, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public void remove(String key) {
        // The key leaves the table before the delete is tried, so it reads as absent even if the
        // delete fails.
        Integer id = (Integer) records.remove(key);
        if (store != null && id != null) {
            try {
                store.deleteRecord(id.intValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Removes every key. */
    public void clear() {
        java.util.Enumeration keys = records.keys();
        // The keys are copied first because remove changes the table while it would otherwise
        // still be enumerated.
        java.util.Vector names = new java.util.Vector();
        while (keys.hasMoreElements()) {
            names.addElement(keys.nextElement());
        }
        for (int i = 0; i < names.size(); i++) {
            remove((String) names.elementAt(i));
        }
    }
}
