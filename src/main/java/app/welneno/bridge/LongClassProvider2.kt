/*
 * Returns Long::class from a shared stateless object on every call.
 */
package app.welneno.bridge

import kotlin.reflect.KClass

public object LongClassProvider2 : () -> KClass<Long> {
    override fun invoke(): KClass<Long> = Long::class
}
