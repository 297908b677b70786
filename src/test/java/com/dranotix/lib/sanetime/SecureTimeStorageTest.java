/*
 * Runs SecureTimeStorage under Robolectric against the in-memory AndroidKeyStore provider. The
 * tests check that times round-trip through preferences in encrypted form and that the policy
 * picks the preferences file. They also check how reads treat an empty file, non-string entries,
 * undecryptable strings and a missing key store. Each test builds its storage from the context and
 * a policy after setUp has registered the provider and filled a two-entry map. Results are
 * compared through getStableTime().toDictionary().
 */
package com.dranotix.lib.sanetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecureTimeStorageTest {

    private Context context;
    private SharedPreferences libPreferences;
    private Map<String, Long> times;

    @Before
    public void setUp() {
        // Must run before any SecureTimeStorage is built, since the storage asks for a key store
        // of type AndroidKeyStore, which a plain host JVM does not have.
        Security.addProvider(new AndroidKeyStoreProvider());
        context = RuntimeEnvironment.getApplication();
        // Same file name that TimeStoragePolicy.LIB_PREFERENCES documents, so tests can read and
        // plant raw stored strings.
        libPreferences = context.getSharedPreferences("com.dranotix.lib.sanetime.preferences", Context.MODE_PRIVATE);
        times = new HashMap<>();
        times.put("start", TimeUtil.currentTime());
        // A negative value, so the round trip is checked for signed numbers too.
        times.put("offset", -42L);
    }

    @Test
    public void storedTimesComeBackEncryptedFromANewInstance() {
        new SecureTimeStorage(context, TimeStoragePolicy.LIB_PREFERENCES).setStableTime(new TimeFreeze(times));

        for (String name : times.keySet()) {
            String stored = libPreferences.getString(name, null);
            // The stored text must not hold the plain decimal form, e.g. "-42" for offset, which a
            // value written as plain text would fail.
            assertFalse(stored.contains(String.valueOf(times.get(name))));
        }
        // A fresh instance reads back, so the values don't depend on anything held by the writing
        // object.
        TimeFreeze read = new SecureTimeStorage(context, TimeStoragePolicy.LIB_PREFERENCES).getStableTime();
        assertEquals(times, read.toDictionary());
    }

    @Test
    public void defaultPolicyWritesToTheDefaultPreferences() {
        SecureTimeStorage storage = new SecureTimeStorage(context, TimeStoragePolicy.DEFAULT);
        storage.setStableTime(new TimeFreeze(times));

        // Every name lands in the default preferences and none in the library file.
        assertEquals(times.keySet(), PreferenceManager.getDefaultSharedPreferences(context).getAll().keySet());
        assertTrue(libPreferences.getAll().isEmpty());
        assertEquals(times, storage.getStableTime().toDictionary());
    }

    @Test
    public void nothingStoredOrNoStringValuesReadsAsNull() {
        SecureTimeStorage storage = new SecureTimeStorage(context, TimeStoragePolicy.LIB_PREFERENCES);
        assertNull(storage.getStableTime());

        // Only string entries count as stored times; a long and a boolean give the same null as an
        // empty file.
        libPreferences.edit().putLong("start", 5L).putBoolean("flag", true).apply();
        assertNull(storage.getStableTime());
    }

    @Test
    public void valueThatCannotBeDecryptedReadsAsMinusOne() {
        SecureTimeStorage storage = new SecureTimeStorage(context, TimeStoragePolicy.LIB_PREFERENCES);
        storage.setStableTime(new TimeFreeze(times));
        // 256 bytes, each 0x01, that Base64-decode cleanly but are not ciphertext from the stored
        // key, so decryption cannot succeed.
        byte[] garbage = new byte[256];
        Arrays.fill(garbage, (byte) 1);
        libPreferences.edit().putString("forged", Base64.encodeToString(garbage, Base64.DEFAULT))
                .putString("theme", "light").apply();

        Map<String, Long> expected = new HashMap<>(times);
        // Undecryptable entries are not dropped; they stay in the map with -1, next to the good
        // ones.
        expected.put("forged", -1L);
        expected.put("theme", -1L);
        assertEquals(expected, storage.getStableTime().toDictionary());
    }

    @Test
    public void withoutAKeyStoreNothingIsWrittenAndValuesReadAsMinusOne() {
        // The name given in the provider's constructor; setUp adds it back before the next test.
        Security.removeProvider("AndroidKeyStore");
        SecureTimeStorage storage = new SecureTimeStorage(context, TimeStoragePolicy.LIB_PREFERENCES);
        storage.setStableTime(new TimeFreeze(times));
        assertTrue(libPreferences.getAll().isEmpty());

        // With no key store, even a present string reads as -1, and the map still has its entry.
        libPreferences.edit().putString("start", "AAAA").apply();
        assertEquals(Collections.singletonMap("start", -1L), storage.getStableTime().toDictionary());
    }

    @Test
    public void purgeRemovesKeysAndValuesAndStopsWritesUntilANewInstance() throws Exception {
        SecureTimeStorage storage = new SecureTimeStorage(context, TimeStoragePolicy.LIB_PREFERENCES);
        storage.setStableTime(new TimeFreeze(times));

        storage.purgeStorage();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Purge deleted every alias in the provider's shared key map.
        assertFalse(keyStore.aliases().hasMoreElements());
        // Stored values went too, so the read is null, as for an empty file.
        assertNull(storage.getStableTime());

        storage.setStableTime(new TimeFreeze(times));
        // Same instance after purge: setStableTime writes nothing.
        assertTrue(libPreferences.getAll().isEmpty());

        // A new instance can write and read again.
        SecureTimeStorage renewed = new SecureTimeStorage(context, TimeStoragePolicy.LIB_PREFERENCES);
        renewed.setStableTime(new TimeFreeze(times));
        assertEquals(times, renewed.getStableTime().toDictionary());
    }
}
