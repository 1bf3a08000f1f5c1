// STAND-IN: the Android keystore, which Robolectric lacks; see README.
// A JCA provider named "AndroidKeyStore" with an in-memory KeyStore and an EC KeyPairGenerator
// that takes KeyGenParameterSpec, so that DrkManager's key code runs unchanged.
package com.miviza.stubs

import android.security.keystore.KeyGenParameterSpec
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    /** Holds only the public key: what getCertificate(alias).publicKey needs. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking, whereas a real certificate's verify throws when the
         * certificate was not signed by the given key.
         */
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "certificate of ${key.algorithm} key"
        override fun getPublicKey() = key
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) = entries[alias]
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.privateKey
        override fun engineGetCertificate(alias: String) = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String) = entries[alias]?.certificateChain
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys)
        override fun engineSize() = entries.size
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: java.security.Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the keys stay in memory")
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("give a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val provider = Security.getProviders("KeyPairGenerator.EC").first { it.name != "AndroidKeyStore" }
            val generator = KeyPairGenerator.getInstance("EC", provider)
            // Only the spec's curve parameters and alias are used here; purposes, digests and
            // user-authentication settings are ignored. The Android keystore, by contrast, refuses
            // any use the spec does not allow.
            generator.initialize(spec.algorithmParameterSpec)
            // The private key is an ordinary software key whose encoded bytes can be read, unlike
            // an Android keystore key, whose getEncoded gives null.
            val pair = generator.generateKeyPair()
            entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(KeyCertificate(pair.public)))
            return pair
        }
    }

    companion object {
        private val entries = ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>()

        /** Adds the provider once and forgets every key made before. */
        fun register() {
            entries.clear()
            if (Security.getProvider("AndroidKeyStore") == null) {
                Security.addProvider(AndroidKeyStoreStub())
            }
        }
    }
}
