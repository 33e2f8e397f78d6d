/*
 * Gives listeners with different signatures one common vararg call form.
 */
package com.brirarix.libs.ads.core.domain.listeners

interface Callback {

    fun call(vararg params: Any)

}
