// Stand-in for Google Play services: a list of loaded entries.
package com.google.android.gms.common.data;

import java.util.Iterator;
import java.util.List;

public class DataBuffer<T> implements Iterable<T>
{
	private final List<T> entries;

	public DataBuffer(List<T> entries)
	{
		this.entries = entries;
	}

	public int getCount()
	{
		return entries.size();
	}

	public T get(int position)
	{
		return entries.get(position);
	}

	public Iterator<T> iterator()
	{
		return entries.iterator();
	}
}
