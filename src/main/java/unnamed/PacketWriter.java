package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Builds one packet in the format ResourceTable reads: an 8-byte header (bytes 0-3 the total
 * frame length, big-endian, byte 7 the entry count), then each entry as a 2-byte key, a 1-byte
 * type and the value.
 */
public final class PacketWriter {
    private ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int count = 0;

    private void key(int key, int type) {
        body.write(key >> 8);
        body.write(key);
        body.write(type);
        count++;
    }

    private void u16(int value) {
        body.write(value >> 8);
        body.write(value);
    }

    private void chunk(byte[] data) {
        u16(data.length);
        body.write(data, 0, data.length);
    }

    /** Type 0: a signed byte. */
    public final void writeByte(int key, int value) {
        key(key, 0);
        body.write(value);
    }

    /** Type 1: a signed short. */
    public final void writeShort(int key, int value) {
        key(key, 1);
        u16(value);
    }

    /** Type 2: a signed int. */
    public final void writeInt(int key, int value) {
        key(key, 2);
        byte[] b = ByteReader.intToBytes(value);
        body.write(b, 0, 4);
    }

    /** Type 6: length-prefixed bytes. */
    public final void writeBytes(int key, byte[] value) {
        key(key, 6);
        chunk(value);
    }

    /** Type 8: a UTF-8 string. A null string is written empty. */
    public final void writeString(int key, String value) {
        key(key, 8);
        chunk(ByteReader.utfBytes(value == null ? "" : value));
    }

    /** Type 7: a string of one byte per char. A null string is written empty. */
    public final void writeText(int key, String value) {
        key(key, 7);
        chunk(ByteReader.stringBytes(value == null ? "" : value));
    }

    /** Type 11: a count, then signed shorts. */
    public final void writeShortArray(int key, int[] values) {
        key(key, 11);
        u16(values.length);
        for (int i = 0; i < values.length; i++) {
            u16(values[i]);
        }
    }

    /** Type 12: a count, then signed ints. */
    public final void writeIntArray(int key, int[] values) {
        key(key, 12);
        u16(values.length);
        for (int i = 0; i < values.length; i++) {
            byte[] b = ByteReader.intToBytes(values[i]);
            body.write(b, 0, 4);
        }
    }

    /** The whole frame: header and entries. */
    public final byte[] toByteArray() {
        byte[] entries = body.toByteArray();
        byte[] frame = new byte[8 + entries.length];
        System.arraycopy(ByteReader.intToBytes(frame.length), 0, frame, 0, 4);
        frame[7] = (byte) count;
        System.arraycopy(entries, 0, frame, 8, entries.length);
        return frame;
    }
}
