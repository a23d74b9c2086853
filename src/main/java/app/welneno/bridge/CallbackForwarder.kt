package app.welneno.bridge

import expo.modules.kotlin.Promise

internal class CallbackForwarder(private val sink: Promise) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        // Passes each flag to the sink unchanged, once per invocation.
        sink.resolve(active)
    }
}
