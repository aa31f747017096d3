/*
 * Sets up the shared Ogury (Presage) SDK once per process and tracks two states that the ad-type
 * classes read: configured and initialized. The first constructed instance becomes the static
 * instance. Setup runs only on API 14 or higher and only when the interstitial or rewarded
 * metadata flag is enabled; it then gives the SDK the base context and starts it. Without the
 * preroll EULA flag the SDK counts as initialized at once. With that flag, readiness comes later
 * through initialize(), which also calls the registered interstitial and rewarded listeners, so
 * callers should check isInitialized() before or after registering.
 */
package com.sysafen.thirdparty.common;

import android.os.Handler;
import android.os.Looper;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;

import io.presage.IEulaHandler;
import io.presage.Presage;
import io.presage.ads.PresageEula;

import java.util.Timer;
import java.util.TimerTask;

public class CommonOgury extends CommonSdk {
	
	public final static String SDK_NAME = "Ogury";
	public final static String SDK_VERSION = "2.2.8";
	public final static String SDK_ID = "ogury";

	/**
	 * Set only by the first constructor; getInstance() returns null until some instance has been
	 * built.
	 */
	private static CommonOgury m_instance;

    /**
     * Stays false when setup is skipped or throws, and stays false on every instance after the
     * first.
     */
    private boolean m_configured;
    /**
     * True right after construction without the preroll EULA; with it, true only once initialize()
     * has run.
     */
    private boolean m_isInitialized;

    /**
     * Each slot holds at most one listener, and a later setter call replaces the earlier one.
     */
    private AdListener interstitialListener;
    private AdListener rewardedListener;
    
	public CommonOgury() {
		super();

		// Later instances skip all setup, so they report not configured and not initialized.
		if(m_instance == null) {
			m_instance = this;

            boolean prerollEula = InterstitialAdSdk.getBooleanMetadata("fgl.ogury.preroll_eula");

			// Ogury SDK needs at least Android Ice Cream Sandwich or higher
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                logDebug("Ogury SDK requires at least Android API v14, but device has API v" + android.os.Build.VERSION.SDK_INT);
            } else if(!InterstitialAdSdk.getBooleanMetadata("fgl.ogury.interstitial.enabled") && !RewardedAdSdk.getBooleanMetadata("fgl.ogury.rewarded.enabled")) {
                logDebug("not configured");
            } else {
				// Any Exception or Error from the SDK calls is logged, and because the catch skips
				// the line that sets m_configured, that flag stays false.
				try {
                    Presage.getInstance().setContext(Enhance.getBaseContext());
                    Presage.getInstance().start();

                    // With the preroll EULA, readiness waits for the EULA callbacks.
                    // onEulaNotFound initializes at once. onEulaClosed initializes after 11
                    // seconds. onEulaFound does not initialize.
                    if(prerollEula) {
                        PresageEula eula = new PresageEula(Enhance.getApplicationContext());
                        eula.setIEulaHandler(new IEulaHandler(){
                            @Override
                            public void onEulaFound() {
                                logDebug("onEulaFound");
                            }
                            @Override
                            public void onEulaNotFound() {
                                logDebug("onEulaNotFound");
                                initialize();
                            }
                            @Override
                            public void onEulaClosed() {
                                logDebug("onEulaClosed");

                                // Wait 11 seconds, then initialize on the UI thread.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                initialize();
                                            }
                                        });
                                    }
                                }, 11000);
                            }
                        });
                        eula.launchWithEula();
                    } else {
                        // No listener is called here because listeners can only be set after this
                        // constructor returns, so both are still null.
                        m_isInitialized = true;
                    }

	                logDebug("initialize SDK");
	                // This is set even while the EULA outcome is pending, so isConfigured() can be
	                // true while isInitialized() is still false.
	                m_configured = true;
				} catch(Exception ex) {
					logError("exception in Ogury: " + ex.toString(), ex);
				} catch(Error er) {
					logError("error in Ogury: " + er.toString(), er);
				}
			}
		}
	}

    /**
     * Sets the flag before calling the listeners, so a listener that checks isInitialized() sees
     * true; the interstitial listener is called before the rewarded one.
     */
    private void initialize() {
        logDebug("[Common] Initialize");

        m_isInitialized = true;

        if(interstitialListener != null) {
            interstitialListener.onInitialize();
        }

        if(rewardedListener != null) {
            rewardedListener.onInitialize();
        }
    }

	@Override
	public boolean isConfigured() {
		return m_configured;
	}

	@Override
	public String getSdkName() {
		return SDK_NAME;
	}

	@Override
	public String getSdkVersion() {
		return SDK_VERSION;
	}
	
	@Override
	public String getSdkId() {
		return SDK_ID;
	}

    public static CommonOgury getInstance() {
        return m_instance;
    }

    public boolean isInitialized() {
        return m_isInitialized;
    }

    public void setInterstitialListener(AdListener interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    public void setRewardedListener(AdListener rewardedListener) {
        this.rewardedListener = rewardedListener;
    }

    /**
     * Single callback used to tell an ad-type class that the SDK has become ready after its own
     * setup.
     */
    public interface AdListener {
        void onInitialize();
    }

}
