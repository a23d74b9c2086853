package app.welneno.example

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper

/** The device's part for the outbox jobs: the JS app's outbox task and the host steps. */
fun installOutboxSteps(host: ExampleHost) {
  var reports = true
  val works = WorkManager.getInstance(host.app)
  // The module schedules on its own IO thread: wait (at most 2 s) for the work it stores.
  fun awaitWork(query: WorkQuery): List<WorkInfo> {
    val end = System.currentTimeMillis() + 2_000
    while (works.getWorkInfos(query).get().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5)
    return works.getWorkInfos(query).get()
  }
  // The JS app's headless task: prints its data and reports through the module, as JS does.
  host.app.reactContext.registerHeadlessTask("WelnenoOutbox") { taskId, data ->
    host.out("headless task WelnenoOutbox #$taskId ${ExampleHost.json(data.toHashMap())} reports $reports")
    host.jsCall("finishOutboxWork", data.getString("workId"), reports)
  }
  host.steps["@js-outbox"] = { args -> reports = args[0] as Boolean }
  // The device gets a network: the constraints of the enqueued work are met and it runs.
  host.steps["@network"] = {
    // The work that is due (a retried one waits out its backoff) sees its constraints met and runs.
    val due = awaitWork(WorkQuery.fromStates(WorkInfo.State.ENQUEUED))
      .filter { it.nextScheduleTimeMillis <= System.currentTimeMillis() }.associate { it.id to it.runAttemptCount }
    due.keys.forEach { WorkManagerTestInitHelper.getTestDriver(host.app)!!.setAllConstraintsMet(it) }
    fun ran(info: WorkInfo) = info.state != WorkInfo.State.RUNNING && (info.state != WorkInfo.State.ENQUEUED || info.runAttemptCount > due.getValue(info.id))
    val end = System.currentTimeMillis() + 20_000
    while (due.isNotEmpty() && !works.getWorkInfos(WorkQuery.fromIds(due.keys.toList())).get().all(::ran) && System.currentTimeMillis() < end) {
      host.pump()
      Thread.sleep(2)
    }
  }
  host.steps["@work"] = { args ->
    val name = "welneno-outbox-${(args[0] as Double).toLong()}"
    val infos = awaitWork(WorkQuery.fromUniqueWorkNames(name))
    host.out("  $name: " + infos.joinToString { "${it.state} (attempts ${it.runAttemptCount})" }.ifEmpty { "no work" })
  }
}
