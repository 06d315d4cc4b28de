// Stand-in for the engine's runtime: the Activity that hosts the running application.
package Runtime;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;
	/** Set when a Play Games extension is created. */
	public static boolean GPGObject;

	public View mainView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
		mainView = new FrameLayout(this);
		setContentView(mainView);
	}

	/** The resource id of the application's string with this name, 0 if there is none. */
	public int getStringResourceByName(String name)
	{
		return getResources().getIdentifier(name, "string", getPackageName());
	}
}
