/*
 * Connects game-runtime actions, conditions and expressions to Google Play Games leaderboards.
 * Actions start asynchronous requests on a client obtained by reflection. Their callbacks copy the
 * replies into SparseArrays or plain fields and then push an event whose number is a condition
 * number. Expressions later read the stored values, the list ones by a zero-based index.
 * Submitting, showing the leaderboard screen and reading the player's score all use
 * LEADERBOARD_ID, so the set-ID action has to run before them.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.lang.reflect.Method;

//////////////////////////////////////////////////////////////////////////////////
//
// CRUNGPGLeaderboard class
//
//////////////////////////////////////////////////////////////////////////////////
public class CRunGPGLeaderboard extends CRunExtension
{

	// Class to store value in the leaderboard list array
	class LBLeaderboard {
		/**
		 * One entry per leaderboard returned by the metadata request, stored under its position in
		 * the reply.
		 */
		public String LBID;
		public String LBName;
		public String LBIcon;
		public int LBOrder;
	}

	// Class to store all the score value for each score in Leaderboard
	class LBScore {
		/**
		 * Used for both the top-score and the centered-score lists.
		 */
		public String LBDisplayRank;
		public String LBDisplayScore;
		public String LBDisplayName;
		public String LBDisplayIcon;
		/**
		 * Numeric rank and raw score are kept as long, as the library returns them. The
		 * expressions narrow them to int.
		 */
		public long LBRank;
		public long LBRawScore;
		public String LBTag;
		/**
		 * Score timestamp in milliseconds, returned by the expressions as a decimal string.
		 */
		public long LBTime;
	}

	/**
	 * Shared by all three submit actions. Status code 0 pushes CNDONSCORESUBMIT. Any other code
	 * stores error 1002 and pushes CNDONERROR.
	 */
	class LeaderBoardSubmitScoreCallback implements ResultCallback<Leaderboards.SubmitScoreResult> {
		/**
		 * The score is sent with submitScoreImmediate, so this runs when the server replies, not
		 * when the call is queued.
		 */
		public void onResult(Leaderboards.SubmitScoreResult res) {
			// Status code 0 means success
			if (res.getStatus().getStatusCode() == 0) {
				// Event: Score submitted
				ho.pushEvent(CNDONSCORESUBMIT, 0);
			}
			else {
				nError = 1002;
				Error = "Error when submitting score";
				// Event: Error
				ho.pushEvent(CNDONERROR, 0);
			}
			// The result is released on both branches once its status has been read.
			res.release();
		}
	};

	/**
	 * Condition numbers double as event numbers.
	 */
	public static final int CNDONLEADCLOSE				= 0;
	public static final int CNDREADLEADBS				= 1;
	public static final int CNDREADLEADBCS				= 2;
	public static final int CNDREADLEADBTS				= 3;
	public static final int CNDONSCORESUBMIT			= 4;
	public static final int CNDONREADSCORE				= 5;
	public static final int CNDONERROR					= 6;

	/**
	 * Returned as the condition count, so it must stay one above the highest condition number.
	 */
	public static final int CND_LAST					= 7;

	/**
	 * Action numbers, dispatched by action().
	 */
	public static final int ACTREQUESTLIST				= 0;
	public static final int ACTREADLEADBCS				= 1;
	public static final int ACTREADLEADBTS				= 2;
	public static final int ACTSETLEADBID				= 3;
	public static final int ACTSUBMITSCORERAW			= 4;
	public static final int ACTSUBMITSCORETIME			= 5;
	public static final int ACTSUBMITSCORECUR			= 6;
	public static final int ACTDISPLAYUI				= 7;
	public static final int ACTREQPLAYERSCORE			= 8;

	/**
	 * Expression numbers, dispatched by expression(). Each list read takes a zero-based index as
	 * its first parameter.
	 */
	public static final int EXPERROR					= 0;
	public static final int EXPERRORSTR					= 1;
	public static final int EXPGETRANK					= 2;
	public static final int EXPGETSCORE					= 3;
	public static final int EXPGETNAME					= 4;
	public static final int EXPGETICON					= 5;
	public static final int EXPGETLBSQTY				= 6;	// Leaderboard list
	public static final int EXPGETLBSID					= 7;
	public static final int EXPGETLBSNAME				= 8;
	public static final int EXPGETLBSICON				= 9;
	public static final int EXPGETLBSOR					= 10;
	public static final int EXPGETLBTSQTY				= 11;	// Top score category
	public static final int EXPGETLBDRANKTP				= 12;
	public static final int EXPGETLBDSCORETP			= 13;
	public static final int EXPGETLBDNAMETP				= 14;
	public static final int EXPGETLBDICONTP				= 15;
	public static final int EXPGETLBRANKTP				= 16;
	public static final int EXPGETLBRAWSCORETP			= 17;
	public static final int EXPGETLBTAGTP				= 18;
	public static final int EXPGETLBTIMETP				= 19;
	public static final int EXPGETLBCSQTY				= 20;
	public static final int EXPGETLBDRANKCS				= 21;
	public static final int EXPGETLBDSCORECS			= 22;
	public static final int EXPGETLBDNAMECS				= 23;
	public static final int EXPGETLBDICONCS				= 24;
	public static final int EXPGETLBRANKCS				= 25;
	public static final int EXPGETLBRAWSCORECS			= 26;
	public static final int EXPGETLBTAGCS				= 27;
	public static final int EXPGETLBTIMECS				= 28;

	/**
	 * Holds RC_LEADERBOARD between onActivityResult and continueRunObject, which turns it into the
	 * close event and clears it.
	 */
	private int resultActCode;
	/**
	 * Last error code: 1001 for an unusable player-score reply, 1002 for a failed submit, 1011 for
	 * a missing leaderboard ID. A later success does not reset it.
	 */
	private int nError;
	private String Error;
	private String Rank;
	private String Score;
	/**
	 * IDs of the last top-score and centered-score requests with spaces removed, matched by the
	 * read conditions.
	 */
	private String READ_TS_ID;
	private String READ_CS_ID;
	private String PlayerName;
	private String PlayerIcon;
	public String LBID;
	public int LBOrder;
	public String LBName;
	public String LBIcon;
	/**
	 * Entry counts from the last reply that held data. They are not zeroed when a reply comes back
	 * null.
	 */
	private int TopScoreQty;
	private int LB_Qty;
	private int CenteredScoreQty;
	/**
	 * Stays null until the set-ID action runs. Every action that reads it checks for null first.
	 */
	private String LEADERBOARD_ID;
	/**
	 * Keys run from 0 to count-1, so size() > index is enough to check a lookup.
	 */
	private SparseArray<LBLeaderboard> leaderboardLists;
	private SparseArray<LBScore> CenteredScore;
	private SparseArray<LBScore> TopScore;

	/**
	 * A single shared return value. Each expression call overwrites it, so the caller must read it
	 * before evaluating another expression.
	 */
	private CValue expRet;
	private GoogleApiClient mGoogleApiClient;
	private LeaderBoardSubmitScoreCallback mLeaderBoardSubmitScoreCallback;
	/**
	 * Resource identifier looked up by name when the object is constructed.
	 */
	int signin_other_error = MMFRuntime.inst.getStringResourceByName("signin_other_error");

	/**
	 * Calls a static getInstance() on a class found by name and casts the result. Any failure,
	 * such as a missing class or method, is printed and gives null, which turns every network
	 * action into a no-op.
	 */
	GoogleApiClient instanceGoogleApiClient() {
		try {
			Class<?> cl = Class.forName("com.clickteam.special.CTGoogleApiClient");
			if (cl != null) {
				Method m = cl.getDeclaredMethod("getInstance");
				return (GoogleApiClient) m.invoke(null);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Request code for the leaderboard UI activity
	private static final int RC_LEADERBOARD = 54555;
	
	/**
	 * Only the return holder is made here. The other state is set up in createRunObject.
	 */
	public CRunGPGLeaderboard() {
		expRet = new CValue();
	}
	
	@Override
	public int getNumberOfConditions() {
		// Tells the runtime how many condition numbers condition() accepts.
		return CND_LAST;
	}
	
	@Override
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) {
		// The submit callback is made once and shared by all submit actions, since it keeps no
		// per-call state.
		mGoogleApiClient = instanceGoogleApiClient();
		mLeaderBoardSubmitScoreCallback = new LeaderBoardSubmitScoreCallback();

		// Strings start empty rather than null, so the ID conditions can call contentEquals and
		// the expressions can return them straight away.
		nError = 0;			// No error so far
		Error = "";
		Rank = "";
		Score = "";
		READ_TS_ID = "";
		READ_CS_ID = "";
		PlayerName = "";
		PlayerIcon = "";
		leaderboardLists = new SparseArray<LBLeaderboard>();
		CenteredScore = new SparseArray<LBScore>();
		TopScore = new SparseArray<LBScore>();
		// The lists are allocated here and set to null in destroyRunObject. The load callbacks
		// test for that null.
		return false;
	}

	@Override
	public void destroyRunObject(boolean bFast) {
		// Setting the lists to null is how the pending load callbacks learn that the object is
		// gone and drop their results.
		leaderboardLists = null;
		CenteredScore = null;
		TopScore = null;
	}
	
	@Override
	public int handleRunObject() {
		// No per-frame work is done here.
		return REFLAG_ONESHOT;
	}
	
	@Override
	public void pauseRunObject() {
	}
	
	@Override
	public void continueRunObject() {
		// Runs when the app resumes after the leaderboard screen. If onActivityResult saw a
		// cancel, exactly one close event is pushed.
		if (resultActCode == RC_LEADERBOARD) {
			// Event on leaderboard close
			ho.pushEvent(CNDONLEADCLOSE, 0);
		}
		// Cleared every time so a later resume from some other activity does not push the event
		// again.
		resultActCode = 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only Activity.RESULT_CANCELED marks the return. Other result codes push no close
			// event.
			case RC_LEADERBOARD:
				// Returned from leaderboard, check if it was closed
				if (resultCode == Activity.RESULT_CANCELED) {
					// Flag as if user returned from the leaderboard UI
					resultActCode = RC_LEADERBOARD;
				}
				break;
		}
	}
	
	@Override
	public boolean condition(int num, CCndExtension cnd) {
		// Each condition number maps to one check. Unknown numbers give false.
		switch(num) {
			case CNDONLEADCLOSE:
				return onLeadBoardClose(cnd);
			case CNDREADLEADBS:
				return onLeaderboardList(cnd);
			case CNDREADLEADBCS:
				return onCenterScoreRead(cnd);
			case CNDREADLEADBTS:
				return onTopScoreRead(cnd);
			case CNDONSCORESUBMIT:
				return onScoreSubmitted(cnd);
			case CNDONREADSCORE:
				return onReadScore(cnd);
			case CNDONERROR:
				return onError(cnd);
		}
		// Reached only for a number outside 0 to 6.
		return false;
	}
	
	@Override
	public void action(int num, CActExtension act) {
		// Unknown action numbers do nothing.
		switch(num) {
			case ACTREQUESTLIST:
				actRequestList(act);
				break;
			case ACTREADLEADBCS:
				actReadCenterScoreLB(act);
				break;
			case ACTREADLEADBTS:
				actReadTopScoreLB(act);
				break;
			case ACTSETLEADBID:
				actSetLeadboardID(act);
				break;
			case ACTSUBMITSCORERAW:
				actSubmitScoreRaw(act);
				break;
			case ACTSUBMITSCORETIME:
				actSubmitScoreTime(act);
				break;
			case ACTSUBMITSCORECUR:
				actSubmitScoreCurency(act);
				break;
			case ACTDISPLAYUI:
				actDisplayLBUI(act);
				break;
			case ACTREQPLAYERSCORE:
				actReqPlayerScore(act);
				break;
		}		
	}
	
	@Override
	public CValue expression(int num) {
		// Each case returns the shared expRet after refilling it.
		switch ( num ) {
			case EXPERROR:
				return expErrorValue();
			case EXPERRORSTR:
				return expErrorStr();
			case EXPGETRANK:
				return expGetPlayerRank();
			case EXPGETSCORE:
				return expGetPlayerScore();
			case EXPGETNAME:
				return expGetPlayerName();
			case EXPGETICON:
				return expGetPlayerIcon();
			case EXPGETLBSQTY:
				return expGetLBsQty();
			case EXPGETLBSID:
				return expGetLBsID();
			case EXPGETLBSNAME:
				return expGetLBsName();
			case EXPGETLBSICON:
				return expGetLBsIcon();
			case EXPGETLBSOR:
				return expGetLBsOrder();
			case EXPGETLBTSQTY:
				return expGetLBTopScoreQty();
			case EXPGETLBDRANKTP:
				return expGetLBDisplayRankTopScore();
			case EXPGETLBDSCORETP:
				return expGetLBDisplayScoreTopScore();
			case EXPGETLBDNAMETP:
				return expGetLBDisplayNameTopScore();
			case EXPGETLBDICONTP:
				return expGetLBDisplayIconTopScore();
			case EXPGETLBRANKTP:
				return expGetLBRankTopScore();
			case EXPGETLBRAWSCORETP:
				return expGetLBRawScoreTopScore();
			case EXPGETLBTAGTP:
				return expGetLBTagTopScore();
			case EXPGETLBTIMETP:
				return expGetLBTimeTopScore();
			case EXPGETLBCSQTY:
				return expGetLBCenterScoreQty();
			case EXPGETLBDRANKCS:
				return expGetLBDisplayRankCenterScore();
			case EXPGETLBDSCORECS:
				return expGetLBDisplayScoreCenterScore();
			case EXPGETLBDNAMECS:
				return expGetLBDisplayNameCenterScore();
			case EXPGETLBDICONCS:
				return expGetLBDisplayIconCenterScore();
			case EXPGETLBRANKCS:
				return expGetLBRankCenterScore();
			case EXPGETLBRAWSCORECS:
				return expGetLBRawScoreCenterScore();
			case EXPGETLBTAGCS:
				return expGetLBTagCenterScore();
			case EXPGETLBTIMECS:
				return expGetLBTimeCenterScore();
		}
		// Reached only for a number outside 0 to 28.
		return null;
	}
	
	// Conditions
	private boolean onLeadBoardClose(CCndExtension cnd) {
		// Returns true unconditionally. The pushed event number alone decides when it fires.
		return true;
	}

	private boolean onLeaderboardList(CCndExtension cnd) {
		return true;
	}

	private boolean onTopScoreRead(CCndExtension cnd) {
		// Compares the parameter with the stored ID as given: a load of "top board" stores
		// "topboard", so the condition must be given "topboard".
		String id = cnd.getParamExpString(rh, 0);
		return (READ_TS_ID.contentEquals(id));
	}

	private boolean onCenterScoreRead(CCndExtension cnd) {
		String id = cnd.getParamExpString(rh, 0);
		return (READ_CS_ID.contentEquals(id));
	}

	private boolean onScoreSubmitted(CCndExtension cnd) {
		return true;
	}

	private boolean onReadScore(CCndExtension cnd) {
		return true;
	}

	private boolean onError(CCndExtension cnd) {
		return true;
	}
	
	// Actions
	private void actRequestList(CActExtension act) {
		// Load the leaderboard list from Google Play

		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			// The true argument asks for fresh data instead of the cached metadata.
			Games.Leaderboards.loadLeaderboardMetadata(mGoogleApiClient, true).setResultCallback(new ResultCallback<Leaderboards.LeaderboardMetadataResult>() {
				@Override
				public void onResult(Leaderboards.LeaderboardMetadataResult result) {
					if (leaderboardLists == null) {		// Destroyed while loading: the result is dropped
						if (result != null) result.release();
						return;
					}
					leaderboardLists.clear();		// Reset before loading new struct
					if (result != null) {
						LeaderboardBuffer leaderboardBuffer = result.getLeaderboards();
						// The count is stored apart from the array, and the list expressions use
						// the array's own size for bounds.
						LB_Qty = leaderboardBuffer.getCount();

						// Store each leaderboard in the array by index
						for (int i = 0; i < leaderboardBuffer.getCount(); i++) {
							LBLeaderboard mLeaderboard = new LBLeaderboard();
							// Each field comes from the buffer entry at i. The entry is stored at
							// key i, so the expressions' index matches the reply order.
							mLeaderboard.LBID = leaderboardBuffer.get(i).getLeaderboardId();
							mLeaderboard.LBName = leaderboardBuffer.get(i).getDisplayName();
							mLeaderboard.LBIcon = leaderboardBuffer.get(i).getIconImageUrl();
							mLeaderboard.LBOrder = leaderboardBuffer.get(i).getScoreOrder();
							leaderboardLists.put(i, mLeaderboard);
						}

						// Event when loaded
						ho.pushEvent(CNDREADLEADBS, 0);
						// The buffer is released only after every entry has been copied into plain
						// objects. The copies stay usable after release.
						result.release();
					}
				}
			});
		}
	}

	private void actReadCenterScoreLB(CActExtension act) {
		// Parameters are the leaderboard ID, the span flag, the collection flag and the maximum
		// number of entries, which is passed on unchanged.
		String ID = act.getParamExpString(rh, 0);
		int flgSpan = act.getParamExpression(rh, 1);
		int flgColl = act.getParamExpression(rh, 2);
		int maxCount = act.getParamExpression(rh, 3);

		// Check validity of parameters
		if (ID.length() != 0) {
			// The spaces are removed before the ID is stored, and it is stored before the
			// connection check, so the condition compares with this ID even if no request is made.
			READ_CS_ID = ID.replaceAll(" ", "");
			// Span flag 0 gives 0 and 1 gives 1. Any other value, for example 5, gives 2. These
			// match the library's daily, weekly and all-time span constants.
			int timeSpan = 2;
			if (flgSpan == 0) {
				timeSpan = 0;
			}
			else if (flgSpan == 1) {
				timeSpan = 1;
			}

			// Any nonzero flag selects collection 1 (social). Zero selects 0 (public).
			int collection = 0;
			if (flgColl != 0) {
				collection = 1;
			}

			// With no client or no connection the request is skipped and no event or error is
			// pushed.
			if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
				// Loads the block of scores around the current player's position, using the
				// cleaned ID.
				Games.Leaderboards.loadPlayerCenteredScores(mGoogleApiClient, READ_CS_ID, timeSpan, collection, maxCount).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
					@Override
					public void onResult(Leaderboards.LoadScoresResult result) {
						if (CenteredScore == null) {		// Destroyed while loading: the result is dropped
							if (result != null) result.release();
							return;
						}
						CenteredScore.clear();		// Reset before loading new struct
						if (result != null) {
							LeaderboardScoreBuffer bufferScore = result.getScores();
							// This loop and its storage are the same as in the top-score read
							// below. Only the target array and the event number differ.
							CenteredScoreQty = bufferScore.getCount();

							// Foreach occurrence, create and store an LBScore
							for (int i = 0; i < bufferScore.getCount(); i++) {
								LBScore lbscore = new LBScore();
								lbscore.LBDisplayRank = bufferScore.get(i).getDisplayRank();
								lbscore.LBDisplayScore = bufferScore.get(i).getDisplayScore();
								lbscore.LBDisplayName = bufferScore.get(i).getScoreHolderDisplayName();
								lbscore.LBDisplayIcon = bufferScore.get(i).getScoreHolderIconImageUrl();
								lbscore.LBRank = bufferScore.get(i).getRank();
								lbscore.LBRawScore = bufferScore.get(i).getRawScore();
								lbscore.LBTag = bufferScore.get(i).getScoreTag();
								lbscore.LBTime = bufferScore.get(i).getTimestampMillis();
								// Keys run from 0, so entry 0 is the first score in the reply, not
								// necessarily rank 1.
								CenteredScore.put(i, lbscore);
							}

							// Event when loaded
							ho.pushEvent(CNDREADLEADBCS, 0);
							result.release();
						}
					}
				});
			}
		}
	}

	/**
	 * Same parameters, flag mapping and storage as the centered read, but fills TopScore and
	 * pushes CNDREADLEADBTS.
	 */
	private void actReadTopScoreLB(CActExtension act) {
		String ID = act.getParamExpString(rh, 0);
		int flgSpan = act.getParamExpression(rh, 1);
		int flgColl = act.getParamExpression(rh, 2);
		int maxCount = act.getParamExpression(rh, 3);

		// Check validity of parameters
		if (ID.length() != 0) {
			// The stored ID, with spaces removed, is what onTopScoreRead matches against.
			READ_TS_ID = ID.replaceAll(" ", "");
			int timeSpan = 2;
			if (flgSpan == 0) {
				timeSpan = 0;
			}
			else if (flgSpan == 1) {
				timeSpan = 1;
			}

			int collection = 0;
			if (flgColl != 0) {
				collection = 1;
			}

			if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
				// Loads the highest-ranked scores for the chosen span and collection, up to
				// maxCount entries.
				Games.Leaderboards.loadTopScores(mGoogleApiClient, READ_TS_ID, timeSpan, collection, maxCount)
						.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
					@Override
					public void onResult(Leaderboards.LoadScoresResult result) {
						if (TopScore == null) {		// Destroyed while loading: the result is dropped
							if (result != null) result.release();
							return;
						}
						TopScore.clear();		// Reset before loading new struct
						if (result != null) {
							LeaderboardScoreBuffer bufferScore = result.getScores();
							TopScoreQty = bufferScore.getCount();

							// Foreach occurrence, create and store an LBScore
							for (int i = 0; i < bufferScore.getCount(); i++) {
								LBScore lbscore = new LBScore();
								lbscore.LBDisplayRank = bufferScore.get(i).getDisplayRank();
								lbscore.LBDisplayScore = bufferScore.get(i).getDisplayScore();
								lbscore.LBDisplayName = bufferScore.get(i).getScoreHolderDisplayName();
								lbscore.LBDisplayIcon = bufferScore.get(i).getScoreHolderIconImageUrl();
								lbscore.LBRank = bufferScore.get(i).getRank();
								lbscore.LBRawScore = bufferScore.get(i).getRawScore();
								lbscore.LBTag = bufferScore.get(i).getScoreTag();
								lbscore.LBTime = bufferScore.get(i).getTimestampMillis();
								TopScore.put(i, lbscore);
							}

							// Event when loaded
							ho.pushEvent(CNDREADLEADBTS, 0);
							result.release();
						}
					}
				});
			}
		}
	}

	/**
	 * The ID is stored as given, without the space removal used by the read actions.
	 */
	private void actSetLeadboardID(CActExtension act) {
		LEADERBOARD_ID = act.getParamExpString(rh, 0);
	}

	private void actSubmitScoreRaw(CActExtension act) {
		int score = act.getParamExpression(rh, 0);
		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			// IDs of 8 characters or fewer are skipped without an error. A 9-character ID is
			// accepted.
			if ((LEADERBOARD_ID != null) && (LEADERBOARD_ID.length() > 8)) {
			
				// The value is sent as the raw score with no scaling.
				Games.Leaderboards.submitScoreImmediate(mGoogleApiClient, LEADERBOARD_ID, score)
						.setResultCallback(mLeaderBoardSubmitScoreCallback);
			}
		}
	}

	private void actSubmitScoreTime(CActExtension act) {
		// The parameter arrives as an int. Multiplying by 1000 turns seconds into milliseconds, so
		// 12 is sent as 12000.
		float seconds = act.getParamExpression(rh, 0);
		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			// Same ID length gate as the raw submit.
			if ((LEADERBOARD_ID != null) && (LEADERBOARD_ID.length() > 8))
				Games.Leaderboards.submitScoreImmediate(mGoogleApiClient, LEADERBOARD_ID, (int)(seconds*1000))
						.setResultCallback(mLeaderBoardSubmitScoreCallback);
		}
	}

	private void actSubmitScoreCurency(CActExtension act) {
		// Multiplying by 1,000,000 gives millionths of a unit, so an amount of 3 is sent as
		// 3000000.
		float amount = act.getParamExpression(rh, 0);
		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			// Same ID length gate as the raw submit.
			if ((LEADERBOARD_ID != null) && (LEADERBOARD_ID.length() > 8))
				Games.Leaderboards.submitScoreImmediate(mGoogleApiClient, LEADERBOARD_ID, (int) (amount*1000000))
						.setResultCallback(mLeaderBoardSubmitScoreCallback);
		}
	}

	private void actDisplayLBUI(CActExtension act) {
		// Opens the library's leaderboard screen for the current ID. Its return comes through
		// onActivityResult and then continueRunObject.
		if ( (mGoogleApiClient != null) && (mGoogleApiClient.isConnected()) ) {
			if ((LEADERBOARD_ID != null) && (LEADERBOARD_ID.length() > 8))
				MMFRuntime.inst.startActivityForResult(
						Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, LEADERBOARD_ID), RC_LEADERBOARD);
		}
	}

	private void actReqPlayerScore(CActExtension act) {
		// The span and collection flags are passed raw. loadScoreFromLeaderBoard maps them.
		int flgSpan = act.getParamExpression(rh, 0);
		int flgColl = act.getParamExpression(rh, 1);
		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			// Same connection and ID length gates as the submit actions.
			if ((LEADERBOARD_ID != null) && (LEADERBOARD_ID.length() > 8))
				loadScoreFromLeaderBoard(flgSpan, flgColl);
		}
	}

	// Local functions
	private void loadScoreFromLeaderBoard(int flgSpan, int flgColl)
	{
		// Same mapping as the score reads: 0 gives 0, 1 gives 1 and any other flag gives 2.
		int timeSpan = 0;
		if (flgSpan == 0) {
			timeSpan = 0;
		}
		else if (flgSpan == 1) {
			timeSpan = 1;
		}
		else {
			timeSpan = 2;
		}

		// Zero gives public (0). Any other value gives social (1).
		int collection = 0;
		if (flgColl == 0) {
			collection = 0;
		}
		else {
			collection = 1;
		}

		// Check leaderboardID validity
		if ((LEADERBOARD_ID == null) || (LEADERBOARD_ID.length() == 0)) {
			// Error 1011 is set before the event is pushed, so the error expressions already show
			// it when the condition runs.
			nError = 1011;
			Error = "Invalid leaderboard ID";
			// Event: Get error
			ho.pushEvent(CNDONERROR, 0);
		}
		else {
			// Launch the score request
			Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, LEADERBOARD_ID, timeSpan, collection).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
				// Success stores the display score, display rank, holder name and icon URL, then
				// pushes CNDONREADSCORE.
				@Override
				public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult) {
					// A null result, a nonzero status or a missing score all end in error 1001.
					if (isScoreResultValid(scoreResult)) {
						Score = scoreResult.getScore().getDisplayScore();
						Rank = scoreResult.getScore().getDisplayRank();
						PlayerName = scoreResult.getScore().getScoreHolderDisplayName();
						PlayerIcon = scoreResult.getScore().getScoreHolderIconImageUrl();
						// Event: Read score
						ho.pushEvent(CNDONREADSCORE, 0);
					}
					else {
						// On failure the earlier Score, Rank, PlayerName and PlayerIcon are left
						// as they were.
						nError = 1001;
						Error = "Invalid result";
						// Event: Get error
						ho.pushEvent(CNDONERROR, 0);
					}
				}
			});
		}
	}

	private boolean isScoreResultValid(final Leaderboards.LoadPlayerScoreResult scoreResult) {
		// The && order matters: the status and score are read only after the null test passes.
		return scoreResult != null && 0 == scoreResult.getStatus().getStatusCode() && scoreResult.getScore() != null;
	}

	// Expressions
	private CValue expErrorValue() {
		// Returns the last stored code, or 0 if no error has occurred since creation.
		expRet.forceInt(nError);
		return expRet;
	}

	private CValue expErrorStr() {
		// Empty until the first error. After that it keeps the last message.
		expRet.forceString(Error);
		return expRet;
	}

	private CValue expGetPlayerRank() {
		expRet.forceString(Rank);
		return expRet;
	}

	private CValue expGetPlayerScore() {
		expRet.forceString(Score);
		return expRet;
	}

	private CValue expGetPlayerName() {
		// The library can give a null holder name or icon URL, so the empty string is written
		// first as the fallback.
		expRet.forceString("");
		if (PlayerName != null)
			expRet.forceString(PlayerName);
		return expRet;
	}

	private CValue expGetPlayerIcon() {
		expRet.forceString("");
		if (PlayerIcon != null)
			expRet.forceString(PlayerIcon);
		return expRet;
	}

	private CValue expGetLBsQty() {
		expRet.forceInt(LB_Qty);
		return expRet;
	}

	// Use first param as an index to return the leaderboard array value
	private CValue expGetLBsID() {
		// An index outside 0..size-1, for example -1 or the count itself, leaves the empty string.
		expRet.forceString("");
		// The index comes from the expression's first parameter.
		int index = ho.getExpParam().getInt();
		// Keys match positions, so this range check alone keeps get(index) from returning null.
		if ((leaderboardLists.size() > index) && (index >= 0)) {
			String res = leaderboardLists.get(index).LBID;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBsName() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((leaderboardLists.size() > index) && (index >= 0)) {
			String res = leaderboardLists.get(index).LBName;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBsIcon() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((leaderboardLists.size() > index) && (index >= 0)) {
			String res = leaderboardLists.get(index).LBIcon;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	// Returns the score order of the leaderboard, or -1 if the index is out of range
	private CValue expGetLBsOrder() {
		// -1 marks an out-of-range index. Otherwise the library's score-order value is returned.
		expRet.forceInt(-1);
		int index = ho.getExpParam().getInt();
		if ((leaderboardLists.size() > index) && (index >= 0)) {
			expRet.forceInt(leaderboardLists.get(index).LBOrder);
		}
		return expRet;
	}

	private CValue expGetLBTopScoreQty() {
		// Count from the last successful top-score load. Use it as the upper bound for the indexed
		// top-score expressions.
		expRet.forceInt(TopScoreQty);
		return expRet;
	}

	private CValue expGetLBDisplayRankTopScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		// Same bounds rule as the leaderboard list, with "" as the fallback.
		if ((TopScore.size() > index) && (index >= 0)) {
			String res = TopScore.get(index).LBDisplayRank;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBDisplayScoreTopScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((TopScore.size() > index) && (index >= 0)) {
			String res = TopScore.get(index).LBDisplayScore;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBDisplayNameTopScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((TopScore.size() > index) && (index >= 0)) {
			String res = TopScore.get(index).LBDisplayName;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBDisplayIconTopScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((TopScore.size() > index) && (index >= 0)) {
			String res = TopScore.get(index).LBDisplayIcon;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBRankTopScore() {
		expRet.forceInt(0);
		int index = ho.getExpParam().getInt();
		if ((TopScore.size() > index) && (index >= 0)) {
			// The long rank is cast to int, and 0 is the out-of-range fallback.
			expRet.forceInt((int) TopScore.get(index).LBRank);
		}
		return expRet;
	}

	private CValue expGetLBRawScoreTopScore() {
		expRet.forceInt(0);
		int index = ho.getExpParam().getInt();
		if ((TopScore.size() > index) && (index >= 0)) {
			// The long raw score is cast to int, and 0 is the out-of-range fallback.
			expRet.forceInt((int) TopScore.get(index).LBRawScore);
		}
		return expRet;
	}

	private CValue expGetLBTagTopScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((TopScore.size() > index) && (index >= 0)) {
			String res = TopScore.get(index).LBTag;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBTimeTopScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((TopScore.size() > index) && (index >= 0)) {
			// The string form keeps every digit of the long millisecond timestamp, which an int
			// result would not.
			expRet.forceString(String.valueOf(TopScore.get(index).LBTime));
		}
		return expRet;
	}

	private CValue expGetLBCenterScoreQty() {
		// Count from the last successful centered-score load. Use it as the upper bound for the
		// indexed centered-score expressions.
		expRet.forceInt(CenteredScoreQty);
		return expRet;
	}

	private CValue expGetLBDisplayRankCenterScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		// Centered-score expressions follow the same bounds and fallback rules as the top-score
		// ones.
		if ((CenteredScore.size() > index) && (index >= 0)) {
			String res = CenteredScore.get(index).LBDisplayRank;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBDisplayScoreCenterScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((CenteredScore.size() > index) && (index >= 0)) {
			String res = CenteredScore.get(index).LBDisplayScore;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBDisplayNameCenterScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((CenteredScore.size() > index) && (index >= 0)) {
			String res = CenteredScore.get(index).LBDisplayName;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBDisplayIconCenterScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((CenteredScore.size() > index) && (index >= 0)) {
			String res = CenteredScore.get(index).LBDisplayIcon;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBRankCenterScore() {
		expRet.forceInt(0);
		int index = ho.getExpParam().getInt();
		if ((CenteredScore.size() > index) && (index >= 0)) {
			// The long rank is cast to int, and 0 is the out-of-range fallback.
			expRet.forceInt((int) CenteredScore.get(index).LBRank);
		}
		return expRet;
	}

	private CValue expGetLBRawScoreCenterScore() {
		expRet.forceInt(0);
		int index = ho.getExpParam().getInt();
		if ((CenteredScore.size() > index) && (index >= 0)) {
			expRet.forceInt((int) CenteredScore.get(index).LBRawScore);
		}
		return expRet;
	}

	private CValue expGetLBTagCenterScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((CenteredScore.size() > index) && (index >= 0)) {
			String res = CenteredScore.get(index).LBTag;
			if (res != null) {
				expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expGetLBTimeCenterScore() {
		expRet.forceString("");
		int index = ho.getExpParam().getInt();
		if ((CenteredScore.size() > index) && (index >= 0)) {
			// Returns the timestamp as a decimal string, or "" for an out-of-range index.
			expRet.forceString(String.valueOf(CenteredScore.get(index).LBTime));
		}
		return expRet;
	}

}
