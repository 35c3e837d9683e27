package com.weldator.lockcore.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 of the lock's 16-byte frames with the key the lock sends on connection.
 */
public class AesUtils {
    /**
     * @param mode Cipher.ENCRYPT_MODE (1) or Cipher.DECRYPT_MODE (2)
     */
    public static byte[] crypt(byte[] data, int mode, byte[] key) {
        try {
            // With NoPadding the data must be a multiple of 16 bytes and the key 16, 24 or 32
            // bytes; otherwise the failure is rethrown as IllegalArgumentException.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
