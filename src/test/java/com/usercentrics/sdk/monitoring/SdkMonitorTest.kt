package com.usercentrics.sdk.monitoring

import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sentry.SentryIngest

@RunWith(RobolectricTestRunner::class)
class SdkMonitorTest {

    /**
     * Port 0 lets the OS pick a free port, which the DSN reads back; project 42 makes the ingest
     * path /api/42/envelope/.
     */
    private val ingest = SentryIngest(0)
    private val dsn = "http://key@127.0.0.1:${ingest.port()}/42"

    @After
    fun stop() {
        // Closing after each test matters because a later initialize is otherwise ignored, as
        // firstInitializeWinsUntilClose shows.
        SdkMonitor.close()
        ingest.stop()
    }

    @Test
    fun eventCarriesExceptionSanitizedTagsAndBreadcrumb() {
        SdkMonitor.initialize(dsn, "app@1.0", "test", 1.0)
        // The newline becomes a space and the address "[email]", giving "checkout for [email]".
        SdkMonitor.setTag("screen", "checkout\nfor ann@example.com")
        SdkMonitor.addBreadcrumb("signed in as ann@example.com", "auth")
        SdkMonitor.captureException(
            IllegalStateException("payment failed"),
            mapOf("step" to "pay", "userEmail" to "ann@example.com", "bad key" to "dropped"),
        )
        SdkMonitor.close()

        // poll gives null after 10 seconds without an envelope, which assertNotNull then reports.
        val envelope = ingest.envelopes.poll(10, TimeUnit.SECONDS)
        assertNotNull(envelope)
        for (part in listOf(
            "payment failed", "IllegalStateException", "\"screen\":\"checkout for [email]\"",
            "\"step\":\"pay\"", "\"userEmail\":\"[Filtered]\"", "signed in as [email]",
        )) {
            assertTrue(part, envelope!!.contains(part))
        }
        // Neither the raw address, the dropped key, a user object nor a server name may reach the
        // payload.
        for (part in listOf("ann@example.com", "bad key", "\"user\"", "server_name")) {
            assertFalse(part, envelope!!.contains(part))
        }
    }

    @Test
    fun blankDsnLeavesMonitoringOff() {
        SdkMonitor.initialize(" ", "app@1.0", "test", 1.0)
        assertFalse(SdkMonitor.isInitializedForTesting())
    }

    @Test
    fun firstInitializeWinsUntilClose() {
        SdkMonitor.initialize(dsn, "app@1.0", "test", 0.5)
        SdkMonitor.initialize(dsn, "app@1.0", "test", 0.25)
        assertEquals(0.5, SdkMonitor.sampleRateForTesting()!!, 0.0)
        SdkMonitor.close()
        assertFalse(SdkMonitor.isInitializedForTesting())
        SdkMonitor.initialize(dsn, "app@1.0", "test", 0.25)
        assertEquals(0.25, SdkMonitor.sampleRateForTesting()!!, 0.0)
    }

    @Test
    fun sanitizerRules() {
        // 33 characters, one more than TAG_KEY allows.
        val longKey = "k".repeat(33)
        assertEquals(
            linkedMapOf("b.c:d-e_1" to "x", "a" to "y"),
            MonitoringPayloadSanitizer.sanitizeTags(
                linkedMapOf("b.c:d-e_1" to "x", "" to "z", longKey to "z", "a b" to "z", "a" to "y"),
            ),
        )
        assertEquals("[Filtered]", MonitoringPayloadSanitizer.sanitizeTag("API_Token", "abc"))
        assertEquals("[Filtered]", MonitoringPayloadSanitizer.sanitizeTag("db_password", "abc"))
        assertEquals("to [email] and [email]", MonitoringPayloadSanitizer.sanitizeTag("note", "to a.b@c.io and x+y@d.org"))
        // "\r\n" counts as one break, so it yields one space.
        assertEquals("one two three", MonitoringPayloadSanitizer.sanitizeTag("note", "one\r\ntwo\nthree"))
        assertEquals("v".repeat(200), MonitoringPayloadSanitizer.sanitizeTag("note", "v".repeat(250)))
        assertEquals("mail [email] now", MonitoringPayloadSanitizer.sanitizeBreadcrumbMessage("mail x@y.com now"))
    }
}
