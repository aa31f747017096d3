// Stand-in for the Ogury ad SDK (io.presage): what the EULA tells the app.
package io.presage;

public interface IEulaHandler {

	void onEulaFound();

	void onEulaNotFound();

	void onEulaClosed();
}
