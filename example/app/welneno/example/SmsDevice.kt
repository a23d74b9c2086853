package app.welneno.example

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.robolectric.Shadows.shadowOf

/** The consent screen's action (the example's, Play services shows its own). */
private const val SMS_CONSENT_ACTION = "app.welneno.example.SMS_USER_CONSENT"
private const val EXTRA_ALLOW = "app.welneno.example.ALLOW"

/**
 * The device's part for the SMS autofill jobs: Play services' broadcast of a received SMS, its
 * consent screen, and the user's answer on it.
 */
fun installSmsSteps(host: ExampleHost) {
  // Play services holds SEND_PERMISSION; here its broadcasts come from the app's own context.
  shadowOf(host.app).grantPermissions(SmsRetriever.SEND_PERMISSION)
  val main = Handler(Looper.getMainLooper())
  // The consent screen, once opened, shows the message; the user answers on the next turn of the
  // main looper, the result returns to the activity that opened it and the screen closes.
  InstrumentationRegistry.getInstrumentation().addMonitor(object : Instrumentation.ActivityMonitor() {
    override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? {
      if (intent.action == SMS_CONSENT_ACTION) main.post {
        val allow = intent.getBooleanExtra(EXTRA_ALLOW, false)
        val result = Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE))
        val screen = shadowOf(host.activity)
        if (allow) screen.receiveResult(intent, Activity.RESULT_OK, result)
        else screen.receiveResult(intent, Activity.RESULT_CANCELED, null)
        screen.nextStartedActivityForResult
      }
      return null
    }
  })
  fun retrieved(status: Int, consent: Intent?) = host.app.sendBroadcast(
    Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(host.app.packageName)
      .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
      .apply { consent?.let { putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, it) } },
  )
  fun sms(text: String, allow: Boolean) = retrieved(
    CommonStatusCodes.SUCCESS,
    Intent(SMS_CONSENT_ACTION).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text).putExtra(EXTRA_ALLOW, allow),
  )
  host.steps["@sms"] = { args -> sms(args[0] as String, allow = true) }
  host.steps["@sms-deny"] = { args -> sms(args[0] as String, allow = false) }
  host.steps["@sms-timeout"] = { retrieved(CommonStatusCodes.TIMEOUT, null) }
}
