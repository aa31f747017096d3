/*
 * Base for interstitial adapters: subclasses load and show ads and report each stage through the
 * protected hooks. The hooks log the event and keep the ready flag that isInterstitialReady
 * returns.
 */
package com.sysafen.enhance.sdks.implementation;

/**
 * Base of the interstitial adapters. Its events are logged and keep whether an interstitial is
 * ready.
 */
public abstract class InterstitialAdSdk extends CommonSdk {

	/**
	 * This flag stays false until onInterstitialReady. The loading, unavailable and showing hooks
	 * reset it, while failed-to-show and completed leave it unchanged.
	 */
	private boolean m_isReady;

	public abstract boolean showInterstitialAd();

	public abstract boolean showInterstitialAd(String placement);

	public abstract void forceHide();

	public abstract void networkIsConnected();

	public boolean isInterstitialReady() {
		return m_isReady;
	}

	protected void onInterstitialLoading() {
		logDebug("onInterstitialLoading");
		m_isReady = false;
	}

	protected void onInterstitialReady() {
		logDebug("onInterstitialReady");
		m_isReady = true;
	}

	protected void onInterstitialUnavailable() {
		logDebug("onInterstitialUnavailable");
		m_isReady = false;
	}

	protected void onInterstitialShowing() {
		logDebug("onInterstitialShowing");
		m_isReady = false;
	}

	protected void onInterstitialFailedToShow() {
		logDebug("onInterstitialFailedToShow");
	}

	protected void onInterstitialCompleted() {
		logDebug("onInterstitialCompleted");
	}
}
