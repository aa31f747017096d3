// Stand-in for the Ogury ad SDK (io.presage), which no registry here serves: only what the
// adapters call, so that they run.
package io.presage;

import android.content.Context;

public class Presage {

	private static final Presage m_instance = new Presage();

	private Context m_context;

	public static Presage getInstance() {
		return m_instance;
	}

	public void setContext(Context context) {
		m_context = context;
	}

	public void start() {
		if (m_context == null) {
			throw new IllegalStateException("Presage needs a context before start()");
		}
	}
}
