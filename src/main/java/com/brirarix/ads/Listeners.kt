package com.brirarix.ads

/**
 * Placeholder string that stands for an absent tag.
 */
const val NO_TAG = "no_tag"
