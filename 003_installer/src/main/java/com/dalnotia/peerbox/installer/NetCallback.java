/*
 * Receives network results for registration, upgrade and informYou requests; registration and
 * upgrade errors come with or without the exception.
 */
package com.dalnotia.peerbox.installer;

public interface NetCallback {
	
	void registrationSuccessfull(String password);
	
	void registrationError();
	
	void registrationError(final Exception e);
	
	void upgradeError();
	
	void upgradeError(final Exception e);
	
	void upgradeApp(final String url);
	
	void informYouResponse(final String response);
	
	void informYouError(final String error);
}
