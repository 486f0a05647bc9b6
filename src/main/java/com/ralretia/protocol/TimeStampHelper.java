/*
 * Encodes an int as four big-endian bytes and formats the current epoch milliseconds as a
 * zero-padded 16-digit decimal string.
 */
package com.ralretia.protocol;

import java.nio.ByteBuffer;
import java.util.Locale;

public class TimeStampHelper {

    /**
     * 四个字节，高字节在前
     */
    public static byte[] toBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * 当前时间的毫秒数，补零到 16 位
     */
    public static String getTimestamp() {
        return String.format(Locale.ROOT, "%016d", System.currentTimeMillis());
    }
}
