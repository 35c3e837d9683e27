package fr.talnevan.koboo.cadenas.utils;

import java.util.Random;

/**
 * Commands to the old padlock. A frame is: start byte 0xFE, a random byte plus 0x32, the user id
 * (4 bytes), the session key, the order, the data length, the data, all from the user id on XORed
 * with the random byte, then the CRC16 of all that.
 */
public class CommandUtil {
    /** The key the padlocks are set up with; the padlock answers it with the session key. */
    public static final String DEVICE_KEY = "KobooLck";

    private static final Random RANDOM = new Random();

    public static byte[] frame(int uid, byte key, int order, byte... data) {
        // 11 fixed bytes: start, random, 4 for the uid, key, order and length (9 header bytes),
        // plus 2 for the CRC.
        byte[] frame = new byte[11 + data.length];
        int random = RANDOM.nextInt(256);
        frame[0] = (byte) 0xFE;
        // The random byte goes out in the clear, offset by 0x32 (mod 256), so it can be recovered
        // by subtracting 0x32.
        frame[1] = (byte) (random + 0x32);
        for (int i = 0; i < 4; i++) {
            // Big-endian: uid 0x01020304 gives 01 02 03 04.
            frame[2 + i] = (byte) (uid >> (24 - 8 * i));
        }
        frame[6] = key;
        frame[7] = (byte) order;
        // The length fits one byte, so more than 255 data bytes would wrap.
        frame[8] = (byte) data.length;
        System.arraycopy(data, 0, frame, 9, data.length);
        // The start byte, the random byte and the CRC stay unmasked; only the low 8 bits of random
        // are used.
        for (int i = 2; i < frame.length - 2; i++) {
            frame[i] ^= random;
        }
        // The CRC covers the masked bytes, so it is checked before the mask is undone.
        int crc = CRCUtil.crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /** Asks for the session key (order 0x11). */
    public static byte[] getCRCKeyCommand() {
        // uid 0 and key 0, since no session key exists yet; the 8-byte key makes a 19-byte frame.
        return frame(0, (byte) 0, 0x11, DEVICE_KEY.getBytes());
    }

    /** Asks for the lock status and battery (order 0x31). */
    public static byte[] getStatus(byte key) {
        return frame(0, key, 0x31);
    }

    /** Acknowledges the padlock's report that it was closed (order 0x22). */
    public static byte[] getCRCLockCommand(byte key) {
        return frame(0, key, 0x22, (byte) 0);
    }

    /** Opens the padlock (order 0x21) for the user, with the time in seconds. */
    public static byte[] getCRCOpenCommand(int uid, byte key, long time) {
        // The low 32 bits of time, big-endian; 4 data bytes make a 15-byte frame.
        return frame(uid, key, 0x21, (byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time);
    }
}
