// Stand-in for Google Play services: the result of a call, handed to its callback from the main
// looper as the service would.
package com.google.android.gms.common.api;

import com.google.android.gms.games.PlayGamesStandIn;

public class PendingResult<R>
{
	private final R result;

	public PendingResult(R result)
	{
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		PlayGamesStandIn.post(new Runnable()
		{
			public void run()
			{
				callback.onResult(result);
			}
		});
	}
}
