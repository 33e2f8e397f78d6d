/*
 * Hosts at most one banner view, found by the shared banner tag and filling the whole layout;
 * adding a banner replaces whatever the layout held.
 */
package com.brirarix.libs.ads.core.domain.banner

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.brirarix.ads.BannerView
import com.brirarix.libs.ads.core.utils.RxUtils

internal class BannerLayout : RelativeLayout {

    constructor(context: Context?, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context?) : super(context)

    fun addBannerView(bannerView: BannerView) {
        // The tag is set first so that later lookups by BANNER_VIEW_TAG, both here and in Banner,
        // find this view.
        bannerView.tag = BANNER_VIEW_TAG

        RxUtils.executeOnUiThread {
            // Keeps at most one banner per layout by destroying and clearing the old one first.
            findViewWithTag<BannerView>(BANNER_VIEW_TAG)?.destroy()
            this.removeAllViews()
            this.addView(bannerView, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ))
        }
    }

}
