/*
 * Turns a fully qualified class name into a new object; ProviderFactory calls this once for each
 * provider.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

public interface ClassResolver {
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
    fun newInstanceForClassName(name: String): Any?
}
