package app.welneno.bridge

internal class SendCallAsyncJob(
    private val module: WelnenoNativeModule,
    private val accountId: String,
    private val number: String,
    private val video: Boolean,
    private val text: String,
) {
    suspend operator fun invoke(): Any? {
        // The focus flag is false when activityRef holds no activity or its window lacks focus.
        return TelecomBridge.checkAvailability(
            module.context,
            accountId,
            number,
            video,
            text,
            module.activityRef.get()?.hasWindowFocus() == true,
        )
    }
}
