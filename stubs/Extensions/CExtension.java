// Stand-in for the engine's runtime: the engine object of one extension (its `ho`). It keeps the
// pushed events in order, holds the image bank and hands out the parameters of the expression
// being evaluated.
package Extensions;

import Banks.CImageBank;
import Expressions.CValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class CExtension
{
	/** Condition numbers pushed with pushEvent, oldest first, for the engine to evaluate. */
	public final List<Integer> events = new ArrayList<Integer>();
	private final CImageBank imageBank = new CImageBank();
	private final ArrayDeque<CValue> expParams = new ArrayDeque<CValue>();

	public void pushEvent(int code, int param)
	{
		events.add(code);
	}

	/** The engine loads the listed images into its bank; here the bank is filled by the engine's caller. */
	public void loadImageList(short[] handles)
	{
	}

	public CImageBank getImageBank()
	{
		return imageBank;
	}

	/** Sets the parameters (Integer or String) of the next expression to evaluate. */
	public void setExpParams(Object... values)
	{
		expParams.clear();
		for (Object value : values)
		{
			CValue v = new CValue();
			if (value instanceof String)
				v.forceString((String) value);
			else
				v.forceInt(((Number) value).intValue());
			expParams.add(v);
		}
	}

	public CValue getExpParam()
	{
		return expParams.poll();
	}
}
