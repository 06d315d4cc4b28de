// Stand-in for the engine's runtime: its debug log.
package Runtime;

public class Log
{
	public static void Log(String text)
	{
		android.util.Log.d("MMFRuntime", text);
	}
}
