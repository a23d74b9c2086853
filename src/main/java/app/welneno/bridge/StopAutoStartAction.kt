package app.welneno.bridge

import kotlin.Unit

/**
 * Each call runs TelecomBridge.stopAutoStart with false and takes no arguments.
 */
internal object StopAutoStartAction : () -> Unit {
    override fun invoke() {
        TelecomBridge.dispatchDirect = false
    }
}
