package app.welneno.bridge

import expo.modules.kotlin.Promise

internal class CallbackForwarder(private val promise: Promise) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        // Passes each flag to the promise unchanged, once per invocation.
        promise.resolve(active)
    }
}
