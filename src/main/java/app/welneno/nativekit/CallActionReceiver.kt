package app.welneno.nativekit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telecom.DisconnectCause
import app.welneno.bridge.TelecomBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The call notification's "decline" and "hangup" buttons; the intent's extra "key" names the call.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val cause = when (intent.action) {
            "decline" -> DisconnectCause.REJECTED
            "hangup" -> DisconnectCause.LOCAL
            else -> return
        }
        val key = intent.getStringExtra("key").orEmpty()
        val pending = goAsync()
        // The service's state is only touched on the main thread.
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            try {
                // As with the ring timeout, JS is asked first and the call ends whatever it answers.
                runCatching { TelecomBridge.performAction(intent.action!!, key) }
                TelecomBridge.service?.takeIf { it.callKey == key }?.disconnectCall(cause)
            } finally {
                pending.finish()
            }
        }
    }
}
