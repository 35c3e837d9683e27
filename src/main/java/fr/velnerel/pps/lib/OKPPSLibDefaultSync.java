package fr.velnerel.pps.lib;

import android.content.Context;

import java.util.Set;

/**
 * The main class of this librairy
 * Automatically retrieve an unique id for the GCM registration
 * automatically send informations to the PPS server
 */
class OKPPSLibDefaultSync extends OKPPSLib {

    /**
     * Synchronous variant: every call blocks on GCM and network work, so it must not run on the
     * main thread.
     */
    public OKPPSLibDefaultSync(Context context, String serverUrl, String ppsAppId, String ppsSenderId,
                               OKPPSLib.Builder.LOGLEVEL logLevel, OKPPSListener listener, boolean geolocalized) {
        super(context, serverUrl, ppsAppId, ppsSenderId, logLevel, listener, geolocalized);
    }

    /**
     * Create a synchronous instance from asynchronous one
     *
     * @param libDefaultAsync the asynchronous lib
     */
    public OKPPSLibDefaultSync(OKPPSLibDefaultAsync libDefaultAsync) {
        // Copies the settings of an async instance, including its listener; that listener is the
        // async instance itself, so callbacks still go through its handler.
        super(libDefaultAsync.getContext(), libDefaultAsync.getServerUrl(), libDefaultAsync.getPpsAppId(),
                libDefaultAsync.getPpsSenderId(), libDefaultAsync.getLogLevel(), libDefaultAsync.getListener(), libDefaultAsync.isGeolocalized());
    }

    /**
     * Register to google gcm, then to the pps server
     *
     * @return the result of the pps server registration, false if the GCM registration failed
     */
    @Override
    public boolean register() {
        // GCM registration must succeed first because the server calls need the stored
        // registration id.
        if (registerToGCM()) {
            return PPSServerUtils.register(mContext, OKPPSRegistrationHelper.getRegistrationId(mContext), getServerUrl(),
                    getPpsAppId(), mListener);
        } else {
            // On GCM failure the listener hears onFailure and the call returns false, without
            // contacting the server.
            mListener.onFailure(new OKPPSRegistrationResult(OKPPSRegistrationResult.RegistrationResultType.REGISTERED, null,
                    "Unable to register to Platinium"));
            return false;
        }
    }

    /**
     * Register to a list of groups
     *
     * @param newGroups groups to register
     * @return the result of the pps server call, false if the GCM registration failed
     */
    @Override
    public boolean registerGroup(Set<String> newGroups) {
        if (registerToGCM()) {
            return PPSServerUtils.registerGroup(mContext, OKPPSRegistrationHelper.getRegistrationId(mContext),
                    newGroups, getServerUrl(), getPpsAppId(), mListener);
        } else {
            mListener.onFailure(new OKPPSRegistrationResult(OKPPSRegistrationResult.RegistrationResultType.REGISTERED, null,
                    "Unable to register to Platinium"));
            return false;
        }
    }

    @Override
    public boolean unregisterAllGroups() {
        if (registerToGCM()) {
            return PPSServerUtils.unregisterAllGroups(mContext, OKPPSRegistrationHelper.getRegistrationId(mContext),
                    getServerUrl(), getPpsAppId(), mListener);
        } else {
            // Reports UNREGISTERED with the same message as unregisterAllGroupsNotIn, so listeners
            // cannot tell the two apart by message.
            mListener.onFailure(new OKPPSRegistrationResult(OKPPSRegistrationResult.RegistrationResultType.UNREGISTERED, null,
                    "Unable to unregister from group not in specified groups"));
            return false;
        }
    }

    @Override
    public boolean unregister(Set<String> groupsToUnregister) {
        if (registerToGCM()) {
            return PPSServerUtils.unregister(mContext, OKPPSRegistrationHelper.getRegistrationId(mContext),
                    groupsToUnregister, getServerUrl(), getPpsAppId(), mListener);
        } else {
            mListener.onFailure(new OKPPSRegistrationResult(OKPPSRegistrationResult.RegistrationResultType.UNREGISTERED, null,
                    "Unable to unregister from group"));
            return false;
        }
    }

    @Override
    public boolean unregisterAllGroupsNotIn(Set<String> groupsToKeep) {
        if (registerToGCM()) {
            return PPSServerUtils.unregisterAllGroupsNotIn(mContext, OKPPSRegistrationHelper.getRegistrationId(mContext),
                    groupsToKeep, getServerUrl(), getPpsAppId(), mListener);
        } else {
            // Unlike the other failures here, this one passes the groups to keep in the result.
            mListener.onFailure(new OKPPSRegistrationResult(OKPPSRegistrationResult.RegistrationResultType.UNREGISTERED, groupsToKeep,
                    "Unable to unregister from group not in specified groups"));
            return false;
        }
    }

    @Override
    public boolean isAsync() {
        return false;
    }
}
