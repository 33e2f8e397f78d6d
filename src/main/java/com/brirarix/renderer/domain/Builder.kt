/*
 * Generic contract for turning a source of type S into a product T.
 */
package com.brirarix.renderer.domain

interface Builder<T, S> {
    fun build(source: S): T
}
