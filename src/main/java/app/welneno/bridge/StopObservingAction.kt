package app.welneno.bridge

/**
 * Each call sets TelecomBridge.dispatchDirect to false and takes no arguments.
 */
internal object StopObservingAction : () -> Unit {
    override fun invoke() {
        TelecomBridge.dispatchDirect = false
    }
}
