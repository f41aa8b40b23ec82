package com.ixvovan.stash

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-256-GCM at-rest storage backed by AndroidKeyStore.
 *
 * Status contract:
 *  - 0 = success
 *  - 1 = key unavailable (create=false, key missing)
 *  - 2 = Keystore failure (key lookup/generation error, invalid key)
 *  - 3 = blob too short for nonce + tag, or authentication tag mismatch
 *  - 5 = other (IV invariant broken etc.)
 */
object StashSecureStorage {

    /**
     * status follows the contract above; data is non-null only when status is 0, and every failure
     * path returns null.
     */
    class Result(@JvmField val status: Int, @JvmField val data: ByteArray?)

    /**
     * Synchronized so the containsAlias check and the key generation run as one step; otherwise
     * two callers could both find the alias missing and each generate a key.
     */
    @Synchronized
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    private fun key(alias: String, create: Boolean): SecretKey? {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (ks.containsAlias(alias)) {
            val key = ks.getKey(alias, null)
            if (key is SecretKey) return key
            // The alias exists but holds something other than a SecretKey; seal and open catch
            // this and report status 2.
            throw IllegalStateException("Key unavailable")
        }
        if (!create) return null
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .build()
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        kg.init(spec)
        return kg.generateKey()
    }

    @JvmStatic
    fun seal(alias: String, plaintext: ByteArray, aad: ByteArray, create: Boolean): Result {
        val secretKey = try {
            key(alias, create)
        } catch (e: Exception) {
            return Result(2, null)
        }
        if (secretKey == null) return Result(1, null)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            cipher.updateAAD(aad)
            val ct = cipher.doFinal(plaintext)
            val iv = cipher.iv
            // open always reads a fixed 12-byte prefix as the IV, so a blob with any other IV
            // length could never be opened.
            if (iv.size != 12) return Result(5, null)
            // Blob layout is IV then ciphertext with the tag appended. For example, a 10-byte
            // plaintext gives 12 + 10 + 16 = 38 bytes.
            Result(0, iv + ct)
        } catch (e: InvalidKeyException) {
            Result(2, null)
        } catch (e: Exception) {
            Result(5, null)
        }
    }

    /**
     * Decrypts a `[12-byte IV][ciphertext || 16-byte tag]` blob.
     *
     * Returns:
     *  - `0` with [Result.data]: success.
     *  - `1`: key not present.
     *  - `2`: Keystore failure or invalid key.
     *  - `3`: blob shorter than the 28-byte minimum, or authentication failure
     *    (tampered ciphertext, wrong AAD).
     *  - `5`: any other failure.
     */
    @JvmStatic
    fun open(alias: String, combined: ByteArray, aad: ByteArray): Result {
        val secretKey = try {
            // open never creates a key, so a missing alias always yields status 1.
            key(alias, false)
        } catch (e: Exception) {
            return Result(2, null)
        }
        if (secretKey == null) return Result(1, null)
        // Minimum GCM sealed box: 12-byte nonce + 16-byte tag = 28 bytes.
        if (combined.size < 28) return Result(3, null)
        return try {
            val iv = combined.copyOfRange(0, 12)
            val ct = combined.copyOfRange(12, combined.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag length of 128 bits must match the 16-byte tag that seal appends.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
            // The AAD must be byte-identical to the one passed to seal; otherwise doFinal throws
            // AEADBadTagException and the result is status 3.
            cipher.updateAAD(aad)
            Result(0, cipher.doFinal(ct))
        } catch (e: AEADBadTagException) {
            // Authentication tag mismatch: tampered ciphertext or wrong AAD — map to status 3.
            Result(3, null)
        } catch (e: InvalidKeyException) {
            Result(2, null)
        } catch (e: Exception) {
            Result(5, null)
        }
    }
}
