/*
 * Persists a TimeFreeze as one SharedPreferences string per field, where each long value is
 * RSA-encrypted with a key pair kept in the Android keystore and then Base64-encoded. The
 * constructor picks the preferences set by policy and then makes sure the key pair exists, so both
 * are ready before any get or set. setStableTime flattens the snapshot with toDictionary and
 * encrypts each entry, and getStableTime decrypts every String preference back into a map and
 * rebuilds a TimeFreeze from it. Key and cipher failures are logged and become a skipped field on
 * write or -1 on read.
 */
package com.dranotix.lib.sanetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * This class provides an abstraction of the set of SharedPreferences for a specific purpose of
 * this timing library.
 */
@SuppressWarnings("WeakerAccess")
public final class SecureTimeStorage implements IStorage{

    private static final String TAG = "SecureTimeStorage";
    private static final String KEY_PREFERENCES = "com.dranotix.lib.sanetime.preferences";
    private static final String PRIVATE_KEY_ALIAS = "com.dranotix.lib.sanetime.jks.PrivateKey";
    private static final String CA = "CN=presence, O=ticketmaster";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String UTF_8 = "UTF-8";

    /**
     * Holds one Base64 ciphertext string per TimeFreeze field name and is chosen once in the
     * constructor.
     */
    private SharedPreferences userDefaults;
    /**
     * Stays null only if KeyStore.getInstance fails, and then encrypt, decrypt and purgeStorage
     * return early.
     */
    private KeyStore keyStore;

    public SecureTimeStorage(Context context, TimeStoragePolicy storagePolicy) {

        // DEFAULT shares the app-wide default preferences, so getStableTime also sees unrelated
        // entries there, while LIB_PREFERENCES uses a separate private file named by
        // KEY_PREFERENCES.
        switch (storagePolicy) {
            case DEFAULT:
                userDefaults = PreferenceManager.getDefaultSharedPreferences(context);
                break;
            case LIB_PREFERENCES:
                userDefaults = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
                break;
        }

        // The key pair is created on first construction only; later instances find the alias and
        // reuse the same key, so earlier ciphertexts stay readable.
        generateKeyPair(context);
    }

    private void generateKeyPair(Context context) {

        try {
            keyStore = KeyStore.getInstance(PROVIDER);
            // AndroidKeyStore is opened with load(null), since it takes no stream or password.
            keyStore.load(null);

            // Generation runs only when the alias is absent, which keeps values encrypted in
            // earlier runs decryptable.
            boolean created = keyStore.containsAlias(PRIVATE_KEY_ALIAS);
            if (!created) {

                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate is valid from now for one year.
                end.add(Calendar.YEAR, 1);

                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", PROVIDER);
                // KeyPairGeneratorSpec exists from API 18, so on older versions the generator is
                // not initialized with this spec.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(PRIVATE_KEY_ALIAS)
                        .setSubject(new X500Principal(CA))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                    kpg.initialize(spec);
                }

                // With the AndroidKeyStore provider, generating the pair also stores it in the
                // keystore, so the returned KeyPair is only logged and not kept.
                KeyPair kp = kpg.generateKeyPair();
                Log.d(TAG, "KeyPair generated: " + kp.getPrivate().toString() + " public: " + kp.getPublic().toString());

                listKeys();
            }
        }
        catch(CertificateException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | IOException ex) {
            // Setup failures are only logged, so the object is still built, and later encrypt and
            // decrypt calls return null or -1.
            Log.e(TAG, "Message: " + ex.getLocalizedMessage(), ex);
        }
    }

    private void listKeys() throws KeyStoreException {
        Enumeration<String> aliases = keyStore.aliases();
        while(aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Log.d(TAG, "Alias: " + alias);
        }
    }

    /**
     * Reads every preference and decrypts each String value into the field map. It returns null
     * when there are no preferences or none are Strings. A field that fails to decrypt is kept
     * with value -1 rather than dropped. Example: entries {a: ciphertext of 1700, flag: true} give
     * the map {a=1700}, because the Boolean is skipped.
     */
    @Override
    public TimeFreeze getStableTime() {

        TimeFreeze previousStableTime = null;

        Map<String, ?> dictionary = userDefaults.getAll();

        if (dictionary.size() > 0) {

            Map<String, Long> fields = new HashMap<>();

            for(Map.Entry<String, ?> entry : dictionary.entrySet()) {
                if (entry.getValue() instanceof String) {
                    long value = decrypt(String.valueOf(entry.getValue()));
                    fields.put(entry.getKey(), value);
                }
            }

            // The map can be empty even when preferences exist, for example when every entry is
            // non-String, and then null is returned.
            if (fields.size() > 0) {
                previousStableTime = new TimeFreeze(fields);
            }
        }

        return previousStableTime;
    }

    /**
     * Writes one preference per dictionary entry, under the same key that getStableTime later
     * hands to the TimeFreeze constructor. An entry whose encryption fails is skipped, so any
     * older value under that key stays in place.
     */
    @Override
    public void setStableTime(TimeFreeze timeFreeze) {

        Map<String, Long> map = timeFreeze.toDictionary();
        for(Map.Entry<String, Long> entry : map.entrySet()) {

            String valueToStore = encrypt(entry.getValue());

            if (valueToStore != null) {
                // Each field gets its own edit and apply, so the writes are queued asynchronously
                // one after another.
                userDefaults.edit().putString(entry.getKey(), valueToStore).apply();
            }
        }
    }

    /**
     * Deletes every alias the keystore lists, not only PRIVATE_KEY_ALIAS, and then clears all of
     * userDefaults, which under DEFAULT is the whole app's default preferences. After that,
     * encrypt and decrypt find no entry until a new SecureTimeStorage generates a key again.
     */
    @Override
    public void purgeStorage() {
        // Returning here also skips clearing the preferences.
        if (keyStore == null) return;

        try {
            Enumeration<String> aliases = keyStore.aliases();

            if (aliases == null) return;

            while (aliases.hasMoreElements()) {
                String cur = aliases.nextElement();
                keyStore.deleteEntry(cur);
            }
        }
        catch(KeyStoreException ex) {
            // A keystore error is logged, and the preferences are still cleared below.
            Log.e(TAG, "Message: " + ex.getLocalizedMessage(), ex);
        }

        this.userDefaults.edit().clear().apply();
    }


    /*
    *
    * RSA Encryption
    *
     */

    private byte[] encryptUsingKey(PublicKey pk, byte[] plainText) {

        // Encrypts the whole input in a single doFinal call with a fresh Cipher, so no state
        // carries over between calls. Any cipher error yields null.
        byte[] cipherText;
        try {

            // get an RSA cipher object
            final Cipher inCipher = Cipher.getInstance(TRANSFORMATION);
            inCipher.init(Cipher.ENCRYPT_MODE, pk);
            cipherText = inCipher.doFinal(plainText);
        }
        catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {
            Log.e(TAG, "Message: " + ex.getLocalizedMessage(), ex);
            return null;
        }

        return cipherText;
    }

    /**
     * Works like encryptUsingKey but uses the private key. It returns null on failure, which
     * decrypt turns into -1.
     */
    private byte[] decryptUsingKey(PrivateKey pk, byte[] cipherText) {

        byte[] plainText;
        try {

            // get an RSA cipher object
            final Cipher outCipher = Cipher.getInstance(TRANSFORMATION);
            outCipher.init(Cipher.DECRYPT_MODE, pk);
            plainText = outCipher.doFinal(cipherText);
        }
        catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {
            Log.e(TAG, "Message: " + ex.getLocalizedMessage(), ex);
            return null;
        }

        return plainText;
    }

    /**
     * Encrypt using the public key.
     *
     * @param longTime  time value
     * @return base64 string encoded as UTF-8
     */
    private String encrypt(long longTime) {

        //Create protection parameter
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection("KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

        // Without a keystore nothing can be encrypted, so setStableTime skips the field.
        if (keyStore == null) return null;

        try {

            // The entry under PRIVATE_KEY_ALIAS holds both keys, and only its certificate's public
            // key is used for encryption.
            KeyStore.Entry entry_rsa = keyStore.getEntry(PRIVATE_KEY_ALIAS, protParam);

            // A missing alias makes getEntry return null, which also fails this instanceof check.
            if (!(entry_rsa instanceof KeyStore.PrivateKeyEntry)) {
                return null;
            }

            // Get Certificate (includes public key)
            Certificate certificate = ((KeyStore.PrivateKeyEntry) entry_rsa).getCertificate();

            // Get PublicKey
            PublicKey publicKey = certificate.getPublicKey();

            // Example: 1700 becomes the text "1700", its UTF-8 bytes are encrypted, and the
            // ciphertext is Base64-encoded, while decrypt reverses these steps in the opposite
            // order.
            String plainText = Long.toString(longTime);
            byte[] bytes = plainText.getBytes(UTF_8);
            byte[] encryptedBytes = encryptUsingKey(publicKey, bytes);
            byte[] base64encryptedBytes = Base64.encode(encryptedBytes, Base64.DEFAULT);

            // Base64 output is ASCII, so decoding it with the platform charset gives the same
            // text.
            return new String(base64encryptedBytes);
        }
        catch(NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | UnsupportedEncodingException ex) {
            Log.e(TAG, "Message: " + ex.getLocalizedMessage(), ex);
            return null;
        }
    }

    /**
     * Decrypt using the private key.
     *
     * @param base64EncryptedString     time string as integer val, encoded as UTF-8 base64 encoded string
     * @return the long time or -1
     */
    private long decrypt(String base64EncryptedString) {

        //Create protection parameter
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection("KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

        // -1 is the result on every failure path, so a stored time of -1 cannot be told apart from
        // a failure.
        if (keyStore == null) return -1;

        try {

            KeyStore.Entry entry_rsa = keyStore.getEntry(PRIVATE_KEY_ALIAS, protParam);

            if (!(entry_rsa instanceof KeyStore.PrivateKeyEntry)) {
                return -1;
            }

            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry_rsa).getPrivateKey();

            byte[] bytes = base64EncryptedString.getBytes(UTF_8);
            // Base64.DEFAULT on decode accepts the line breaks that Base64.DEFAULT on encode
            // inserts.
            byte[] encryptedBytes = Base64.decode(bytes, Base64.DEFAULT);
            byte[] decryptedBytes = decryptUsingKey(privateKey, encryptedBytes);

            if (decryptedBytes == null) {
                return -1;
            }

            String decryptedText = new String(decryptedBytes);

            // Non-numeric plaintext throws NumberFormatException, which is an
            // IllegalArgumentException, so the catch below also turns it into -1.
            return Long.parseLong(decryptedText);
        }
        // IllegalArgumentException covers text that is not valid Base64, such as other String
        // preferences under the DEFAULT policy.
        catch(NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | UnsupportedEncodingException | IllegalArgumentException ex) {
            Log.e(TAG, "Message: " + ex.getLocalizedMessage(), ex);
            return -1;
        }
    }

}
