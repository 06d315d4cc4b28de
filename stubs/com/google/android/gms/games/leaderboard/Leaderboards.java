// Stand-in for Google Play Games services: the leaderboards API, over the boards and scores in
// PlayGamesStandIn. Time span and collection are not told apart: every query reads the all-time
// public scores. A call about an unknown board, or with no player signed in, has status 1.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayGamesStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Leaderboards
{
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

	public static class SubmitScoreResult extends Result
	{
		SubmitScoreResult(int statusCode)
		{
			super(statusCode);
		}
	}

	public static class LeaderboardMetadataResult extends Result
	{
		private final LeaderboardBuffer leaderboards;

		LeaderboardMetadataResult(LeaderboardBuffer leaderboards)
		{
			super(0);
			this.leaderboards = leaderboards;
		}

		public LeaderboardBuffer getLeaderboards()
		{
			return leaderboards;
		}
	}

	public static class LoadScoresResult extends Result
	{
		private final LeaderboardScoreBuffer scores;

		LoadScoresResult(int statusCode, LeaderboardScoreBuffer scores)
		{
			super(statusCode);
			this.scores = scores;
		}

		public LeaderboardScoreBuffer getScores()
		{
			return scores;
		}
	}

	public static class LoadPlayerScoreResult extends Result
	{
		private final LeaderboardScore score;

		LoadPlayerScoreResult(int statusCode, LeaderboardScore score)
		{
			super(statusCode);
			this.score = score;
		}

		/** The player's score, null when the player has none on the board. */
		public LeaderboardScore getScore()
		{
			return score;
		}
	}

	public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload)
	{
		return new PendingResult<LeaderboardMetadataResult>(new LeaderboardMetadataResult(
				new LeaderboardBuffer(new ArrayList<Leaderboard>(PlayGamesStandIn.leaderboards()))));
	}

	/** The best maxResults scores. */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
	{
		return scores(PlayGamesStandIn.rankedScores(leaderboardId), 0, maxResults);
	}

	/** maxResults scores around the signed-in player's, or the best ones when the player has none. */
	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
	{
		List<LeaderboardScore> ranked = PlayGamesStandIn.rankedScores(leaderboardId);
		int player = ranked == null ? -1 : ranked.indexOf(find(ranked, PlayGamesStandIn.signedIn()));
		int from = player < 0 ? 0 : Math.max(0, Math.min(player - maxResults / 2, ranked.size() - maxResults));
		return scores(ranked, from, maxResults);
	}

	private static PendingResult<LoadScoresResult> scores(List<LeaderboardScore> ranked, int from, int maxResults)
	{
		// maxResults goes unchecked here. Play Games accepts only 1 to 25.
		List<LeaderboardScore> window = ranked == null ? Collections.<LeaderboardScore>emptyList()
				: ranked.subList(from, Math.min(ranked.size(), from + maxResults));
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(ranked == null ? 1 : 0, new LeaderboardScoreBuffer(window)));
	}

	private static LeaderboardScore find(List<LeaderboardScore> ranked, Player player)
	{
		if (player != null)
			for (LeaderboardScore score : ranked)
				if (score.getScoreHolder().getPlayerId().equals(player.getPlayerId()))
					return score;
		return null;
	}

	/** Records the signed-in player's score; the better of it and the previous one stays. */
	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score)
	{
		boolean recorded = PlayGamesStandIn.submitScore(leaderboardId, PlayGamesStandIn.signedIn(), score);
		return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(recorded ? 0 : 1));
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
	{
		List<LeaderboardScore> ranked = PlayGamesStandIn.rankedScores(leaderboardId);
		return new PendingResult<LoadPlayerScoreResult>(ranked == null ? new LoadPlayerScoreResult(1, null)
				: new LoadPlayerScoreResult(0, find(ranked, PlayGamesStandIn.signedIn())));
	}
}
