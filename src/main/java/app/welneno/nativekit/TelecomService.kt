/*
 * Runs a single audio call as a foreground service and registers it with the system telecom stack
 * through the androidx CallsManager. onStartCommand reads the call key, name, direction and
 * language from the intent and shows the call notification. It then adds the call in a coroutine
 * whose callbacks forward answer, disconnect, hold and resume to TelecomBridge, while setupCall
 * keeps the call scope and streams route and mute changes. activateCall and disconnectCall share
 * one mutex and set the answered and disconnecting flags that the notification and the ring
 * timeout read; only the first key started is handled.
 */
package app.welneno.nativekit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.telecom.DisconnectCause
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import app.welneno.bridge.TelecomBridge
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TelecomService : Service() {
    /**
     * SupervisorJob keeps a failure in the registration job from cancelling the ring timeout job,
     * and the reverse; onDestroy cancels both.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes activateCall and disconnectCall so an answer and a disconnect cannot interleave;
     * switchRoute does not take it.
     */
    private val mutex = Mutex()
    /**
     * Empty until onStartCommand accepts a call; once set, later starts are treated as duplicates.
     */
    var callKey = ""
        private set
    private var displayName = ""
    private var incoming = false
    private var language = "en"
    /**
     * When true, the ringing notification is posted without a full-screen intent.
     */
    private var launchForeground = false
    /**
     * Set in setupCall once telecom has added the call; gates the "ended" and "failed" events.
     */
    private var active = false
    private var disconnecting = false
    /**
     * Set by a successful activateCall or by the system answer callback; stops the ring timeout
     * from ending the call.
     */
    private var answered = false
    private var connection: CallControlScope? = null
    private var currentRoute: CallEndpointCompat? = null
    private var routes: List<CallEndpointCompat> = emptyList()
    private var ringTimeoutJob: Job? = null
    /**
     * Chooses the ringing or ongoing form from incoming and answered and posts it with
     * startForeground under id 7401, so calling it again after an answer replaces the ringing
     * notification in place.
     */
    private fun showNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        val ringing = incoming && !answered
        // Separate channels are needed because a channel's importance and sound are fixed once
        // created: the ringing one is high importance with the packaged ringtone, the ongoing one
        // is low and silent.
        val channelId = if (ringing) "telecom-calls-v1" else "telecom-ongoing-v1"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = if (ringing) {
                NotificationChannel(
                    channelId,
                    "Welneno calls",
                    NotificationManager.IMPORTANCE_HIGH
                ).also {
                    it.setSound(
                        Uri.parse("android.resource://$packageName/raw/ring_incoming"),
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                    )
                }
            } else {
                NotificationChannel(
                    channelId,
                    "Welneno ongoing calls",
                    NotificationManager.IMPORTANCE_LOW
                ).also { it.setSound(null, null); it.enableVibration(false) }
            }
            manager.createNotificationChannel(channel)
        }
        // An exception here on the first call is caught by onStartCommand, which fails the request
        // and stops the service.
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)!!
        val contentIntent = PendingIntent.getActivity(
            this,
            7401,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val caller = Person.Builder()
            .setName(displayName.ifBlank { "Welneno" })
            .setImportant(true)
            .build()
        // Ringing gives decline and answer buttons; otherwise a single hang-up button.
        val style = if (ringing) {
            NotificationCompat.CallStyle.forIncomingCall(caller, buildActionIntent("decline"), buildActionIntent("answer"))
        } else {
            NotificationCompat.CallStyle.forOngoingCall(caller, buildActionIntent("hangup"))
        }
        // Looked up by name at runtime; 0 means it is absent, so the system call icon is used.
        val iconId = resources.getIdentifier("ic_stat_welneno", "drawable", packageName)
        // Persian texts are used only for language "fa"; every other value gets English.
        val contentText = if (language == "fa") {
            if (answered) "تماس صوتی" else "در حال تماس"
        } else {
            if (answered) "Voice call" else "Calling"
        }
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(if (iconId != 0) iconId else android.R.drawable.sym_call_incoming)
            .setContentTitle(displayName)
            .setContentText(contentText)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setShowWhen(true)
            .setColorized(answered || !incoming)
            .setContentIntent(contentIntent)
            .setStyle(style)
        // A full-screen intent is only attached while ringing and when the start intent did not
        // set foreground.
        if (ringing && !launchForeground) {
            builder.setFullScreenIntent(contentIntent, true)
        }
        val notification = builder.build()
        // FLAG_INSISTENT makes the ringtone repeat until the notification is changed or removed.
        if (ringing) notification.flags = notification.flags or Notification.FLAG_INSISTENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the foreground type must be given, and phone call matches the telecom
            // use.
            startForeground(
                7401,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            )
        } else {
            startForeground(7401, notification)
        }
    }

    /**
     * The request code hashes key and action, so "k1:answer" and "k1:decline" normally get
     * distinct PendingIntents and FLAG_UPDATE_CURRENT does not overwrite one's extras with
     * another's. Answer opens the launcher activity with the ANSWER_CALL action; the rest go to
     * CallActionReceiver.
     */
    private fun buildActionIntent(action: String): PendingIntent {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val requestCode = "$callKey:$action".hashCode()
        if (action == "answer") {
            val launch = packageManager.getLaunchIntentForPackage(packageName)!!
                .setAction("app.welneno.ANSWER_CALL")
                .putExtra("callKey", callKey)
            return PendingIntent.getActivity(this, requestCode, launch, flags)
        }
        return PendingIntent.getBroadcast(
            this,
            requestCode,
            Intent(this, CallActionReceiver::class.java)
                .setAction(action)
                .putExtra("key", callKey),
            flags
        )
    }

    /**
     * Reports "earpiece" before any endpoint is known; distinct() collapses endpoints of the same
     * type, such as two Bluetooth devices, into one name.
     */
    private fun broadcastRoutes() = TelecomBridge.dispatchEvent(
        mapOf(
            "action" to "routes",
            "key" to callKey,
            "route" to (currentRoute?.routeName() ?: "earpiece"),
            "routes" to routes.map { it.routeName() }.distinct()
        )
    )

    /**
     * Every type not listed falls through to "speaker".
     */
    private fun CallEndpointCompat.routeName(): String = when (type) {
        CallEndpointCompat.TYPE_BLUETOOTH -> "bluetooth"
        CallEndpointCompat.TYPE_EARPIECE -> "earpiece"
        CallEndpointCompat.TYPE_WIRED_HEADSET -> "headset"
        else -> "speaker"
    }

    /**
     * Returns true at once if already answered. Otherwise it answers an incoming call or activates
     * an outgoing one; a null connection yields false because null is not Success. On success it
     * stops the ring timeout and redraws the notification as ongoing.
     */
    suspend fun activateCall(): Boolean {
        mutex.withLock {
            if (answered) return true
            return (connection?.let {
                if (incoming) it.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL) else it.setActive()
            } is CallControlResult.Success).also { ok ->
                if (ok) {
                    answered = true
                    ringTimeoutJob?.cancel()
                    showNotification()
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The bridge reference is cleared only if it still points at this instance, and "ended" is
     * sent only for a call that reached setupCall; cancelling the scope ends the addCall
     * coroutine.
     */
    override fun onDestroy() {
        TelecomBridge.completePending(callKey, false)
        if (TelecomBridge.service === this) TelecomBridge.service = null
        if (active) TelecomBridge.dispatchEvent(mapOf("action" to "ended", "key" to callKey))
        scope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * A null intent stops the service at once, since without a key there is no call to rebuild.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val key = intent.getStringExtra("key").orEmpty()
        if (TelecomBridge.isCancelled(key)) {
            TelecomBridge.completePending(key, false)
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start does not replace the held call: its request succeeds only when it carries
        // the same key.
        if (callKey.isNotEmpty()) {
            TelecomBridge.completePending(key, key == callKey)
            return START_NOT_STICKY
        }
        callKey = key
        displayName = intent.getStringExtra("name") ?: "Welneno"
        incoming = intent.getBooleanExtra("incoming", false)
        language = intent.getStringExtra("language") ?: "en"
        launchForeground = intent.getBooleanExtra("foreground", false)
        TelecomBridge.service = this
        try {
            showNotification()
        } catch (error: Exception) {
            // Without the foreground notification the call cannot go on.
            TelecomBridge.completePending(callKey, false)
            stopSelf()
            return START_NOT_STICKY
        }
        // addCall suspends for the life of the call and runs setupCall once telecom adds it; when
        // it returns or throws, finally stops the service unless disconnectCall is already doing
        // so.
        scope.launch {
            try {
                val registrar = CallsManager(this@TelecomService)
                registrar.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
                // The callbacks are answer, disconnect, set active and set inactive; a system
                // disconnect maps to "decline" while an incoming call is unanswered and to
                // "hangup" otherwise.
                registrar.addCall(
                    CallAttributesCompat(
                        displayName,
                        Uri.parse("welneno:$callKey"),
                        if (incoming) CallAttributesCompat.DIRECTION_INCOMING else CallAttributesCompat.DIRECTION_OUTGOING,
                        CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
                        CallAttributesCompat.SUPPORTS_SET_INACTIVE
                    ),
                    { TelecomBridge.performAction("answer", callKey); answered = true; ringTimeoutJob?.cancel(); showNotification() },
                    { cause -> TelecomBridge.performAction(if (!answered && incoming) "decline" else "hangup", callKey) },
                    { TelecomBridge.performAction("resume", callKey) },
                    { TelecomBridge.performAction("hold", callKey) }
                ) { setupCall(this) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not reported as a
                // failed call.
                throw error
            } catch (error: Exception) {
                // Registering the call failed: resolve the pending request and report it.
                TelecomBridge.completePending(callKey, false)
                if (active) TelecomBridge.dispatchEvent(mapOf("action" to "failed", "key" to callKey))
            } finally {
                if (!disconnecting) stopSelf()
            }
        }
        // Waits 60 s for incoming and 30 s for outgoing calls; an outgoing call unanswered after
        // 30 s is reported as "hangup" and disconnected as MISSED. runCatching keeps a bridge
        // error from skipping the disconnect.
        ringTimeoutJob = scope.launch {
            delay(if (incoming) 60_000L else 30_000L)
            if (answered) return@launch
            runCatching { TelecomBridge.performAction(if (incoming) "decline" else "hangup", callKey) }
            disconnectCall(DisconnectCause.MISSED)
        }
        return START_NOT_STICKY
    }

    /**
     * The collectors run in the call's own scope, so they stop when the call ends; the pending
     * request is completed only after they are started.
     */
    private fun setupCall(call: CallControlScope) {
        connection = call
        active = true
        call.launch { call.currentCallEndpoint.collect { currentRoute = it; broadcastRoutes() } }
        call.launch { call.availableEndpoints.collect { routes = it; broadcastRoutes() } }
        call.launch {
            call.isMuted.collect {
                TelecomBridge.dispatchEvent(mapOf("action" to "mute", "muted" to it, "key" to callKey))
            }
        }
        TelecomBridge.completePending(callKey, true)
    }

    /**
     * Runs its body once: a second caller returns as soon as disconnecting is set.
     */
    suspend fun disconnectCall(cause: Int = DisconnectCause.LOCAL) {
        mutex.withLock {
            if (disconnecting) return
            disconnecting = true
            // The ring timeout ends the call through here; cancelling its own job would cut off
            // the disconnect below, so only another caller cancels it.
            ringTimeoutJob?.takeIf { it !== currentCoroutineContext()[Job] }?.cancel()
            try {
                // Causes outside the four allowed ones, such as BUSY, are sent as LOCAL.
                val normalized = when (cause) {
                    DisconnectCause.LOCAL, DisconnectCause.REMOTE, DisconnectCause.MISSED, DisconnectCause.REJECTED -> cause
                    else -> DisconnectCause.LOCAL
                }
                connection?.disconnect(DisconnectCause(normalized))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Disconnect failures are ignored; the service is stopped regardless.
            } finally {
                // Runs whether the disconnect succeeds, fails or is cancelled.
                stopSelf()
            }
        }
    }

    suspend fun switchRoute(route: String): Boolean {
        // Picks the first endpoint whose name matches; an unknown name or no connection gives
        // false.
        val target = routes.find { it.routeName() == route } ?: return false
        return connection?.requestEndpointChange(target) is CallControlResult.Success
    }

    /**
     * True from setupCall until disconnectCall starts.
     */
    val isCallLive: Boolean
        get() = active && !disconnecting
}
