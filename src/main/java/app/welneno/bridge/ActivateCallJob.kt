/*
 * Activates the current TelecomBridge service's call, or returns false when there is no service.
 */
package app.welneno.bridge

internal class ActivateCallJob {
    suspend operator fun invoke(): Boolean {
        val service = TelecomBridge.service ?: return false
        return service.activateCall()
    }
}
