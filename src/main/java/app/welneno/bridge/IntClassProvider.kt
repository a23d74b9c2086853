/*
 * Supplies Int::class as a type token from one stateless object.
 */
package app.welneno.bridge

import kotlin.reflect.KClass

public object IntClassProvider : () -> KClass<Int> {
    override fun invoke(): KClass<Int> = Int::class
}
