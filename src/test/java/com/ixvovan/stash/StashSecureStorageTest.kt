/*
 * Checks that StashSecureStorage.seal and open round-trip bytes under an alias and AAD, and the
 * status each case gives: 0 on success, 1 for an alias without a key, 3 when blob or AAD don't
 * match.
 */
package com.ixvovan.stash

import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StashSecureStorageTest {

    private val aad = "user-42".toByteArray()

    @Before
    fun installDeviceKeystore() {
        // The AndroidKeyStore provider must be registered before any seal; the check keeps it from
        // being added twice.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }

    @Test
    fun sealThenOpenGivesTheBytesBack() {
        val text = "ten bytes!".toByteArray()
        val sealed = StashSecureStorage.seal("notes", text, aad, true)
        assertEquals(0, sealed.status)
        // The test expects 28 bytes beyond the 10 of "ten bytes!", 38 in all.
        assertEquals(12 + 10 + 16, sealed.data!!.size)
        val opened = StashSecureStorage.open("notes", sealed.data!!, aad)
        assertEquals(0, opened.status)
        assertArrayEquals(text, opened.data)
    }

    @Test
    fun wrongAadTamperedOrShortBlobGivesStatus3() {
        val blob = StashSecureStorage.seal("notes", "secret".toByteArray(), aad, true).data!!
        assertEquals(3, StashSecureStorage.open("notes", blob, "other".toByteArray()).status)
        val tampered = blob.copyOf().also { it[20] = (it[20].toInt() xor 1).toByte() }
        assertEquals(3, StashSecureStorage.open("notes", tampered, aad).status)
        // 27 bytes is one short of that 28-byte overhead, so not even an empty text fits.
        assertEquals(3, StashSecureStorage.open("notes", ByteArray(27), aad).status)
    }

    @Test
    fun unknownAliasGivesStatus1() {
        assertEquals(1, StashSecureStorage.seal("missing", "x".toByteArray(), aad, false).status)
        // The 40-byte blob is longer than that overhead, yet the missing key still gives 1.
        assertEquals(1, StashSecureStorage.open("missing", ByteArray(40), aad).status)
    }
}
