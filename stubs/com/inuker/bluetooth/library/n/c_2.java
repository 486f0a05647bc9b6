/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: byte helpers, which the protocol and
 * UDP code use too.
 */
package com.inuker.bluetooth.library.n;

import java.util.Arrays;

public class c_2 {

    /**
     * Hex text to bytes, two digits a byte; text of odd length reads as if a 0 led it.
     */
    public static byte[] a(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The bytes from start to end inclusive, or null where that range is not in the array.
     */
    public static byte[] a(byte[] bytes, int start, int end) {
        if (start < 0 || start > end || end >= bytes.length) {
            return null;
        }
        return Arrays.copyOfRange(bytes, start, end + 1);
    }

    /**
     * Bytes to hex text, two digits a byte.
     */
    public static String a(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * The bytes less their trailing zero bytes.
     */
    public static byte[] c(byte[] bytes) {
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(bytes, end);
    }
}
