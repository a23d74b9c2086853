/*
 * Covers SMS autofill through the SMS User Consent flow. Starting registers a receiver for
 * SMS_RETRIEVED_ACTION guarded by SEND_PERMISSION. Scripted host steps deliver an SMS, a denial or
 * a timeout. An extracted code is emitted as onSmsCode only once the screen has said it is ready.
 * startPending drives the call with a hand-made Promise, so a test can hold several calls open and
 * see how a newer start or a stop settles the older ones.
 */
package app.welneno

import app.welneno.bridge.SmsConsentRetriever
import app.welneno.example.ExampleHost
import com.google.android.gms.auth.api.phone.SmsRetriever
import expo.modules.kotlin.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsJobsTest {
  private val events = mutableListOf<String>()
  private val host = ExampleHost { events += it }

  @After fun close() = host.close()

  private fun value(name: String, vararg args: Any?) = host.call(name, *args).also { assertEquals(null, it.error) }.value

  /**
   * Pumps after each step, so work the receiver posts has run before the next assertion.
   */
  private fun step(name: String, vararg args: Any?) {
    host.steps.getValue(name)(args.toList())
    host.pump()
  }

  /**
   * Builds the exact line the host records for an emitted code; for example, code("482917")
   * matches the event a ready screen receives.
   */
  private fun code(code: String) = "event onSmsCode {\"code\":\"$code\"}"

  /** Starts a call without settling it; its result lands in [into]. */
  private fun startPending(into: MutableList<Any?>) = host.expo.call("startSmsAutofill", emptyList(), object : Promise {
    override fun resolve(value: Any?) { into += value }
    override fun reject(code: String, message: String?, cause: Throwable?) { into += code }
  })

  @Test fun startSmsAutofillResolvesTrueAndListensForTheSms() {
    assertEquals(true, value("startSmsAutofill"))
    // Keeps only receivers for the retrieved-SMS action; exactly one must exist, and its broadcast
    // permission must be SEND_PERMISSION.
    val receivers = shadowOf(host.app).registeredReceivers.filter { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) }
    assertEquals(listOf(SmsRetriever.SEND_PERMISSION), receivers.map { it.broadcastPermission })
  }

  @Test fun readyScreenGetsTheCodeOfAnAllowedSms() {
    value("startSmsAutofill")
    value("setSmsAutofillReady", true)
    // The SMS uses Persian digits, and the emitted code is in ASCII digits.
    step("@sms", "Your code is ۴۸۲۹۱۷")
    assertEquals(listOf(code("482917")), events)
  }

  @Test fun stopSmsAutofillStopsListening() {
    value("startSmsAutofill")
    value("setSmsAutofillReady", true)
    // After a stop, an arriving SMS starts no consent activity and emits nothing.
    value("stopSmsAutofill")
    step("@sms", "Your code is 123456")
    assertNull(shadowOf(host.activity).nextStartedActivityForResult)
    assertEquals(emptyList<String>(), events)
  }

  /**
   * A denied consent emits nothing. After a restart, a timeout ends that request, so a later SMS
   * starts no consent activity either.
   */
  @Test fun deniedConsentAndTimeoutEmitNothing() {
    value("startSmsAutofill")
    value("setSmsAutofillReady", true)
    step("@sms-deny", "Your code is 123456")
    value("startSmsAutofill")
    step("@sms-timeout")
    step("@sms", "Your code is 123456")
    assertNull(shadowOf(host.activity).nextStartedActivityForResult)
    assertEquals(emptyList<String>(), events)
  }

  /**
   * Persian and Arabic-Indic digits read as ASCII, so two spellings of 482917 count as one code.
   * Two different codes, a seven-digit run, or no digits give null.
   */
  @Test fun extractCodeTakesExactlyOneSixDigitCode() {
    val extract = SmsConsentRetriever.Companion::extractCode
    assertEquals("482917", extract("Your code is ۴۸۲۹۱۷."))
    assertEquals("482917", extract("٤٨٢٩١٧ is your code, 482917"))
    assertNull(extract("codes 111111 or 222222"))
    assertNull(extract("code 1234567"))
    assertNull(extract("no code here"))
  }

  /**
   * An SMS that arrives before ready is held and emitted as soon as ready is set.
   */
  @Test fun consentWaitsForReadyAndNewerRequestsWin() {
    value("startSmsAutofill")
    step("@sms", "Your code is 123456")
    assertEquals(emptyList<String>(), events)
    value("setSmsAutofillReady", true)
    assertEquals(listOf(code("123456")), events)
    // A result after the screen stopped being ready is dropped.
    value("startSmsAutofill")
    value("setSmsAutofillReady", true)
    // Runs the step without pumping, so the consent result is still pending when readiness is
    // dropped, and it is then discarded.
    host.steps.getValue("@sms")(listOf("Your code is 654321"))
    value("setSmsAutofillReady", false)
    assertEquals(1, events.size)
    // An overtaken or stopped request resolves false.
    val results = mutableListOf<Any?>()
    // Two starts go in before a pump: the first is overtaken and resolves false, and the second
    // resolves true. The third is stopped and resolves false, which gives [false, true, false].
    startPending(results)
    startPending(results)
    host.pump()
    startPending(results)
    host.expo.call("stopSmsAutofill", emptyList(), object : Promise {
      override fun resolve(value: Any?) {}
      override fun reject(code: String, message: String?, cause: Throwable?) {}
    })
    host.pump()
    assertEquals(listOf(false, true, false), results)
  }
}
