/*
 * Deprecated concrete banner layout that adds nothing to Banner. Both constructors only forward to
 * the base class, so it can be inflated from XML or built in code.
 */
package com.brirarix.ads

import android.content.Context
import android.util.AttributeSet

@Deprecated(
    message = "This class is going to be replaced by BriraRixBanner in a future release",
    replaceWith = ReplaceWith(
        expression = "BriraRixBanner",
        imports = ["com.brirarix.ads"]
    )
)
class BannerContainer : Banner {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)
}
