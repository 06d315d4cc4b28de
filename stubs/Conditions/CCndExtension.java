// Stand-in for the engine's runtime: the parameters of one condition test.
package Conditions;

import RunLoop.CRun;

public class CCndExtension
{
	private final Object[] params;

	public CCndExtension(Object... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int num)
	{
		return (String) params[num];
	}
}
