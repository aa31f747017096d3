// Stand-in for the Ogury ad SDK (io.presage): an interstitial whose viewer is rewarded before it
// closes.
package io.presage.ads;

import android.content.Context;

import io.presage.ads.optinvideo.RewardItem;

public class PresageOptinVideo extends PresageInterstitial {

	private PresageOptinVideoCallback m_callback;

	public PresageOptinVideo(Context context, String adUnitId) {
		super(context, adUnitId);
	}

	public void setPresageOptinVideoCallback(PresageOptinVideoCallback callback) {
		m_callback = callback;
		setPresageInterstitialCallback(callback);
	}

	@Override
	protected void onWatched() {
		m_callback.onAdRewarded(new RewardItem());
	}

	public interface PresageOptinVideoCallback extends PresageInterstitialCallback {
		void onAdRewarded(RewardItem rewardItem);
	}
}
