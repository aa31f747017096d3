// Stand-in for the Ogury ad SDK (io.presage): the user accepts the EULA at once on its first
// launch on a device, which is remembered in the app's SharedPreferences.
package io.presage.ads;

import android.content.Context;
import android.content.SharedPreferences;

import io.presage.IEulaHandler;

public class PresageEula {

	private final SharedPreferences m_preferences;
	private IEulaHandler m_handler;

	public PresageEula(Context context) {
		m_preferences = context.getSharedPreferences("presage_eula", Context.MODE_PRIVATE);
	}

	public void setIEulaHandler(IEulaHandler handler) {
		m_handler = handler;
	}

	public void launchWithEula() {
		if (m_preferences.getBoolean("accepted", false)) {
			m_handler.onEulaNotFound();
		} else {
			m_handler.onEulaFound();
			m_preferences.edit().putBoolean("accepted", true).apply();
			m_handler.onEulaClosed();
		}
	}
}
