// Stand-in for Google Play Games services: a leaderboard's metadata.
package com.google.android.gms.games.leaderboard;

/**
 * A plain class here, unlike the interface in Play Games services, and it offers no score
 * variants.
 */
public class Leaderboard
{
	public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
	public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

	private final String leaderboardId;
	private final String displayName;
	private final String iconImageUrl;
	private final int scoreOrder;

	public Leaderboard(String leaderboardId, String displayName, String iconImageUrl, int scoreOrder)
	{
		this.leaderboardId = leaderboardId;
		this.displayName = displayName;
		this.iconImageUrl = iconImageUrl;
		this.scoreOrder = scoreOrder;
	}

	public String getLeaderboardId()
	{
		return leaderboardId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getIconImageUrl()
	{
		return iconImageUrl;
	}

	public int getScoreOrder()
	{
		return scoreOrder;
	}
}
