package app.welneno.bridge

internal class EndCallJob(private val callKey: String) {
    suspend operator fun invoke(): Unit? {
        // The key is cancelled first, even when there is no service or the key does not match.
        TelecomBridge.cancelKey(callKey)
        val instance = TelecomBridge.service ?: return null
        // A non-empty key only applies to the service's current call.
        if (callKey.isNotEmpty() && instance.callKey != callKey) return null
        instance.disconnectCall()
        return Unit
    }
}
