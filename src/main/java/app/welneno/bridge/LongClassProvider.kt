/*
 * Supplies Long::class as a type token from one stateless object.
 */
package app.welneno.bridge

import kotlin.reflect.KClass

public object LongClassProvider : () -> KClass<Long> {
    override fun invoke(): KClass<Long> = Long::class
}
