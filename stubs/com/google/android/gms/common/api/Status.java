// Stand-in for Google Play services: the status of a finished call, 0 for success.
package com.google.android.gms.common.api;

public class Status
{
	private final int statusCode;

	public Status(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
