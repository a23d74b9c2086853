/*
 * Cancels the StoryTranscoder job whose id arrives as the first argument.
 */
package app.welneno.bridge

public object CancelVideoPreparationAction : (Array<out Any?>) -> Unit {
    override fun invoke(args: Array<out Any?>) {
        val jobId = args[0] as String
        StoryTranscoder.cancelJob(jobId)
    }
}
