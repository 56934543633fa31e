/*
 * Turns a string into the text of its MD5 digest, a single static method that hex-encodes the
 * digest byte by byte.
 */
package org.torlaren.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * 摘要算法
 */
public class Digest {
    /**
     * 计算字符串的MD5, 返回32位小写十六进制
     */
    public static String MD5(String str) throws NoSuchAlgorithmException {
        // Bytes are taken as BytesBuf.putString takes them, with the platform default charset.
        byte[] hash = MessageDigest.getInstance("MD5").digest(str.getBytes());
        StringBuffer ret = new StringBuffer();
        for (int j = 0; j < hash.length; j++) {
            // ORing with 0x100 gives every byte three hex digits, so substring(1) keeps two with
            // any leading zero, e.g. 0x0a becomes "10a", then "0a".
            ret.append(Integer.toHexString((hash[j] & 0xff) | 0x100).substring(1));
        }
        return ret.toString();
    }
}
