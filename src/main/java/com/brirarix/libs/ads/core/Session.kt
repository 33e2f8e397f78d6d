/*
 * Holds one user's ad session state and builds SessionInfo snapshots from it for ad decisions.
 * Install and activity figures are read from analytics storage on each get call, while user type,
 * segmentation tags, custom user id, per-ad-type show counts and last view requests live in this
 * object. Changes to the user type or tags publish a config force-reload event on the event bus; a
 * new custom user id does not.
 */
package com.brirarix.libs.ads.core

import android.content.Context
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.events.CadsConfigForceReload
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.ViewEventContext
import com.brirarix.libs.ads.core.domain.session.LastViewRequest
import com.brirarix.libs.ads.core.domain.session.SessionInfo
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.session.ShownInformation
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.analytics.AnalyticsInfoRetriever

internal class Session(
    private val context: Context,
    private val timer: Timer,
    private var userTypeProvider: UserTypeProvider,
    private var customSegmentationTags: Set<String>,
    private var customUserId: String?,
    var extraInfo: Map<String, Any>,
    private val eventBus: EventBus
) : SessionService {


    /**
     * withDefault only affects getValue, so plain lookups still return null for an ad type never
     * shown.
     */
    private var showsForInformation: MutableMap<AdType, ShownInformation> =
        mutableMapOf<AdType, ShownInformation>().withDefault {
            ShownInformation(
                it,
                0,
                0L
            )
        }
    private var lastViewRequestByAdType: MutableMap<AdType, LastViewRequest> =
        mutableMapOf<AdType, LastViewRequest>().withDefault {
            LastViewRequest(
                it,
                0L
            )
        }

    override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {
        val previousUserTypeProvider = this.userTypeProvider
        this.userTypeProvider = userTypeProvider
        // Compares the user types reported by the old and new providers. A config reload is
        // requested only when the type changes, after the field is replaced, so it reads the new one.
        if (previousUserTypeProvider.get() != userTypeProvider.get()) {
            eventBus.onNext(
                CadsConfigForceReload()
            )
        }
    }

    override fun updateCustomSegmentationTags(tags: Set<String>) {
        val previousCustomSegmentationTags = this.customSegmentationTags
        this.customSegmentationTags = tags
        // Set equality ignores order, so the same tags in another order do not trigger a reload.
        if (previousCustomSegmentationTags != tags) {
            eventBus.onNext(
                CadsConfigForceReload()
            )
        }
    }

    override fun updateCustomUserId(customUserId: String?) {
        this.customUserId = customUserId
    }

    override fun get(): SessionInfo {
        // Missing analytics values count as zero; parseInt throws NumberFormatException for text
        // that is not a whole number.
        val sessionCountString: String = AnalyticsInfoRetriever.getSessionCount(context) ?: "0"
        val daysActiveString: String = AnalyticsInfoRetriever.getDaysActive(context) ?: "0"
        val firstInstallId: String = AnalyticsInfoRetriever.getFirstInstallId(context)
        val activationDate: String = AnalyticsInfoRetriever.getActivationDate(context)
        val daysActive: Int = Integer.parseInt(daysActiveString)
        val firstRun: Boolean = AnalyticsInfoRetriever.isFirstRun(context)
        val sessionCount: Int = Integer.parseInt(sessionCountString)
        val type: UserType = userTypeProvider.get()
        val customSegmentationTags: Set<String> = getCustomSegmentationTags()

        return SessionInfo(
            firstInstallId = firstInstallId,
            activationDate = activationDate,
            daysActive = daysActive,
            firstRun = firstRun,
            sessionId = "X-X-X-X",
            sessionCount = sessionCount,
            userType = type,
            customSegmentationTags = customSegmentationTags,
            shownInformation = showsForInformation,
            lastPlacementShown = lastViewRequestByAdType,
            customUserId = customUserId,
            extraInfo = extraInfo
        )
    }

    private fun getCustomSegmentationTags(): Set<String> {
        val type = this.userTypeProvider.get()

        // Adds the current user type's tracking value only when no tracking value of any user type
        // is already among the tags, and never for INVALID_USER_TYPE. Example: tags {"a"} with a
        // valid type give {"a"} plus that type's value; tags that already hold a user type value
        // come back unchanged.
        if (type != UserType.INVALID_USER_TYPE) {
            val alreadyExists = UserType.values().any { userType ->
                this.customSegmentationTags.contains(userType.toTrackingValue())
            }

            if (!alreadyExists) {
                return this.customSegmentationTags + type.toTrackingValue()
            }
        }

        return this.customSegmentationTags
    }

    override fun saveShowForAdType(adType: AdType) {
        // The null fallback is needed because indexing ignores withDefault. Example: two earlier
        // shows become three, stamped with the timer's current time.
        val information = showsForInformation[adType] ?: ShownInformation(adType, 0, 0L)
        this.showsForInformation[adType] = ShownInformation(
            adType,
            information.shows + 1,
            timer.currentTimeMillis()
        )
    }

    override fun updateLastViewRequestForAdType(
        adType: AdType,
        viewEventContext: ViewEventContext,
        timeStamp: Long,
    ) {
        // Keeps only the latest request per ad type, replacing any earlier one.
        lastViewRequestByAdType[adType] = LastViewRequest(adType, timeStamp, viewEventContext)
    }
}
