/*
 * Keeps one P-256 ECDSA signing key in the Android Keystore and uses it to identify the device to
 * a server. The key store opens lazily, so the first call to publicKey or sign creates the key
 * pair if the alias is missing. Later calls reuse the stored key. sign adds time, nonce and
 * signature headers to a connection, so it must run before the request is sent.
 */
package ru.bralevia

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.HttpURLConnection
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

object DeviceIdentity {
    private const val alias = "bralevia.analysis.v1"

    /**
     * Loading with null opens the platform keystore without a password, and generating the pair
     * under the alias stores it there for all later runs.
     */
    private val keyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            if (!containsAlias(alias)) {
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                    initialize(
                        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .build(),
                    )
                    generateKeyPair()
                }
            }
        }
    }

    private fun encoded(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    fun publicKey(): String = encoded(keyStore.getCertificate(alias).publicKey.encoded)

    fun sign(conn: HttpURLConnection, body: ByteArray) {
        // The time is wall-clock milliseconds since the epoch, written as decimal text. With the
        // random nonce it makes each signed text unique.
        val time = System.currentTimeMillis().toString()
        val nonce = UUID.randomUUID().toString()
        // The signed text is host, method, path, time and nonce joined by newlines. The trailing
        // empty item adds a final newline before the body bytes. A verifier must rebuild exactly
        // this layout. The query string is not part of the path here.
        val heading = listOf(conn.url.host, conn.requestMethod, conn.url.path, time, nonce, "").joinToString("\n")
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keyStore.getKey(alias, null) as PrivateKey)
            update(heading.toByteArray())
            update(body)
        }
        conn.setRequestProperty("X-Bralevia-Time", time)
        conn.setRequestProperty("X-Bralevia-Nonce", nonce)
        conn.setRequestProperty("X-Bralevia-Signature", encoded(signature.sign()))
    }
}
