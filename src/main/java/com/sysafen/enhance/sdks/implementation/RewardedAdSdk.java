/*
 * Base for rewarded adapters: a subclass calls initCallbacks when a show begins, and the hooks
 * then route the outcome to that show's RewardCallback. A grant reaches onRewardGranted and marks
 * the show. Completion without a grant becomes onRewardDeclined, and a failure to show becomes
 * onRewardUnavailable.
 */
package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;

/**
 * Base of the rewarded ad adapters. A show's RewardCallback gets the reward, or is told that it was
 * declined or that the ad is unavailable; the other events are logged.
 */
public abstract class RewardedAdSdk extends CommonSdk {

	private RewardCallback m_callback;
	private boolean m_isGranted;

	public abstract void showRewardedAd(RewardCallback callbacks, Placement placement);

	public abstract boolean isAvailable(Placement placement);

	public abstract void forceHide();

	/**
	 * This must run before the grant, completed or failed hooks, which dereference m_callback.
	 * Clearing the flag keeps a previous show's grant from suppressing this show's decline. The
	 * placement is not stored.
	 */
	protected void initCallbacks(RewardCallback callback, Placement placement) {
		m_callback = callback;
		m_isGranted = false;
	}

	protected void onRewardedAdLoading() {
		logDebug("onRewardedAdLoading");
	}

	protected void onRewardedAdReady(Placement placement) {
		logDebug("onRewardedAdReady " + placement);
	}

	protected void onRewardedAdUnavailable(Placement placement) {
		logDebug("onRewardedAdUnavailable " + placement);
	}

	protected void onRewardedAdShowing(Placement placement) {
		logDebug("onRewardedAdShowing " + placement);
	}

	protected void onRewardedAdGranted(int amount, RewardType type) {
		logDebug("onRewardedAdGranted " + amount + " " + type);
		m_isGranted = true;
		m_callback.onRewardGranted(amount, type);
	}

	protected void onRewardedAdCompleted() {
		logDebug("onRewardedAdCompleted");
		if (!m_isGranted) {
			m_callback.onRewardDeclined();
		}
	}

	protected void onRewardedAdFailedToShow(Placement placement) {
		logDebug("onRewardedAdFailedToShow " + placement);
		m_callback.onRewardUnavailable();
	}
}
