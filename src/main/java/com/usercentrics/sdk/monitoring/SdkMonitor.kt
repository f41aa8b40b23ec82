/*
 * Keeps one Sentry scopes object, built once by initialize and published under a lock, that the
 * capture, breadcrumb and tag calls read before passing sanitized data to Sentry. Each of those
 * calls copies the reference inside the lock and talks to Sentry outside it, so a slow Sentry call
 * never blocks the others. Any Sentry failure, including LinkageError, is logged under the
 * internal tag and the call becomes a no-op. Close clears the reference, which lets a later
 * initialize build a new one.
 */
package com.usercentrics.sdk.monitoring

import android.util.Log
import io.sentry.Breadcrumb
import io.sentry.IScopes
import io.sentry.Scope
import io.sentry.Scopes
import io.sentry.SentryClient
import io.sentry.SentryEvent
import io.sentry.SentryOptions

/**
 * Best-effort Sentry monitoring.
 *
 * Every public API catches [Exception] and [LinkageError] so that any Sentry failure
 * degrades the call to a no-op.
 */
public object SdkMonitor {

    private const val INTERNAL_TAG = "UsercentricsSdkMonitor"
    private val lock = Any()
    /**
     * Null means uninitialized, closed or failed to initialize; every read and write goes through
     * lock.
     */
    private var scopes: IScopes? = null

    private fun monitorLog(message: String, cause: Throwable? = null) {
        Log.w(INTERNAL_TAG, message, cause)
    }

    fun initialize(
        dsn: String,
        release: String,
        environment: String,
        sampleRate: Double,
    ) {
        synchronized(lock) {
            // A repeat call keeps the existing scopes and ignores its new arguments until close
            // runs; a blank DSN leaves monitoring off.
            if (this.scopes != null) return
            if (dsn.isBlank()) return

            try {
                val options = SentryOptions().apply {
                    this.dsn = dsn
                    this.release = release
                    this.environment = environment
                    this.sampleRate = sampleRate
                    isDebug = false
                    isSendDefaultPii = false
                    // Each outbound event loses its user, request and server name before sending;
                    // the same event is returned so it is still sent.
                    beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
                        scrubOutboundEvent(event)
                        event
                    }
                }
                val client = SentryClient(options)
                val scopes = Scopes(
                    Scope(options),
                    Scope(options),
                    Scope(options),
                    "usercentrics-sdk-monitor",
                )
                // The client is bound before the field is set, so other threads never see scopes
                // without a client.
                scopes.bindClient(client)
                this.scopes = scopes
            } catch (e: LinkageError) {
                this.scopes = null
                monitorLog("initialize degraded to no-op", e)
            } catch (e: Exception) {
                this.scopes = null
                monitorLog("initialize degraded to no-op", e)
            }
        }
    }

    private fun scrubOutboundEvent(event: SentryEvent) {
        event.user = null
        event.request = null
        event.serverName = null
    }

    fun captureException(throwable: Throwable, context: Map<String, String>) {
        val scopes: IScopes?
        synchronized(lock) {
            scopes = this.scopes
        }
        if (scopes == null) return

        val safeContext = MonitoringPayloadSanitizer.sanitizeTags(context)
        try {
            // With no tags left after sanitizing, the plain overload is used; otherwise tags are
            // set through the callback scope for this capture.
            if (safeContext.isEmpty()) {
                scopes.captureException(throwable)
                return
            }
            scopes.captureException(throwable) { scope ->
                for ((key, value) in safeContext) {
                    scope.setTag(key, value)
                }
            }
        } catch (e: LinkageError) {
            monitorLog("captureException degraded to no-op", e)
        } catch (e: Exception) {
            monitorLog("captureException degraded to no-op", e)
        }
    }

    fun addBreadcrumb(message: String, category: String) {
        val scopes: IScopes?
        synchronized(lock) {
            scopes = this.scopes
        }
        if (scopes == null) return
        val breadcrumb = Breadcrumb().apply {
            this.message = MonitoringPayloadSanitizer.sanitizeBreadcrumbMessage(message)
            this.category = category
        }
        try {
            scopes.addBreadcrumb(breadcrumb)
        } catch (e: LinkageError) {
            monitorLog("addBreadcrumb degraded to no-op", e)
        } catch (e: Exception) {
            monitorLog("addBreadcrumb degraded to no-op", e)
        }
    }

    fun setTag(key: String, value: String) {
        val scopes: IScopes?
        synchronized(lock) {
            scopes = this.scopes
        }
        if (scopes == null) return
        // Only the value is sanitized, using the key; the key is sent unchanged and the tag stays
        // on the shared scope for later events.
        val safeValue = MonitoringPayloadSanitizer.sanitizeTag(key, value)
        try {
            scopes.configureScope { it.setTag(key, safeValue) }
        } catch (e: LinkageError) {
            monitorLog("setTag degraded to no-op", e)
        } catch (e: Exception) {
            monitorLog("setTag degraded to no-op", e)
        }
    }

    /** Closes the current scopes, if any, and returns to the uninitialized state. */
    fun close() {
        synchronized(lock) {
            try {
                scopes?.close()
            } catch (e: LinkageError) {
                monitorLog("close degraded to no-op", e)
            } catch (e: Exception) {
                monitorLog("close degraded to no-op", e)
            } finally {
                // Runs even when close throws, so a failed close still returns to the
                // uninitialized state.
                scopes = null
            }
        }
    }

    // ---- Internal test hooks --------------------------------------------

    internal fun sampleRateForTesting(): Double? = synchronized(lock) {
        @Suppress("DEPRECATION")
        scopes?.options?.sampleRate
    }

    internal fun setScopesForTesting(testScopes: IScopes?) {
        synchronized(lock) { scopes = testScopes }
    }

    fun isInitializedForTesting(): Boolean = synchronized(lock) { scopes != null }
}
