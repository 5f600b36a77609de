/*
 * Decrypts AES/ECB/PKCS5Padding ciphertext, using the key string's bytes in the platform default
 * charset as the key and decoding the plaintext with that charset.
 */
package com.norsatix.exgate.lib.api.crypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES128 {
  public static String decrypt(byte[] cipherText, String key) {
    byte[] keyData = key.getBytes();
    SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      byte[] plainText = cipher.doFinal(cipherText);
      return new String(plainText);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
