/*
 * Supplies String::class as a type token from one stateless object.
 */
package app.welneno.bridge

import kotlin.reflect.KClass

public object StringClassProvider : () -> KClass<String> {
    override fun invoke(): KClass<String> = String::class
}
