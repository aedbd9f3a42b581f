package unnamed;

import java.util.Vector;

/**
 * Byte helpers: big-endian numbers read from and written to byte arrays, the three string
 * encodings of the packet format (7 one byte per char, 8 UTF-8, 9 two bytes per char), and a
 * string split.
 */
public final class ByteReader {

    private ByteReader() {
    }

    public static final int readUnsignedByte(byte b) {
        return b & 0xFF;
    }

    public static final int readUnsignedShort(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    public static final int readShort(byte[] data, int pos) {
        return (short) readUnsignedShort(data, pos);
    }

    public static final int readInt(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    /** Type 7: one char per byte. */
    public static final String readString(byte[] data, int pos, int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (data[pos + i] & 0xFF);
        }
        return new String(chars);
    }

    /** Type 8: UTF-8. */
    public static final String readUtfString(byte[] data, int pos, int len) {
        try {
            return new String(data, pos, len, "UTF-8");
        } catch (Exception e) {
            return readString(data, pos, len);
        }
    }

    /** Type 9: two bytes per char, high byte first. */
    public static final String readWideString(byte[] data, int pos, int len) {
        char[] chars = new char[len / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) readUnsignedShort(data, pos + i * 2);
        }
        return new String(chars);
    }

    public static final byte[] shortToBytes(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    public static final byte[] intToBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** Type 7 bytes of a string: the low byte of each char. */
    public static final byte[] stringBytes(String s) {
        byte[] result = new byte[s.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) s.charAt(i);
        }
        return result;
    }

    /** Type 8 bytes of a string. */
    public static final byte[] utfBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return stringBytes(s);
        }
    }

    /**
     * Splits on the separator; empty fields are kept ("a,,b" gives "a", "", "b"). Null for a
     * null string.
     */
    public static final String[] split(String s, char separator) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
