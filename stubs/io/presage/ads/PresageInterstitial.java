// Stand-in for the Ogury ad SDK (io.presage): a load answers on the main looper, with an ad
// while the device has an active network connection and with an error while it has none; a show
// is displayed and closed at once.
package io.presage.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class PresageInterstitial {

	public static final int ERROR_NO_NETWORK = 1;

	private final Context m_context;
	private PresageInterstitialCallback m_callback;
	private boolean m_isLoaded;

	public PresageInterstitial(Context context, String adUnitId) {
		m_context = context;
	}

	public void setPresageInterstitialCallback(PresageInterstitialCallback callback) {
		m_callback = callback;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				NetworkInfo network = ((ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (network == null || !network.isConnected()) {
					m_callback.onAdError(ERROR_NO_NETWORK);
					return;
				}
				m_isLoaded = true;
				m_callback.onAdAvailable();
				m_callback.onAdLoaded();
			}
		});
	}

	public boolean canShow() {
		return m_isLoaded;
	}

	public void show() {
		m_isLoaded = false;
		m_callback.onAdDisplayed();
		onWatched();
		m_callback.onAdClosed();
	}

	protected void onWatched() {
	}

	public interface PresageInterstitialCallback {
		void onAdAvailable();

		void onAdNotAvailable();

		void onAdLoaded();

		void onAdClosed();

		void onAdError(int errorCode);

		void onAdDisplayed();
	}
}
