/*
 * Builds fixed 16-byte command packets. The first switch picks the packet length from the command
 * code, and the second writes the command's arguments from index 3. A one-byte checksum then goes
 * at index packetLen - 1. The header bytes are the length, a fixed address of 1 and the command
 * code, and bytes past the checksum stay zero. Number arguments are stored either as single bytes
 * or as four-byte big-endian values made through HexUtils.hexToBytes.
 */
package com.weldator.lockcore.utils;

public class CommandPacket {
     /**
     * 封装命令包
     * @param command 命令字
     * @param first 第一个参数
     * @param second 第二个参数（部分命令使用）
     * @return 16字节命令包
     */
     public static byte[] build(byte command, Object first, Object second) {
        //选择命令包长度
        byte packetLen = 0;
        // A command not listed here keeps packetLen 0, so the later checksum write at index -1
        // throws ArrayIndexOutOfBoundsException.
        switch (command) {
            case 5:
            case 7:
            case 8:
            case 13:
            case 14:
            case 16:
            case 20:
            case 23:
            case 26:
            case 29:
            case 48:
                // These commands carry no argument, so the checksum sits at index 3; e.g. command
                // 5 gives bytes 4, 1, 5 and checksum 10.
                packetLen = 4;
                break;
            case 2:
            case 3:
            case 4:
            case 6:
                packetLen = 8;
                break;
            case 0:
            case 1: {
                packetLen = 12;
                break;
            }
            case 33: {
                packetLen = 16;
                break;
            }
            case 11:
            case 27: {
                // The length is 4 plus the text's byte count in the platform charset; text longer
                // than 12 bytes makes the writes run past the 16-byte array.
                byte[] msg = String.valueOf(first).getBytes();
                packetLen = (byte) (4 + msg.length);
                break;
            }
            case 18:
            case 19:
                packetLen = 6;
                break;
            case 12:
            case 22:
            case 24:
            case 25:
            case 28:
            case 30:
                packetLen = 5;
                break;
            case 21:
                packetLen = 9;
                break;
            default:
                break;
        }

        byte addr = (byte) 0x01;
        byte packet[] = new byte[16];
        packet[0] = packetLen;
        packet[1] = addr;
        packet[2] = command;
        switch (command) {
            case 0:
            case 1: {
                // first is read as a decimal int, turned into hex and left-padded to 8 digits,
                // giving 4 big-endian bytes; e.g. 300 becomes 0000012c and is stored as 00 00 01
                // 2C at indices 3 to 6, with second following at 7 to 10.
                String addS = Integer.toHexString(Integer.parseInt(String.valueOf(first)));
                while (addS.length() < 8) {
                    addS = "0" + addS;
                }
                byte addBytes[] = HexUtils.hexToBytes(addS);
                String add2S = Integer.toHexString(Integer.parseInt(String.valueOf(second)));
                while (add2S.length() < 8) {
                    add2S = "0" + add2S;
                }
                byte add2Bytes[] = HexUtils.hexToBytes(add2S);
                for (int i = 0; i < addBytes.length; i++) {
                    packet[3 + i] = addBytes[i];
                }
                for (int i = 0; i < add2Bytes.length; i++) {
                    packet[i + addBytes.length + 3] = add2Bytes[i];
                }
                break;
            }

            case 2:
            case 3:
            case 4:
            case 6:
            {
                String addS = Integer.toHexString(Integer.parseInt(String.valueOf(first)));
                while (addS.length() < 8) {
                    addS = "0" + addS;
                }
                byte addBytes[] = HexUtils.hexToBytes(addS);
                for (int i = 0; i < addBytes.length; i++) {
                    packet[3 + i] = addBytes[i];
                }
                break;
            }
            case 12:
            case 22:
            case 24:
            case 25:
            case 28:
            case 30: {
                // first must be an Integer or the cast throws ClassCastException; only its low 8
                // bits are kept.
                packet[3] = (byte) ((Integer) first & 0xFF);
                break;
            }
            case 18:
            case 19: {
                packet[3] = (byte) ((Integer) first & 0xFF);
                packet[4] = (byte) ((Integer) second & 0xFF);
                break;
            }
            case 21: {
                // One byte goes at index 3, then second as a 4-byte big-endian value at indices 4
                // to 7, leaving the checksum at 8.
                packet[3] = (byte) ((Integer) first & 0xFF);
                String addS = Integer.toHexString(Integer.parseInt(String.valueOf(second)));
                while (addS.length() < 8) {
                    addS = "0" + addS;
                }
                byte addBytes[] = HexUtils.hexToBytes(addS);
                for (int i = 0; i < addBytes.length; i++) {
                    packet[4 + i] = addBytes[i];
                }
                break;
            }
            case 33: {
                SdkLog.log("password: ******");
                // Each password character must be a decimal digit and is stored as its value, not
                // its character code; e.g. 1234 gives bytes 1, 2, 3, 4 from index 3.
                char[] password = String.valueOf(first).toCharArray();
                for (int i = 0; i < password.length; i++) {
                    packet[3 + i] = (byte) (Integer.parseInt(String.valueOf(password[i])) & 0xFF);
                }
                break;
            }
            case 11:
            case 27: {
                byte addBytes[] = String.valueOf(first).getBytes();
                for (int i = 0; i < addBytes.length; i++) {
                    packet[3 + i] = addBytes[i];
                }
                break;
            }
        }
        //校验和写入包长度所指的最后一个字节
        int sum = 0;
        // Sums indices 0 to 14 as signed bytes; masking to the low 8 bits gives the same value as
        // an unsigned sum modulo 256.
        for (int i = 0; i < (packet.length - 1); i++) {
            sum += packet[i];
        }
        packet[packetLen - 1] = (byte) (sum & 0xff);
        return packet;
    }
}
