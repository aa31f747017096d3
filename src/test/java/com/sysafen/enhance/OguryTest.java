/*
 * Runs Enhance.start against a Robolectric activity with manifest meta-data for both ad units.
 * Loads and shows are driven by idling the main looper. Outcomes are checked through the public
 * Enhance methods, the answers the RewardCallback records, and log lines tagged
 * CommonOgury.SDK_NAME. Each test starts from a cleared CommonOgury.m_instance and its own
 * meta-data bundle. Some tests swap the Presage ad object's callback for a proxy, and several
 * sleep in real time so the adapters' timers run out.
 */
package com.sysafen.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonOgury;

import io.presage.ads.PresageInterstitial;
import io.presage.ads.PresageOptinVideo;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The ad jobs and the rules they rest on, from the game's start through the real adapters. */
@RunWith(RobolectricTestRunner.class)
public class OguryTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
	private final Bundle metaData = new Bundle();
	/**
	 * Answers are kept in call order, one string per callback call; for example, a grant of 0 ITEM
	 * appends "granted 0 ITEM".
	 */
	private final List<String> answers = new ArrayList<>();
	private final RewardCallback callback = new RewardCallback() {
		@Override
		public void onRewardGranted(int amount, RewardType type) {
			answers.add("granted " + amount + " " + type);
		}

		@Override
		public void onRewardDeclined() {
			answers.add("declined");
		}

		@Override
		public void onRewardUnavailable() {
			answers.add("unavailable");
		}
	};
	/**
	 * Set by start(); tests pause and resume it to move Enhance's foreground activity.
	 */
	private ActivityController<Activity> game;

	@Before
	public void setUp() throws Exception {
		// CommonOgury keeps its first instance for the life of the process: each test is a new one.
		field(CommonOgury.class, "m_instance").set(null, null);
		metaData.putBoolean("fgl.ogury.interstitial.enabled", true);
		metaData.putString("fgl.ogury.interstitial.ad_unit_id", "interstitial-unit");
		metaData.putBoolean("fgl.ogury.rewarded.enabled", true);
		metaData.putString("fgl.ogury.rewarded.ad_unit_id", "rewarded-unit");
		// Tests edit this bundle before calling start() to change what the adapters are configured
		// with.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	private void start() {
		// setup() takes the activity through to resumed before Enhance.start, so Enhance's
		// callbacks never see that resume, and start seeds the foreground activity itself.
		game = Robolectric.buildActivity(Activity.class).setup();
		Enhance.start(game.get());
	}

	private static void idle() {
		// Runs the tasks already posted to the main looper, which is where
		// PresageInterstitial.load delivers its answer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the adapters' real-time timers, then runs what they posted. */
	private static void waitAndIdle(long millis) throws InterruptedException {
		Thread.sleep(millis);
		idle();
	}

	private static long logged(String message) {
		// Counts exact matches only, so a "not configured" line is not counted as "configured".
		return ShadowLog.getLogsForTag(CommonOgury.SDK_NAME).stream().filter(log -> log.msg.equals(message)).count();
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// Lets tests read private fields such as adUnit and write the static m_instance.
		field.setAccessible(true);
		return field;
	}

	@Test
	public void startConfiguresSdkAndBothAdapters() {
		start();
		assertTrue(CommonOgury.getInstance().isConfigured());
		// One "configured" line is expected from each of the two adapters.
		assertEquals(2, logged("configured"));
	}

	@Test
	public void nothingEnabledRefusesShows() {
		metaData.clear();
		start();
		// With every key cleared, both show paths are expected to refuse, and the rewarded refusal
		// arrives as "unavailable".
		assertEquals(1, logged("not configured"));
		assertFalse(Enhance.showInterstitialAd());
		Enhance.showRewardedAd(callback, Placement.NEUTRAL);
		assertEquals(List.of("unavailable"), answers);
	}

	@Test
	public void prerollEulaHoldsLoadsUntilAcceptedThenLoadsAtOnce() throws Exception {
		metaData.putBoolean("fgl.ogury.preroll_eula", true);
		start();
		idle();
		assertFalse(Enhance.isInterstitialReady());
		assertFalse(Enhance.isRewardedAdAvailable(Placement.NEUTRAL));
		game.pause();
		// Loads are expected to be held after 10 s and ready once 11.5 s have passed in total.
		waitAndIdle(10000);
		assertFalse(Enhance.isInterstitialReady());
		waitAndIdle(1500);
		game.resume();
		assertTrue(Enhance.isInterstitialReady());
		assertTrue(Enhance.isRewardedAdAvailable(Placement.NEUTRAL));

		// Second start in the same process: PresageEula's SharedPreferences now record acceptance,
		// so launchWithEula calls onEulaNotFound and loads are expected to finish on the first
		// idle.
		field(CommonOgury.class, "m_instance").set(null, null);
		start();
		idle();
		assertTrue(Enhance.isInterstitialReady());
		assertTrue(Enhance.isRewardedAdAvailable(Placement.NEUTRAL));
	}

	@Test
	public void interstitialLoadsAndIsReady() {
		start();
		// Nothing is ready yet, because the load answers through a posted Runnable.
		assertFalse(Enhance.isInterstitialReady());
		idle();
		assertTrue(Enhance.isInterstitialReady());
	}

	@Test
	public void interstitialShowsThenWaitsOutTheDelay() throws Exception {
		start();
		idle();
		// PresageInterstitial.show displays and closes synchronously, so both log lines exist
		// right after this call.
		assertTrue(Enhance.showInterstitialAd());
		assertEquals(1, logged("[Interstitial] onAdDisplayed"));
		assertEquals(1, logged("onInterstitialCompleted"));
		assertFalse(Enhance.showInterstitialAd());

		game.pause();
		// A second onAdLoaded is expected within 2.5 s, but readiness only after 51.5 s in total,
		// so a loaded ad is expected to be held back for a delay after a show.
		waitAndIdle(2500);
		assertEquals(2, logged("[Interstitial] onAdLoaded"));
		assertFalse(Enhance.isInterstitialReady());
		waitAndIdle(49000);
		game.resume();
		assertTrue(Enhance.isInterstitialReady());
	}

	@Test
	public void failedLoadIsRetriedWhenNetworkComesBack() throws Exception {
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the first load is answered with onAdError(ERROR_NO_NETWORK).
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start();
		idle();
		assertFalse(Enhance.isInterstitialReady());

		// The private ad object and listener are read so that the load answer can be intercepted.
		PresageInterstitial ad = (PresageInterstitial) field(Enhance.m_interstitial.getClass(), "adUnit").get(Enhance.m_interstitial);
		Object listener = field(Enhance.m_interstitial.getClass(), "adUnitListener").get(Enhance.m_interstitial);
		// The Ogury SDK answering the next load with no ad.
		ad.setPresageInterstitialCallback((PresageInterstitial.PresageInterstitialCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {PresageInterstitial.PresageInterstitialCallback.class},
				(proxy, method, args) -> (method.getName().equals("onAdLoaded") ? method.getDeclaringClass().getMethod("onAdNotAvailable") : method).invoke(listener, args)));
		// After the broadcast the receiver sees a connection and calls networkIsConnected. The
		// proxy turns onAdLoaded into onAdNotAvailable, so nothing becomes ready.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(Enhance.isInterstitialReady());

		// With the real listener back, a second broadcast is expected to retry, and the load
		// succeeds.
		ad.setPresageInterstitialCallback((PresageInterstitial.PresageInterstitialCallback) listener);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(Enhance.isInterstitialReady());
	}

	@Test
	public void rewardedLoadsAndIsAvailable() {
		start();
		// The adapter is called directly, bypassing Enhance's availability check before any load
		// answered; it is expected to answer "unavailable" itself.
		Enhance.m_rewarded.showRewardedAd(callback, Placement.NEUTRAL);
		assertEquals(List.of("unavailable"), answers);
		idle();
		assertTrue(Enhance.isRewardedAdAvailable(Placement.NEUTRAL));
	}

	@Test
	public void rewardedShowGrantsRewardThenWaitsOutTheDelay() throws Exception {
		start();
		idle();
		Enhance.showRewardedAd(callback, Placement.NEUTRAL);
		// The amount and type come from a RewardItem with no fields. No "declined" follows,
		// because the grant flag is set before completion.
		assertEquals(List.of("granted 0 ITEM"), answers);
		assertFalse(Enhance.isRewardedAdAvailable(Placement.NEUTRAL));
		game.pause();
		// Availability is expected to return only after a 52 s wait.
		waitAndIdle(52000);
		game.resume();
		assertTrue(Enhance.isRewardedAdAvailable(Placement.NEUTRAL));
	}

	@Test
	public void interstitialWithoutAdUnitIdIsNotConfigured() {
		// The missing ad unit id alone is expected to make interstitial shows refuse.
		metaData.remove("fgl.ogury.interstitial.ad_unit_id");
		start();
		idle();
		assertFalse(Enhance.showInterstitialAd());
	}

	@Test
	public void showWithNoActivityInForegroundIsRefused() {
		start();
		idle();
		game.pause();
		// The pause clears the foreground activity, so the show returns false and nothing is
		// displayed.
		assertFalse(Enhance.showInterstitialAd());
		assertEquals(0, logged("[Interstitial] onAdDisplayed"));
	}

	@Test
	public void networkBackStartsNoSecondLoadWhileReady() {
		start();
		idle();
		// The network is still connected here; one loading log means an adapter that is already
		// ready does not load again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(1, logged("onInterstitialLoading"));
	}

	@Test
	public void loadEndingWithNoActivityInForegroundIsRecorded() {
		start();
		game.pause();
		// The load answers while no activity is resumed, and readiness is still recorded.
		idle();
		assertTrue(Enhance.isInterstitialReady());
	}

	@Test
	public void rewardedClosedBeforeGrantIsDeclined() throws Exception {
		start();
		idle();
		PresageOptinVideo video = (PresageOptinVideo) field(Enhance.m_rewarded.getClass(), "adUnit").get(Enhance.m_rewarded);
		Object listener = field(Enhance.m_rewarded.getClass(), "adUnitListener").get(Enhance.m_rewarded);
		// The Ogury SDK closing the video before it rewards the viewer.
		video.setPresageOptinVideoCallback((PresageOptinVideo.PresageOptinVideoCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {PresageOptinVideo.PresageOptinVideoCallback.class},
				(proxy, method, args) -> method.getName().equals("onAdRewarded") ? null : method.invoke(listener, args)));
		// The proxy drops onAdRewarded, so the grant hook never runs and completion sees no grant,
		// giving "declined".
		Enhance.showRewardedAd(callback, Placement.NEUTRAL);
		assertEquals(List.of("declined"), answers);
	}
}
