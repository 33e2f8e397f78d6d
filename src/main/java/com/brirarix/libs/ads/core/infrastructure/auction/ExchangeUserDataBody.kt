/*
 * Plain data class of user and consent values; @Keep stops code shrinkers from removing or
 * renaming it.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import androidx.annotation.Keep

@Keep
data class ExchangeUserDataBody(
  val sessionId: String,
  val fiu: String,
  val gaid: String,
  val customUserId: String,
  val gdprStatus: Int,
  val coppaStatus: String,
  val brirarixId: String
)
