package Extensions;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

// Sign-in helpers of the Play Games extensions
public class BaseGameUtils {

	/**
	 * Starts the resolution of a failed connection, whose result comes back to the activity with
	 * requestCode. Returns true when a resolution was started; otherwise shows fallbackErrorMessage
	 * and returns false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, String fallbackErrorMessage) {
		// With a resolution no dialog shows; the outcome comes to onActivityResult with
		// requestCode.
		if (result.hasResolution()) {
			result.startResolutionForResult(activity, requestCode);
			return true;
		}
		// The OK button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(activity).setMessage(fallbackErrorMessage).setNeutralButton(android.R.string.ok, null).show();
		return false;
	}

	/** Shows the string resource errorDescription after the screen for requestCode returned actResp. */
	public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
		// The message is the string resource, not the result code.
		new AlertDialog.Builder(activity).setMessage(activity.getString(errorDescription)).setNeutralButton(android.R.string.ok, null).show();
	}
}
