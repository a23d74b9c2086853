/*
 * Returns Boolean::class from a shared stateless object on every call.
 */
package app.welneno.bridge

import kotlin.reflect.KClass

public object BooleanClassProvider2 : () -> KClass<Boolean> {
    override fun invoke(): KClass<Boolean> = Boolean::class
}
