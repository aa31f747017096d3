/*
 * Holds process-wide static state for the ad layer. start keeps the application context and
 * follows the resumed activity through lifecycle callbacks. It then builds the common,
 * interstitial and rewarded adapters and registers a connectivity receiver that tells the
 * interstitial adapter when a network connects. The static show, query and metadata methods
 * delegate to those adapters or read the manifest through the stored context. They dereference
 * fields that only start sets, so start must run first.
 */
package com.sysafen.enhance;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.thirdparty.common.CommonOgury;
import com.sysafen.thirdparty.interstitial.InterstitialOgury;
import com.sysafen.thirdparty.rewarded.RewardedOgury;

/**
 * The ad back end. The game's Activity calls start(this) once; the game then shows ads through
 * the static methods here, and the adapters reach the app's context, foreground activity and
 * manifest meta-data through them.
 */
public class Enhance {

	private static Context m_context;
	/**
	 * Volatile so that a read on another thread sees the latest activity. It is null between a
	 * pause and the next resume.
	 */
	private static volatile Activity m_foregroundActivity;

	/**
	 * Package-private, which lets same-package code such as OguryTest read these adapter objects.
	 */
	static InterstitialAdSdk m_interstitial;
	static RewardedAdSdk m_rewarded;

	public static void start(Activity activity) {
		// The application context rather than the activity, so the stored context outlives the
		// activity.
		m_context = activity.getApplicationContext();
		// Seeded with the caller because callbacks registered below only fire for later lifecycle
		// events.
		m_foregroundActivity = activity;
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity resumed) {
				m_foregroundActivity = resumed;
			}

			@Override
			public void onActivityPaused(Activity paused) {
				// Identity check: if another activity was resumed before this pause arrives, the
				// newer activity is not cleared.
				if (m_foregroundActivity == paused) {
					m_foregroundActivity = null;
				}
			}

			@Override
			public void onActivityCreated(Activity created, Bundle savedInstanceState) {}

			@Override
			public void onActivityStarted(Activity started) {}

			@Override
			public void onActivityStopped(Activity stopped) {}

			@Override
			public void onActivitySaveInstanceState(Activity saved, Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity destroyed) {}
		});

		new CommonOgury();
		m_interstitial = new InterstitialOgury();
		m_rewarded = new RewardedOgury();

		// Registered on the application context. It fires on each connectivity broadcast, and only
		// the interstitial adapter is notified.
		m_context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				// getActiveNetworkInfo returns null with no network, so a broadcast for a lost
				// connection never reaches the adapter.
				if (network != null && network.isConnected()) {
					m_interstitial.networkIsConnected();
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * This getter and getApplicationContext both return the application context; no activity base
	 * context is kept.
	 */
	public static Context getBaseContext() {
		return m_context;
	}

	public static Context getApplicationContext() {
		return m_context;
	}

	/**
	 * May return null when no activity of the app is resumed.
	 */
	public static Activity getForegroundActivity() {
		return m_foregroundActivity;
	}

	public static boolean getBooleanMetadata(String key) {
		return getMetadata().getBoolean(key);
	}

	public static String getStringMetadata(String key) {
		return getMetadata().getString(key);
	}

	/**
	 * Re-reads the meta-data on every call. A manifest without meta-data, or a missing package,
	 * yields Bundle.EMPTY, so getBoolean gives false and getString gives null for any key.
	 */
	private static Bundle getMetadata() {
		try {
			Bundle metaData = m_context.getPackageManager().getApplicationInfo(m_context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData != null ? metaData : Bundle.EMPTY;
		} catch (PackageManager.NameNotFoundException ex) {
			return Bundle.EMPTY;
		}
	}

	public static boolean showInterstitialAd() {
		return m_interstitial.showInterstitialAd();
	}

	public static boolean isInterstitialReady() {
		return m_interstitial.isInterstitialReady();
	}

	/**
	 * The availability check comes first. When nothing is available, the callback is answered
	 * synchronously and the adapter is never asked to show.
	 */
	public static void showRewardedAd(RewardCallback callback, Placement placement) {
		if (m_rewarded.isAvailable(placement)) {
			m_rewarded.showRewardedAd(callback, placement);
		} else {
			callback.onRewardUnavailable();
		}
	}

	public static boolean isRewardedAdAvailable(Placement placement) {
		return m_rewarded.isAvailable(placement);
	}
}
