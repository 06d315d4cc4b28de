package Extensions;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.request.GameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the engine's part for both extensions, on the Play Games services stand-in, and prints the
 * events that they push and the expression values that it reads. Not a test: it asserts nothing.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	/**
	 * frame prints eventNames[event], so entry i must name condition number i of the Connect
	 * object; a reordered entry mislabels the output.
	 */
	static final String[] CONNECT_EVENTS = { "Login OK", "Local player", "Login failed", "Gift sent", "Wish sent",
			"Pending gifts", "Pending wishes", "Accepted gifts", "Accepted wishes", "Requests read", "UI closed", "Error" };
	/**
	 * Entry i names condition number i of the Leaderboard object, as for the Connect list.
	 */
	static final String[] LEADERBOARD_EVENTS = { "Leaderboard closed", "Leaderboards read", "Centred scores read",
			"Top scores read", "Score submitted", "Score read", "Error" };

	@Test
	public void run()
	{
		// The services' state: Ann is signed in on the device, Bob sent her a gift and has a score.
		Player ann = new Player("p1", "Ann", "http://icons/ann.png");
		Player bob = new Player("p2", "Bob", "http://icons/bob.png");
		PlayGamesStandIn.signIn(ann);
		PlayGamesStandIn.sendRequest(bob, ann, GameRequest.TYPE_GIFT, "10 coins".getBytes(StandardCharsets.UTF_8), 7);
		PlayGamesStandIn.addLeaderboard("CgkIpoints1", "Points", "http://icons/points.png", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
		PlayGamesStandIn.submitScore("CgkIpoints1", bob, 900);

		// Starts the runtime activity; the leaderboard screen is later read from MMFRuntime.inst.
		Robolectric.buildActivity(MMFRuntime.class).setup();
		// Connect object: four unused shorts, then the flag with connect at start, two strings, no images.
		CRunGPGConnect connect = create(new CRunGPGConnect(), ByteBuffer.allocate(98).order(ByteOrder.LITTLE_ENDIAN).putShort(8, (short) 1).array());
		// The first frame delivers the sign-in started at creation, so its login event prints
		// here.
		frame("Connect created", connect, CONNECT_EVENTS);
		print("player alias", connect.expression(CRunGPGConnect.EXPPLAYERALIAS).getString());

		// Read type 0 reads both gifts and wishes.
		connect.action(CRunGPGConnect.ACTREADREQUESTS, new CActExtension(0));
		frame("Read requests", connect, CONNECT_EVENTS);
		print("request count", connect.expression(CRunGPGConnect.EXPREQUESTQTY).getInt());
		// Sets the request index that the next expression reads.
		connect.ho.setExpParams(0);
		print("request 0 from", connect.expression(CRunGPGConnect.EXPREQPLAYERNAME).getString());
		// Accepting removes the requests from the inbox; with Bob's one gift the data block is "10
		// coins".
		connect.action(CRunGPGConnect.ACTREQUESTALL, new CActExtension());
		frame("Accept all", connect, CONNECT_EVENTS);
		print("accepted data", connect.expression(CRunGPGConnect.EXPDATABLOCK).getString());

		CRunGPGLeaderboard leaderboard = create(new CRunGPGLeaderboard(), new byte[0]);
		// The id set here is the board that the raw submit and the screen below use.
		leaderboard.action(CRunGPGLeaderboard.ACTSETLEADBID, new CActExtension("CgkIpoints1"));
		leaderboard.action(CRunGPGLeaderboard.ACTSUBMITSCORERAW, new CActExtension(1500));
		frame("Submit 1500", leaderboard, LEADERBOARD_EVENTS);
		// The last parameter caps the entries read; 10 exceeds the two scores here, Ann's 1500 and
		// Bob's 900.
		leaderboard.action(CRunGPGLeaderboard.ACTREADLEADBTS, new CActExtension("CgkIpoints1", 2, 0, 10));
		frame("Read top scores", leaderboard, LEADERBOARD_EVENTS);
		int count = leaderboard.expression(CRunGPGLeaderboard.EXPGETLBTSQTY).getInt();
		for (int i = 0; i < count; i++)
		{
			// getExpParam takes the parameter off the queue, so it is set again before each
			// expression.
			leaderboard.ho.setExpParams(i);
			String rank = leaderboard.expression(CRunGPGLeaderboard.EXPGETLBDRANKTP).getString();
			leaderboard.ho.setExpParams(i);
			String name = leaderboard.expression(CRunGPGLeaderboard.EXPGETLBDNAMETP).getString();
			leaderboard.ho.setExpParams(i);
			print("top score " + rank + " " + name, leaderboard.expression(CRunGPGLeaderboard.EXPGETLBDSCORETP).getString());
		}

		leaderboard.action(CRunGPGLeaderboard.ACTDISPLAYUI, new CActExtension());
		print("started screen", shadowOf(MMFRuntime.inst).getNextStartedActivityForResult().intent.getAction());
		// The user closes the leaderboard screen: the engine forwards the result, then resumes.
		leaderboard.onActivityResult(54555, Activity.RESULT_CANCELED, null);
		// The closed event is pushed on resume, not when the result arrives.
		leaderboard.continueRunObject();
		frame("Leaderboard screen returned", leaderboard, LEADERBOARD_EVENTS);
	}

	static <T extends CRunExtension> T create(T extension, byte[] properties)
	{
		extension.ho = new CExtension();
		extension.rh = new CRun();
		extension.createRunObject(new CBinaryFile(properties), new CCreateObjectInfo(), 0);
		return extension;
	}

	/** One frame of the engine: the object's handleRunObject, the services' answers, then its events. */
	static void frame(String step, CRunExtension extension, String[] eventNames)
	{
		extension.handleRunObject();
		// Runs the posted service callbacks, which push the object's events.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(step);
		for (int event : extension.ho.events)
			System.out.println("  event: " + eventNames[event]);
		// Cleared so that the next frame prints only its own events.
		extension.ho.events.clear();
	}

	static void print(String name, Object value)
	{
		System.out.println("  " + name + " = " + value);
	}
}
