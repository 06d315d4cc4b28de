/*
 * Drives CRunGPGLeaderboard against PlayGamesStandIn after a Connect object has signed ANN in.
 * Each test runs actions through act, which idles the looper so the loads finish. It then reads
 * the pushed events, the conditions that take a leaderboard id and the indexed expressions. Scores
 * submitted by a test are checked by reading them back as top scores.
 */
package Extensions;

import static Extensions.CRunGPGLeaderboard.*;
import static org.junit.Assert.*;

import Actions.CActExtension;
import Conditions.CCndExtension;

import android.app.Activity;

import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class CRunGPGLeaderboardTest extends ExtensionTestBase
{
	static final String BOARD = "CgkIboard01";
	CRunGPGLeaderboard board;

	/** Two boards; Bob, Cat and Ann have 300, 200 and 100 on the first; Ann is signed in through the Connect object. */
	@Before
	public void signIn()
	{
		// JUnit runs this after startRuntime in the base class, so PlayGamesStandIn is already
		// reset before these boards and scores are added.
		PlayGamesStandIn.addLeaderboard(BOARD, "Points", "http://icons/points.png", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
		PlayGamesStandIn.addLeaderboard("CgkIboard02", "Laps", "http://icons/laps.png", Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER);
		PlayGamesStandIn.submitScore(BOARD, BOB, 300);
		PlayGamesStandIn.submitScore(BOARD, CAT, 200);
		PlayGamesStandIn.submitScore(BOARD, ANN, 100);
		PlayGamesStandIn.signIn(ANN);
		startConnect(1);
		// The leaderboard object takes no property bytes.
		board = create(new CRunGPGLeaderboard(), new byte[0]);
	}

	@Test
	public void listsTheLeaderboards()
	{
		act(board, ACTREQUESTLIST);
		assertEquals(Arrays.asList(CNDREADLEADBS), events(board));
		assertEquals(2, num(board, EXPGETLBSQTY));
		assertEquals(BOARD, str(board, EXPGETLBSID, 0));
		assertEquals("Laps", str(board, EXPGETLBSNAME, 1));
		assertEquals("http://icons/laps.png", str(board, EXPGETLBSICON, 1));
		assertEquals(Leaderboard.SCORE_ORDER_LARGER_IS_BETTER, num(board, EXPGETLBSOR, 0));
		assertEquals(Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER, num(board, EXPGETLBSOR, 1));
		// Index 2 is past the two boards, so it gives an empty id and an order of -1.
		assertEquals("", str(board, EXPGETLBSID, 2));
		assertEquals(-1, num(board, EXPGETLBSOR, 2));
	}

	@Test
	public void readsTheTopScores()
	{
		// The id carries a space, yet the conditions below expect BOARD to have been read; the
		// last parameter, 25, is above the three scores, so all of them are returned.
		act(board, ACTREADLEADBTS, "CgkI board01", 2, 0, 25);
		assertEquals(Arrays.asList(CNDREADLEADBTS), events(board));
		// The condition holds only for the board whose top scores were read.
		assertTrue(board.condition(CNDREADLEADBTS, new CCndExtension(BOARD)));
		assertFalse(board.condition(CNDREADLEADBTS, new CCndExtension("CgkIboard02")));
		assertEquals(3, num(board, EXPGETLBTSQTY));
		assertEquals("1", str(board, EXPGETLBDRANKTP, 0));
		assertEquals("300", str(board, EXPGETLBDSCORETP, 0));
		assertEquals("Bob", str(board, EXPGETLBDNAMETP, 0));
		assertEquals("http://icons/bob.png", str(board, EXPGETLBDICONTP, 0));
		// Rank and raw score are also given as numbers, the tag is empty for these scores and the
		// time is a positive number in text; index 3, past the end, gives an empty name.
		assertEquals(3, num(board, EXPGETLBRANKTP, 2));
		assertEquals(100, num(board, EXPGETLBRAWSCORETP, 2));
		assertEquals("", str(board, EXPGETLBTAGTP, 2));
		assertTrue(Long.parseLong(str(board, EXPGETLBTIMETP, 2)) > 0);
		assertEquals("", str(board, EXPGETLBDNAMETP, 3));

		// A last parameter of 2 limits the read to two entries.
		act(board, ACTREADLEADBTS, BOARD, 2, 0, 2);
		assertEquals(2, num(board, EXPGETLBTSQTY));
	}

	@Test
	public void readsTheScoresAroundThePlayer()
	{
		// Around ANN, who is third, a limit of 2 gives a window holding CAT at rank 2 and ANN at
		// rank 3.
		act(board, ACTREADLEADBCS, BOARD, 0, 1, 2);
		assertEquals(Arrays.asList(CNDREADLEADBCS), events(board));
		assertTrue(board.condition(CNDREADLEADBCS, new CCndExtension(BOARD)));
		assertEquals(2, num(board, EXPGETLBCSQTY));
		assertEquals("Cat", str(board, EXPGETLBDNAMECS, 0));
		assertEquals("3", str(board, EXPGETLBDRANKCS, 1));
		assertEquals("100", str(board, EXPGETLBDSCORECS, 1));
		assertEquals("http://icons/ann.png", str(board, EXPGETLBDICONCS, 1));
		assertEquals(2, num(board, EXPGETLBRANKCS, 0));
		assertEquals(200, num(board, EXPGETLBRAWSCORECS, 0));
	}

	@Test
	public void loadsEndingAfterTheObjectIsDestroyedAreDropped()
	{
		// These calls use action directly, not act, so no load finishes before the object is
		// destroyed.
		board.action(ACTREQUESTLIST, new CActExtension());
		board.action(ACTREADLEADBTS, new CActExtension(BOARD, 2, 0, 25));
		board.action(ACTREADLEADBCS, new CActExtension(BOARD, 2, 0, 25));
		board.destroyRunObject(false);
		idle();
		// None of the three loads pushes an event after destruction.
		assertEquals(Arrays.asList(), events(board));
	}

	int topScore()
	{
		act(board, ACTREADLEADBTS, BOARD, 2, 0, 25);
		events(board);
		// Entry 0 holds the best score, because larger scores rank higher on BOARD.
		return num(board, EXPGETLBRAWSCORETP, 0);
	}

	@Test
	public void submitsRawTimeAndCurrencyScores()
	{
		act(board, ACTSETLEADBID, BOARD);
		// The raw score 1500 beats BOB's 300 and puts ANN first.
		act(board, ACTSUBMITSCORERAW, 1500);
		assertEquals(Arrays.asList(CNDONSCORESUBMIT), events(board));
		assertEquals(1500, topScore());
		assertEquals("Ann", str(board, EXPGETLBDNAMETP, 0));
		// A time of 12 is stored as 12000 and, below, a currency of 3 as 3000000; each new value
		// beats the one before.
		act(board, ACTSUBMITSCORETIME, 12);
		assertEquals(12000, topScore());
		act(board, ACTSUBMITSCORECUR, 3);
		assertEquals(3000000, topScore());
	}

	@Test
	public void submittingNeedsAKnownLongEnoughId()
	{
		act(board, ACTSETLEADBID, "CgkIunknown");
		// An unknown id fails with error 1002 and pushes the error event.
		act(board, ACTSUBMITSCORERAW, 1500);
		assertEquals(1002, num(board, EXPERROR));
		assertEquals("Error when submitting score", str(board, EXPERRORSTR));
		assertEquals(Arrays.asList(CNDONERROR), events(board));

		// The eight-character id is expected to be ignored: no event is pushed and the top score
		// stays at BOB's 300.
		act(board, ACTSETLEADBID, "CgkIbrd1");
		act(board, ACTSUBMITSCORERAW, 1500);
		assertEquals(Arrays.asList(), events(board));
		assertEquals(300, topScore());
	}

	@Test
	public void reportsTheClosingOfTheLeaderboardScreenOnce()
	{
		act(board, ACTSETLEADBID, BOARD);
		// The leaderboard screen starts under request code 54555, with the set id as an extra.
		act(board, ACTDISPLAYUI);
		assertEquals(BOARD, started(54555).getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
		board.onActivityResult(54555, Activity.RESULT_CANCELED, null);
		board.continueRunObject();
		// The second resume pushes nothing more, so the close is reported once per result.
		board.continueRunObject();
		assertEquals(Arrays.asList(CNDONLEADCLOSE), events(board));

		// A result code other than cancel pushes no close event.
		board.onActivityResult(54555, 10001, null);
		board.continueRunObject();
		assertEquals(Arrays.asList(), events(board));
	}

	@Test
	public void readsThePlayersScore()
	{
		act(board, ACTSETLEADBID, BOARD);
		// ANN's entry on BOARD is rank 3 with a score of 100.
		act(board, ACTREQPLAYERSCORE, 2, 0);
		assertEquals(Arrays.asList(CNDONREADSCORE), events(board));
		assertEquals("3", str(board, EXPGETRANK));
		assertEquals("100", str(board, EXPGETSCORE));
		assertEquals("Ann", str(board, EXPGETNAME));
		assertEquals("http://icons/ann.png", str(board, EXPGETICON));

		act(board, ACTSETLEADBID, "CgkIboard02");
		// ANN has no score on the second board, which gives error 1001.
		act(board, ACTREQPLAYERSCORE, 2, 0);
		assertEquals(1001, num(board, EXPERROR));
		assertEquals("Invalid result", str(board, EXPERRORSTR));
		assertEquals(Arrays.asList(CNDONERROR), events(board));
	}
}
