package com.brirarix.libs.analytics

/** The ads SDK's name for the eldatec analytics manager. */
typealias AnalyticsManager = com.eldatec.libs.analytics.AnalyticsManager

/** The ads SDK's name for the eldatec install and session facts. */
typealias AnalyticsInfoRetriever = com.eldatec.libs.analytics.AnalyticsInfoRetriever
