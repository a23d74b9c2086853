/*
 * Asks TelecomBridge to check call availability with the module context and the call details. If
 * the activity is missing or lacks window focus, false is passed.
 */
package app.welneno.bridge

internal class StartCallJob(
    private val module: WelnenoNativeModule,
    private val key: String,
    private val name: String,
    private val isIncoming: Boolean,
    private val language: String,
) {
    suspend operator fun invoke(): Any? {
        return TelecomBridge.checkAvailability(
            module.context,
            key,
            name,
            isIncoming,
            language,
            module.activityRef.get()?.hasWindowFocus() == true,
        )
    }
}
