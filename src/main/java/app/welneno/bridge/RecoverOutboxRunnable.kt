package app.welneno.bridge

internal class RecoverOutboxRunnable(private val module: WelnenoNativeModule) : Runnable {
    override fun run() {
        // Each run releases the helper's service; the runnable holds no other state.
        module.smsHelper.reset()
    }
}
