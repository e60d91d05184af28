/*
 * Part of the test host's stand-ins (see README): a java.lang.reflect.Proxy for a framework or
 * React Native interface whose calls the stand-ins answer themselves.
 */
package stubs

import android.os.Binder
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Each call goes to [handler]; a null answer becomes the return type's default (false, 0, null).
 * asBinder gives one Binder per proxy, and equality is identity.
 */
fun <T> proxyOf(type: Class<T>, handler: (Method, Array<Any?>) -> Any?): T {
    val binder = Binder()
    return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
        val arguments = args ?: emptyArray()
        when (method.name) {
            "asBinder" -> binder
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === arguments[0]
            "toString" -> type.simpleName
            else -> handler(method, arguments) ?: defaultValue(method.returnType)
        }
    })
}

private fun defaultValue(type: Class<*>): Any? {
    return if (type.isPrimitive && type != Void.TYPE) {
        java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0)
    } else null
}
