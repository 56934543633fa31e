/*
 * Reads big-endian unsigned values, raw byte runs and zero-terminated strings from a
 * caller-supplied array, moving one shared cursor forward with each read. Reads are bounded by the
 * length given to the constructor, not by the array's own size, so trailing bytes past that length
 * are never read. Each read either consumes its full width or, when too few bytes remain, leaves
 * the cursor untouched and returns -1 or null. Exceptions are logged and turned into the same -1
 * or null results, and reset rewinds the cursor so the data can be parsed again.
 */
package org.torlaren.net;

import org.torlaren.system.Logger;

/*
 * 从字节数组到各种类型
 */
public class Bytes2Types {
    private byte[] buffer = null;
    private int length = 0;
    private int ptr = 0;
    /**
     * 构造函数
     */
    public Bytes2Types(byte[] data, int len) {
        buffer = data;
        ptr = 0;
        length = len;
    }
    /**
     * 提取无符号字节 (C style)
     */
    public int getByte() {
        int val = 0;
        try {
            // Checks that one byte remains before the cursor advances; the result is 0..255, so -1
            // can only mean no data.
            if (ptr + 1 > length) return -1;
            val = getUnsignedByte(buffer[ptr++]);
        } catch (Exception ex) {
            Logger.LogError(ex);
            return -1;
        }
        return val;
    }
    /**
     * 提取字节数组
     */
    public byte[] getBytes(int len) {
        try {
            byte[] val = null;
            int j = 0;
            // When the request runs past the logical length, nothing is consumed and the cursor is
            // unchanged.
            if (ptr + len > length) return null;
            val = new byte[len];
            for (j = 0; j < len; j++) {
                val[j] = buffer[ptr];
                ptr++;
            }
            return val;
        } catch (Exception ex) {
            Logger.LogError(ex);
            return null;
        }
    }
    /**
     * 提取整数
     */
    public int getInt() {
        int j = 0;
        int val = 0;
        try {
            if (ptr + 4 > length) return -1;
            for (j = 0; j < 4; j++) {
                // Shifts the bytes in most-significant first; the top byte reaches the sign bit,
                // so 80 00 00 00 gives Integer.MIN_VALUE.
                val = val * 256 + getUnsignedByte(buffer[ptr]);
                ptr++;
            }
        } catch (Exception ex) {
            Logger.LogError(ex);
            return -1;
        }
        return val;
    }
    /**
     * 提取长整数
     */
    public long getLong() {
        int j = 0;
        long val = 0;
        try {
            if (ptr + 4 > length) return -1;
            for (j = 0; j < 4; j++) {
                // Builds the same four-byte big-endian value in a long, so it stays unsigned: FF
                // FF FF FF gives 4294967295.
                val = val * 256 + getUnsignedByte(buffer[ptr]);
                ptr++;
            }
        } catch (Exception ex) {
            Logger.LogError(ex);
            return -1;
        }
        return val;
    }
    /**
     * 提取短整数
     */
    public int getShort() {
        int j = 0;
        int val = 0;
        try {
            if (ptr + 2 > length) return -1;
            for (j = 0; j < 2; j++) {
                val = val * 256 + getUnsignedByte(buffer[ptr]);
                ptr++;
            }
        } catch (Exception ex) {
            Logger.LogError(ex);
            return -1;
        }
        return val;
    }
    /**
     * 提取字符串
     */
    public String getString(int strlen) {
        int j = 0;
        int end = 0;
        String val = null;
        try {
            // Stops at a zero byte, after strlen bytes, or at the logical length, whichever comes
            // first; j ends as the text length.
            for (end = ptr, j = 0; end < length && j < strlen; j++, end++) {
                if (buffer[end] == 0) break;
            }
            val = new String(buffer, ptr, j);
            // This test is true only when the loop broke on a zero byte, so the terminator is
            // skipped: for "ab\0c" with strlen 8, "ab" is returned and the cursor moves 3.
            if (end < length && j < strlen) {
                ptr = end + 1;
            } else {
                ptr = end;
            }
        } catch (Exception ex) {
            Logger.LogError(ex);
            return null;
        }
        return val;
    }
    /**
     * 将byte-Java转换成C风格
     */
    public int getUnsignedByte(byte b) {
        // Maps Java's signed range to 0..255, for example -1 becomes 255.
        if (b < 0) return (b + 256);
        return b;
    }
    /**
     * 字节读取指针复位
     */
    public void reset() {
        ptr = 0;
    }
}
