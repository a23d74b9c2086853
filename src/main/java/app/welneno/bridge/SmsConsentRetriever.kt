/*
 * Runs one SMS User Consent request at a time. start registers a receiver and asks Play services
 * to listen, the receiver stores the consent intent, and launchConsentIntent shows it once the
 * activity has focus and the retriever is active. The activity result is parsed for a code, which
 * goes to emit only while still active. Every ending or failure calls reset, which clears all
 * request state, so late callbacks tagged with an older generation do nothing.
 */
package app.welneno.bridge

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

internal class SmsConsentRetriever(
    private val activity: () -> Activity?,
    private val emit: (String) -> Unit,
) {
    private var smsReceiver: ConsentBroadcastReceiver? = null
    private var registeredContext: Context? = null
    // Bumped on every reset so that callbacks from an earlier request are ignored.
    private var generation = 0
    /**
     * Set by the receiver and cleared when the launch begins, so each consent intent is started at
     * most once.
     */
    private var consentIntent: Intent? = null
    private var consentLaunched = false
    /**
     * Gates both launching and emitting, and is cleared by reset.
     */
    private var active = false

    fun start(appContext: Context, complete: (Boolean) -> Unit) {
        // reset clears active, so the caller's earlier activation is carried over to the new
        // request.
        val wasActive = active
        reset()
        active = wasActive
        // Read after reset, so only this request's listeners and receiver match the current
        // generation.
        val requestGeneration = generation
        val startContext = appContext.applicationContext
        val receiver = ConsentBroadcastReceiver(this, requestGeneration)
        try {
            ContextCompat.registerReceiver(
                startContext,
                receiver,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION,
                null,
                ContextCompat.RECEIVER_EXPORTED,
            )
            smsReceiver = receiver
            registeredContext = startContext
            // Success reports true only if no reset or newer start came in between; failure resets
            // only while this request is still current.
            SmsRetriever.getClient(startContext).startSmsUserConsent(null)
                .addOnSuccessListener { complete(requestGeneration == generation) }
                .addOnFailureListener {
                    if (requestGeneration == generation) reset()
                    complete(false)
                }
        } catch (_: Exception) {
            reset()
            complete(false)
        }
    }

    fun setActive(value: Boolean) {
        active = value
        if (value) launchConsentIntent()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes, or arriving when no consent screen was launched, are
        // ignored.
        if (requestCode != REQUEST_CODE || !consentLaunched) return
        val incomingCode = if (resultCode == Activity.RESULT_OK) {
            data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty()
                .let(Companion::extractCode)
        } else {
            null
        }
        // Taken before reset clears active; a cancelled result or a message without exactly one
        // code gives null, so nothing is emitted.
        val shouldEmit = active && incomingCode != null
        reset()
        if (shouldEmit) emit(incomingCode!!)
    }

    fun reset() {
        generation++
        smsReceiver?.let { runCatching { registeredContext?.unregisterReceiver(it) } }
        smsReceiver = null
        registeredContext = null
        consentIntent = null
        consentLaunched = false
        active = false
    }

    private fun launchConsentIntent() {
        val activity = this.activity() ?: return
        val intent = consentIntent ?: return
        // A launch refused here keeps the intent stored, so a later setActive(true) can try again.
        if (!active || consentLaunched || activity.isFinishing || activity.isDestroyed ||
            !activity.hasWindowFocus()
        ) {
            return
        }
        try {
            // Marked before starting so another broadcast or setActive call cannot launch a second
            // screen.
            consentLaunched = true
            consentIntent = null
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (_: Exception) {
            reset()
        }
    }

    private class ConsentBroadcastReceiver(
        private val retriever: SmsConsentRetriever,
        private val generation: Int,
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts tied to a request that has since been reset are dropped.
            if (generation != retriever.generation ||
                intent.action != SmsRetriever.SMS_RETRIEVED_ACTION
            ) {
                return
            }
            val status = intent.getParcelableExtra<Status>(SmsRetriever.EXTRA_STATUS) ?: return
            when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    intent.getParcelableExtra<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)?.let {
                        retriever.consentIntent = it
                        retriever.launchConsentIntent()
                    }
                }
                // A timeout ends the request; other status codes leave it running.
                CommonStatusCodes.TIMEOUT -> retriever.reset()
            }
        }
    }

    companion object {
        private const val REQUEST_CODE = 42617

        // Returns the six-digit code only when the message holds exactly one distinct such code,
        // with Arabic-Indic digits turned into ASCII digits.
        fun extractCode(message: String): String? =
            Regex("(?<![\\p{Nd}])[0-9\\u06f0-\\u06f9\\u0660-\\u0669]{6}(?![\\p{Nd}])").findAll(message)
                .map { match -> match.value.map { Character.digit(it, 10).digitToChar() }.joinToString("") }
                .distinct()
                .toList()
                .singleOrNull()
    }
}
