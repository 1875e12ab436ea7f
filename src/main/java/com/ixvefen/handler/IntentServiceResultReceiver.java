/*
 * Callbacks for the start, successful end and failure of a background service request;
 * VenueHandler calls them for each queued request.
 */
package com.ixvefen.handler;

public interface IntentServiceResultReceiver {
	public void onServiceBeforeRun();
	public void onServiceAfterRun(Object Extra);
	public void onServiceError();
}
