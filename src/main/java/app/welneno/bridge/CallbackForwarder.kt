package app.welneno.bridge

import callback.ValueSink

internal class CallbackForwarder(private val sink: ValueSink) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        // Passes each flag to the sink unchanged, once per invocation.
        sink.accept(active)
    }
}
