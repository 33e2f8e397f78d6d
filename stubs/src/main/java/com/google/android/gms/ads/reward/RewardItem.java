// Stand-in for Google Mobile Ads 19.4 (com.google.android.gms.ads.reward.RewardItem).
package com.google.android.gms.ads.reward;

/**
 * Has no members here; the library's declares getType and getAmount.
 */
public interface RewardItem {}
