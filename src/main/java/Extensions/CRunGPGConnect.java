/*
 * Connects the game runtime to Google Play Games sign-in and to game requests (gifts and wishes)
 * through a GoogleApiClient obtained by reflection. The runtime calls condition, action and
 * expression by number. Actions start sign-in, sending, the inbox, reading, accepting or
 * dismissing, and the results come back later through connection callbacks, a request listener,
 * ResultCallbacks and onActivityResult. Those callbacks fill shared fields (theRequests, the index
 * map requestArray, counts, data, the error code and text) and raise conditions with ho.pushEvent,
 * and the expressions then read those fields. onActivityResult stores the outcome of an external
 * activity in resultSentOk, and continueRunObject turns it into events.
 */
package Extensions;

import Actions.CActExtension;

import Banks.CImage;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.Log;
import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CRunGPGConnect extends CRunExtension implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	
	// CONDITIONS
	public final static int CNDLOGINOK = 0;
	public final static int CNDLOCALPLAYER = 1;
	public final static int CNDLOGINFAILED = 2;
	public final static int CNDGIFTSENT = 3;
	public final static int CNDWISHSENT = 4;
	public final static int CNDPENDGIFTS = 5;
	public final static int CNDPENDWISHS = 6;
	public final static int CNDACCEPTEDGIFTS = 7;
	public final static int CNDACCEPTEDWISHS = 8;
	public final static int CNDREADREQUESTS = 9;
	public final static int CNDONUICLOSED = 10;
	public final static int CNDONERROR = 11;
	
	/**
	 * One past the highest condition number, so it equals the count of conditions and is what
	 * getNumberOfConditions returns.
	 */
	public final static int CND_LAST = 12;

	// ACTIONS
	public final static int ACTLOGDEFACCOUNT = 0;
	public final static int ACTLOGINBUTTON = 1;
	public final static int ACTSENDGIFT = 2;
	public final static int ACTSENDWISH = 3;
	public final static int ACTOPENINBOX = 4;
	public final static int ACTREADREQUESTS = 5;
	public final static int ACTREQUESTALL = 6;
	public final static int ACTGIFTBYFIELD = 7;
	public final static int ACTWISHBYFIELD = 8;
	public final static int ACTDREQUESTALL = 9;
	public final static int ACTDGIFTBYFIELD = 10;
	public final static int ACTDWISHBYFIELD = 11;
	public final static int ACTLOGOUT = 12;
	
	// EXPRESSIONS
	public final static int EXPERROR = 0;
	public final static int EXPERRORSTR = 1;
	public final static int EXPPLAYERALIAS = 2;
	public final static int EXPPLAYERID = 3;
	public final static int EXPPLAYERURL = 4;
	public final static int EXPLASTGIFTSQTY = 5;
	public final static int EXPLASTWISHQTY = 6;
	public final static int EXPREQUESTQTY = 7;
	public final static int EXPREQPLAYERID = 8;
	public final static int EXPREQPLAYERNAME = 9;
	public final static int EXPREQUESTIDX = 10;
	public final static int EXPREQUESTTYPE = 11;
	public final static int EXPCONVTIMESTAMP = 12;
	public final static int EXPDATABLOCK = 13;

	/// Request codes we use when invoking an external activity
	private static final int RC_SIGN_IN = 9001;
	private static final int SHOW_INBOX = 5551;///< Sent when we are back from showing the inbox
	private static final int SEND_WISH_CODE = 5553; ///< when we get a request to send this code means wishes were sent
	private static final int SEND_GIFT_CODE = 5552; ///< when we get a request to send this code means gifts were sent
	private static final int NO_DATA_RECEIVED = 5554; ///< when no data was actually received

	/// Lifetime in days of sent requests
	private static final int DEFAULT_LIFETIME = 7;
 
	/**
	 * Bit tested in the flag word that createRunObject reads. When it is set, the object calls
	 * connect on creation if the client is not already connected.
	 */
	static private int GPC_AUTO=1; //auto connect
	
	// True while a sign in failure is being resolved.
	private boolean				mResolvingConnectionFailure = false;

	// Set to true to automatically start the sign in flow when the Activity starts.
	// Set to false to require the user to click the button in order to sign in.
	private boolean mAutoStartSignInFlow = true;

	// Set to true when the user clicks the sign in button.
	private boolean				mSignInClicked = false;
	
	/**
	 * Outcome of the last external activity. onActivityResult writes it and continueRunObject
	 * reads it, raises events and resets it to 0, so each outcome fires once. It holds one of the
	 * request codes below or a raw result code such as 10007 or 10002.
	 */
	private int					resultSentOk;
	
	/**
	 * Copied from isConnected after each connect, disconnect or callback. connect() works
	 * asynchronously, so the value read right after calling it reflects the state before the
	 * connection finishes.
	 */
	private boolean				bPlayerOk  ;//< if connected to gps
	
	/**
	 * The codes set in this class are 1004, 1005, 1007 and 1022, each with matching text in
	 * szError. continueRunObject clears both before it checks resultSentOk.
	 */
	private int					Error  ;//< If something bad happens (no data available negative data...)
	private String				szError = "";

	private int pendingGiftCount ;
	private int pendingWishCount ;

	/**
	 * Payloads of the requests accepted in the last accept result, joined as UTF-8 text. It is
	 * null until the first accept result, is set to null when a result starts processing, and ends
	 * as "" when no payload was found.
	 */
	private String data;//< Data received
	private int	acceptedGiftCount;
	private int	acceptedWishCount;
	
	/**
	 * After getRequests this is the number of entries in requestArray, which is the number of
	 * requests in theRequests that match requestType.
	 */
	private int	requestCount ;//< how many requests to read type
	/**
	 * Starts as -1. Only actReadRequests changes it, and only for parameter values 0, 1 or 2.
	 */
	private int	requestType ; //< say which type of requests we want. 1) Gift 2) Wish

	//Extension's images
	short ImagesNumbers;
	/**
	 * Image handles read from the object data. sendRequests uses them 1-based, so image text "1"
	 * selects IconImages[0].
	 */
	public short[] IconImages;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Current request list. The connection bundle, an inbox response or each load in
	 * mLoadRequestsCallback replaces it, and the values in requestArray are positions in it.
	 */
	private ArrayList<GameRequest> theRequests;

	/**
	 * The key is the 0-based index passed to the request expressions. The value is the position of
	 * that request in theRequests.
	 */
	private Map<Integer, Integer> requestArray;///< The array used when getting a request array
	/**
	 * A single CValue that every expression reuses, so each expression call overwrites the value
	 * returned by the previous one.
	 */
	private CValue expRet;
	private Bundle gpgbundle;

	/**
	 * Set by getPlayerInfo on connection and set to null on connection failure. The player
	 * expressions return "" while it is null.
	 */
	private Player CTplayer;

	//Obtains the shared client by reflection
	GoogleApiClient instanceGoogleApiClient()
	{
		try
		{	
			// Loads the class by name and invokes its static no-argument getInstance. Any
			// exception, such as a missing class, is printed and gives null, and with a null
			// client every action here does nothing.
			Class<?> c = Class.forName("com.clickteam.special.CTGoogleApiClient");
			if(c != null)
			{
				Method m = c.getDeclaredMethod("getInstance");
		        Object o = m.invoke(null);
		        return (GoogleApiClient)o;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return null;
	}	

	//Constructor
	public CRunGPGConnect()
	{
		// Records in MMFRuntime that this kind of object exists.
		MMFRuntime.GPGObject=true;
		expRet = new CValue();
	}
	@Override
	public int getNumberOfConditions()
	{
		
	    return CND_LAST;
	}

	@Override
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
	    // The reads must follow the stored layout exactly. These four shorts are read only to move
	    // the position past them.
	    file.readShort(); //skip unused fields
	    file.readShort();
	    file.readShort();
	    file.readShort();

	    int flag = file.readShort();
	    @SuppressWarnings("unused")
	    String SignInScopeID  = file.readString(65);
	    @SuppressWarnings("unused")
	    String SignInServerClientID = file.readString(21);

	    ImagesNumbers = file.readShort();
	    IconImages = new short[ImagesNumbers];
	    // With a count of 0 the array stays empty and no images are loaded, so any image number
	    // later fails the range check in sendRequests.
	    if(ImagesNumbers > 0)
	    {
	    	for(int i = 0;i<ImagesNumbers;++i)
	    		IconImages[i] = file.readShort();
		    ho.loadImageList(IconImages);
		}
	    
		bPlayerOk = false;
		//Game Requests 
	    pendingGiftCount = 0;
		pendingWishCount = 0;
		requestArray = new HashMap<Integer, Integer>();
		requestType = -1;
		
		//Get the client for GPGconnect
		if(mGoogleApiClient==null)
			mGoogleApiClient = instanceGoogleApiClient();
		
		// Listeners are attached here only when the client is already connected. Otherwise
		// handleRunObject attaches the connection listeners on the next frame, and onConnected
		// registers the request listener.
		if(mGoogleApiClient!=null)
			if(mGoogleApiClient.isConnected())
			{
				mGoogleApiClient.registerConnectionFailedListener( this);
				mGoogleApiClient.registerConnectionCallbacks( this );	
				Games.Requests.registerRequestListener(mGoogleApiClient, mRequestListener);
				
				// Starts an asynchronous load. mLoadRequestsCallback fills theRequests and raises
				// the pending and read events when it completes.
				updateRequestCounts();			

			}
		
		// Example: a flag of 3 has bit 1 set and connects, while a flag of 2 does not. bPlayerOk
		// usually stays false here because the connection completes later.
		if(( GPC_AUTO & flag)!= 0 && mGoogleApiClient!=null)
			if(  !mGoogleApiClient.isConnected() )
			{
				mGoogleApiClient.connect();
				bPlayerOk = mGoogleApiClient.isConnected();
			} 
	    return false;
	}
	

	@Override
	public void destroyRunObject(boolean bFast)
	{
		// just in case ..
		if( mGoogleApiClient != null )
		{
			// This object unregisters itself from the client so that the client stops calling into
			// a destroyed object. The request listener is removed only while connected, the same
			// condition under which it could have been registered.
			mGoogleApiClient.unregisterConnectionFailedListener( this );
			mGoogleApiClient.unregisterConnectionCallbacks( this );
			if( mGoogleApiClient.isConnected() )
				Games.Requests.unregisterRequestListener(mGoogleApiClient);
		}
	}

	@Override
	public int handleRunObject()
	{
		if( mGoogleApiClient != null )
		{
			// Runs every frame and attaches this object to the client if it is not registered yet.
			// This covers creation while the client was disconnected, when createRunObject
			// registered nothing.
			if(!mGoogleApiClient.isConnectionCallbacksRegistered(this))
			{
				mGoogleApiClient.registerConnectionCallbacks( this );
				Log.Log("Connection Callbacks once");
			}
			if(!mGoogleApiClient.isConnectionFailedListenerRegistered(this))
			{
				mGoogleApiClient.registerConnectionFailedListener( this);
				Log.Log("Connection Failed once");
			}
			
			Log.Log(mGoogleApiClient.toString());
		}

		return 2;
	}
	@Override
	public void pauseRunObject()
	{
	}

	@Override
	public void continueRunObject()
	{
		Error = 0;
        szError = "";
		
		// Raises the sent condition for a successful send activity. The UI-closed condition below
		// fires as well.
		if( resultSentOk == SEND_WISH_CODE )
			ho.pushEvent(CNDWISHSENT, 0);
		else if( resultSentOk == SEND_GIFT_CODE )
			ho.pushEvent(CNDGIFTSENT, 0);
		// Showing the inbox and both successful sends all count as the UI being closed. Failures
		// are handled in the branches below.
		if( resultSentOk == SHOW_INBOX || resultSentOk == SEND_WISH_CODE || resultSentOk == SEND_GIFT_CODE )
		{
			ho.pushEvent(CNDONUICLOSED, 0);
		}
		else if( resultSentOk == 10007 )
		{
			// 10007 is the raw result stored by onActivityResult when a send activity returned
			// that code.
			Error = 1004;
	        szError = "Send request failed";
			ho.pushEvent(CNDONERROR, 0);
		}
		
		else if( resultSentOk == NO_DATA_RECEIVED )
		{
			// Inbox closed without usable data: both the UI-closed and the error conditions fire.
			Error = 1005;
	        szError = "No data available";
			ho.pushEvent(CNDONUICLOSED, 0);
			ho.pushEvent(CNDONERROR, 0);
		}
		else if ( resultSentOk == 10002 )
		{
			// Sign-in results other than RESULT_OK and 10001 are stored raw. Only 10002 among them
			// is turned into error 1007 here, and the others are cleared without an event.
			Error = 1007;
	        szError = "Login Failed";
	        ho.pushEvent(CNDONERROR, 0);
	        ho.pushEvent(CNDLOGINFAILED, 0);
		}
		
		resultSentOk = 0;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.Log("requestCode: " + String.valueOf(requestCode) + " resultCode: " + String.valueOf(resultCode) +
				   " data: " + ((data != null) ? data : "null"));
		// Cleared first, so a request code not handled below leaves nothing for continueRunObject
		// to report.
		resultSentOk = 0;
		switch(requestCode)
		{
		case SHOW_INBOX: // Returning from showing the Inbox
			// Any result other than Activity.RESULT_OK, or missing data, is reported as
			// NO_DATA_RECEIVED (error 1005).
			if(resultCode==Activity.RESULT_OK && data!=null)
			{
				// Extracts the requests chosen in the inbox. handleRequests replaces theRequests
				// with them and asks the user whether to accept or dismiss them.
				handleRequests(Games.Requests.getGameRequestsFromInboxResponse(data));
				Log.Log("Returning from show Inbox");
				resultSentOk = SHOW_INBOX;
			}
			else
			{
				Log.Log("Failed to process inbox result: resultCode = " + resultCode + 
				           ", data = " + (data == null ? "null" : "valid"));
				resultSentOk = NO_DATA_RECEIVED;
			}
			break;
		case RC_SIGN_IN:
    		Log.Log("onActivityResult with requestCode == RC_SIGN_IN, responseCode="
                   + resultCode + ", intent=" + data);
    		
    		// The sign-in flow is finished, so both flags are reset. A later failure will start a
    		// new resolution only after a sign-in action sets mSignInClicked again.
    		mSignInClicked = false;
    		mResolvingConnectionFailure = false;
    		
    		
    		int signin_other_error = MMFRuntime.inst.getStringResourceByName("signin_other_error");
        	    
    		// A successful sign-in activity is followed by a new connect, and its result arrives
    		// in onConnected or onConnectionFailed.
    		if (resultCode == Activity.RESULT_OK) {
    				mGoogleApiClient.connect();
    		} 
    		else if(resultCode==10001)
    		{
    			mGoogleApiClient.disconnect();
    		}
    		else 
    		{
                // Shows an error dialog built from the request and result codes, then stores the
                // raw code for continueRunObject.
                BaseGameUtils.showActivityResultError(MMFRuntime.inst,requestCode,resultCode, signin_other_error);
                resultSentOk = resultCode;
            }
			break;
		case SEND_WISH_CODE:
			// 10007 is kept as is and becomes error 1004 in continueRunObject. RESULT_OK records the
			// wish as sent. Other codes raise nothing.
			if(resultCode==10007)
				resultSentOk = resultCode;
			else if(resultCode==Activity.RESULT_OK)
				resultSentOk = SEND_WISH_CODE;
				
			
			break;
		// Gifts follow the same rule as wishes: 10007 is kept raw, RESULT_OK becomes
		// SEND_GIFT_CODE, and anything else raises nothing.
		case SEND_GIFT_CODE:
			if(resultCode==10007)
				resultSentOk = resultCode;
			else if(resultCode==Activity.RESULT_OK)
				resultSentOk = SEND_GIFT_CODE;
			
			break;
		default:
			break;
		}


	}
	

	@Override
	public void onStart() {
		Log.Log("OnStart remote ...");
		
		if(mGoogleApiClient==null)
			mGoogleApiClient = instanceGoogleApiClient();
		
		// Connects whenever the activity starts and the shared client is present and disconnected.
		if(mGoogleApiClient!=null)
			if(  !mGoogleApiClient.isConnected() )
			{
				mGoogleApiClient.connect();
				Log.Log("OnStart ...");
			} 
		
	}
	

	@Override
	public boolean condition(int num, CCndExtension cnd)
	{
	    // Most conditions are event conditions raised with ho.pushEvent and simply return true.
	    // cndLocalPlayer is the only one that tests state. An unknown number returns false.
	    boolean ret = false;
	    //Get the condition ID and branch to the appropriate condition check method
	    switch (num)
	    {
	        case CNDLOGINOK:
	            ret = cndLoginOk(cnd);
	            break;
	        case CNDLOCALPLAYER:
	            ret = cndLocalPlayer(cnd);
	            break;
	        case CNDLOGINFAILED:
	            ret = cndLoginFailed(cnd);
	            break;
	        case CNDGIFTSENT:
	        	ret = cndGiftSent(cnd);
	            break;
	        case CNDWISHSENT:
	        	ret = cndWishSent(cnd);
	            break;
	        case CNDPENDGIFTS:
	        	ret = cndPendGifts(cnd);
	            break;
	        case CNDPENDWISHS:
	        	ret = cndPendWishs(cnd);
	            break;
	        case CNDACCEPTEDGIFTS:
	        	ret = cndAcceptedGifts(cnd);
	            break;
	        case CNDACCEPTEDWISHS:
	        	ret = cndAcceptedWishs(cnd);
	            break;
	        case CNDREADREQUESTS:
	        	ret = cndReadRequests(cnd);
	            break;
	        case CNDONUICLOSED:
	        	ret = cndOnUIClosed(cnd);
	            break;
	        case CNDONERROR:
	        	ret = cndOnError(cnd);
	            break;
	    }
	    return ret;
	}

	@Override
	public void action(int num, CActExtension act)
	{
	    // Get the Action ID and branch off accordingly
	    switch (num)
	    {
	        case ACTLOGDEFACCOUNT:
	        	actLogDefAccount(act);
	            break;
	        case ACTLOGINBUTTON:
	        	actLogInButton(act);
	            break;
	        case ACTSENDGIFT:
	            actSendGift(act);
	            break;
	        case ACTSENDWISH:
	            actSendWish(act);
	            break;
	        case ACTOPENINBOX:
	            actOpenInBox(act);
	            break;
	        case ACTGIFTBYFIELD:
	            actGiftByField(act);
	            break;
	        case ACTWISHBYFIELD:
	            actWishByField(act);
	            break;
	        case ACTDREQUESTALL:
	            actDismissRequestAll(act);
	            break;
	        case ACTDGIFTBYFIELD:
	            actDismissGiftByField(act);
	            break;
	        case ACTDWISHBYFIELD:
	            actDismissWishByField(act);
	            break;
	        case ACTLOGOUT: 
	            actLogOut(act);
	            break;
	        case ACTREADREQUESTS:
	            actReadRequests(act);
	            break;
	        case ACTREQUESTALL:
	            actRequestAll(act);
	            break;
	    }
	}

	@Override
	public CValue expression(int num)
	{
	    // Get the Expression ID and branch off accordingly
	    switch (num)
	    {
	        case EXPERROR:
	            return expError();
	        case EXPERRORSTR:
	            return expErrorStr();
	        case EXPPLAYERALIAS:
	            return expPlayerAlias();
	        case EXPPLAYERID:
	            return expPlayerId();
	        case EXPPLAYERURL:
	            return expPlayerURL();
	        case EXPLASTGIFTSQTY:
	            return expLastGiftsQty();
	        case EXPLASTWISHQTY:
	            return expLastWishQty();
	        case EXPREQUESTQTY:
	            return expRequestQty();
	        case EXPREQPLAYERID:
	            return expReqPlayerId();
	        case EXPREQPLAYERNAME:
	            return expReqPlayerName();
	        case EXPREQUESTIDX:
	            return expRequestIdx();
	        case EXPREQUESTTYPE:
	            return expRequestType();
	        case EXPCONVTIMESTAMP:
	            return expConvertTimestamp();
	        case EXPDATABLOCK:
	            return expDataRequests();
	    }
	    return null;
	}
	
	
	
	/* CONDITIONS */
	
	/// If a valid user signed in
	private boolean cndLoginOk( CCndExtension cnd )
	{
		// Returns true so that it fires every time CNDLOGINOK is pushed. The other event
		// conditions below work the same way.
		return true;
	}

	/// If a valid local player user signed in
	private boolean cndLocalPlayer( CCndExtension cnd )
	{
		// Tests the stored connection state, so it can be used outside events.
		return bPlayerOk;
	}

	/// If the sign in failed
	private boolean cndLoginFailed( CCndExtension cnd )
	{
		return true;
	}

	/// If a gift was sent
	private boolean cndGiftSent( CCndExtension cnd )
	{
		return true;
	}
	
	/// If a wish was sent
	private boolean cndWishSent( CCndExtension cnd )
	{
		return true;
	}

	/// If a gift is pending
	private boolean cndPendGifts( CCndExtension cnd )
	{
		return true;
	}
	
	/// If a wish is pending
	private boolean cndPendWishs( CCndExtension cnd )
	{
		return true;
	}
	
	/// If a gift is accepted
	private boolean cndAcceptedGifts( CCndExtension cnd )
	{
		return true;
	}
	
	/// If a wish is accepted
	private boolean cndAcceptedWishs( CCndExtension cnd )
	{
		return true;
	}
	
	/// If requests were read
	private boolean cndReadRequests( CCndExtension cnd )
	{
		return true;
	}
	
	private boolean cndOnUIClosed( CCndExtension cnd )
	{
		return true;
	}
	private boolean cndOnError( CCndExtension cnd )
	{
		return true;
	}
	
	
	
	/* ACTIONS */
	
	private void actLogDefAccount( CActExtension act )
	{
		if( mGoogleApiClient != null )
		{
			// mSignInClicked allows the next connection failure to start a resolution in
			// onConnectionFailed. clearDefaultAccountAndReconnect lets the user pick an account
			// again.
			mSignInClicked = true;
			mGoogleApiClient.clearDefaultAccountAndReconnect( );
			bPlayerOk = mGoogleApiClient.isConnected();
		}
	}
	private void actLogInButton( CActExtension act )
	{
		if( mGoogleApiClient != null )
		{
			mSignInClicked = true;
			mGoogleApiClient.connect( );
			bPlayerOk = mGoogleApiClient.isConnected();
		}
	}
	private void actSendGift( CActExtension act )
	{
		
		String img;
		String des, data;
		// Parameter 0 is the description, parameter 1 an image number or an http/https URL, and
		// parameter 2 the text payload sent as UTF-8.
		des = act.getParamExpString(rh, 0);
		// Number for the image expression
		img = act.getParamExpString(rh, 1);
		data = act.getParamExpString(rh, 2);
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
				sendRequests( GameRequest.TYPE_GIFT, des, img, data );
	}
	private void actSendWish( CActExtension act )
	{
		
		String img;
		String des, data;
		des = act.getParamExpString(rh, 0);
		// Number for the image expression
		img = act.getParamExpString(rh, 1);
		data = act.getParamExpString(rh, 2);
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
				sendRequests( GameRequest.TYPE_WISH, des, img, data );
	}
	private void actOpenInBox( CActExtension act )
	{
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
				MMFRuntime.inst.startActivityForResult(Games.Requests.getInboxIntent(mGoogleApiClient),SHOW_INBOX );
	}
	private void actReadRequests( CActExtension act )
	{
		// 0 reads all types, 1 gifts and 2 wishes. Other values keep the previous requestType but
		// still reload.
		int type = act.getParamExpression(rh, 0);
		if( type == 0 )
			requestType = GameRequest.TYPE_ALL;
		else if( type == 1 )
			requestType = GameRequest.TYPE_GIFT;
		else if( type == 2 )
			requestType = GameRequest.TYPE_WISH;
		// The reload is asynchronous, so requestCount and the request expressions change only when
		// CNDREADREQUESTS fires.
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
				updateRequestCounts();
	}
	private void actRequestAll( CActExtension act )
	{
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
				acceptRequests( theRequests,  -1, null, GameRequest.TYPE_ALL);	
	}
	private void actGiftByField( CActExtension act )
	{
		
		int	type ;
		String field;
		// Parameter 0 selects the field to match: 0 sender player id, 1 sender display name, 2
		// request id. Parameter 1 is the exact text to compare.
		type = act.getParamExpression(rh, 0);
		field = act.getParamExpString(rh, 1);
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
				acceptRequests( theRequests,  type, field, GameRequest.TYPE_GIFT);	
	}
	private void actWishByField( CActExtension act )
	{
		
		int	type ;
		String field;
		type = act.getParamExpression(rh, 0);
		field = act.getParamExpString(rh, 1);
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
				acceptRequests( theRequests,  type, field, GameRequest.TYPE_WISH);
	}
	private void actDismissRequestAll( CActExtension act )
	{
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
				dismissRequests( theRequests,  -1, null, GameRequest.TYPE_ALL);	
	}
	private void actDismissGiftByField( CActExtension act )
	{
		
		int	type ;
		String field;
		type = act.getParamExpression(rh, 0);
		field = act.getParamExpString(rh, 1);
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
				dismissRequests( theRequests,  type, field, GameRequest.TYPE_GIFT);	
	}
	private void actDismissWishByField( CActExtension act )
	{
		
		int	type ;
		String field;
		type = act.getParamExpression(rh, 0);
		field = act.getParamExpString(rh, 1);
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
				dismissRequests( theRequests,  type, field, GameRequest.TYPE_WISH);	
	}
	
	private void actLogOut( CActExtension act )
	{
		if( mGoogleApiClient != null )
			if( mGoogleApiClient.isConnected() )
			{
				// Signs out of the games service before disconnecting the client.
				Games.signOut(mGoogleApiClient);
				mGoogleApiClient.disconnect( );
				bPlayerOk = mGoogleApiClient.isConnected();
			}
	}
	/* EXPRESSIONS */
	
	/// Returns the error code
	private CValue expError()
	{
		expRet.forceInt(Error);
		return expRet;
	}

	/// Returns the error as a string
	private CValue expErrorStr()
	{
		expRet.forceString(szError);
		return expRet;
	}

	/// Returns the local player's alias
	private CValue expPlayerAlias()
	{	
		// Starts as "" so that a missing player or a missing name still returns a string.
		expRet.forceString("");
		if( CTplayer != null )	
			if( CTplayer.getDisplayName() != null )
				expRet.forceString(CTplayer.getDisplayName());
			
		return expRet;
	}

	/// Returns the local player's id
	private CValue expPlayerId()
	{
		expRet.forceString("");
		if( CTplayer != null )
			if( CTplayer.getPlayerId() != null )
				expRet.forceString(CTplayer.getPlayerId());
			
		return expRet;
	}

	/// Returns the URL to the player's image
	private CValue expPlayerURL()
	{
		expRet.forceString("");
		if( CTplayer != null )
			if( CTplayer.getIconImageUrl() != null )
				expRet.forceString(CTplayer.getIconImageUrl());
			
		return expRet;
	}

	/// Returns the last gift quantity
	private CValue expLastGiftsQty()
	{
		expRet.forceInt(acceptedGiftCount);
		return expRet;
	}

	/// Returns the last wish quantity
	private CValue expLastWishQty()
	{
		expRet.forceInt(acceptedWishCount);
		return expRet;
	}

	/// Returns the quantity of requests obtained
	private CValue expRequestQty()
	{
		expRet.forceInt(requestCount);
		return expRet;
	}
	private CValue expReqPlayerId()
	{	

		// The index is 0-based over the requests matching requestType and is translated through
		// requestArray. For example, with requestArray {0→0, 1→2}, index 1 reads theRequests[2].
		// An unknown index returns "".
		int index = ho.getExpParam().getInt();		

		expRet.forceString("");
		if( theRequests!=null )
			if(requestArray.containsKey( index ))
				if(theRequests.get(requestArray.get( index )) != null)
					expRet.forceString( theRequests.get(requestArray.get( index )).getSender().getPlayerId() );
			
		return expRet;
	}
	private CValue expReqPlayerName()
	{	

		int index = ho.getExpParam().getInt();		

		expRet.forceString("");
		if( theRequests!=null )
			if(requestArray.containsKey( index ))
				if(theRequests.get(requestArray.get( index )) != null)
					expRet.forceString( theRequests.get(requestArray.get( index )).getSender().getDisplayName() );
			
		return expRet;
	}
	private CValue expRequestIdx()
	{	

		int index = ho.getExpParam().getInt();		

		expRet.forceString("");
		if( theRequests!=null )
			if(requestArray.containsKey( index ))
				if(theRequests.get(requestArray.get( index )) != null)
					expRet.forceString( theRequests.get(requestArray.get( index )).getRequestId() );
			
		return expRet;
	}
	private CValue expRequestType()
	{	

		int index = ho.getExpParam().getInt();		

		// 1 for a gift, 2 for any other type, 0 when the index is unknown.
		expRet.forceInt(0);
		if( theRequests!=null )
			if(requestArray.containsKey( index ))
				if(theRequests.get(requestArray.get( index )) != null)
				{
					int res =theRequests.get(requestArray.get( index )).getType();
					int val;
					if(res == GameRequest.TYPE_GIFT )
						val = 1;
					else
						val = 2;
					expRet.forceInt(val);
				}
		return expRet;
	}
	private CValue expConvertTimestamp()
	{	

		// The parameter is read as text holding epoch milliseconds.
		String Timestamp = ho.getExpParam().getString();		

		expRet.forceString("");
		// Only 13-character values are converted, and they must be digits for Long.valueOf to
		// parse. Any other length returns "". The output uses the device's default time zone.
		if( Timestamp.length() == 13 )
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			String res = sdf.format( new Date(Long.valueOf(Timestamp)) );
			expRet.forceString( res );
		}
		return expRet;
	}
	private CValue expDataRequests()
	{	
		// data is null until an accept result arrives. The expression returns "" in that case.
		expRet.forceString("");
		if( data != null )
			expRet.forceString( data );
		return expRet;
	}

	
	/* MORE */
	
	private int countNotExpired(GameRequestBuffer reqs)
	{
		int giftCount = 0;
		// A null buffer counts as 0 and adds nothing. A non-null buffer needs theRequests to exist
		// already, because kept requests are appended to it.
		if (reqs == null)
		{
			giftCount = 0;
		}
		else
		{
			for( GameRequest gr : reqs )
			{
				// Expiry is compared in milliseconds against the current time. Expired requests
				// are neither counted nor added to theRequests. Kept requests are frozen, so they
				// outlive the buffer.
				if( gr.getExpirationTimestamp() > System.currentTimeMillis() )
				{
					giftCount++;
					theRequests.add( gr.freeze() );	
					
					Log.Log("i am counting ... ");
				}
			}
		}
		return giftCount;
	}
	
	private void updateRequestCounts()
	{
		// Loads requests of all types in one asynchronous call. Callers must not read counts right
		// after this, because mLoadRequestsCallback updates them later.
		PendingResult<Requests.LoadRequestsResult> result = Games.Requests.loadRequests(mGoogleApiClient, 0, GameRequest.TYPE_ALL, 0);
	    result.setResultCallback(mLoadRequestsCallback);	
	}
	
	private final ResultCallback<Requests.LoadRequestsResult> mLoadRequestsCallback = new ResultCallback<Requests.LoadRequestsResult>() {
		@Override
		public void onResult(final Requests.LoadRequestsResult result) {

			// The list is created on the first result and cleared on every result. It then holds
			// only unexpired gifts followed by unexpired wishes, and that order fixes the
			// positions stored in requestArray.
			if (theRequests == null)
			{
				theRequests = new ArrayList<GameRequest>();
			}
			else if (theRequests instanceof Requests.LoadRequestsResult)
			{
				((Requests.LoadRequestsResult)theRequests).release();
			}
			theRequests.clear();
			pendingGiftCount = countNotExpired(result.getRequests(GameRequest.TYPE_GIFT));
			Log.Log("Pending Gifts " + pendingGiftCount);
			pendingWishCount = countNotExpired(result.getRequests(GameRequest.TYPE_WISH));
			Log.Log("Pending Wishes " + pendingWishCount);		

			// Fires on every load that finds pending requests, not only when new ones arrive.
			if(pendingGiftCount!=0)
			{
				ho.pushEvent(CNDPENDGIFTS, 0);
			}
			if(pendingWishCount!=0)
			{
				ho.pushEvent(CNDPENDWISHS, 0);
			}
			
			// requestCount briefly holds the total of unexpired requests, and getRequests then
			// resets it to the count that matches requestType.
			requestCount = theRequests.size();
			getRequests(theRequests, requestType);
			// Released only after countNotExpired has frozen the kept requests, so theRequests
			// holds no references into the released buffers.
			result.release();
			// Fires after requestArray is rebuilt, so the request expressions are valid in this
			// event.
			ho.pushEvent(CNDREADREQUESTS, 0);

		}
	};
	
	private final OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener() {
		@Override
		public void onRequestReceived(GameRequest request) {
			// Only gifts and wishes raise a pending event and a reload. Other types return without
			// reloading.
			switch (request.getType())
			{
			case GameRequest.TYPE_GIFT:
				ho.pushEvent(CNDPENDGIFTS, 0);
				Log.Log("Pending Gift");
				break;
			case GameRequest.TYPE_WISH:
				ho.pushEvent(CNDPENDWISHS, 0);
				Log.Log("Pending Wish");
				break;
			default:
				return;
			}	
			// update counts
			updateRequestCounts();
		}

		@Override
		public void onRequestRemoved(String request) {
			Log.Log("Remove with id: " + request);	
			// A removed request also triggers a full reload, so the counts and the list stay in
			// step with the server.
			updateRequestCounts();
		}
	};

	@Override
	public void onConnected(Bundle bundle) {
		Log.Log("onConnected() called. Sign in successful!");
		// Set the view so that popups can show properly
		Games.setViewForPopups(mGoogleApiClient, MMFRuntime.inst.mainView);
		
		getPlayerInfo();
		
		// Registered on each connection. A re-registration replaces the listener instead of adding
		// a second one.
		Games.Requests.registerRequestListener(mGoogleApiClient, mRequestListener);
		// requests delivered along with the connection
    	if (bundle != null)
    	{
    		// Requests delivered in the connection bundle replace theRequests. When the bundle
    		// carries none, theRequests becomes null, and getRequests then leaves requestArray
    		// empty.
    		ArrayList<GameRequest> requests =
                    Games.Requests.getGameRequestsFromBundle(bundle);
    		if(requests != null)
    			theRequests= (ArrayList<GameRequest>)requests.clone();
    		else
    			theRequests = null;
    		getRequests(theRequests, requestType);
            
            if(theRequests != null)
            {
                if(!theRequests.isEmpty())
                {
                    Log.Log("onConnected: connection bundle has " + theRequests.size() + " request(s)");
                }
                Log.Log("===========\nRequests count " + theRequests.size());
            }
    	}
		bPlayerOk  = mGoogleApiClient.isConnected();
		// Raised last, so the player expressions already have CTplayer when the login condition
		// runs.
		ho.pushEvent(CNDLOGINOK, 0);	
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.Log("onConnectionSuspended() called. Trying to reconnect.");
		// Reconnects at once. bPlayerOk reflects the state before that asynchronous connect
		// finishes.
		mGoogleApiClient.connect();	
		bPlayerOk  = mGoogleApiClient.isConnected();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.Log("onConnectionFailed() called, result: " + connectionResult);

		// While a resolution is in progress, a further failure is not reported as failed. Player
		// info is refreshed and CNDLOGINOK is raised instead.
		if (mResolvingConnectionFailure) {
			Log.Log("onConnectionFailed() ignoring connection failure; already resolving.");
			getPlayerInfo();	
			ho.pushEvent(CNDLOGINOK, 0);
			return;
		}
		
		// Only the first automatic failure, or a failure after a sign-in action, starts a
		// resolution, because both flags are cleared here. The resolution may open the sign-in
		// activity with RC_SIGN_IN, and onActivityResult then clears mResolvingConnectionFailure.
		if (mSignInClicked || mAutoStartSignInFlow) {
			mAutoStartSignInFlow = false;
			mSignInClicked = false;
			
			int signin_other_error = MMFRuntime.inst.getStringResourceByName("signin_other_error");
			
			mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(MMFRuntime.inst,
					mGoogleApiClient, connectionResult, RC_SIGN_IN, MMFRuntime.inst.getString( signin_other_error));
		}
		// The failure is reported even when a resolution has just started, and CTplayer is set to
		// null so the player expressions return "".
		Log.Log("onConnectionFailed() could not connect.");	
		bPlayerOk  = mGoogleApiClient.isConnected();
		ho.pushEvent(CNDLOGINFAILED, 0);
		CTplayer = null;		
	}

	private void getPlayerInfo()
	{
		// Fetches the signed-in player from the connected client. A null result leaves CTplayer
		// null.
		CTplayer = Games.Players.getCurrentPlayer(mGoogleApiClient);
		if(CTplayer != null)
 	   	{
			CTplayer.getPlayerId();
 	   	} 
	}

	
	private void sendRequests(int type, String description, String image, String data)
	{
		
		int intentCode;
		// Gifts report back with SEND_GIFT_CODE and wishes with SEND_WISH_CODE. Any other type
		// sends nothing.
		if( type == GameRequest.TYPE_GIFT )
			intentCode = SEND_GIFT_CODE;
		else if( type == GameRequest.TYPE_WISH )
			intentCode =  SEND_WISH_CODE;
		else
			return;

		if(mGoogleApiClient != null)
			 if( mGoogleApiClient.isConnected() )
		     {
	       		// Number for the image expression
	    		if(!image.contains("http://") && !image.contains("https://"))
	    		{
		    		try
		    		{
		    			// Example: "3" gives nImageNum 2 and sends IconImages[2]. "0" or a number
		    			// past the list sends nothing and raises no error, while non-numeric text
		    			// raises error 1004.
		    			int nImageNum = Integer.parseInt(image); //this might fall if string
		    			nImageNum-=1;
		    			if(nImageNum >= 0 && nImageNum < IconImages.length)
		    			{
		    				short Image = IconImages[nImageNum];
		    				
		    		        // The stored short is an image handle resolved through the object's
		    		        // image bank. A missing image sends nothing.
		    		        CImage cImage = ho.getImageBank().getImageFromHandle(Image);

		    				if(cImage != null)
		    				{
		    					int [] mImage = cImage.getRawPixels();
		    					if(mImage!=null)
		    					{
		    						// Builds a bitmap with the image's size and format. The pixels
		    						// are copied with a row stride equal to the width.
		    						Bitmap bmImage = Bitmap.createBitmap(cImage.getWidth(), cImage.getHeight(), cImage.getFormat());
		    						
		    						bmImage.setPixels(mImage, 0, cImage.getWidth(), 0, 0, cImage.getWidth(),cImage.getHeight());
		    						Log.Log(" Image Size: " + bmImage.getRowBytes() * bmImage.getHeight());
		    						if(bmImage != null)
		    						{
									     // The payload is sent as UTF-8 bytes with a lifetime of
									     // DEFAULT_LIFETIME days. The activity result returns to
									     // onActivityResult under intentCode.
									     Intent intent = Games.Requests.getSendIntent(mGoogleApiClient, type,
									     data.getBytes("UTF-8"), DEFAULT_LIFETIME, bmImage, description);
									     MMFRuntime.inst.startActivityForResult(intent, intentCode);
		    						}
		    					}   				   
		    				}  		    		
		    			}

		    		}
		    		catch(NumberFormatException ne)
		    		{
		    			Error = 1004;
		    	        szError = "Incorrect image number";
		    	        ho.pushEvent(CNDONERROR, 0);		    			
		    		}
		    		catch(UnsupportedEncodingException e)
			        {
		    			Error = 1022;
		    	        szError = "Problem encoding data";
		    	        ho.pushEvent(CNDONERROR, 0);	
			        	
			        }
	    		}
	    		else
	    		{
	    			try 
	    			{
	    				// The download runs off the main thread. The send activity starts in
	    				// onPostExecute once the bitmap arrives.
	    				new DownloadImageTask(type, intentCode, description, data).execute(image);
		    		}
	    			catch(Exception e)
	    			{
	    				Error = 1004;
	    				szError = "Problem downloading images";
	    				ho.pushEvent(CNDONERROR, 0);
	    			} 
	    		}
    			 
			        
		     }

	}
	
	private void getRequests( ArrayList<GameRequest> requests, int Type )
	{	
		// Rebuilt on every load and whenever theRequests is replaced, so indices from an earlier
		// list no longer refer to the same request.
		requestCount = 0;
		requestArray.clear();// maps an expression index to a position in the request list
		
		if( requests == null )
			return;
		// Example: theRequests [gift, wish, gift] with Type gift gives requestArray {0→0, 1→2} and
		// requestCount 2. The same list with TYPE_ALL gives {0→0, 1→1, 2→2} and requestCount 3.
		if(requests.size()!=0)
		{			
			int allCount = 0;
			for( GameRequest nRequest : requests )
			{
				if( nRequest.getType() == Type )
				{
					requestArray.put( requestCount, allCount );
					requestCount++;	
				}
				else
				{
					// TYPE_ALL indexes a request even when its type differs from Type. Any other
					// unmatched type is skipped.
					if(Type==GameRequest.TYPE_ALL)
					{
						requestArray.put( requestCount, allCount );
						requestCount++;
					}	
				}
				// Counts every entry, matched or not, so the values stored in requestArray stay
				// positions in the full list.
				allCount++;
			}
		}		
	}
	private void acceptRequests(final ArrayList<GameRequest> requests, final int field, final String value, final int Type)
	{
		// A null or empty list sends nothing and raises no event.
		if(requests == null)
			return;
		if(requests.size()== 0)
			return;
		// just place request ids there
		final ArrayList<String> requestIds =new ArrayList<String>();
		final HashMap<String, GameRequest>  gameRequestMap = new HashMap<String, GameRequest>();

		for(GameRequest request : requests)
		{

			String requestId = request.getRequestId();
			
			// A field of -1 selects everything only together with TYPE_ALL. A field of -1 with a
			// gift or wish type selects nothing.
			if( field == -1 && Type == GameRequest.TYPE_ALL )
			{								
				requestIds.add(requestId);
		  		gameRequestMap.put(requestId, request);
		  		continue;
			}
			
			// Matches are exact and case-sensitive and also require the request type. Field values
			// other than -1, 0, 1 and 2 select nothing.
			if( field == 0 && request.getSender().getPlayerId().contentEquals(value) && request.getType()== Type )
			{
				requestIds.add(requestId);
		  		gameRequestMap.put(requestId, request);
			}
			else
			{
				if( field == 1 && request.getSender().getDisplayName().contentEquals(value) && request.getType() == Type )
				{
					requestIds.add(requestId);
			  		gameRequestMap.put(requestId, request);
				}
				else
				{				
					if( field == 2 && requestId.contentEquals(value) && request.getType() == Type )
					{
						requestIds.add(requestId);
				  		gameRequestMap.put(requestId, request);
					}	
				}				
			}
		}
		if( requestIds.size()!=0 )
		{ 
	       // Accepting is asynchronous. The counts and data below change only when this callback
	       // runs.
	       Games.Requests.acceptRequests(mGoogleApiClient,requestIds).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
	        @Override
	        public void onResult(Requests.UpdateRequestsResult result) {
	        // check the outcome of each request id
	        
	        acceptedGiftCount = 0;
	        // The counts describe only this accept result, not a running total.
	        acceptedWishCount = 0;
	        
	        data = null;
	       	
	        //Creating Buffer
	       	 StringBuffer stringBuffer = new StringBuffer();
			
	       	 int count=0; 
	        for (String requestId : result.getRequestIds()) {
	           // Only ids that were sent in this call are counted, and only those whose outcome
	           // equals 0.
	           if( gameRequestMap.containsKey(requestId))
	           {
	        	   if(result.getRequestOutcome(requestId)==0)
	        	   {	        		  
	        		   switch((gameRequestMap.get(requestId)).getType())
		           	   {
		           		case GameRequest.TYPE_GIFT:
		           			acceptedGiftCount++;
		           			break;
		           		case GameRequest.TYPE_WISH:
		           			acceptedWishCount++;
		           			break;
		           	   }

	        		      	   
	        		   count++;
	        		   // join the payloads of the accepted requests
	        		   byte[] MsgBuf = (gameRequestMap.get(requestId)).getData();
	        		   if(MsgBuf!=null)
	        		   {
	        			   try {
	        				   // The separator is the four characters backslash, r, backslash, n,
	        				   // added before every payload after the first accepted request, not
	        				   // a line break.
	        				   if(count>1)
	        					   stringBuffer.append("\\r\\n");
	        					   
	        				   stringBuffer.append(new String(MsgBuf, "UTF-8"));
	        			   } catch (UnsupportedEncodingException e) {
	        				   e.printStackTrace();
	        			   }
	        		   }
	        		   
	        	   }
	           }
	        }
	        // data becomes the joined text, or "" when no payload was found.
	        data = stringBuffer.toString();
	        if(acceptedGiftCount > 0)
        		ho.pushEvent(CNDACCEPTEDGIFTS, 0);
	        if(acceptedWishCount > 0)
        		ho.pushEvent(CNDACCEPTEDWISHS, 0);	
	        
	        // Reloads so that accepted requests leave theRequests and requestArray.
	        updateRequestCounts();
	    
	        // Released after reading all ids and outcomes, because they come from this result.
	        result.release();
	        }

	       });
		}
	}

	private void dismissRequests(final ArrayList<GameRequest> requests, final int field, final String value, final int Type)
	{

		if(requests == null)
			return;
		if(requests.size()== 0)
			return;
		
		// just place request ids there
		final ArrayList<String> requestIds =new ArrayList<String>();
		
		final HashMap<String, GameRequest>  gameRequestMap = new HashMap<String, GameRequest>();
		
		for(GameRequest request : requests)
		{
			String requestId = request.getRequestId();
			
			// Selects requests with the same rules as acceptRequests: everything for -1 with
			// TYPE_ALL, otherwise an exact match on the chosen field and type.
			if( field == -1 && Type == GameRequest.TYPE_ALL )
			{								
				requestIds.add(requestId);
		  		gameRequestMap.put(requestId, request);
		  		continue;
			}			
			
			if( field == 0 && request.getSender().getPlayerId().contentEquals(value) && request.getType()== Type )
			{
				requestIds.add(requestId);
		  		gameRequestMap.put(requestId, request);
			}
			else
			{
				if( field == 1 && request.getSender().getDisplayName().contentEquals(value) && request.getType() == Type )
				{
					requestIds.add(requestId);
			  		gameRequestMap.put(requestId, request);
				}
				else
				{
					if( field == 2 && requestId.contentEquals(value) && request.getType() == Type )
					{
						requestIds.add(requestId);
				  		gameRequestMap.put(requestId, request);
					}
				}
			}
		}
		
		if( requestIds.size() != 0 )
		{
			// lets dismiss our requests
			Games.Requests.dismissRequests(mGoogleApiClient, requestIds).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
			@Override
			public void onResult(Requests.UpdateRequestsResult result) {
			
	        // Dismissing resets the accepted counts but leaves data as it was.
	        acceptedGiftCount = 0;
	        acceptedWishCount = 0;	
	        
	        // Reloads so that dismissed requests leave theRequests and requestArray.
	        updateRequestCounts();
	        
	        result.release();
			}});
		}
	}
	private String getRequestsString( ArrayList<GameRequest> requests ) {
        String retVal;

        // Builds the dialog text. With more than one request it lists each request on its own
        // line.
        if (requests.size() == 0) {
            retVal = "You have no requests to accept.";
        } else if (requests.size() == 1) {
            // 1 request
            retVal = String.format("Do you want to accept this request " +
            "from %s?", (requests.get(0)).getSender().getDisplayName());
        } else {
            StringBuffer buffer = new StringBuffer(
            "Do you want to accept the following requests?\n\n");
            for (GameRequest request : requests) {
                // Any type other than a gift is labelled "game request".
                buffer.append("  A " + ((request.getType() ==
                                          GameRequest.TYPE_GIFT) ? "gift" :
                                          "game request") + " from " +
                                          (request.getSender()).getDisplayName() + "\n");
            }
            retVal = buffer.toString();
        }
        return retVal;
    }
	
	

	private void handleRequests(final ArrayList<GameRequest> requests)
    { 
    	// A null inbox response empties the list, and getRequests at the end then clears
    	// requestArray.
    	if (requests == null) {
    		theRequests = null;
        } 
    	else
       {

    		// Shallow copy, so later changes to the inbox list do not alter theRequests.
    		theRequests = (ArrayList<GameRequest>) requests.clone();
    		Log.Log("Request in list count is: " + theRequests.size());
    		
           // The buttons act on this captured list even if theRequests is replaced before the user
           // answers.
           final ArrayList <GameRequest>  fRequests = theRequests;
           AlertDialog.Builder builder = new AlertDialog.Builder(MMFRuntime.inst);
           builder.setTitle( "Requests" );
           // Yes accepts and No dismisses every listed request. Closing the dialog without a
           // button does neither.
           builder.setMessage(getRequestsString(requests))
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {						
			   public void onClick(DialogInterface dialog, int id) {
			          // User clicked OK button here.									
			          acceptRequests(fRequests, -1,"", GameRequest.TYPE_ALL);					
			     }
		   })
		   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
			   		// User clicked cancel button here.
			   		dismissRequests(fRequests, -1,"", GameRequest.TYPE_ALL);      		
			   }
		   });
           AlertDialog dialog = builder.create();
           dialog.show();
       }
    	// Runs right away, before the user answers, so the expressions can already index the inbox
    	// requests.
    	getRequests(theRequests, requestType);
     }

	/**
	 * Downloads a request image from a URL on a background thread, then opens the send activity
	 * with it on the main thread.
	 */
	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		
		/**
		 * Copies of the send arguments, kept so onPostExecute can start the send activity with the
		 * right type and intentCode.
		 */
		int intentCode;
		int type;
		String Data;
		String description;
		Bitmap bmImage;
		
		public DownloadImageTask(int Type, int IntentCode, String Description, String data)
		{
			super();
			type =Type;
			intentCode = IntentCode;
			description = Description;
			Data = data;
		}
	    /**
	     * Only the first URL is used. An IOException is logged and gives null.
	     */
	    protected Bitmap doInBackground(String... strings) {
	        String szUrl = strings[0];
	        Bitmap bitmap = null;
	        try
	        {
	        	URL url = new URL(szUrl);
	            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	            try
	            {
	            	urlConnection.connect();

	            	InputStream iStream = urlConnection.getInputStream();
	            	// decodeStream returns null for data that is not a decodable image, which also
	            	// leads to nothing being sent.
	            	bitmap = BitmapFactory.decodeStream(iStream);
	            	iStream.close();
	            }
	            finally
	            {
	            	// Disconnects in finally, so the connection is closed even when reading fails.
	            	urlConnection.disconnect();
	            }

	        } 
	        catch (IOException e) 
	        {
	        	Log.Log( "GPGC: " + e.getMessage() );
	            
	        }

	        return bitmap;
	    }

	    /**
	     * A null bitmap sends nothing and raises no error event.
	     */
	    protected void onPostExecute(Bitmap result) {

	    	if(result != null)
	    	{
	    		try {
	    			// Runs on the main thread, so the activity can start here, and its result
	    			// returns to onActivityResult under intentCode.
	    			Intent intent = Games.Requests.getSendIntent(mGoogleApiClient, type,
	    				Data.getBytes("UTF-8"), DEFAULT_LIFETIME, result, description);
	    			MMFRuntime.inst.startActivityForResult(intent, intentCode);
	    		} catch (UnsupportedEncodingException e) {
	    			Error = 1022;
	    	        szError = "Problem encoding data";
	    	        ho.pushEvent(CNDONERROR, 0);	
	    			
	    		}
	    	}
	    }
	}
	

}
