/*
 * Drives CRunGPGConnect through the engine's calls against PlayGamesStandIn and checks the events
 * it pushes, its conditions and its expression values. Each test seeds PlayGamesStandIn with a
 * signed-in player and requests, and creates the object through startConnect. It then alternates
 * actions, activity results, continueRunObject calls and looper idling before reading events and
 * expressions. Events are drained with events() after each step, so each assertion sees only what
 * that step pushed. The test hands activity results to onActivityResult itself, in the engine's
 * place.
 */
package Extensions;

import static Extensions.CRunGPGConnect.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Banks.CImage;
import Conditions.CCndExtension;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.clickteam.special.CTGoogleApiClient;
import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CRunGPGConnectTest extends ExtensionTestBase
{
	/**
	 * The object under test, set by the helpers or directly by a test and read by localPlayer.
	 */
	CRunGPGConnect connect;

	/** Ann signed in at start, with the requests sent to her before. */
	void signInAnn()
	{
		PlayGamesStandIn.signIn(ANN);
		connect = startConnect(1);
		// The sign-in events are drained so a test calling this starts with an empty event list.
		events(connect);
	}

	GameRequest send(Player from, int type, String data, int days)
	{
		// Every request goes to ANN; a negative lifetime in days gives a request that
		// readsTheUnexpiredRequestsByType expects to be left out of reads.
		return PlayGamesStandIn.sendRequest(from, ANN, type, data.getBytes(StandardCharsets.UTF_8), days);
	}

	boolean localPlayer()
	{
		return connect.condition(CNDLOCALPLAYER, new CCndExtension());
	}

	@Test
	public void signsInAtStartWhenTheFlagAsks()
	{
		PlayGamesStandIn.signIn(ANN);
		connect = startConnect(1);
		// With ANN already signed in and flag 1, the first frame alone pushes the login event and
		// nothing else.
		assertEquals(Arrays.asList(CNDLOGINOK), events(connect));
		assertTrue(localPlayer());
		assertEquals("Ann", str(connect, EXPPLAYERALIAS));
		assertEquals("p1", str(connect, EXPPLAYERID));
		assertEquals("http://icons/ann.png", str(connect, EXPPLAYERURL));
	}

	@Test
	public void withoutTheFlagNothingConnects()
	{
		PlayGamesStandIn.signIn(ANN);
		connect = startConnect(0);
		// With flag 0 the first frame pushes nothing, and the shared client stays disconnected
		// even though ANN is signed in.
		assertEquals(Arrays.asList(), events(connect));
		assertFalse(localPlayer());
		assertFalse(CTGoogleApiClient.getInstance().isConnected());
	}

	@Test
	public void signsInOnDemandAndWithAnotherAccount()
	{
		send(CAT, GameRequest.TYPE_GIFT, "g", 3);
		PlayGamesStandIn.signIn(ANN);
		connect = startConnect(0);
		// ACTLOGINBUTTON connects on demand; the gift from CAT then shows that requests are read
		// for ANN.
		act(connect, ACTLOGINBUTTON);
		assertEquals(Arrays.asList(CNDLOGINOK), events(connect));
		act(connect, ACTREADREQUESTS, 0);
		assertEquals("Cat", str(connect, EXPREQPLAYERNAME, 0));

		// Switching accounts starts a screen under request code 9001 and drops the local player at
		// once; BOB is signed in before the result comes back, so the OK result connects as BOB.
		act(connect, ACTLOGDEFACCOUNT);
		started(9001);
		assertFalse(localPlayer());
		PlayGamesStandIn.signIn(BOB);
		connect.onActivityResult(9001, Activity.RESULT_OK, null);
		idle();
		assertTrue(events(connect).contains(CNDLOGINOK));
		assertEquals("Bob", str(connect, EXPPLAYERALIAS));
		// The requests read for ANN are cleared by the switch, giving a count of zero and an empty
		// name at index 0.
		assertEquals(0, num(connect, EXPREQUESTQTY));
		assertEquals("", str(connect, EXPREQPLAYERNAME, 0));
	}

	@Test
	public void failedSignInAsksForAnAccountThenReportsTheError()
	{
		// No player is signed in, so connecting at start starts a screen under request code 9001
		// and pushes the failure, leaving alias and id empty.
		connect = startConnect(1);
		started(9001);
		assertEquals(Arrays.asList(CNDLOGINFAILED), events(connect));
		assertEquals("", str(connect, EXPPLAYERALIAS));
		assertEquals("", str(connect, EXPPLAYERID));

		// A failing result code shows the error dialog at once, but the error values and events
		// appear only after continueRunObject, the engine's resume; the error event comes before
		// the repeated failure event.
		connect.onActivityResult(9001, 10002, null);
		assertEquals("There was an issue with sign in. Please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		connect.continueRunObject();
		assertEquals(1007, num(connect, EXPERROR));
		assertEquals("Login Failed", str(connect, EXPERRORSTR));
		assertEquals(Arrays.asList(CNDONERROR, CNDLOGINFAILED), events(connect));
	}

	@Test
	public void logsOut()
	{
		signInAnn();
		act(connect, ACTLOGOUT);
		// After logout both the condition and the shared client report no connection.
		assertFalse(localPlayer());
		assertFalse(CTGoogleApiClient.getInstance().isConnected());
	}

	/** Ann signed in, with image handle 7 in the properties and in the engine's bank. */
	void signInWithImage()
	{
		PlayGamesStandIn.signIn(ANN);
		// Handle 7 is written into the property bytes; the bank is filled by hand after creation
		// because loadImageList does nothing here.
		connect = startConnect(1, (short) 7);
		connect.ho.getImageBank().images.put((short) 7, new CImage(3, 2, new int[6]));
		events(connect);
	}

	void assertSendScreen(Intent intent, int type, int width, int height)
	{
		// The icon's width and height must match the image that the send action picked, whether
		// taken from the bank or downloaded.
		assertEquals(type, intent.getIntExtra(Requests.EXTRA_TYPE, 0));
		assertArrayEquals("gold".getBytes(StandardCharsets.UTF_8), intent.getByteArrayExtra(Requests.EXTRA_PAYLOAD));
		assertEquals(7, intent.getIntExtra(Requests.EXTRA_LIFETIME_DAYS, 0));
		Bitmap icon = intent.getParcelableExtra(Requests.EXTRA_ICON);
		assertEquals(width, icon.getWidth());
		assertEquals(height, icon.getHeight());
		assertEquals("For you", intent.getStringExtra(Requests.EXTRA_DESCRIPTION));
	}

	@Test
	public void sendsAGiftAndAWishWithAnObjectImage()
	{
		signInWithImage();
		// With image number "1" the icon is the 3 by 2 image under handle 7.
		act(connect, ACTSENDGIFT, "For you", "1", "gold");
		assertSendScreen(started(5552), GameRequest.TYPE_GIFT, 3, 2);
		// Gifts use request code 5552 and wishes 5553; each OK result followed by a resume pushes
		// the sent event and then the UI-closed event.
		connect.onActivityResult(5552, Activity.RESULT_OK, null);
		connect.continueRunObject();
		assertEquals(Arrays.asList(CNDGIFTSENT, CNDONUICLOSED), events(connect));

		act(connect, ACTSENDWISH, "For you", "1", "gold");
		assertSendScreen(started(5553), GameRequest.TYPE_WISH, 3, 2);
		connect.onActivityResult(5553, Activity.RESULT_OK, null);
		connect.continueRunObject();
		assertEquals(Arrays.asList(CNDWISHSENT, CNDONUICLOSED), events(connect));
	}

	@Test
	public void reportsFailedSendsAndBadImageNumbers()
	{
		signInWithImage();
		// A failing result for the send screen gives error 1004 after the resume, with the error
		// event alone.
		connect.onActivityResult(5552, 10007, null);
		connect.continueRunObject();
		assertEquals(1004, num(connect, EXPERROR));
		assertEquals("Send request failed", str(connect, EXPERRORSTR));
		assertEquals(Arrays.asList(CNDONERROR), events(connect));

		// A non-numeric image number is reported as an error at once, and no screen is started.
		act(connect, ACTSENDGIFT, "For you", "x", "gold");
		assertEquals("Incorrect image number", str(connect, EXPERRORSTR));
		assertEquals(Arrays.asList(CNDONERROR), events(connect));
		assertNull(shadowOf(runtime).getNextStartedActivityForResult());
	}

	@Test
	public void sendsWithAnImageDownloadedFromAUrl() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/icon.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try
		{
			signInAnn();
			// Here the image parameter is a URL, and the icon comes from the 5 by 4 PNG that the
			// server returns.
			act(connect, ACTSENDGIFT, "For you", "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png", "gold");
			// The screen starts only after the download, so the test polls up to 100 times, 50 ms
			// apart (about 5 seconds), idling the main looper each time so posted work can run.
			for (int wait = 0; wait < 100 && shadowOf(runtime).peekNextStartedActivityForResult() == null; wait++)
			{
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertSendScreen(started(5552), GameRequest.TYPE_GIFT, 5, 4);
		}
		finally
		{
			// Stopped in finally so that a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}

	@Test
	public void readsTheUnexpiredRequestsByType()
	{
		GameRequest gift = send(BOB, GameRequest.TYPE_GIFT, "g", 3);
		GameRequest wish = send(CAT, GameRequest.TYPE_WISH, "w", 3);
		// Sent with -1 days, this gift is expected to be absent from both reads below.
		send(BOB, GameRequest.TYPE_GIFT, "old", -1);
		signInAnn();

		// Type 0 reads gifts and wishes: the pending-gifts and pending-wishes events come before
		// the read event, and entries keep send order, with the gift at 0 (type 1) and the wish at
		// 1 (type 2).
		act(connect, ACTREADREQUESTS, 0);
		assertEquals(Arrays.asList(CNDPENDGIFTS, CNDPENDWISHS, CNDREADREQUESTS), events(connect));
		assertEquals(2, num(connect, EXPREQUESTQTY));
		assertEquals("p2", str(connect, EXPREQPLAYERID, 0));
		assertEquals("Bob", str(connect, EXPREQPLAYERNAME, 0));
		assertEquals(gift.getRequestId(), str(connect, EXPREQUESTIDX, 0));
		assertEquals(1, num(connect, EXPREQUESTTYPE, 0));
		assertEquals("Cat", str(connect, EXPREQPLAYERNAME, 1));
		assertEquals(wish.getRequestId(), str(connect, EXPREQUESTIDX, 1));
		assertEquals(2, num(connect, EXPREQUESTTYPE, 1));

		// Type 1 reads only the gift, so index 1 is past the end and gives an empty string and 0.
		act(connect, ACTREADREQUESTS, 1);
		assertEquals(1, num(connect, EXPREQUESTQTY));
		assertEquals("Bob", str(connect, EXPREQPLAYERNAME, 0));
		assertEquals("", str(connect, EXPREQPLAYERID, 1));
		assertEquals(0, num(connect, EXPREQUESTTYPE, 1));
	}

	@Test
	public void anIncomingGiftIsReportedAndReloaded()
	{
		signInAnn();
		// No read action is made here: a gift sent after sign-in is reported once the looper
		// idles.
		send(BOB, GameRequest.TYPE_GIFT, "g", 3);
		idle();
		assertTrue(events(connect).containsAll(Arrays.asList(CNDPENDGIFTS, CNDREADREQUESTS)));

		// The next frame's object takes over the shared connection.
		connect.destroyRunObject(false);
		CRunGPGConnect next = startConnect(1);
		events(next);
		send(CAT, GameRequest.TYPE_WISH, "w", 3);
		idle();
		// After destroyRunObject the old object gets no further events; only the new one reports
		// CAT's wish.
		assertEquals(Arrays.asList(), events(connect));
		assertTrue(events(next).containsAll(Arrays.asList(CNDPENDWISHS, CNDREADREQUESTS)));
	}

	/** Ann's inbox: gifts from Bob and Cat, a wish from Cat, read with type 0. */
	GameRequest[] readInbox()
	{
		// The inbox holds BOB's gift g1, CAT's gift g2 and CAT's wish w1, and tests index the
		// returned array in that order.
		GameRequest[] sent = { send(BOB, GameRequest.TYPE_GIFT, "g1", 3), send(CAT, GameRequest.TYPE_GIFT, "g2", 3),
				send(CAT, GameRequest.TYPE_WISH, "w1", 3) };
		signInAnn();
		act(connect, ACTREADREQUESTS, 0);
		events(connect);
		return sent;
	}

	@Test
	public void acceptsEveryRequest()
	{
		readInbox();
		act(connect, ACTREQUESTALL);
		assertTrue(events(connect).containsAll(Arrays.asList(CNDACCEPTEDGIFTS, CNDACCEPTEDWISHS)));
		assertEquals(2, num(connect, EXPLASTGIFTSQTY));
		assertEquals(1, num(connect, EXPLASTWISHQTY));
		// The accepted payloads are joined in inbox order by the four characters backslash, r,
		// backslash, n (the Java literal escapes each backslash), not by a line break.
		assertEquals("g1\\r\\ng2\\r\\nw1", str(connect, EXPDATABLOCK));
		assertTrue(PlayGamesStandIn.inbox().isEmpty());
		// Accepting also empties PlayGamesStandIn's inbox and the object's read list.
		assertEquals(0, num(connect, EXPREQUESTQTY));
	}

	@Test
	public void acceptsBySenderName()
	{
		GameRequest[] sent = readInbox();
		// Field 1 matches the sender's name, so only CAT's gift is accepted; the wish count is 0
		// and the data block holds g2 alone.
		act(connect, ACTGIFTBYFIELD, 1, "Cat");
		assertEquals(1, num(connect, EXPLASTGIFTSQTY));
		assertEquals(0, num(connect, EXPLASTWISHQTY));
		assertEquals("g2", str(connect, EXPDATABLOCK));
		assertEquals(Arrays.asList(sent[0], sent[2]), PlayGamesStandIn.inbox());

		act(connect, ACTWISHBYFIELD, 1, "Cat");
		assertEquals(1, num(connect, EXPLASTWISHQTY));
		assertEquals("w1", str(connect, EXPDATABLOCK));
		assertEquals(Arrays.asList(sent[0]), PlayGamesStandIn.inbox());
	}

	@Test
	public void dismissesBySenderIdRequestIdAndAll()
	{
		GameRequest[] sent = readInbox();
		send(BOB, GameRequest.TYPE_WISH, "w2", 3);
		// Field 0 matches the sender id; BOB's wish w2 was sent after the read and no gift action
		// touches it.
		act(connect, ACTGIFTBYFIELD, 0, "p2");
		assertEquals("g1", str(connect, EXPDATABLOCK));

		// Dismissing CAT's gift by id p3 resets the accepted gift count to 0, but, as the last
		// assertion shows, it leaves the data block at g1.
		act(connect, ACTDGIFTBYFIELD, 0, "p3");
		assertEquals(0, num(connect, EXPLASTGIFTSQTY));
		// Field 2 matches the request id; dismissing w1 leaves only w2 in the inbox.
		act(connect, ACTDWISHBYFIELD, 2, sent[2].getRequestId());
		assertEquals(1, PlayGamesStandIn.inbox().size());
		act(connect, ACTDREQUESTALL);
		assertTrue(PlayGamesStandIn.inbox().isEmpty());
		assertEquals(0, num(connect, EXPLASTWISHQTY));
		assertEquals("g1", str(connect, EXPDATABLOCK));
	}

	void returnFromInbox(GameRequest chosen)
	{
		// The inbox screen uses request code 5551, and the chosen request comes back in the intent
		// built by PlayGamesStandIn.inboxResult.
		act(connect, ACTOPENINBOX);
		started(5551);
		connect.onActivityResult(5551, Activity.RESULT_OK, PlayGamesStandIn.inboxResult(chosen));
		connect.continueRunObject();
		assertEquals(Arrays.asList(CNDONUICLOSED), events(connect));
	}

	@Test
	public void inboxChoicesAreAcceptedOrDismissed()
	{
		GameRequest[] sent = readInbox();
		// Returning with g1 narrows the read list to that one request and opens a dialog titled
		// Requests, whose positive button accepts it.
		returnFromInbox(sent[0]);
		assertEquals(1, num(connect, EXPREQUESTQTY));
		assertEquals("Bob", str(connect, EXPREQPLAYERNAME, 0));
		assertEquals("", str(connect, EXPREQPLAYERNAME, 2));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Requests", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(events(connect).contains(CNDACCEPTEDGIFTS));
		assertEquals("g1", str(connect, EXPDATABLOCK));
		assertEquals(Arrays.asList(sent[1], sent[2]), PlayGamesStandIn.inbox());

		returnFromInbox(sent[1]);
		// The negative button dismisses g2, removing it from the inbox while the data block keeps
		// g1 from the earlier accept.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList(sent[2]), PlayGamesStandIn.inbox());
		assertEquals("g1", str(connect, EXPDATABLOCK));
	}

	@Test
	public void aCancelledInboxReportsNoData()
	{
		signInAnn();
		// A cancelled inbox result with no intent gives error 1005 after the resume, with the
		// UI-closed event before the error event.
		connect.onActivityResult(5551, Activity.RESULT_CANCELED, null);
		connect.continueRunObject();
		assertEquals(1005, num(connect, EXPERROR));
		assertEquals("No data available", str(connect, EXPERRORSTR));
		assertEquals(Arrays.asList(CNDONUICLOSED, CNDONERROR), events(connect));
	}

	@Test
	public void convertsMillisecondTimestamps()
	{
		TimeZone zone = TimeZone.getDefault();
		// The default zone is set to UTC so the formatted time does not depend on the machine, and
		// it is restored in finally so later tests keep their own zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try
		{
			signInAnn();
			// The 13-digit millisecond value is formatted down to milliseconds, and the test
			// expects the 12-digit value to give an empty string.
			assertEquals("2023-11-14 22:13:20.123", str(connect, EXPCONVTIMESTAMP, "1700000000123"));
			assertEquals("", str(connect, EXPCONVTIMESTAMP, "170000000012"));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}
}
