/*
 * Static helpers for the push library: checking that Google Play services is available, building
 * group sets for the registration calls, and detecting repeated push payloads by their "_id" using
 * the list kept in OKPPSRegistrar.
 */
package fr.velnerel.pps.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains the top-level API
 *
 */
public class PPSUtils {

	private static final String TAG = "PPSUtils";

	/**
	 * Code to identify in onActivityResult to display error message when result
	 * of a check for Play Services.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns false for any code other than success. A resolution dialog is shown only when the
	 * context is an Activity and the error is user-resolvable, and its result comes back to
	 * onActivityResult with request code 9000.
	 */
	public static boolean checkPlayServices(Context context) {
		boolean result = true;
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				if (apiAvailability.isUserResolvableError(resultCode)) {
					Dialog dialog = apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
					dialog.show();
				}
			}
			result = false;
		}
		return result;
	}

	public static Set<String> getSetForOneGroup(String category){
		Set<String> keysForPPS = new HashSet<String>();
		keysForPPS.add(category);
		return keysForPPS;
	}

	/**
	 * Duplicate arguments collapse into one entry. Null or no arguments give an empty set, which
	 * adds no cle or cles parameter to a request.
	 */
	public static Set<String> getSetForGroups(String ... groups){
		Set<String> groupsSet = new HashSet<String>();
		if (groups != null && groups.length > 0){
			Collections.addAll(groupsSet, groups);
		}
		return groupsSet;
	}
	
	/**
	 * Synchronized so the check and the add happen as one step for callers in this process. The
	 * first time an id is seen it is stored and false is returned; later deliveries return true. A
	 * payload without "_id" is looked up and stored as null.
	 */
	public static synchronized boolean isPushAlreadyReceived(Context context, Bundle payload) {
		boolean result = false;
		if (payload != null){
			Set<String> pushsReceived = OKPPSRegistrar.getPushsReceived(context);
			String pushId = payload.getString("_id");
			if (pushsReceived.contains(pushId)){
				result = true;
			}else{
				OKPPSRegistrar.addPushReceived(context, pushId);
			}
		}
		return result;
	}
}
