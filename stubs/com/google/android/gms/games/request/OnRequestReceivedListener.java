// Stand-in for Google Play Games services: told of requests arriving in the signed-in player's inbox.
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener
{
	void onRequestReceived(GameRequest request);
	void onRequestRemoved(String requestId);
}
