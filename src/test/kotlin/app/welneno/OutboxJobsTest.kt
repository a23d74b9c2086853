/*
 * Checks, under Robolectric, how the module's outbox calls drive WorkManager unique works named
 * per account, and how each work runs the JS headless task and settles on its report. Each test
 * builds a fresh ExampleHost whose reported lines land in events, and reaches the WorkManager and
 * headless task context of that same app. Scripted host steps such as "@network" move the scenario
 * on. Enqueueing happens off the test thread, so enqueue and until poll the work list while
 * pumping the host, and state assertions come only after such a wait.
 */
package app.welneno

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.welneno.example.ExampleHost
import com.facebook.react.jstasks.HeadlessJsTaskContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxJobsTest {
  /**
   * Collects each line the host reports, such as a headless task's start and its report; tests
   * compare the whole list.
   */
  private val events = mutableListOf<String>()
  private val host = ExampleHost { events += it }
  private val works = WorkManager.getInstance(host.app)
  private val tasks = HeadlessJsTaskContext.getInstance(host.app.reactContext)

  @After fun close() = host.close()

  /**
   * Runs a named scripted step of the host, with the arguments passed as a list; getValue throws
   * when the host has no step by that name.
   */
  private fun step(name: String, vararg args: Any?) = host.steps.getValue(name)(args.toList())
  private fun work(id: Int) = works.getWorkInfosForUniqueWork("welneno-outbox-$id").get()
  /**
   * Renders each work of the account as state/attempt count and sorts the result, so WorkManager's
   * return order doesn't matter; for example, one finished run gives SUCCEEDED/1.
   */
  private fun states(id: Int) = work(id).map { "${it.state}/${it.runAttemptCount}" }.sorted()

  // The module enqueues on its own IO thread: wait (at most 5 s) until the account has [count] works.
  private fun enqueue(id: Int, count: Int = 1): List<WorkInfo> {
    assertEquals(null, host.call("enqueueOutbox", id.toDouble()).error)
    until { work(id).size >= count }
    return work(id)
  }

  /**
   * Polls for up to 5 s and pumps the host between checks. It returns silently on timeout, so the
   * assertion that follows is what reports a miss.
   */
  private fun until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < end) {
      host.pump()
      Thread.sleep(5)
    }
  }

  @Test fun enqueueOutboxSchedulesWorkThatWaitsForANetwork() {
    val info = enqueue(7).single()
    assertEquals(WorkInfo.State.ENQUEUED, info.state)
    assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
  }

  @Test fun theWorkRunsTheHeadlessTaskAndSucceedsOnItsReport() {
    val id = enqueue(7).single().id
    step("@network")
    assertEquals(listOf("headless task WelnenoOutbox #1 {\"accountId\":7,\"workId\":\"$id\"} reports true"), events)
    assertEquals(listOf("SUCCEEDED/1"), states(7))
    assertFalse(tasks.isTaskRunning(1))
  }

  @Test fun cancelOutboxCancelsThatAccountsWork() {
    enqueue(7)
    enqueue(8)
    assertEquals(null, host.call("cancelOutbox", 7.0).error)
    assertEquals(listOf("CANCELLED/0"), states(7))
    assertEquals(listOf("ENQUEUED/0"), states(8))
  }

  /**
   * This handler never reports, so task 1 stays running and its work stays RUNNING while the test
   * enqueues again. Account 0 adds no work, and a repeat while the only work is ENQUEUED adds
   * nothing. A repeat during RUNNING adds a second, BLOCKED work, which is ENQUEUED once the first
   * succeeds.
   */
  @Test fun idZeroAndWaitingWorkAreSkippedAndARunningOneIsFollowed() {
    host.app.reactContext.registerHeadlessTask("WelnenoOutbox") { _, _ -> } // has not reported yet
    host.call("enqueueOutbox", 0.0)
    val id = enqueue(7).single().id
    host.call("enqueueOutbox", 7.0)
    enqueue(8) // the scheduler has handled the calls before it
    assertEquals(1, work(7).size)
    // Meets the constraints of this one work only, so it starts without the @network step.
    WorkManagerTestInitHelper.getTestDriver(host.app)!!.setAllConstraintsMet(id)
    until { tasks.isTaskRunning(1) }
    enqueue(7, 2)
    assertEquals(listOf("BLOCKED/0", "RUNNING/1"), states(7))
    host.call("enqueueOutbox", 7.0)
    // Account 9's work appearing shows the third call for 7 was handled; the states below still
    // list just two works for 7.
    enqueue(9)
    // Takes the work's UUID as a string plus the JS result; true lets the worker succeed and
    // finish task 1.
    host.call("finishOutboxWork", id.toString(), true)
    until { work(7).none { it.state == WorkInfo.State.RUNNING } }
    assertEquals(listOf("ENQUEUED/0", "SUCCEEDED/1"), states(7))
    assertTrue(work(0).isEmpty())
  }

  @Test fun aFailedReportRetriesAfterTheBackoff() {
    step("@js-outbox", false)
    enqueue(7)
    step("@network")
    assertEquals(listOf("ENQUEUED/1"), states(7))
    // The retry is set more than 5 s out, beyond any wait in these tests, so it can't rerun here.
    assertTrue(work(7).single().nextScheduleTimeMillis > System.currentTimeMillis() + 5_000)
    assertFalse(tasks.isTaskRunning(1))
  }

  @Test fun aMissingOrFailingReactHostRetries() {
    // reactStarts sets how the React host behaves: null for no host, false for a start that fails.
    // Either way the work is retried and no headless task is reported.
    for ((account, starts) in listOf(7 to null, 8 to false)) {
      host.app.reactStarts = starts
      enqueue(account)
      step("@network")
      assertEquals(listOf("ENQUEUED/1"), states(account))
    }
    assertEquals(emptyList<String>(), events)
  }
}
