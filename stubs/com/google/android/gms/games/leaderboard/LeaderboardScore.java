// Stand-in for Google Play Games services: one player's score on a leaderboard. Scores are shown
// as plain numbers and carry no tag.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore
{
	private final long rank;
	private final Player scoreHolder;
	private final long rawScore;
	private final long timestampMillis;

	public LeaderboardScore(long rank, Player scoreHolder, long rawScore, long timestampMillis)
	{
		this.rank = rank;
		this.scoreHolder = scoreHolder;
		this.rawScore = rawScore;
		this.timestampMillis = timestampMillis;
	}

	public long getRank()
	{
		return rank;
	}

	public String getDisplayRank()
	{
		return String.valueOf(rank);
	}

	public long getRawScore()
	{
		return rawScore;
	}

	public String getDisplayScore()
	{
		return String.valueOf(rawScore);
	}

	public Player getScoreHolder()
	{
		return scoreHolder;
	}

	public String getScoreHolderDisplayName()
	{
		return scoreHolder.getDisplayName();
	}

	public String getScoreHolderIconImageUrl()
	{
		return scoreHolder.getIconImageUrl();
	}

	public String getScoreTag()
	{
		return null;
	}

	public long getTimestampMillis()
	{
		return timestampMillis;
	}
}
