/*
 * Abstract relative layout that creates a core-domain Banner on construction, passing it its
 * context and itself.
 */
package com.brirarix.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

abstract class Banner : RelativeLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    val banner = com.brirarix.libs.ads.core.domain.banner.Banner(context, this)

}
