package com.brirarix.libs.ads.core.domain.banner

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

import com.brirarix.ads.BannerView
import com.brirarix.libs.ads.core.utils.RxUtils

import java.util.UUID

/**
 * Banner class to perform the work to make the real banner swapping, it first cache in nextView
 * the banner and once it's cached, it moves it to currentView BannerLayout
 */
class Banner(
    val context: Context,
    relativeLayout: RelativeLayout,
    val id: String = UUID.randomUUID().toString()
) {

    /**
     * Holds the banner on screen; nextView stacks on top of it and loads the next one hidden.
     */
    internal val currentView: BannerLayout = BannerLayout(context)
    internal val nextView: BannerLayout = BannerLayout(context)

    init {
        relativeLayout.addView(
            currentView,
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        )
        relativeLayout.addView(
            nextView,
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        )
        // Both layouts fill the parent, so only visibility decides which one shows.
        nextView.visibility = View.INVISIBLE
        currentView.visibility = View.VISIBLE
    }

    fun addBannerView(bannerView: BannerView) = nextView.addBannerView(bannerView)

    fun swapBanners() {
        RxUtils.executeOnUiThread {
            // The cast throws when nextView has no tagged banner, so call this only once
            // hasAdCached is true.
            val view = nextView.findViewWithTag<View>(BANNER_VIEW_TAG) as BannerView
            // Detaches the banner first, because a view that still has a parent cannot be added to
            // another layout.
            nextView.removeAllViews()
            currentView.addBannerView(view)
        }
    }

    fun hasAdCached(): Boolean {
        return RxUtils.getOnUiThread {
            nextView.childCount > 0
        }
    }

    fun isShowingAnAd(): Boolean {
        return RxUtils.getOnUiThread {
            currentView.childCount > 0
        }
    }

    /**
     * It removes the bannerView from both this.currentView and this.nextView
     */
    fun removeBannerView() {
        // Looked up on the UI thread, after any add or swap queued there before.
        RxUtils.executeOnUiThread {
            val nextBannerView = nextView.findViewWithTag<BannerView>(BANNER_VIEW_TAG)
            val currentBannerView = currentView.findViewWithTag<BannerView>(BANNER_VIEW_TAG)
            currentBannerView?.destroy()
            nextBannerView?.destroy()
            nextBannerView?.let { nextView.removeView(it) }
            currentBannerView?.let { currentView.removeView(it) }
        }
    }

}

/**
 * Set on each banner view so Banner can find it with findViewWithTag.
 */
const val BANNER_VIEW_TAG = "BannerAd"
