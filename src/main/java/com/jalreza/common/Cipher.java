/*
 * Encrypts a string with a caller-chosen javax.crypto transformation and returns the ciphertext as
 * Base64 text. The AES key is the SHA-256 digest of the secret, and the IV is the raw UTF-8 bytes
 * of the iv string; both the plaintext and the encoded result are passed to Log.d.
 */
package com.jalreza.common;

import java.security.MessageDigest;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化クラス
 */
public class Cipher {
    /**
     * AESで暗号化
     *
     * @param rawString 元文字列
     * @param secretKey シークレットキー
     * @param iv        Initialization vector
     * @param algorithm 暗号化アルゴリズム
     * @return String 暗号文字列
     * @throws Exception 例外
     */
    public static String encodeAES(String rawString, String secretKey, String iv, String algorithm)
        throws Exception {
        try {
            Log.d(rawString);
            // SHA-256 always yields 32 bytes, so any secret, short or long, becomes a 256-bit AES
            // key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            // A block mode such as AES/CBC requires exactly 16 IV bytes, e.g. a 16-character ASCII
            // string; any other length makes init throw.
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            byte[] source = rawString.getBytes("UTF-8");
            // algorithm is a full transformation string such as "AES/CBC/PKCS5Padding", not just
            // "AES".
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(algorithm);
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(source);
            String encodedString = Base64.encodeBytes(encrypted, 16);
            Log.d(encodedString);
            return encodedString;
        } catch (Exception e) {
            // The exception is rethrown unchanged, so callers see the original type.
            throw e;
        }
    }
}
