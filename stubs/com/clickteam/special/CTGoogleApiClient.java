// Stand-in for the engine's runtime: the Play Games client that the extensions share, loaded by
// name. One client is built for the running MMFRuntime activity.
package com.clickteam.special;

import Runtime.MMFRuntime;

import com.google.android.gms.common.api.GoogleApiClient;

public class CTGoogleApiClient
{
	private static GoogleApiClient client;
	private static MMFRuntime owner;

	public static GoogleApiClient getInstance()
	{
		if (client == null || owner != MMFRuntime.inst)
		{
			owner = MMFRuntime.inst;
			client = new GoogleApiClient();
		}
		return client;
	}
}
