/*
 * Adapts the Ogury opt-in video ad unit to the RewardedAdSdk contract. The constructor reads
 * metadata and checks CommonOgury before building the ad unit. initialize then runs once, either
 * right away or from CommonOgury's listener, and starts the first fetchAd, which posts the load to
 * the main thread. The SDK callbacks update the loaded, ready and state-known flags and report to
 * the host whether an ad is ready or unavailable; closing an ad reports completion and queues a
 * new fetch. showRewardedAd enforces a minimum gap between shows, and detectShowDelayCompletion
 * holds back any ad that loads during that gap.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonOgury;

import io.presage.ads.PresageOptinVideo;
import io.presage.ads.optinvideo.RewardItem;

import java.util.Timer;
import java.util.TimerTask;

public class RewardedOgury extends RewardedAdSdk {
    private boolean m_isInitialized;
    /**
     * Set only when an ad is loaded and no show-gap timer is running; showRewardedAd and
     * isAvailable both require it.
     */
    private boolean m_isReady;
    private boolean m_isConfigured;
    private boolean m_isShowing;
    private boolean m_isLoaded;
    private boolean m_isStateKnown;

    /**
     * Non-null only during the gap after a show; onAdLoaded reads it to decide whether a fresh
     * load may be reported ready.
     */
    private Timer m_delayCompletionTimer;
    /**
     * Measured in milliseconds; showRewardedAd and isAvailable both compare the time since
     * lastAdShowTimestamp against it.
     */
    private final long MIN_DELAY_BETWEEN_ADS = 51000;
    /**
     * Starting at 0 makes the first gap check see the whole epoch time, so it passes.
     */
    private long lastAdShowTimestamp = 0L;

    Placement m_shownPlacement = Placement.NEUTRAL;

    private PresageOptinVideo.PresageOptinVideoCallback adUnitListener;
    private PresageOptinVideo adUnit;
    private String adUnitId;

    public RewardedOgury() {
        adUnitListener = new PresageOptinVideo.PresageOptinVideoCallback() {
            @Override
            public void onAdAvailable() {
                logDebug("[RewardedAd] onAdAvailable");
            }

            @Override
            public void onAdNotAvailable() {
                logDebug("[RewardedAd] onAdNotAvailable");
                // Clearing both flags lets the next fetchAd get past its "already loaded" guard
                // and request a new ad.
                m_isLoaded = false;
                m_isStateKnown = true;
                m_isReady = false;
                onRewardedAdUnavailable(Placement.ANY);
            }

            @Override
            public void onAdLoaded() {
                logDebug("[RewardedAd] onAdLoaded");
                // Running on the main looper orders this after any posted completion of the
                // show-gap timer, so the null check below and the timer's clearing never
                // interleave.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        m_isLoaded = true;
                        m_isStateKnown = true;
                        // Example: an ad closes and the next one loads about 2 s later, while the
                        // 51000 ms timer from its show is still pending. It is reported
                        // unavailable here, and the timer's completion marks it ready.
                        if (m_delayCompletionTimer == null) {
                            m_isReady = true;
                            onRewardedAdReady(Placement.ANY);
                        } else {
                            m_isReady = false;
                            onRewardedAdUnavailable(Placement.ANY);
                        }
                    }
                });
            }

            @Override
            public void onAdClosed() {
                logDebug("[RewardedAd] onAdClosed");
                // Completion is reported before the refetch; the 2000 ms delay gives the closed ad
                // time to go before fetchAd re-checks the flags.
                onRewardedAdCompleted();
                fetchAd(2000);
            }

            @Override
            public void onAdError(int errorCode) {
                logDebug("[RewardedAd] onAdError [errorCode: "+ errorCode +"]");
                m_isReady = false;
                m_isLoaded = false;
                m_isStateKnown = true;
                onRewardedAdUnavailable(Placement.ANY);
            }

            @Override
            public void onAdDisplayed() {
                logDebug("[RewardedAd] onAdDisplayed");
            }

            @Override
            public void onAdRewarded(RewardItem rewardItem) {
                logDebug("[RewardedAd] onAdRewarded");
                // The grant always passes 0 and RewardType.ITEM; the contents of rewardItem are
                // not read.
                onRewardedAdGranted(0, RewardType.ITEM);
            }
        };

        // The id is read even when the network is disabled, but it is only used to build the ad
        // unit below.
        adUnitId = RewardedAdSdk.getStringMetadata("fgl.ogury.rewarded.ad_unit_id");

        if (!Enhance.getBooleanMetadata("fgl.ogury.rewarded.enabled")) {
            logDebug("interstitials not configured");
            return;
        }

        // If either check fails, adUnit stays null and m_isConfigured stays false, so
        // showRewardedAd reports failure and isAvailable returns false.
        if (CommonOgury.getInstance() == null || !CommonOgury.getInstance().isConfigured()) {
            logDebug("interstitials not configured");
            return;
        }

        try {
            adUnit = new PresageOptinVideo(Enhance.getApplicationContext(), adUnitId);
            adUnit.setPresageOptinVideoCallback(adUnitListener);
            logDebug("configured");
            m_isConfigured = true;

            // Both orders are covered: initialize now if the common layer is already up, and
            // through the listener otherwise. initialize's guard turns a second call into a no-op.
            if (CommonOgury.getInstance().isInitialized()) {
                initialize();
            }

            CommonOgury.getInstance().setRewardedListener(new CommonOgury.AdListener() {
                @Override
                public void onInitialize() {
                    initialize();
                }
            });
        } catch (Exception ex) {
            logError("exception configuring Ogury", ex);
        } catch (Error er) {
            logError("error configuring Ogury", er);
        }
    }

    /**
     * Each call makes its own Timer, which ends once it has fired and posted the load to the UI
     * thread.
     */
    private void fetchAd(long delayMills) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling its own timer from inside the task ends that timer's thread after
                // this single run.
                timer.cancel();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fetchAd();
                    }
                });
            }
        }, delayMills);
    }

    /**
     * Loads only after initialize and only when no ad is held, so repeated calls from onAdClosed
     * or initialize do not stack loads.
     */
    private void fetchAd() {
        if (!m_isInitialized) {
            logDebug("Ogury must be initialized before fetching ad.");
            return;
        }

        if (m_isReady || m_isLoaded) {
            logDebug("already loaded");
            return;
        }

        try {
            // Stays false until one of the load callbacks (loaded, not available or error) sets it
            // again.
            m_isStateKnown = false;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The host is told a load is starting just before the SDK request, on the
                        // same main-thread turn.
                        onRewardedAdLoading();
                        adUnit.load();
                    } catch (Exception ex) {
                        logError("exception in Ogury: " + ex.toString(), ex);
                    } catch (Error er) {
                        logError("error in Ogury " + er.toString(), er);
                    }
                }
            });
        } catch (Exception ex) {
            logError("exception in Ogury: ", ex);
        } catch (Error er) {
            logError("error in Ogury: ", er);
        }
    }

    /**
     * The flag is set before fetchAd because fetchAd refuses to run while it is false.
     */
    private void initialize() {
        if (!m_isInitialized) {
            m_isInitialized = true;
            fetchAd();
        }
    }

    /**
     * Runs once, MIN_DELAY_BETWEEN_ADS after a show, and clears the field that onAdLoaded checks: an
     * ad loaded by then is reported ready here, a later one by onAdLoaded.
     */
    private void detectShowDelayCompletion() {
        logDebug("Start show delay detection");

        m_delayCompletionTimer = new Timer();
        m_delayCompletionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        logDebug("On detection complete [isLoaded: "+ m_isLoaded +"]");
                        m_delayCompletionTimer.cancel();
                        m_delayCompletionTimer = null;
                        if (m_isLoaded) {
                            m_isReady = true;
                            onRewardedAdReady(Placement.ANY);
                        }
                    }
                });
            }
        }, MIN_DELAY_BETWEEN_ADS);
    }

    @Override
    public void showRewardedAd(RewardCallback callbacks, Placement placement) {
        // Callbacks are bound first so that every early failure below reaches this caller and
        // placement.
        initCallbacks(callbacks, placement);

        if (!m_isConfigured) {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);
            return;
        }

        try {
            // Read before the checks, but used only for runOnUiThread when a show goes ahead.
            final Activity adActivity = Enhance.getForegroundActivity();

            // The gap is checked only when an ad is ready. The timestamp is updated only when the
            // show goes ahead.
            if (m_isReady) {
                long now = System.currentTimeMillis();
                long delayDiff = now - lastAdShowTimestamp;

                // Example: a show at t=0 and a call at t=30000 give delayDiff 30000 < 51000, so
                // the call fails without touching the timestamp.
                if (delayDiff < MIN_DELAY_BETWEEN_ADS) {
                    logDebug("Ogury requires min 50sec delay between ads, but is: "+ delayDiff +"ms");
                    onRewardedAdFailedToShow(placement);
                    return;
                }
            }

            if (m_isReady && adUnit != null) {
                // The wrapper's m_isReady can be true while the SDK itself refuses; both must
                // agree.
                boolean oguryInternalReadyFlag = adUnit.canShow();

                if (oguryInternalReadyFlag) {
                    logDebug("rewarded: show");
                    // Timestamp and flags change here on the calling thread, before the UI post. A
                    // second call made before the post runs therefore sees m_isReady false and
                    // fails.
                    lastAdShowTimestamp = System.currentTimeMillis();

                    m_shownPlacement = placement;
                    m_isReady = false;
                    m_isLoaded = false;

                    // Starts the gap timer, which holds back any ad loaded within
                    // MIN_DELAY_BETWEEN_ADS of this show.
                    detectShowDelayCompletion();

                    adActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                m_isShowing = true;
                                onRewardedAdShowing(placement);
                                // All placements are marked unavailable while this ad is on
                                // screen; readiness returns through onAdLoaded or the show-gap
                                // timer.
                                onRewardedAdUnavailable(Placement.ANY);
                                adUnit.show();
                            } catch (Exception ex) {
                                logError("exception in Ogury", ex);
                            } catch (Error er) {
                                logError("error in Ogury", er);
                            }
                        }
                    });
                } else {
                    logDebug("Ogury SDK returned \"false\" for \"adUnitInstance.canShow()\". Reject rewarded show.");
                    onRewardedAdFailedToShow(placement);
                }
            } else {
                logDebug("no ad is currently ready");
                onRewardedAdFailedToShow(placement);
            }
        } catch (Exception ex) {
            logError("exception showing Ogury rewarded ad: " + ex.toString(), ex);
            onRewardedAdFailedToShow(placement);
        } catch (Error er) {
            logError("error showing Ogury rewarded ad: " + er.toString(), er);
            onRewardedAdFailedToShow(placement);
        }
    }

    @Override
    public void forceHide() {
    }

    @Override
    public boolean isAvailable(Placement placement) {
        try {
            long now = System.currentTimeMillis();
            long delayDiff = now - lastAdShowTimestamp;

            // Every condition must hold, including the show gap, so this agrees with the checks
            // showRewardedAd makes. Any exception from canShow counts as not available.
            return m_isConfigured && m_isInitialized && m_isReady && adUnit != null && adUnit.canShow() && delayDiff >= MIN_DELAY_BETWEEN_ADS;
        } catch (Exception ex) {
            return false;
        } catch (Error er) {
            return false;
        }
    }

    @Override
    public String getSdkName() { return CommonOgury.SDK_NAME; }

    @Override
    public String getSdkVersion() { return CommonOgury.SDK_VERSION; }

    @Override
    public String getSdkId() { return CommonOgury.SDK_ID; }
}
