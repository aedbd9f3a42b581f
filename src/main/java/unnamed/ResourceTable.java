/*
 * Decodes a keyed binary record into a Hashtable once, at construction, and serves typed lookups
 * from that table. parse walks the entries from byte 8 and dispatches on each type byte to
 * readInteger, readBytes, readString or one of three array readers. It then moves its offset past
 * the encoded value. The array readers report how many bytes they consumed through the shared
 * cursor field, so parse adds cursor straight after each such call. Public getters return null, or
 * a fallback for integers, when a key is missing or holds another type.
 */
package unnamed;

import java.util.Hashtable;

public final class ResourceTable {
    /**
     * parse reads this array, copy hands the same array to the new instance, and dispose drops the
     * reference.
     */
    private byte[] data = null;
    /**
     * Maps Integer keys to Integer, String, byte[], int[], String[] or byte[][] values. If a key
     * appears twice, Hashtable.put keeps the later value.
     */
    private Hashtable entries = new Hashtable();
    /**
     * Set by readIntArray, readStringArray and parseByteArrays to the number of bytes they
     * consumed, including the 2-byte count. It is valid only until the next array read.
     */
    private int cursor = 0;

    public ResourceTable(byte[] data) {
        // With null data nothing is parsed, so every getter returns null or its fallback.
        if (data != null) {
            this.data = data;
            parse();
        }
    }

    public final Object copy() {
        // The new instance parses the same byte array again instead of copying entries, so both
        // instances hold one shared data array.
        return new ResourceTable(data);
    }

    // Byte 7 holds the entry count; each entry is a 2-byte key, a 1-byte type and the value.
    private void parse() {
        int offset = 0;
        // Bytes 0 to 6 are never read, so parsing starts at offset 8.
        int count = ByteReader.readUnsignedByte(data[7]);
        offset = 8;
        for (int i = 0; i < count; i++) {
            // Keys are unsigned 16-bit values, so they range from 0 to 65535.
            int key = ByteReader.readUnsignedShort(data, offset);
            offset += 2;
            int type = ByteReader.readUnsignedByte(data[offset]);
            offset++;
            // An unknown type stores nothing and does not move offset, so the next entry's key is
            // read from the byte right after that type byte.
            switch (type) {
                case 0:
                    // Types 0 to 5 are fixed width: 1, 2 or 4 bytes. readInteger reads 0 and 1 as
                    // signed and 3 and 4 as unsigned, and it reads 2 and 5 the same way, with
                    // readInt.
                    put(new Integer(key), readInteger(type, offset));
                    offset++;
                    break;
                case 1:
                    put(new Integer(key), readInteger(type, offset));
                    offset += 2;
                    break;
                case 2:
                    put(new Integer(key), readInteger(type, offset));
                    offset += 4;
                    break;
                case 3:
                    put(new Integer(key), readInteger(type, offset));
                    offset++;
                    break;
                case 4:
                    put(new Integer(key), readInteger(type, offset));
                    offset += 2;
                    break;
                case 5:
                    put(new Integer(key), readInteger(type, offset));
                    offset += 4;
                    break;
                case 6:
                    put(new Integer(key), readBytes(type, offset));
                    // The length word is read again here to skip the value. For example, a length
                    // of 5 at offset 20 moves offset to 27. The stored length must therefore be
                    // the value's byte count, or later entries are misread.
                    offset += ByteReader.readUnsignedShort(data, offset) + 2;
                    break;
                case 7:
                case 8:
                case 9:
                    put(new Integer(key), readString(type, offset));
                    offset += ByteReader.readUnsignedShort(data, offset) + 2;
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    put(new Integer(key), readIntArray(type, offset));
                    // This line must directly follow the reader call, because the next array read
                    // resets cursor. Example: a type 14 array of 3 values sets cursor to 2 + 3 * 2
                    // = 8.
                    offset += cursor;
                    break;
                case 16:
                    put(new Integer(key), parseByteArrays(offset));
                    offset += cursor;
                    break;
                case 17:
                case 18:
                case 19:
                    put(new Integer(key), readStringArray(type, offset));
                    offset += cursor;
                    break;
                default:
                    break;
            }
        }
    }

    private void put(Integer key, Object value) {
        // Hashtable rejects null values with NullPointerException, and the readers return null for
        // a type they do not handle, so such entries are skipped.
        if (value != null) {
            entries.put(key, value);
        }
    }

    private String readString(int type, int pos) {
        int len = ByteReader.readUnsignedShort(data, pos);
        switch (type) {
            case 7:
                return ByteReader.readString(data, pos + 2, len);
            case 8:
                return ByteReader.readUtfString(data, pos + 2, len);
            case 9:
                return ByteReader.readWideString(data, pos + 2, len);
            default:
                return null;
        }
    }

    private Integer readInteger(int type, int pos) {
        int value = 0;
        switch (type) {
            case 0:
                // Assigning a byte sign-extends it: byte 0xFF gives -1 for type 0, while type 3
                // gives 255 for the same byte.
                value = data[pos];
                break;
            case 1:
                value = ByteReader.readShort(data, pos);
                break;
            case 2:
                value = ByteReader.readInt(data, pos);
                break;
            case 3:
                value = ByteReader.readUnsignedByte(data[pos]);
                break;
            case 4:
                value = ByteReader.readUnsignedShort(data, pos);
                break;
            case 5:
                value = ByteReader.readInt(data, pos);
                break;
            default:
                return null;
        }
        return new Integer(value);
    }

    private byte[] readBytes(int type, int pos) {
        int len;
        if (type == 6) {
            // If data ends before pos + 2 + len, System.arraycopy throws, and the exception leaves
            // the constructor.
            byte[] result = new byte[len = ByteReader.readUnsignedShort(data, pos)];
            System.arraycopy(data, pos + 2, result, 0, len);
            return result;
        }
        return null;
    }

    public final String readString(int key) {
        Object value;
        // A missing key and a key holding a non-String value both give null, so callers cannot
        // tell the two apart.
        if ((value = entries.get(new Integer(key))) == null) {
            return null;
        }
        if (value instanceof String) {
            return (String)value;
        }
        return null;
    }

    public final int readIntOr(int key, int fallback) {
        Object value;
        if ((value = entries.get(new Integer(key))) == null) {
            return fallback;
        }
        if (value instanceof Integer) {
            // The Integer is unboxed to int here.
            return (Integer)value;
        }
        return fallback;
    }

    public final int readInt(int key) {
        // A missing key and a stored value of 0 both return 0.
        return readIntOr(key, 0);
    }

    public final byte[] readBytes(int key) {
        Object value;
        if ((value = entries.get(new Integer(key))) == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[])value;
        }
        return null;
    }

    public final String[] readStringArray(int key) {
        Object value;
        if ((value = entries.get(new Integer(key))) == null) {
            return null;
        }
        if (value instanceof String[]) {
            return (String[])value;
        }
        return null;
    }

    public final int[] readIntArray(int key) {
        Object value;
        if ((value = entries.get(new Integer(key))) == null) {
            return null;
        }
        if (value instanceof int[]) {
            return (int[])value;
        }
        return null;
    }

    public final byte[][] readByteArrays(int key) {
        Object value;
        if ((value = entries.get(new Integer(key))) == null) {
            return null;
        }
        if (value instanceof byte[][]) {
            return (byte[][])value;
        }
        return null;
    }

    private int[] readIntArray(int type, int pos) {
        int len;
        int[] result = new int[len = ByteReader.readUnsignedShort(data, pos)];
        // cursor starts at 2 to cover the count word, then grows by each element's width.
        cursor = 2;
        for (int i = 0; i < len; i++) {
            switch (type) {
                case 10:
                    // Type 10 sign-extends each byte, and type 13 keeps it unsigned, from 0 to
                    // 255.
                    result[i] = data[pos + cursor];
                    cursor++;
                    break;
                case 11:
                    result[i] = ByteReader.readShort(data, pos + cursor);
                    cursor += 2;
                    break;
                case 12:
                    result[i] = ByteReader.readInt(data, pos + cursor);
                    cursor += 4;
                    break;
                case 13:
                    result[i] = ByteReader.readUnsignedByte(data[pos + cursor]);
                    cursor++;
                    break;
                case 14:
                    result[i] = ByteReader.readUnsignedShort(data, pos + cursor);
                    cursor += 2;
                    break;
                case 15:
                    result[i] = ByteReader.readInt(data, pos + cursor);
                    cursor += 4;
                    break;
                default:
                    return null;
            }
        }
        return result;
    }

    private String[] readStringArray(int type, int pos) {
        int len;
        String[] result = new String[len = ByteReader.readUnsignedShort(data, pos)];
        cursor = 2;
        for (int i = 0; i < len; i++) {
            // Each string has its own 2-byte length. Two strings of lengths 3 and 4 leave cursor
            // at 2 + (2 + 3) + (2 + 4) = 13.
            int strLen = ByteReader.readUnsignedShort(data, pos + cursor);
            cursor += 2;
            switch (type) {
                case 17:
                    result[i] = ByteReader.readString(data, pos + cursor, strLen);
                    break;
                case 18:
                    result[i] = ByteReader.readUtfString(data, pos + cursor, strLen);
                    break;
                case 19:
                    result[i] = ByteReader.readWideString(data, pos + cursor, strLen);
                    break;
                default:
                    return null;
            }
            cursor += strLen;
        }
        return result;
    }

    private byte[][] parseByteArrays(int pos) {
        int len;
        // Each inner array has its own 2-byte length, and a length of 0 gives an empty array
        // rather than null.
        byte[][] result = new byte[len = ByteReader.readUnsignedShort(data, pos)][];
        cursor = 2;
        for (int i = 0; i < len; i++) {
            int byteLen = ByteReader.readUnsignedShort(data, pos + cursor);
            cursor += 2;
            result[i] = new byte[byteLen];
            System.arraycopy(data, pos + cursor, result[i], 0, byteLen);
            cursor += byteLen;
        }
        return result;
    }

    public final void dispose() {
        // After dispose, entries is null, so any getter throws NullPointerException. A second
        // dispose does nothing because of this check.
        if (entries != null) {
            entries.clear();
            entries = null;
        }
        data = null;
    }
}
