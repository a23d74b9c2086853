package app.welneno.bridge

internal class ReleaseServiceRunnable(private val module: NativeKitModule) : Runnable {
    override fun run() {
        // Each run releases the helper's service; the runnable holds no other state.
        module.getSmsHelper().releaseService()
    }
}
