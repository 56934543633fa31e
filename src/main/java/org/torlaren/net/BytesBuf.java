/*
 * Serialises values big-endian into a fixed-capacity array whose size is chosen at construction,
 * with a cursor that is both the next write position and the count of bytes written. The put
 * methods append at the cursor, while the set methods patch bytes that were already written.
 * Patching lets a caller reserve a field, such as a length, and fill it in later. getData copies
 * out only the written prefix. Out-of-capacity writes throw inside each method, where they are
 * logged and reported as a false return.
 */
package org.torlaren.net;

import org.torlaren.system.Logger;

/*
 * 各种类型到字节数组
 */
public class BytesBuf {
    private byte[] buffer = null;
    private int ptr = 0;
    /**
     * 构造函数
     */
    public BytesBuf(int limit) {
        buffer = new byte[limit];
        ptr = 0;
    }
    /**
     * 获得已经写入的数据
     */
    public byte[] getData() {
        // Copies rather than exposing the backing array, so later writes do not alter a result
        // already returned.
        byte[] ret = new byte[ptr];
        int j = 0;
        for (j = 0; j < ptr; j++) {
            ret[j] = buffer[j];
        }
        return ret;
    }
    /**
     * 将C风格转换成byte-Java
     */
    public byte getSignedByte(int b) {
        // Inverse of getUnsignedByte: 200 becomes -56. Values are expected in 0..255, and anything
        // outside that range is just truncated by the cast.
        if (b > 127) return (byte) (b - 256);
        return (byte) b;
    }
    /**
     * 返回当前写入长度
     */
    public int getSize() {
        return ptr;
    }
    /**
     * 将byte-Java转换成C风格
     */
    public int getUnsignedByte(byte b) {
        if (b < 0) return (b + 256);
        return b;
    }
    /**
     * 写入字节
     */
    public boolean putByte(int val) {
        try {
            buffer[ptr] = getSignedByte(val);
            ptr++;
        } catch (Exception ex) {
            Logger.LogError(ex);
            return false;
        }
        return true;
    }
    /**
     * 存入字节数组
     */
    public boolean putBytes(byte[] data, int length) {
        // Writes exactly length bytes, truncating data or padding with zeros. Because the cursor
        // advances per byte, an overflow leaves the bytes already copied and the moved cursor in
        // place.
        int j = 0;
        int len = 0;
        len = data.length;
        try {
            for (j = 0; j < length; j++, ptr++) {
                if (j < len) {
                    buffer[ptr] = data[j];
                } else {
                    buffer[ptr] = 0;
                }
            }
        } catch (Exception ex) {
            Logger.LogError(ex);
            return false;
        }
        return true;
    }
    /**
     * 写入整数
     */
    public boolean putInt(int val) {
        int j = 0;
        int p = 0;
        int n = 0;
        n = val;
        try {
            // Writes from the last byte backward, so the highest index is touched first; if it
            // does not fit, the exception occurs before any byte changes and before the cursor
            // moves. For example, 0x01020304 becomes 01 02 03 04.
            p = ptr + 3;
            for (j = 3; j >= 0; j--) {
                buffer[p] = getSignedByte(n & 255);
                n = n >> 8;
                p--;
            }
            ptr += 4;
        } catch (Exception ex) {
            Logger.LogError(ex);
            return false;
        }
        return true;
    }
    /**
     * 写入长整数
     */
    public boolean putLong(long newVal) {
        long val = newVal;
        int j = 0;
        int p = 0;
        try {
            p = ptr + 3;
            for (j = 3; j >= 0; j--) {
                // Only the low 32 bits are written, as four bytes, which matches the four-byte
                // read in Bytes2Types.getLong.
                buffer[p] = getSignedByte((int) (val & 255));
                val = val >> 8;
                p--;
            }
            ptr += 4;
        } catch (Exception ex) {
            Logger.LogError(ex);
            return false;
        }
        return true;
    }
    /**
     * 写入短整数
     */
    public boolean putShort(int val) {
        int j = 0;
        int p = 0;
        int n = 0;
        n = val;
        try {
            // Same backward two-byte write as putInt; only the low 16 bits are kept, so 0x12345 is
            // stored as 23 45.
            p = ptr + 1;
            for (j = 1; j >= 0; j--) {
                buffer[p] = getSignedByte(n & 255);
                n = n >> 8;
                p--;
            }
            ptr += 2;
        } catch (Exception ex) {
            Logger.LogError(ex);
            return false;
        }
        return true;
    }
    /**
     * 写入字符串
     */
    public boolean putString(String newStr) {
        int j = 0;
        int strlen = 0;
        byte[] bytes = null;
        // Uses the platform default charset and appends no terminator or length, so the reader
        // must know where the text ends.
        bytes = newStr.getBytes();
        strlen = bytes.length;
        try {
            for (j = 0; j < strlen; j++, ptr++) {
                buffer[ptr] = bytes[j];
            }
        } catch (Exception ex) {
            Logger.LogError(ex);
            return false;
        }
        return true;
    }
    /**
     * 写入字符串
     */
    public boolean putString(String newStr, int length) {
        int j = 0;
        int strlen = 0;
        byte[] bytes = null;
        bytes = newStr.getBytes();
        strlen = bytes.length;
        try {
            // Fixed-width field: longer text is cut at length bytes, and shorter text is
            // zero-padded, which a zero-terminated reader can stop on.
            for (j = 0; j < length; j++, ptr++) {
                if (j < strlen) {
                    buffer[ptr] = bytes[j];
                } else {
                    buffer[ptr] = 0;
                }
            }
        } catch (Exception ex) {
            Logger.LogError(ex);
            return false;
        }
        return true;
    }
    /**
     * 设置字节
     */
    public boolean setBytes(int offset, byte[] data, int length) {
        int j = 0;
        int p = 0;
        int len = 0;
        // Patching may only overwrite bytes already written; it never extends the data or moves
        // the cursor.
        if (offset + length > ptr) return false;
        try {
            len = data.length;
            for (j = 0, p = offset; j < length; j++, p++) {
                if (j < len) {
                    buffer[p] = data[j];
                } else {
                    buffer[p] = 0;
                }
            }
        } catch (Exception ex) {
            Logger.LogError(ex);
            return false;
        }
        return true;
    }
    /**
     * 设置短整数
     */
    public boolean setShort(int offset, int val) {
        int j = 0;
        int p = 0;
        int n = 0;
        // Same rule as setBytes: both bytes must lie below the cursor, otherwise the method
        // returns false without writing.
        if (offset + 2 > ptr) return false;
        n = val;
        try {
            p = offset + 1;
            for (j = 1; j >= 0; j--) {
                buffer[p] = getSignedByte(n & 255);
                n = n >> 8;
                p--;
            }
        } catch (Exception ex) {
            Logger.LogError(ex);
            return false;
        }
        return true;
    }
    /**
     * 写入字符串
     */
    public boolean setString(int offset, String newStr, int length) {
        boolean ret = false;
        try {
            // Encodes with the default charset and then pads or truncates to length through
            // setBytes.
            ret = setBytes(offset, newStr.getBytes(), length);
        } catch (Exception ex) {
            Logger.LogError(ex);
            return false;
        }
        return ret;
    }
}
