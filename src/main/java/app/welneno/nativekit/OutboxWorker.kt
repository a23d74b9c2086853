/*
 * Runs one outbox pass for an account as a WorkManager job by starting the React host, launching a
 * headless JS task with the account and work id, and waiting on a scheduler job keyed by the work
 * id. The whole run is capped at 135 seconds. A missing or non-positive account id fails for good,
 * and most other failures ask for a retry.
 */
package app.welneno.nativekit

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.welneno.bridge.OutboxScheduler
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class OutboxWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
  override suspend fun doWork(): Result {
    val accountId = inputData.getLong("accountId", 0L)
    // A missing key reads as 0, so absent input also fails without a retry.
    if (accountId <= 0) return Result.failure()

    return try {
      // The 135 s cap is longer than the 120 s headless task timeout set below, so the task's own
      // limit can act first.
      withTimeout(135_000L) {
        val reactHost = (applicationContext as ReactApplication).reactHost
        if (reactHost == null) {
          return@withTimeout Result.retry()
        }

        val startup = reactHost.start()
        val started = withContext(Dispatchers.IO) {
          startup.waitForCompletion(30, TimeUnit.SECONDS)
        }
        if (!started || startup.isFaulted() || startup.isCancelled()) {
          return@withTimeout Result.retry()
        }

        val reactContext = reactHost.currentReactContext
        if (reactContext == null) {
          return@withTimeout Result.retry()
        }

        val taskContext = HeadlessJsTaskContext.getInstance(reactContext)
        // The same string keys the scheduler job and goes into the payload.
        val workId = id.toString()
        val done = OutboxScheduler.createJob(workId)
        var taskId: Int? = null
        try {
          taskId = withContext(Dispatchers.Main) {
            val payload = Arguments.createMap().apply {
              putDouble("accountId", accountId.toDouble())
              putString("workId", workId)
            }

            taskContext.startTask(
              HeadlessJsTaskConfig(
                "WelnenoOutbox",
                payload,
                120_000L,
                true,
              ),
            )
          }
          // A true result from the job ends the work as successful, and false requests another
          // attempt.
          if (done.await()) Result.success() else Result.retry()
        } finally {
          // The job is removed on every path, including timeout and cancellation.
          OutboxScheduler.removeJob(workId)
          // Stop the headless task on the main thread even when cancelled
          withContext(NonCancellable + Dispatchers.Main) {
            // taskId stays null if startTask never returned, and then nothing is finished.
            taskId
              ?.takeIf(taskContext::isTaskRunning)
              ?.let(taskContext::finishTask)
          }
        }
      }
    } catch (_: TimeoutCancellationException) {
      Result.retry()
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      Result.retry()
    }
  }
}
