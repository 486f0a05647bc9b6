/*
 * Turns reply bytes into ints, signed or unsigned, and reads the phone's ANDROID_ID through the
 * application's content resolver.
 */
package com.ralretia.protocol;

import android.provider.Settings;

import com.ralretia.EvseApplication;

/**
 * 字节工具：设备回复中的多字节字段高字节在前
 */
public class ByteUtils {

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Big-endian and signed: the sign of the first byte carries, so FF FF gives -1.
     */
    public static int bytesToInt(byte[] bytes) {
        // An empty array throws here, because there is no bytes[0].
        int value = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static int bytesToInt32(byte[] bytes) {
        return bytesToInt(bytes);
    }

    /**
     * Every byte is masked, so 00 FF gives 255 and FF FF gives 65535, but four bytes with the top
     * bit set still wrap to a negative int.
     */
    public static int bytesToUnsignedInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * 本机用户 id：ANDROID_ID，16 位十六进制
     */
    public static String getUserId() {
        return Settings.Secure.getString(EvseApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
