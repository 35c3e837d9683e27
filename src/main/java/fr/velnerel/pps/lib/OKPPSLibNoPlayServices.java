/*
 * Stands in for the library when Google Play services are missing. Every operation reports a
 * failure to the listener directly on the calling thread and returns false, without contacting any
 * server. Each failure result carries its operation type and, where the method takes one, the
 * group set that was passed in.
 */
package fr.velnerel.pps.lib;

import android.content.Context;

import java.util.Set;

/**
 * Dummy implementation to send back error message if google play services is not installed
 */
public class OKPPSLibNoPlayServices extends OKPPSLib {
    public OKPPSLibNoPlayServices(Context context, String serverUrl, String ppsAppId, String ppsSenderId, OKPPSLib.Builder.LOGLEVEL loglevel,
                                  OKPPSListener listener, boolean geolocalized) {
        super(context, serverUrl, ppsAppId, ppsSenderId, loglevel, listener, geolocalized);
    }

    @Override
    public boolean register() {
        mListener.onFailure(new OKPPSRegistrationResult(OKPPSRegistrationResult.RegistrationResultType.REGISTERED, null,
                "No play services found"));
        return false;
    }

    @Override
    public boolean registerGroup(Set<String> newGroups) {
        // The requested groups travel in the result, so the listener can see which registration
        // failed.
        mListener.onFailure(new OKPPSRegistrationResult(OKPPSRegistrationResult.RegistrationResultType.REGISTERED_TO_GROUP, newGroups,
                "No play services found"));
        return false;
    }

    @Override
    public boolean unregisterAllGroups() {
        mListener.onFailure(new OKPPSRegistrationResult(OKPPSRegistrationResult.RegistrationResultType.UNREGISTERED, null,
                "No play services found"));
        return false;
    }

    @Override
    public boolean unregisterAllGroupsNotIn(Set<String> groupsToKeep) {
        // This result type differs from the one unregisterAllGroups reports, so a listener can
        // tell the two failures apart.
        mListener.onFailure(new OKPPSRegistrationResult(OKPPSRegistrationResult.RegistrationResultType.UNREGISTERED_TO_GROUP_NOT_IN, groupsToKeep,
                "No play services found"));
        return false;
    }

    @Override
    public boolean unregister(Set<String> groupsToUnregister) {
        mListener.onFailure(new OKPPSRegistrationResult(OKPPSRegistrationResult.RegistrationResultType.UNREGISTERED_TO_GROUP, groupsToUnregister,
                "No play services found"));
        return false;
    }

    @Override
    public boolean isAsync() {
        // False because every call here finishes, failure included, before it returns.
        return false;
    }
}
