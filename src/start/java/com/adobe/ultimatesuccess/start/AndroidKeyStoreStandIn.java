/*
 * Stands in for Android's keystore (the "AndroidKeyStore" JCA provider), which Robolectric lacks
 * and EncryptedSharedPreferences needs: AES keys generated with a KeyGenParameterSpec are kept in
 * memory under their alias. It is the host's part, so it is registered for every Robolectric
 * environment (the tests and the start) as a Robolectric plugin, listed in
 * src/test/resources/META-INF/services; each environment starts with an empty keystore.
 */
package com.adobe.ultimatesuccess.start;

import android.security.keystore.KeyGenParameterSpec;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Robolectric calls onSetupApplicationState as it prepares each environment's application, so the
 * provider is in place before app code asks for the keystore.
 */
public final class AndroidKeyStoreStandIn implements TestEnvironmentLifecyclePlugin {
    private static final String NAME = "AndroidKeyStore";
    /**
     * Static and shared because the JCA creates a new Store or AesKeyGenerator for each
     * getInstance call, and all of them must see the same keys. Because it is a ConcurrentHashMap,
     * a null alias or key throws NullPointerException.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    @Override
    public void onSetupApplicationState() {
        // The map is cleared before the provider is re-registered, so keys never carry over from
        // an earlier environment.
        KEYS.clear();
        // Security.addProvider does nothing when a provider of that name is already installed, so
        // the old instance is removed first. addProvider appends the new one at the end of the
        // preference list.
        Security.removeProvider(NAME);
        Security.addProvider(new KeyStoreProvider());
    }

    public static final class KeyStoreProvider extends Provider {
        public KeyStoreProvider() {
            super(NAME, "1.0", "In-memory stand-in for Android's keystore");
            // The JCA instantiates these class names by reflection, which is why both classes are
            // public with public no-argument constructors.
            put("KeyStore." + NAME, Store.class.getName());
            put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        }
    }

    /**
     * Only init with a KeyGenParameterSpec is accepted, so KeyGenerator.init(int) or init() throw.
     * Calling generateKey before init fails on the null spec.
     */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidParameterException("A KeyGenParameterSpec is needed");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // No provider is named here, and this provider sits last in the list, so an
                // earlier provider's AES generator is returned rather than this class.
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // KeyGenParameterSpec reports -1 when no size was set, which gives 256. For
                // example, setKeySize(128) gives a 128-bit key.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                // The key is stored before it is returned, so a later KeyStore.getKey(alias) finds
                // it. Generating again under the same alias replaces the earlier key.
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (NoSuchAlgorithmException e) {
                // engineGenerateKey can't throw a checked exception, so this is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored. An unknown alias gives null.
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Only secret keys are kept, so there are never certificates.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The date is the time of this call, not when the key was stored.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The password and chain are ignored, and an existing entry under the alias is
            // overwritten.
            KEYS.put(alias, key);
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
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // This enumerates the live key set. ConcurrentHashMap iteration is weakly consistent,
            // so changes during enumeration don't throw.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored entry is a key entry.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * KeyStore refuses use until load has been called. A no-op lets load(null) succeed while
         * the contents stay only in KEYS.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
