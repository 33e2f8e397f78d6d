/*
 * Memberless marker type implemented by the bid, no-bid and error outcome classes.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

interface GetBidResponse
