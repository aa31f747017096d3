package com.sysafen.enhance.sdks.implementation.rewarded;

/** The game's answer to one rewarded ad show. */
public interface RewardCallback {

	void onRewardGranted(int amount, RewardType type);

	void onRewardDeclined();

	void onRewardUnavailable();
}
