// Stand-in for the engine's runtime: an expression value, an int or a string.
package Expressions;

public class CValue
{
	private int intValue;
	private String stringValue;

	public void forceInt(int value)
	{
		intValue = value;
		stringValue = null;
	}

	public void forceString(String value)
	{
		stringValue = value;
		intValue = 0;
	}

	public int getInt()
	{
		return intValue;
	}

	public String getString()
	{
		return stringValue;
	}
}
