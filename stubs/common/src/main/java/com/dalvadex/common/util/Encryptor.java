// Stand-in for the maker's library com.dalvadex.common: reversible encryption of passwords (AES
// with this stand-in's own fixed key, Base64 text). The client sends passwords encrypted and keeps
// remembered ones encrypted on disk; the backend stand-in decrypts them to check them.
package com.dalvadex.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    private static final SecretKeySpec KEY =
            new SecretKeySpec("dalvadex-stub-16".getBytes(StandardCharsets.US_ASCII), "AES");

    public static String encrypt(String text) {
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Throws IllegalArgumentException when the text is not one that encrypt gave.
     */
    public static String decrypt(String text) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(mode, KEY);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), e);
        }
    }
}
