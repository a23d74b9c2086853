package app.welneno.bridge

import callback.ValueSink
import kotlin.reflect.KClass

/**
 * Supplies ValueSink::class as a type token from one shared stateless object.
 */
public object FlowClassProvider : () -> KClass<ValueSink> {
    override fun invoke(): KClass<ValueSink> = ValueSink::class
}
