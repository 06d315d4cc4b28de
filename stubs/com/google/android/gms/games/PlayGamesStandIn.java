// Stand-in for Google Play Games services: the one service, in memory, that every client in the
// process talks to. It holds the account signed in on the device, each player's request inbox,
// and the leaderboards with each player's best score. The public calls set that state up, the way
// the device's user, other players and the service's screens would. No network, no persistence.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayGamesStandIn
{
	private static Player account;
	private static final Map<String, List<GameRequest>> inboxes = new HashMap<String, List<GameRequest>>();
	private static final Map<GoogleApiClient, OnRequestReceivedListener> requestListeners = new HashMap<GoogleApiClient, OnRequestReceivedListener>();
	private static final Map<String, Leaderboard> leaderboards = new LinkedHashMap<String, Leaderboard>();
	private static final Map<String, Map<String, LeaderboardScore>> bestScores = new HashMap<String, Map<String, LeaderboardScore>>();
	private static int requestNumber;

	/** Empties the service: no account, requests or leaderboards. */
	public static void reset()
	{
		account = null;
		inboxes.clear();
		requestListeners.clear();
		leaderboards.clear();
		bestScores.clear();
		requestNumber = 0;
	}

	/** Signs this player's account in on the device, as the user picking it would; null signs out. */
	public static void signIn(Player player)
	{
		account = player;
	}

	public static Player signedIn()
	{
		return account;
	}

	/** Runs the service's answer on the main looper. */
	public static void post(Runnable answer)
	{
		new Handler(Looper.getMainLooper()).post(answer);
	}

	/**
	 * Puts a request from sender into recipient's inbox, expiring lifetimeDays from now. When the
	 * recipient is signed in, the request listener of each connected client is told.
	 */
	public static GameRequest sendRequest(Player sender, Player recipient, int type, byte[] data, int lifetimeDays)
	{
		final GameRequest request = new GameRequest("request" + (++requestNumber), sender, type, data,
				System.currentTimeMillis() + lifetimeDays * 86400000L);
		inboxOf(recipient.getPlayerId()).add(request);
		if (account != null && account.getPlayerId().equals(recipient.getPlayerId()))
			for (Map.Entry<GoogleApiClient, OnRequestReceivedListener> entry : requestListeners.entrySet())
				if (entry.getKey().isConnected())
				{
					final OnRequestReceivedListener listener = entry.getValue();
					post(new Runnable()
					{
						public void run()
						{
							listener.onRequestReceived(request);
						}
					});
				}
		return request;
	}

	/** The result that the inbox screen returns when the user picks these requests. */
	public static Intent inboxResult(GameRequest... chosen)
	{
		ArrayList<GameRequest> requests = new ArrayList<GameRequest>();
		Collections.addAll(requests, chosen);
		return new Intent().putExtra(Requests.EXTRA_REQUESTS, requests);
	}

	/** The signed-in player's inbox, expired requests included. */
	public static List<GameRequest> inbox()
	{
		return account == null ? Collections.<GameRequest>emptyList() : inboxOf(account.getPlayerId());
	}

	private static List<GameRequest> inboxOf(String playerId)
	{
		List<GameRequest> inbox = inboxes.get(playerId);
		if (inbox == null)
		{
			inbox = new ArrayList<GameRequest>();
			inboxes.put(playerId, inbox);
		}
		return inbox;
	}

	/** Removes a request from the signed-in player's inbox; false when it is not there. */
	public static boolean removeRequest(final String requestId)
	{
		return inbox().removeIf(request -> request.getRequestId().equals(requestId));
	}

	public static void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener)
	{
		requestListeners.put(client, listener);
	}

	public static void unregisterRequestListener(GoogleApiClient client)
	{
		requestListeners.remove(client);
	}

	/** Defines a leaderboard; scoreOrder is Leaderboard.SCORE_ORDER_LARGER_IS_BETTER or SMALLER. */
	public static void addLeaderboard(String leaderboardId, String displayName, String iconImageUrl, int scoreOrder)
	{
		leaderboards.put(leaderboardId, new Leaderboard(leaderboardId, displayName, iconImageUrl, scoreOrder));
		bestScores.put(leaderboardId, new HashMap<String, LeaderboardScore>());
	}

	public static Collection<Leaderboard> leaderboards()
	{
		return leaderboards.values();
	}

	/** Records player's score, keeping the better one by the board's order; false for an unknown board or no player. */
	public static boolean submitScore(String leaderboardId, Player player, long rawScore)
	{
		Leaderboard board = leaderboards.get(leaderboardId);
		if (board == null || player == null)
			return false;
		LeaderboardScore best = bestScores.get(leaderboardId).get(player.getPlayerId());
		if (best == null || compare(board, rawScore, best.getRawScore()) < 0)
			bestScores.get(leaderboardId).put(player.getPlayerId(),
					new LeaderboardScore(0, player, rawScore, System.currentTimeMillis()));
		return true;
	}

	/** Negative when score a ranks before score b on this board. */
	private static int compare(Leaderboard board, long a, long b)
	{
		return board.getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER ? Long.compare(b, a) : Long.compare(a, b);
	}

	/** The board's best scores, best first, ranked from 1; null for an unknown board. */
	public static List<LeaderboardScore> rankedScores(String leaderboardId)
	{
		final Leaderboard board = leaderboards.get(leaderboardId);
		if (board == null)
			return null;
		List<LeaderboardScore> best = new ArrayList<LeaderboardScore>(bestScores.get(leaderboardId).values());
		Collections.sort(best, new Comparator<LeaderboardScore>()
		{
			public int compare(LeaderboardScore a, LeaderboardScore b)
			{
				return PlayGamesStandIn.compare(board, a.getRawScore(), b.getRawScore());
			}
		});
		List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
		for (LeaderboardScore score : best)
			ranked.add(new LeaderboardScore(ranked.size() + 1, score.getScoreHolder(), score.getRawScore(), score.getTimestampMillis()));
		return ranked;
	}
}
