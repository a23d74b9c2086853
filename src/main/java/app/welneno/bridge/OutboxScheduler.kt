/*
 * Keeps completion handles keyed by job id and schedules one network-bound OutboxWorker run per
 * account through WorkManager unique work. createJob, completeJob and removeJob share one
 * concurrent map of deferred results. scheduleRecovery enqueues on an IO coroutine under a mutex
 * and logs failures instead of throwing. cancelWork cancels the work under the same per-account
 * name.
 */
package app.welneno.bridge

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.welneno.nativekit.OutboxWorker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public object OutboxScheduler {

    /**
     * A second createJob with the same id replaces the earlier deferred in the map.
     */
    private val outboxJobs = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keeps concurrent scheduleRecovery calls from interleaving between reading the work state and
     * enqueuing.
     */
    private val mutex = Mutex()

    public fun createJob(id: String): CompletableDeferred<Boolean> {
        val job = CompletableDeferred<Boolean>()
        outboxJobs[id] = job
        return job
    }

    /**
     * Unknown ids are ignored, and only the first result given to a deferred counts.
     */
    public fun completeJob(id: String, success: Boolean) {
        outboxJobs[id]?.complete(success)
    }

    /**
     * Drops the entry without completing or cancelling its deferred.
     */
    public fun removeJob(id: String) {
        outboxJobs.remove(id)
    }

    public fun scheduleRecovery(context: Context, accountId: Long) {
        // Account ids of zero or below schedule nothing.
        if (accountId <= 0) {
            return
        }
        val appContext = context.applicationContext
        scope.launch {
            try {
                mutex.withLock {
                    val workManager = WorkManager.getInstance(appContext)
                    // Blocks this IO thread until the states of the account's unique work are
                    // read.
                    val unique = workManager.getWorkInfosForUniqueWork(buildOutboxName(accountId)).get()
                    // Nothing to do while a run is still waiting; append after one that is running.
                    if (unique.any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED }) {
                        return@withLock
                    }
                    // Example: states [RUNNING] make the new run append after the running one;
                    // [SUCCEEDED] or no work at all take KEEP, which then enqueues.
                    val workPolicy = if (unique.any { it.state == WorkInfo.State.RUNNING }) {
                        ExistingWorkPolicy.APPEND_OR_REPLACE
                    } else {
                        ExistingWorkPolicy.KEEP
                    }
                    val data = Data.Builder()
                        .putLong("accountId", accountId)
                        .build()
                    // Requires a connected network and retries with exponential backoff from a
                    // 10-second base.
                    val request = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                        .setInputData(data)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build(),
                        )
                        .setBackoffCriteria(
                            BackoffPolicy.EXPONENTIAL,
                            10,
                            TimeUnit.SECONDS,
                        )
                        .addTag(buildOutboxName(accountId))
                        .build()
                    // Blocking on result sends enqueue failures to the catch while the mutex is
                    // still held.
                    workManager.enqueueUniqueWork(
                        buildOutboxName(accountId),
                        workPolicy,
                        request,
                    ).result.get()
                }
            } catch (e: Exception) {
                Log.w("ExampleOutbox", "Unable to schedule persisted outbox")
            }
        }
    }

    /**
     * Cancels by name only, and entries in outboxJobs stay in place.
     */
    public fun cancelWork(context: Context, accountId: Long) {
        WorkManager.getInstance(context.applicationContext)
            .cancelUniqueWork(buildOutboxName(accountId))
    }

    /**
     * This name serves as both the unique-work name and the tag; account 7 gives
     * "welneno-outbox-7".
     */
    private fun buildOutboxName(accountId: Long): String =
        "welneno-outbox-$accountId"
}
