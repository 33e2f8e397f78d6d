/*
 * Creates an object from a class name by loading the class through reflection and calling its
 * no-argument constructor.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

public class AndroidClassResolver : ClassResolver {
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
    override fun newInstanceForClassName(name: String): Any? {
        return Class.forName(name).newInstance()
    }
}
