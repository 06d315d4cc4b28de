// Stand-in for Google Play services: why a connection failed, with the screen that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult
{
	private final Intent resolution;

	/** resolution is the screen that lets the user resolve the failure, or null. */
	public ConnectionResult(Intent resolution)
	{
		this.resolution = resolution;
	}

	public boolean hasResolution()
	{
		return resolution != null;
	}

	/**
	 * With no resolution this throws, while Play services does nothing and returns.
	 */
	public void startResolutionForResult(Activity activity, int requestCode)
	{
		activity.startActivityForResult(resolution, requestCode);
	}
}
