// Stand-in for Google Play Games services: the players API.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players
{
	/** The signed-in player, or null while the client is not connected. */
	public Player getCurrentPlayer(GoogleApiClient client)
	{
		return client.isConnected() ? PlayGamesStandIn.signedIn() : null;
	}
}
