package app.welneno.bridge

internal class StopSmsAutofillRunnable(private val module: WelnenoNativeModule) : Runnable {
    override fun run() {
        // Each run resets the SMS helper; the runnable holds no other state.
        module.smsHelper.reset()
    }
}
