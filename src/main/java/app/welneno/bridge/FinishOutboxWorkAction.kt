/*
 * Completes the OutboxScheduler job named by args[0] with the boolean success flag in args[1].
 */
package app.welneno.bridge

public object FinishOutboxWorkAction : (Array<out Any?>) -> Unit {
    override fun invoke(args: Array<out Any?>) {
        val id = args[0]
        val completed = args[1] as Boolean
        OutboxScheduler.completeJob(id as String, completed)
    }
}
