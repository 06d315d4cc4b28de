/*
 * Runs each extension inside a Robolectric MMFRuntime activity and takes the engine's part. It
 * builds property bytes, creates objects with fresh engine objects, runs a first frame, calls
 * actions and expressions, drains events and checks started screens. Work posted to the main
 * looper runs only when idle is called, so act and startConnect idle after each call.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.games.Player;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Plays the engine's part: starts the runtime, creates extensions and calls them. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExtensionTestBase
{
	static final Player ANN = new Player("p1", "Ann", "http://icons/ann.png");
	static final Player BOB = new Player("p2", "Bob", "http://icons/bob.png");
	static final Player CAT = new Player("p3", "Cat", "http://icons/cat.png");

	MMFRuntime runtime;

	@Before
	public void startRuntime()
	{
		// Clears PlayGamesStandIn's state before the runtime starts, so no state leaks from one
		// test into the next.
		PlayGamesStandIn.reset();
		runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
	}

	/** The Connect object's property bytes: the flag, then the image handles. */
	static byte[] connectProperties(int flag, short... images)
	{
		// Little-endian layout: the flag is a short at offset 8, the image count at 96 and the
		// handles from 98 on. For flag 1 and one handle 7 the array is 100 bytes, with 1 at 8, 1
		// at 96 and 7 at 98.
		ByteBuffer bytes = ByteBuffer.allocate(98 + 2 * images.length).order(ByteOrder.LITTLE_ENDIAN);
		bytes.putShort(8, (short) flag).putShort(96, (short) images.length).position(98);
		for (short image : images)
			bytes.putShort(image);
		return bytes.array();
	}

	static <T extends CRunExtension> T create(T extension, byte[] properties)
	{
		// ho and rh are set before createRunObject, which may read them.
		extension.ho = new CExtension();
		extension.rh = new CRun();
		extension.createRunObject(new CBinaryFile(properties), new CCreateObjectInfo(), 0);
		return extension;
	}

	/** A Connect object created with connect at start, after its first frame. */
	static CRunGPGConnect startConnect(int flag, short... images)
	{
		CRunGPGConnect connect = create(new CRunGPGConnect(), connectProperties(flag, images));
		// One handleRunObject followed by an idle makes up the first frame, in which connect at
		// start runs.
		connect.handleRunObject();
		idle();
		return connect;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void act(CRunExtension extension, int num, Object... params)
	{
		extension.action(num, new CActExtension(params));
		idle();
	}

	static String str(CRunExtension extension, int num, Object... params)
	{
		// setExpParams replaces any parameters left over, and the expression polls them in order.
		extension.ho.setExpParams(params);
		return extension.expression(num).getString();
	}

	static int num(CRunExtension extension, int num, Object... params)
	{
		extension.ho.setExpParams(params);
		return extension.expression(num).getInt();
	}

	/** The events pushed since the last call. */
	static List<Integer> events(CRunExtension extension)
	{
		// The events are copied before the list is cleared, so the returned list is not changed by
		// later pushes.
		List<Integer> events = new ArrayList<Integer>(extension.ho.events);
		extension.ho.events.clear();
		return events;
	}

	/** The activity started for result, which must have this request code. */
	Intent started(int requestCode)
	{
		// Takes the next started screen off the queue, so each call checks a different screen; it
		// throws when no screen was started.
		IntentForResult started = shadowOf(runtime).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}
}
