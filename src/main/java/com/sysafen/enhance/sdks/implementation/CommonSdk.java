package com.sysafen.enhance.sdks.implementation;

import android.util.Log;

import com.sysafen.enhance.Enhance;

/**
 * Base of every ad SDK adapter: its name, version and id, logging tagged with the SDK's name, and
 * the app's manifest meta-data.
 */
public abstract class CommonSdk {

	public abstract String getSdkName();

	public abstract String getSdkVersion();

	public abstract String getSdkId();

	public boolean isConfigured() {
		return false;
	}

	public static boolean getBooleanMetadata(String key) {
		return Enhance.getBooleanMetadata(key);
	}

	public static String getStringMetadata(String key) {
		return Enhance.getStringMetadata(key);
	}

	protected void logDebug(String message) {
		Log.d(getSdkName(), message);
	}

	protected void logError(String message, Throwable throwable) {
		Log.e(getSdkName(), message, throwable);
	}
}
