/*
 * Drives system-call support through the module's calls and checks the events sent to JS and the
 * foreground notification of the running TelecomService. TelecomBridge persists across tests, so
 * every test uses fresh keys, and close empties its queue. Scripted steps advance the clock
 * (@wait), tap notification buttons, send JS to the background and back, and set whether JS
 * answers requests. step pumps the host, so posted work has run before the next assertion.
 */
package app.welneno

import app.welneno.bridge.TelecomBridge
import app.welneno.example.ExampleHost
import app.welneno.nativekit.TelecomService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// TelecomBridge lives for the whole run: each test uses its own keys.
@RunWith(RobolectricTestRunner::class)
class TelecomJobsTest {
  private val events = mutableListOf<String>()
  private val host = ExampleHost { events += it }

  // What the closed host's call left queued is dropped, so no later host replays it.
  @After fun close() { host.close(); TelecomBridge.flushQueue() }

  private fun value(name: String, vararg args: Any?) = host.call(name, *args).also { assertEquals(null, it.error) }.value
  private fun step(name: String, vararg args: Any?) { host.steps.getValue(name)(args.toList()); host.pump() }
  private fun start(key: String, incoming: Boolean = true) = value("startSystemCall", key, "Ali", incoming, "en")
  /**
   * Pulls the action name from each event that has one, in order; for example, a freshly
   * registered call yields routes, routes, mute.
   */
  private fun actions() = events.mapNotNull { Regex("\"action\":\"(\\w+)").find(it)?.groupValues?.get(1) }
  /**
   * The last foreground notification of the single running TelecomService, or null when none or
   * more than one is running.
   */
  private fun notification() =
    host.runningServices().filterIsInstance<TelecomService>().singleOrNull()?.let { shadowOf(it).lastForegroundNotification }
  private fun buttons() = notification()?.actions?.map { it.title.toString() }

  @Test fun startRegistersTheCallAndShowsItsNotification() {
    // sendBackgroundCall registers an outgoing call under s1, so a later start with the same key
    // resolves true.
    assertEquals(true, value("sendBackgroundCall", "s1", "Ali", false, "fa"))
    assertEquals(listOf("routes", "routes", "mute"), actions())
    assertEquals("در حال تماس", notification()!!.extras.getCharSequence("android.text").toString())
    assertEquals(listOf("Hang Up"), buttons())
    assertEquals(true, start("s1"))
  }

  @Test fun statusFollowsTheLiveCall() {
    assertEquals(false, value("hasSystemCall"))
    start("q1")
    assertEquals(true, value("hasSystemCall"))
    assertEquals(true, value("queryServiceReady"))
    assertEquals(true, value("checkServiceCall", "q1"))
    assertEquals(false, value("checkServiceCall", "q2"))
  }

  @Test fun activateAnswersAndStopsTheRing() {
    assertEquals(false, value("activateSystemCall"))
    start("a1")
    assertEquals(listOf("Decline", "Answer"), buttons())
    assertEquals(true, value("activateSystemCall"))
    assertEquals(listOf("Hang Up"), buttons())
    assertEquals("Voice call", notification()!!.extras.getCharSequence("android.text").toString())
    step("@wait", 70)
    assertEquals(true, value("hasSystemCall"))
  }

  /**
   * Only routes the device offers can be selected: bluetooth is refused here, while
   * requestActiveCallRoute accepts earpiece.
   */
  @Test fun routesSwitchToAvailableEndpointsOnly() {
    start("r1")
    assertEquals(true, value("selectCallRoute", "speaker"))
    assertTrue(events.last().contains("\"route\":\"speaker\""))
    assertEquals(false, value("selectCallRoute", "bluetooth"))
    assertEquals(true, value("requestActiveCallRoute", "earpiece"))
  }

  /**
   * A mismatched key leaves the call up. An ended key can't be started again. After
   * connectService, the newer call e2 reports ended and no call remains.
   */
  @Test fun endDisconnectsTheMatchingCallOnly() {
    start("e1")
    value("endSystemCall", "e0")
    assertEquals(true, value("hasSystemCall"))
    value("endSystemCall", "e1")
    assertEquals("ended", actions().last())
    assertEquals(null, notification())
    assertEquals(false, start("e1"))
    start("e2")
    value("connectService")
    assertEquals(listOf("ended"), actions().takeLast(1))
    assertEquals(false, value("hasSystemCall"))
  }

  /**
   * A tap only asks JS: a decline event carrying a requestId goes out while the call stays up.
   * Acknowledging that id with true ends the call and removes the notification.
   */
  @Test fun declineButtonAsksJsAndEndsOnItsAnswer() {
    start("d1")
    step("@tap", "decline")
    assertEquals("decline", actions().last())
    assertEquals(true, value("hasSystemCall"))
    val requestId = Regex("\"requestId\":\"([^\"]+)").find(events.last())!!.groupValues[1]
    value("acknowledgeCallAction", requestId, true)
    assertEquals("ended", actions().last())
    assertEquals(null, notification())
  }

  /**
   * Without an acknowledgement, the call survives 4 ticks after the tap and ends on the 5th.
   */
  @Test fun anUnansweredRequestTimesOutAndTheCallEnds() {
    start("h1", incoming = false)
    step("@tap", "hangup")
    step("@wait", 4)
    assertEquals("hangup", actions().last())
    assertEquals(true, value("hasSystemCall"))
    step("@wait", 1)
    assertEquals("ended", actions().last())
  }

  @Test fun ringTimeoutEndsAnUnansweredCall() {
    // With JS not answering, an incoming call ends at 60 ticks as a decline. An outgoing call ends
    // at 30 ticks as a hangup. Each is followed by ended.
    step("@js-answers", false)
    start("t1")
    step("@wait", 59)
    assertEquals(true, value("hasSystemCall"))
    step("@wait", 1)
    assertEquals(listOf("decline", "ended"), actions().takeLast(2))
    start("t2", incoming = false)
    step("@wait", 30)
    assertEquals(listOf("hangup", "ended"), actions().takeLast(2))
  }

  /**
   * Events are held while JS is in the background. On return, the call's three events come first,
   * then the dispatched ones in order, but only 0 to 28 of the 40. The queue thus keeps the first
   * 32 events in all.
   */
  @Test fun eventsQueueWhileJsIsAwayAndReplayInOrder() {
    step("@background")
    start("v1")
    (0 until 40).forEach { TelecomBridge.dispatchEvent(mapOf("n" to it)) }
    assertEquals(listOf<String>(), events)
    step("@foreground")
    assertEquals(listOf("routes", "routes", "mute"), actions().take(3))
    assertEquals((0 until 29).map { "event onTelecomEvent {\"n\":$it}" }, events.drop(3))
  }

  /**
   * Cancels 129 keys, k0 to k128. Only the latest 128 are kept, so k0 has been evicted and starts,
   * while k1 is still cancelled.
   */
  @Test fun cancelledKeysKeepTheLatest128() {
    (0..128).forEach { TelecomBridge.cancelKey("k$it") }
    assertEquals(false, start("k1"))
    assertEquals(true, start("k0"))
  }

  /**
   * A start for another key resolves false, and the existing incoming call keeps its Decline and
   * Answer buttons.
   */
  @Test fun aSecondStartForAnotherKeyFailsAndKeepsTheCall() {
    start("x1")
    assertEquals(false, start("x2"))
    assertEquals(true, value("checkServiceCall", "x1"))
    assertEquals(listOf("Decline", "Answer"), buttons())
  }
}
