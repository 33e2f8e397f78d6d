package com.brirarix.libs.ads.core.domain

/**
 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000, held as Long.
 */
private const val maxWaterfallRunningTime = 10 * 60 * 1000L
private const val noCache = -1
