/*
 * Switches the route of the current TelecomBridge service, or returns false when there is no
 * service.
 */
package app.welneno.bridge

internal class SwitchRouteJob(private val route: String) {
    suspend operator fun invoke(): Boolean {
        val instance = TelecomBridge.service ?: return false
        return instance.switchRoute(route)
    }
}
