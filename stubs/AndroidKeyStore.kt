/*
 * Stand-in for the device's "AndroidKeyStore" provider, which Robolectric doesn't have: an
 * in-memory KeyStore and an EC KeyPairGenerator taking KeyGenParameterSpec, whose maths another
 * registered provider does. The host side installs it before the app starts.
 */
package ru.bralevia.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    companion object {
        val entries: MutableMap<String, KeyPair> = Collections.synchronizedMap(LinkedHashMap())

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { Cert(it.public) }
        /**
         * Every entry is dated to the epoch here, while the real AndroidKeyStore reports when the
         * key was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date(0) else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        /**
         * Storing does nothing in this stub, whereas the real AndroidKeyStore throws
         * UnsupportedOperationException; loading ignores any stream, which the real one refuses
         * unless it is null.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Only carries the public key, as KeyStore.getCertificate(alias).publicKey needs. */
    private class Cert(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "stand-in certificate of $key"
        override fun getPublicKey() = key
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var curve = "secp256r1"
        /**
         * A key size alone is accepted and ignored here; the real generator throws and requires a
         * KeyGenParameterSpec.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) {}
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            (spec.algorithmParameterSpec as? ECGenParameterSpec)?.let { curve = it.name }
        }
        override fun generateKeyPair(): KeyPair {
            val maths = Security.getProviders("KeyPairGenerator.EC").first { it.name != "AndroidKeyStore" }
            val pair = KeyPairGenerator.getInstance("EC", maths).apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()
            entries[checkNotNull(alias)] = pair
            return pair
        }
    }
}
