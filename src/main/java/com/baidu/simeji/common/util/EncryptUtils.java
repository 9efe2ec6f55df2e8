package com.baidu.simeji.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    /** The project's AES-128 key, shared with the statistics server. */
    private static final byte[] AES_KEY = "PrincessUuKey16b".getBytes(StandardCharsets.US_ASCII);

    /**
     * AES/CBC/PKCS5Padding of the UTF-8 text; the result is the 16-byte random IV followed by the
     * cipher text. Null when encryption fails.
     */
    public static byte[] encryptAes(String text) {
        // A fresh random IV per call, so the same text encrypts differently each time.
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // PKCS5 pads to a multiple of 16: 20 bytes of text give 32 cipher bytes, 48 in all.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
