/*
 * Pins the wire format shared by BytesBuf, which writes fields into a fixed-capacity buffer, and
 * Bytes2Types, which reads them back in the same order: big-endian numbers, strings written bare
 * or zero-padded to a width, writes refused past capacity, and reads that end with the data.
 */
package org.torlaren.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * BytesBuf 与 Bytes2Types 的包格式规则
 */
public class PacketTest {
    /**
     * 各字段按大端写入并读回, getData 只返回已写入部分
     */
    @Test
    public void fieldsRoundTripBigEndian() {
        BytesBuf buf = new BytesBuf(64);
        buf.putShort(258);
        buf.putByte(200);
        buf.putLong(4294967295L);
        buf.putInt(66051);
        buf.putString("ab");
        buf.putString("xyz", 5);
        byte[] data = buf.getData();
        // 18 bytes = short 2 + byte 1 + long 4 + int 4 + "ab" 2 + "xyz" padded to 5; putLong
        // writes only four bytes.
        assertEquals(18, data.length);
        assertArrayEquals(new byte[] { 1, 2, (byte) 200, -1, -1, -1, -1, 0, 1, 2, 3, 'a', 'b', 'x', 'y', 'z', 0, 0 },
                data);

        Bytes2Types in = new Bytes2Types(data, data.length);
        assertEquals(258, in.getShort());
        assertEquals(200, in.getByte());
        // The four 0xff bytes come back as 4294967295, not -1, so getLong reads them unsigned.
        assertEquals(4294967295L, in.getLong());
        assertEquals(66051, in.getInt());
        assertEquals("ab", in.getString(2));
        assertEquals("xyz", in.getString(5));

        buf = new BytesBuf(10);
        buf.putInt(-1);
        buf.putLong(-2L);
        buf.putShort(-3);
        assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1, -1, -2, -1, -3 }, buf.getData());
        assertEquals(-1, new Bytes2Types(buf.getData(), 10).getInt());
    }

    /**
     * 越界写入返回 false, setShort 只修改已写入的字段
     */
    @Test
    public void limitsAndPatching() {
        BytesBuf buf = new BytesBuf(4);
        assertTrue(buf.putShort(0));
        // Only two bytes are left, too few for three.
        assertFalse(buf.putString("abc"));
        buf = new BytesBuf(4);
        buf.putShort(0);
        buf.putByte(7);
        assertTrue(buf.setShort(0, 3));
        // Offset 2 would cover bytes 2 and 3, but only three bytes are written so far.
        assertFalse(buf.setShort(2, 9));
        assertFalse(buf.putLong(1L));
        assertTrue(buf.putByte(8));
        assertFalse(buf.putByte(9));
        assertArrayEquals(new byte[] { 0, 3, 7, 8 }, buf.getData());
    }

    /**
     * getString 在零字节处停止并跳过它, 读完后 getByte 返回 -1
     */
    @Test
    public void stringStopsAtZeroByte() {
        byte[] data = { 'a', 'b', 0, 'c', 9 };
        Bytes2Types in = new Bytes2Types(data, data.length);
        // Only three of the four allowed bytes are used up here.
        assertEquals("ab", in.getString(4));
        assertEquals('c', in.getByte());
        assertEquals(9, in.getByte());
        assertEquals(-1, in.getByte());
    }
}
