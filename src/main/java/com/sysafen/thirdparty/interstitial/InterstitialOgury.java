/*
 * Runs the Ogury interstitial through loading, reporting readiness, showing and reloading, keeping
 * a minimum gap between shows. The constructor builds the ad unit only when the ad unit ID and
 * enabled metadata are present and the shared CommonOgury is configured. Loading starts once the
 * shared SDK is initialized, either at once or through its listener. Load results arrive in
 * adUnitListener, which sets m_isLoaded, m_isStateKnown and m_isInterstitialReady.
 * showInterstitialAd uses up the ready state, starts the 51-second delay timer and shows on the UI
 * thread. While that timer runs, a finished load reports unavailable; when the timer ends with an
 * ad loaded, it reports ready.
 */
package com.sysafen.thirdparty.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.thirdparty.common.CommonOgury;

import io.presage.ads.PresageInterstitial;

import java.util.Timer;
import java.util.TimerTask;

public class InterstitialOgury extends InterstitialAdSdk {

    // Asset ID for Ogury interstitial unit
    private String adUnitId;
    /**
     * Null unless configuration succeeded; showInterstitialAd checks it before use.
     */
    private PresageInterstitial adUnit;

    /**
     * Set once by initialize(); fetchAd() refuses to load until then.
     */
    private boolean m_isInitialized;
    
    /**
     * False while a load is pending and true once a load result has arrived, so networkIsConnected
     * never starts a second load over a pending one.
     */
    private boolean m_isStateKnown;
    
    private boolean m_isConfigured;
    
    /**
     * True when the SDK holds a loaded ad, even while readiness is held back by the show delay.
     */
    private boolean m_isLoaded;
    
    /**
     * True only when an ad is loaded and no delay timer is running; this is the flag
     * showInterstitialAd requires.
     */
    private boolean m_isInterstitialReady;

    /**
     * Non-null from a show until the delay timer fires; onAdLoaded uses this to decide whether it
     * may report ready.
     */
    private Timer m_delayCompletionTimer;

    /**
     * 51000 ms, that is 51 seconds.
     */
    private final long MIN_DELAY_BETWEEN_ADS = 51000; // 51 sec

    // Time of the last ad show, used to enforce MIN_DELAY_BETWEEN_ADS
    private long lastAdShowTimestamp = 0;
    
    public InterstitialOgury()
    {
        adUnitId = InterstitialAdSdk.getStringMetadata("fgl.ogury.interstitial.ad_unit_id");

        // Any failed check leaves m_isConfigured false, so shows fail at once and
        // networkIsConnected does nothing; CommonOgury must be constructed before this class.
        if(adUnitId == null || !InterstitialAdSdk.getBooleanMetadata("fgl.ogury.interstitial.enabled") || CommonOgury.getInstance() == null || !CommonOgury.getInstance().isConfigured()) {
            logDebug("interstitials not configured");
        } else {
            
            try {
                
                // Create Ogury Ad Unit
                adUnit = new PresageInterstitial(Enhance.getApplicationContext(), adUnitId);
                adUnit.setPresageInterstitialCallback(adUnitListener);
                
                logDebug("configured");
                
                m_isConfigured = true;

                // If the shared SDK is already ready, loading starts now; the listener below
                // covers a later EULA result, and the guard in initialize() keeps both paths from
                // loading twice.
                if(CommonOgury.getInstance().isInitialized()) {
                    initialize();
                }

                CommonOgury.getInstance().setInterstitialListener(new CommonOgury.AdListener() {
                    @Override
                    public void onInitialize() {
                        initialize();
                    }
                });
                
            } catch(Exception ex) {
                logError("exception configuring Ogury", ex);
            } catch(Error er) {
                logError("error configuring Ogury", er);
            }
        }
    }

    /**
     * Schedules a load on the UI thread after waitTime ms, on a new Timer that ends once it has
     * fired.
     */
    private void fetchAd(long waitTime) {

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task lets the timer's thread end once its single run has
                // fired.
                timer.cancel();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        fetchAd();
                    }
                });
            }
        }, waitTime);
    }

    /**
     * Skips loading while an ad is ready or held back by the delay, so a loaded ad is not
     * replaced.
     */
    private void fetchAd() {
        if (!m_isInitialized) {
            logDebug("Ogury must be initialized before fetching ad.");
        } else if(!m_isInterstitialReady && !m_isLoaded) {
            try {
                // Marks the load as pending until a callback in adUnitListener sets this back to
                // true.
                m_isStateKnown = false;

                // Posting queues the load after the current main-thread message, even when already
                // on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onInterstitialLoading();
                            adUnit.load();
                        } catch(Exception ex) {
                            logError("exception in Ogury: " + ex.toString(), ex);
                        } catch(Error er) {
                            logError("error in Ogury " + er.toString(), er);
                        }
                    }
                });
            } catch(Exception ex) {
                logError("exception in Ogury: ", ex);
            } catch(Error er) {
                logError("error in Ogury: ", er);
            }
        } else {
            logDebug("already loaded");
        }
    }

    private void initialize() {
        // Guard so repeated initialize signals start only one load.
        if (!m_isInitialized) {
            m_isInitialized = true;
            fetchAd();
        }
    }

    @Override
    public void forceHide() {

    }

    /**
     * Example: show at t=0 and load done at t=10 s; onAdLoaded sees the timer and reports
     * unavailable, then at t=51 s this task finds m_isLoaded true and reports ready. If the load
     * arrives after 51 s, the timer is already null and onAdLoaded reports ready itself.
     */
    private void detectShowDelayCompletion() {
        logDebug("Start show delay detection");
        m_delayCompletionTimer = new Timer();
        m_delayCompletionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        logDebug("On detection complete [isLoaded: " + m_isLoaded + "]");

                        // The delay is over; a later load may report ready directly
                        m_delayCompletionTimer.cancel();
                        m_delayCompletionTimer = null;
                        if (m_isLoaded) {
                            m_isInterstitialReady = true;
                            onInterstitialReady();
                        }
                    }
                });
            }
        }, MIN_DELAY_BETWEEN_ADS);
    }

    @Override
    public boolean showInterstitialAd() {
        // Passes a null placement; the placement is not used by the show logic.
        return showInterstitialAd(null);
    }

    @Override
    public boolean showInterstitialAd(String placement) {

        // Becomes true only when the show has been handed to the UI thread.
        boolean retVal = false;

        logDebug("showInterstitialAd");
        
        if(m_isConfigured) {

            try {
                // The foreground activity is fetched first because its runOnUiThread carries the
                // show.
                Activity activity = Enhance.getForegroundActivity();

                // Reject the show if the minimum delay since the last show is not reached yet
                if(m_isInterstitialReady) {
                    // Example: last show at 1000 ms, now 40000 ms, so the gap is 39000 < 51000 and
                    // the show is rejected; with the initial timestamp of 0 the gap is always
                    // large enough.
                    long now = System.currentTimeMillis();
                    long delayDiff = now - lastAdShowTimestamp;
                    if(delayDiff < MIN_DELAY_BETWEEN_ADS) {
                        logDebug("Ogury requires min 50sec delay between ads, but is: " + delayDiff + "ms");
                        onInterstitialFailedToShow();
                        return retVal;
                    }
                }

                // The m_isInterstitialReady flag also covers the pre-show delay period.
                if (m_isInterstitialReady && adUnit != null) {

                    // The SDK's own check is asked as well, since the local ready flag may still
                    // be true while the SDK cannot show.
                    boolean oguryInternalReadyFlag = adUnit.canShow();
                    if(oguryInternalReadyFlag) {
                        logDebug("show");
                        // The timestamp is taken before the show is handed to the UI thread, so
                        // the gap is counted from the request.
                        lastAdShowTimestamp = System.currentTimeMillis();

                        // Reset the ready state before showing
                        m_isInterstitialReady = false;
                        m_isLoaded = false;

                        // This timer will wait MIN_DELAY_BETWEEN_ADS before triggering the ready event
                        detectShowDelayCompletion();

                        // Show the ad on the UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onInterstitialShowing();

                                    // Report unavailable while the ad is showing
                                    onInterstitialUnavailable();

                                    // The ad is shown only after both state events have been sent
                                    // to the listeners.
                                    adUnit.show();
                                } catch (Exception ex) {
                                    logError("exception in Ogury: " + ex.toString(), ex);
                                } catch (Error er) {
                                    logError("error in Ogury " + er.toString(), er);
                                }
                            }
                        });
                        retVal = true;
                    } else {

                        // Fallback: the SDK refuses to show a loaded ad, so reset the state and reload
                        logDebug("Ad was loaded but Ogury SDK returned \"false\" for \"adUnitInstance.canShow()\". Reject interstitial show and try to reload ad.");
                        m_isInterstitialReady = false;
                        m_isLoaded = false;
                        // The flags are cleared first so the guard in fetchAd() lets the reload
                        // through; no failed-to-show event is sent on this path and false is
                        // returned.
                        fetchAd();
                    }
                } else {
                    logDebug("no ad is currently ready");
                    onInterstitialFailedToShow();
                }
            } catch(Exception ex) {
                // Only errors thrown on this thread become a failed show; errors inside the UI
                // runnable are only logged.
                logError("exception in Ogury: " + ex.toString(), ex);
                onInterstitialFailedToShow();
            } catch(Error er) {
                logError("error in Ogury: " + er.toString(), er);
                onInterstitialFailedToShow();
            }
        } else {
            logDebug("not configured");
            onInterstitialFailedToShow();
        }
        
        return retVal;
    }
    
    @Override
    public String getSdkName() {
        return CommonOgury.SDK_NAME;
    }

    @Override
    public String getSdkVersion() {
        return CommonOgury.SDK_VERSION;
    }

    @Override
    public String getSdkId() {
        return CommonOgury.SDK_ID;
    }

    @Override
    public void networkIsConnected() {
        // Example: after onAdError all three flags allow it, so a reconnect starts a new load;
        // while a load is pending, m_isStateKnown is false and nothing happens.
        if(m_isConfigured && m_isStateKnown && !m_isInterstitialReady && !m_isLoaded) {
            logDebug("networkIsConnected: load interstitial ad");
            fetchAd();
        }
    }

    /**
     * Field initializers run before the constructor body, so this callback is non-null when the
     * constructor attaches it to the ad unit.
     */
    private PresageInterstitial.PresageInterstitialCallback adUnitListener = new PresageInterstitial.PresageInterstitialCallback()
    {
        @Override
        public void onAdAvailable() {
            logDebug("[Interstitial] onAdAvailable");
        }

        @Override
        public void onAdNotAvailable() {
            logDebug("[Interstitial] onAdNotAvailable");
            // No ad is held, so networkIsConnected may start a new load, as after an error.
            m_isLoaded = false;
            // A known empty result lets networkIsConnected retry later.
            m_isStateKnown = true;
            m_isInterstitialReady = false;
            onInterstitialUnavailable();
        }

        @Override
        public void onAdLoaded() {
            logDebug("[Interstitial] onAdLoaded");

            // The flags are updated on the UI thread, where the delay timer also clears
            // m_delayCompletionTimer.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    m_isLoaded = true;
                    m_isStateKnown = true;

                    // While the show delay is still running, the ready event is left to the delay timer
                    if (m_delayCompletionTimer == null) {
                        m_isInterstitialReady = true;
                        onInterstitialReady();
                    } else {
                        m_isInterstitialReady = false;
                        onInterstitialUnavailable();
                    }
                }
            });


        }

        @Override
        public void onAdClosed() {
            logDebug("[Interstitial] onAdClosed");
            onInterstitialCompleted();
            // Reloads 2 seconds after close; the show already cleared both flags, so fetchAd() is
            // not blocked.
            fetchAd(2000);
        }

        @Override
        public void onAdError(int errorCode) {
            logDebug("[Interstitial] onAdError [errorCode: " + errorCode + "]");
            // Clearing every flag and marking the state known lets networkIsConnected start the
            // next load.
            m_isInterstitialReady = false;
            m_isLoaded = false;
            m_isStateKnown = true;
            onInterstitialUnavailable();
        }

        @Override
        public void onAdDisplayed() {
            logDebug("[Interstitial] onAdDisplayed");
        }
    };
}
