// Stand-in for Google Play Games services: the requests API, over the signed-in player's inbox in
// PlayGamesStandIn. The send and inbox screens are Intents that carry what they were given.
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.PlayGamesStandIn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Requests
{
	public static final String ACTION_SEND_REQUEST = "com.google.android.gms.games.SEND_REQUEST";
	public static final String ACTION_SHOW_INBOX = "com.google.android.gms.games.SHOW_REQUEST_INBOX";
	public static final String EXTRA_REQUESTS = "requests";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_PAYLOAD = "payload";
	public static final String EXTRA_LIFETIME_DAYS = "lifetimeDays";
	public static final String EXTRA_ICON = "icon";
	public static final String EXTRA_DESCRIPTION = "description";

	public interface LoadRequestsResult
	{
		GameRequestBuffer getRequests(int type);
		void release();
	}

	public static class UpdateRequestsResult extends Result
	{
		private final Map<String, Integer> outcomes;

		UpdateRequestsResult(Map<String, Integer> outcomes)
		{
			super(0);
			this.outcomes = outcomes;
		}

		public Set<String> getRequestIds()
		{
			return outcomes.keySet();
		}

		/** 0 when the request was updated. */
		public int getRequestOutcome(String requestId)
		{
			return outcomes.get(requestId);
		}
	}

	/** The signed-in player's inbox, restricted to the types asked for. */
	public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection, final int types, int sortOrder)
	{
		// This stub ignores the client, requestDirection and sortOrder, unlike Play Games
		// services, which loads inbound or outbound requests in the order asked for; the inbox is
		// copied at call time.
		final List<GameRequest> inbox = new ArrayList<GameRequest>(PlayGamesStandIn.inbox());
		return new PendingResult<LoadRequestsResult>(new LoadRequestsResult()
		{
			public GameRequestBuffer getRequests(int type)
			{
				List<GameRequest> selected = new ArrayList<GameRequest>();
				for (GameRequest request : inbox)
					if ((request.getType() & type & types) != 0)
						selected.add(request);
				return new GameRequestBuffer(selected);
			}

			// Empty in this stub, since it holds nothing to free; in Play Games services this
			// releases the loaded data.
			public void release()
			{
			}
		});
	}

	public PendingResult<UpdateRequestsResult> acceptRequests(GoogleApiClient client, List<String> requestIds)
	{
		return removeFromInbox(requestIds);
	}

	public PendingResult<UpdateRequestsResult> dismissRequests(GoogleApiClient client, List<String> requestIds)
	{
		return removeFromInbox(requestIds);
	}

	private static PendingResult<UpdateRequestsResult> removeFromInbox(List<String> requestIds)
	{
		Map<String, Integer> outcomes = new LinkedHashMap<String, Integer>();
		for (String requestId : requestIds)
			outcomes.put(requestId, PlayGamesStandIn.removeRequest(requestId) ? 0 : 1);
		return new PendingResult<UpdateRequestsResult>(new UpdateRequestsResult(outcomes));
	}

	public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int requestLifetimeDays, Bitmap icon, String description)
	{
		return new Intent(ACTION_SEND_REQUEST).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_PAYLOAD, data)
				.putExtra(EXTRA_LIFETIME_DAYS, requestLifetimeDays).putExtra(EXTRA_ICON, icon).putExtra(EXTRA_DESCRIPTION, description);
	}

	public Intent getInboxIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_SHOW_INBOX);
	}

	public ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent response)
	{
		return getGameRequestsFromBundle(response.getExtras());
	}

	@SuppressWarnings("unchecked")
	public ArrayList<GameRequest> getGameRequestsFromBundle(Bundle bundle)
	{
		return bundle == null ? null : (ArrayList<GameRequest>) bundle.getSerializable(EXTRA_REQUESTS);
	}

	public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener)
	{
		PlayGamesStandIn.registerRequestListener(client, listener);
	}

	public void unregisterRequestListener(GoogleApiClient client)
	{
		PlayGamesStandIn.unregisterRequestListener(client);
	}
}
