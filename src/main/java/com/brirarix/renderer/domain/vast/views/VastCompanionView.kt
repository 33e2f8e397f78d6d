package com.brirarix.renderer.domain.vast.views

import android.graphics.Bitmap

/**
 * Interface for VAST 'companion ad' views.
 */
interface VastCompanionView {

    /**
     * Callers may omit clickUrl; null leaves the image with no link to open.
     */
    fun prepare(bitmap: Bitmap, clickUrl: String? = null)
    fun close()
}
