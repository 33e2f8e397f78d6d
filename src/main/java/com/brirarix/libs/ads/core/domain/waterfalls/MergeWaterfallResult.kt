/*
 * Marker type for merge outcomes, implemented by the success and rejection classes.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

interface MergeWaterfallResult
