// Stand-in for Google Play services: the result of a call, with its status.
package com.google.android.gms.common.api;

public class Result
{
	private final Status status;

	public Result(int statusCode)
	{
		status = new Status(statusCode);
	}

	public Status getStatus()
	{
		return status;
	}

	/** Frees the result's buffers; the stand-in holds nothing to free. */
	public void release()
	{
	}
}
