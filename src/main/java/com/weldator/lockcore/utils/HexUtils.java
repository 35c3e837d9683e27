/*
 * Converts between byte arrays and hex strings, two hex digits per byte, and decodes hex into text
 * through a byte array.
 */
package com.weldator.lockcore.utils;

import java.util.Locale;

public class HexUtils {

    /**
     * 十六进制字符串转字符串
     */
    public static String hexToString(String hexStr) {
        char[] cs = hexStr.toCharArray();
        int len = hexStr.length() / 2;
        byte[] bb = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each digit is looked up in an uppercase table, so only 0-9 and A-F map to their
            // values; an odd trailing digit is dropped.
            bb[i] = (byte) ((byte) "0123456789ABCDEF".indexOf(cs[2 * i]) * 16 + (byte) "0123456789ABCDEF".indexOf(cs[2 * i + 1]) & 0xFF);
        }
        return new String(bb) ;
    }

    /**
     * byte数组转hex
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads single-digit values with a zero so each byte yields exactly two characters;
            // e.g. 10 becomes 0a, later uppercased to 0A.
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString().toUpperCase(Locale.getDefault()).trim();
    }

    /**
     * Hex字符串转byte
     */
    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null || hexStr.trim().equals("")) {
            return new byte[0];
        }

        // Reads digit pairs from the start; an odd final digit is ignored, and a non-hex pair
        // throws NumberFormatException.
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length() / 2; i++) {
            String subStr = hexStr.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) (Integer.parseInt(subStr, 16) & 0xFF);
        }
        return bytes;
    }
}
