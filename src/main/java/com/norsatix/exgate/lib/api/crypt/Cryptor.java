/*
 * Encrypts and decrypts short strings with an RSA key pair kept in the Android key store under one
 * fixed alias. The pair is created on first use if the store has no entry for the alias. Encrypted
 * values travel as single-line Base64 text. Crypto failures are logged and returned as null rather
 * than thrown. get hands out one cached KeyStoreCryptor per Context instance.
 */
package com.norsatix.exgate.lib.api.crypt;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.norsatix.log.Log;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public abstract class Cryptor {
  private static final String LOG_TAG = "EXGATE_LIB";

  public abstract boolean available();

  public abstract String encrypt(String decryptedData);

  public abstract String decrypt(String encryptedData);

  /**
   * Caches one cryptor per Context instance and is filled lazily by get.
   */
  private static Map<Context, Cryptor> cryptors = new HashMap<>();

  public static class KeyStoreCryptor extends Cryptor {
    private static final String KEY_PROVIDER = "AndroidKeyStore";
    private static final String KEY_STORE_ALIAS = "exgate";
    private static final String KEY_STORE_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    private KeyStore keyStore;
    private Context context;

    public KeyStoreCryptor(Context context) {
      this.context = context;
      try {
        keyStore = KeyStore.getInstance(KEY_PROVIDER);
        // Loading with null sets up the Android key store without a stream or password, which must
        // happen before containsAlias or getKey. A failure here is rethrown unchecked, so get
        // throws rather than returning null.
        keyStore.load(null);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String encrypt(String plainText) {
      // Uses the platform default charset; decrypt's new String decodes with the same one.
      byte[] bytes = plainText.getBytes();
      try {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        PublicKey publicKey = getPublicKey();
        // A null key means key lookup or creation failed and was already logged, so the caller
        // gets null instead of an exception.
        if (publicKey == null) {
          return null;
        }
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypt = cipher.doFinal(bytes);
        // NO_WRAP gives a single line with no breaks, and decrypt decodes with the same flag.
        return Base64.encodeToString(encrypt, Base64.NO_WRAP);
      }
      catch (Exception e) {
        // Any cipher failure, such as input longer than one RSA PKCS1 block allows, ends here and
        // yields null.
        Log.e(LOG_TAG, e.getMessage(), e);
      }
      return null;
    }

    @Override
    public String decrypt(String encodedEncrypted) {
      try {
        // Malformed Base64 throws IllegalArgumentException, which the catch below turns into a
        // logged null.
        byte[] encrypt = Base64.decode(encodedEncrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        PrivateKey privateKey = getPrivateKey();
        if (privateKey == null) {
          return null;
        }
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] plainText = cipher.doFinal(encrypt);
        return new String(plainText);
      }
      catch (Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
      }
      return null;
    }

    private PublicKey getPublicKey() {
      try {
        // The entry exists after the first successful encrypt or decrypt, so later calls read the
        // stored certificate instead of generating.
        if (keyStore.containsAlias(KEY_STORE_ALIAS)) {
          return keyStore.getCertificate(KEY_STORE_ALIAS).getPublicKey();
        }
        else {
          return createKeyPair() != null ? createKeyPair().getPublic() : null;
        }
      }
      catch (Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
        return null;
      }
    }

    private PrivateKey getPrivateKey() {
      try {
        if (keyStore.containsAlias(KEY_STORE_ALIAS)) {
          // Entries in the Android key store have no password, so null is passed.
          return (PrivateKey) keyStore.getKey(KEY_STORE_ALIAS, null);
        }
        else {
          return createKeyPair() != null ? createKeyPair().getPrivate() : null;
        }
      }
      catch (Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
        return null;
      }
    }

    private KeyPair createKeyPair() {
      KeyPairGenerator keyPairGenerator;
      try {
        // Errors while obtaining or initializing the generator are logged and yield null.
        // generateKeyPair runs outside this try, so its exceptions reach the caller's catch.
        keyPairGenerator = KeyPairGenerator.getInstance(KEY_STORE_ALGORITHM, KEY_PROVIDER);
        keyPairGenerator.initialize(createKeyPairGeneratorSpec());
      }
      catch (Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
        return null;
      }
      return keyPairGenerator.generateKeyPair();
    }

    private KeyPairGeneratorSpec createKeyPairGeneratorSpec() {
      Calendar startDate = Calendar.getInstance();
      Calendar endDate = Calendar.getInstance();
      // Certificate validity runs from now to 100 years ahead.
      endDate.add(Calendar.YEAR, 100);
      return new KeyPairGeneratorSpec
          .Builder(context)
          .setAlias(KEY_STORE_ALIAS)
          .setSubject(new X500Principal(String.format("CN=%s", KEY_STORE_ALIAS)))
          .setSerialNumber(BigInteger.valueOf(1000000L))
          .setStartDate(startDate.getTime())
          .setEndDate(endDate.getTime())
          .build();
    }

    @Override
    public boolean available() {
      // Reports true without checking the key store's state.
      return true;
    }
  }

  public static Cryptor get(Context context) {
    Cryptor cryptor = cryptors.get(context);
    if (cryptor == null) {
      // The first call for a Context opens the key store. Later calls with the same Context reuse
      // that cryptor.
      cryptor = new KeyStoreCryptor(context);
      cryptors.put(context, cryptor);
    }

    return cryptor;
  }
}
