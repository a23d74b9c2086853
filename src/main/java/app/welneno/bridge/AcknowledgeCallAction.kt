/*
 * Settles the TelecomBridge request named by args[0] with the boolean in args[1].
 */
package app.welneno.bridge

public object AcknowledgeCallAction : (Array<out Any?>) -> Unit {
    override fun invoke(args: Array<out Any?>) {
        val requestId = args[0]
        val value = args[1] as Boolean
        TelecomBridge.completeRequest(requestId as String, value)
    }
}
