package app.welneno.bridge

import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

/**
 * Supplies Promise::class as a type token from one shared stateless object.
 */
public object PromiseClassProvider : () -> KClass<Promise> {
    override fun invoke(): KClass<Promise> = Promise::class
}
