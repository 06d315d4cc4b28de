// Stand-in for Google Play Games services: the entry point of the Games API.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.request.Requests;

public final class Games
{
	public static final Requests Requests = new Requests();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Players Players = new Players();

	/** Signs the account out of the device: the next connection asks for an account. */
	public static void signOut(GoogleApiClient client)
	{
		// Returns nothing, unlike Play Games, which returns a PendingResult<Status>.
		PlayGamesStandIn.signIn(null);
	}

	/** The view that the service's pop-ups attach to; the stand-in shows none. */
	public static void setViewForPopups(GoogleApiClient client, View view)
	{
	}
}
