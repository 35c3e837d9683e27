package fr.talnevan.koboo.cadenas.utils;

/**
 * CRC16 (CCITT, initial value 0xFFFF) that closes every padlock frame, high byte first.
 */
public class CRCUtil {

    public static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Polynomial 0x1021, most significant bit first; bits shifted above 16 are dropped
                // on return. For example, the ASCII bytes "123456789" give 0x29B1.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * True when the last two bytes of the frame hold the CRC16 of the bytes before them.
     */
    public static boolean CheckCRC(byte[] frame) {
        // A frame shorter than 2 bytes makes n negative: crc16 loops zero times and n >= 0 returns
        // false before any indexing.
        int n = frame.length - 2;
        int crc = crc16(frame, n);
        return n >= 0 && (frame[n] & 0xFF) == crc >> 8 && (frame[n + 1] & 0xFF) == (crc & 0xFF);
    }
}
