/*
 * Stand-in for the device's AndroidKeyStore, which a host running Robolectric does not have. It is
 * a java.security.Provider named "AndroidKeyStore" with only what SecureTimeStorage calls: a
 * KeyStore of that type and an RSA KeyPairGenerator. Keys live in memory for the life of the
 * process, shared by every KeyStore instance. Tests register it with Security.addProvider; on a
 * device the platform's AndroidKeyStore is used.
 */
package androidkeystore;

import android.security.KeyPairGeneratorSpec;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            // Gives null even for an alias that holds a key, while a real AndroidKeyStore returns
            // the first certificate of that entry's chain.
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null here, while the real AndroidKeyStore reports when the entry was made.
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing keys is refused here, while the real AndroidKeyStore accepts imported key
            // entries.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {

        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        /** Makes a real RSA pair and a self-signed certificate from the spec, kept under its alias. */
        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Key size is fixed at 2048 and the spec's key size is ignored, unlike the real
                // generator, which uses it.
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(spec.getSubjectDN(), spec.getSerialNumber(),
                                spec.getStartDate(), spec.getEndDate(), spec.getSubjectDN(), pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                ENTRIES.put(spec.getKeystoreAlias(),
                        new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}));
                return pair;
            } catch (GeneralSecurityException | OperatorCreationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
