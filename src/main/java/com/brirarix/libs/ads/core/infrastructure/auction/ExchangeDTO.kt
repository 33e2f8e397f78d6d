package com.brirarix.libs.ads.core.infrastructure.auction

// Extracts the id from a message like "... [auctionID: <id>] ..."
internal fun ExchangeResponseError.auctionId() =
    if (message.contains("[auctionID: ")) {
        // Example: "x [auctionID: a1] y" gives "auctionID: a1", then "a1". The first bracketed
        // part is used.
        message
            .substringAfter("[")
            .substringBefore("]")
            .split(" ")[1]
    } else {
        ""
    }
