// Stand-in for Google Play services: the client of the Games API. It signs in with the account
// signed in on the device (PlayGamesStandIn.signIn) and reports the outcome from the main looper.
package com.google.android.gms.common.api;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
	private boolean connected;
	private boolean connecting;

	/**
	 * Connects with the device's account: every ConnectionCallbacks gets onConnected, with the
	 * player's pending requests in the hint. Without an account, every OnConnectionFailedListener
	 * gets a failure whose resolution is the account picker.
	 */
	public void connect()
	{
		if (connected || connecting)
			return;
		connecting = true;
		PlayGamesStandIn.post(new Runnable()
		{
			public void run()
			{
				if (!connecting)
					return;
				connecting = false;
				if (PlayGamesStandIn.signedIn() == null)
				{
					ConnectionResult result = new ConnectionResult(new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT"));
					for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners))
						listener.onConnectionFailed(result);
					return;
				}
				connected = true;
				Bundle hint = new Bundle();
				hint.putSerializable(Requests.EXTRA_REQUESTS, new ArrayList<GameRequest>(PlayGamesStandIn.inbox()));
				for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks))
					callbacks.onConnected(hint);
			}
		});
	}

	public void disconnect()
	{
		connected = false;
		connecting = false;
	}

	public boolean isConnected()
	{
		return connected;
	}

	/** Forgets the device's account and connects again, so the user is asked to pick one. */
	public void clearDefaultAccountAndReconnect()
	{
		// Signs the account out for every client. Play services clears only this client's chosen
		// account, and returns a PendingResult<Status>.
		PlayGamesStandIn.signIn(null);
		disconnect();
		connect();
	}

	/**
	 * Play services calls onConnected at once when this is added while connected. This stub does
	 * not.
	 */
	public void registerConnectionCallbacks(ConnectionCallbacks callbacks)
	{
		if (!connectionCallbacks.contains(callbacks))
			connectionCallbacks.add(callbacks);
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks)
	{
		connectionCallbacks.remove(callbacks);
	}

	public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks)
	{
		return connectionCallbacks.contains(callbacks);
	}

	public void registerConnectionFailedListener(OnConnectionFailedListener listener)
	{
		if (!failedListeners.contains(listener))
			failedListeners.add(listener);
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener)
	{
		failedListeners.remove(listener);
	}

	public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener)
	{
		return failedListeners.contains(listener);
	}
}
