package app.welneno.bridge

import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.DisconnectCause
import app.welneno.nativekit.TelecomService
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Collections
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Bridge between the JS side and TelecomService.
 *
 *  - performAction(action, key)
 *      dispatches an action event and suspends until the matching
 *      request is completed.
 *  - checkAvailability(context, key, name, isIncoming, language, foreground)
 *      starts the service if needed and waits until it reports for the key.
 */
object TelecomBridge {

    var service: TelecomService? = null
    var eventHandler: ((Map<String, Any?>) -> Unit)? = null
    /** When true, events go straight to the handler; otherwise they are
     *  queued until flushQueue() is called. */
    var dispatchDirect = false

    private val pendingRequests = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val pendingKeys = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    // Keys whose call setup was cancelled; only the 128 most recent are kept.
    private val cancelledKeys: MutableSet<String> =
        Collections.synchronizedSet(LinkedHashSet())

    /** Resolves a pending action request. */
    fun completeRequest(requestId: String, accepted: Boolean) {
        pendingRequests[requestId]?.complete(accepted)
    }

    /** Fails call setups still waiting. An empty key cancels every pending
     *  key plus the service's current call; any other key cancels just that
     *  call. Cancelled keys are remembered so later checks for them fail. */
    fun cancelKey(key: String) {
        val keys = if (key.isEmpty())
            // Snapshot of the keys pending now plus the service's current call, if any.
            pendingKeys.keys.toList() + listOfNotNull(service?.callKey)
            else listOf(key)
        // Iteration via first() on a synchronizedSet needs the set's own lock, so adding and
        // trimming are done under it together.
        synchronized(cancelledKeys) {
            cancelledKeys.addAll(keys)
            // LinkedHashSet keeps insertion order, so first() is the oldest key. Trimming drops
            // the oldest keys until 128 remain. Re-adding a present key keeps its old position.
            while (cancelledKeys.size > 128)
                cancelledKeys.remove(cancelledKeys.first())
        }
        for (k in keys) {
            // Only keys still waiting are affected. A deferred already completed keeps its first
            // result.
            pendingKeys[k]?.complete(false)
        }
    }

    /** Whether the call with this key has been cancelled. */
    fun isCancelled(key: String): Boolean = key in cancelledKeys

    /** Dispatches an action request and waits for its result. */
    suspend fun performAction(action: String, key: String, timeoutMs: Long = 4500) {
        val requestId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<Boolean>()
        pendingRequests[requestId] = deferred
        try {
            dispatchEvent(mapOf("action" to action, "key" to key, "requestId" to requestId))
            // On timeout withTimeout throws rather than returning, so callers see an exception,
            // not a false result.
            val accepted = withTimeout(timeoutMs) { deferred.await() }
            if (!accepted) throw IllegalStateException("Call action unavailable")
        } finally {
            // Runs on rejection, timeout or cancellation. A late completeRequest then finds no
            // entry and does nothing.
            pendingRequests.remove(requestId)
        }
    }

    // Events held back while dispatchDirect is false.
    private val queuedEvents = ArrayDeque<Map<String, Any?>>()
    private const val MAX_QUEUED = 32

    /** Sends an event to the registered handler — directly when
     *  dispatchDirect is set, otherwise queued (at most MAX_QUEUED events,
     *  later ones are dropped). */
    fun dispatchEvent(event: Map<String, Any?>) {
        if (dispatchDirect) { eventHandler?.invoke(event); return }
        synchronized(queuedEvents) {
            // When the queue is full the new event is lost. A performAction whose event is dropped
            // ends in its timeout.
            if (queuedEvents.size < MAX_QUEUED) queuedEvents.addLast(event)
        }
    }

    /** Replays the queued events to the handler in arrival order. */
    fun flushQueue() {
        // Copy and clear under the lock, then invoke outside it. Events queued during replay wait
        // for the next flush.
        val replay = synchronized(queuedEvents) {
            val all = queuedEvents.toList()
            queuedEvents.clear()
            all
        }
        for (event in replay) eventHandler?.invoke(event)
    }

    /** Checks whether a native call can be set up for the key, starting
     *  TelecomService when needed. */
    suspend fun checkAvailability(
        context: Context,
        key: String,
        name: String,
        isIncoming: Boolean,
        language: String?,
        foreground: Boolean
    ): Boolean {
        // Cancelled calls are rejected before the service is started.
        if (isCancelled(key)) return false
        // Telecom needs API 26 and the system telecom feature.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            !context.packageManager.hasSystemFeature(
                android.content.pm.PackageManager.FEATURE_TELECOM
            )) return false
        val svc = service
        // A running service answers directly: true only when it is bound to this same key.
        if (svc != null) {
            return svc.callKey == key
        }

        val deferred = CompletableDeferred<Boolean>()
        // putIfAbsent lets only the first concurrent check for a key start the service. Later
        // checks for the same key share its deferred and its result.
        val existing = pendingKeys.putIfAbsent(key, deferred)
        if (existing != null) {
            // Joins the in-flight check for this key. No answer within 15 s counts as false.
            return withTimeoutOrNull(15000) { existing.await() } ?: false
        }

        try {
            val intent = Intent(context, TelecomService::class.java).apply {
                putExtra("key", key)
                putExtra("name", name)
                putExtra("incoming", isIncoming)
                putExtra("language", language)
                putExtra(
                    "foreground",
                    foreground
                )
            }
            ContextCompat.startForegroundService(context, intent)

            // Wait up to 15 s for the service to report for this key.
            val bound = withTimeoutOrNull(15_000) { deferred.await() } ?: false
            if (!bound) {
                // A service that has bound to the key by now is told to disconnect.
                service?.takeIf { it.callKey == key }
                    ?.disconnectCall(DisconnectCause.ERROR)
                return false
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        } finally {
            // Removed on every exit path, so a later check for this key starts the service again.
            // A cancelKey arriving after this point finds nothing pending and only records the
            // key.
            pendingKeys.remove(key)
        }
    }

    /** Completes the pending setup for the key. */
    fun completePending(key: String, ok: Boolean) {
        pendingKeys[key]?.complete(ok)
    }
}
