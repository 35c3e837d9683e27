package fr.velnerel.pps.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.Set;

/**
 * The main class of this librairy
 * Automatically retrieve an unique id for the GCM registration
 * automatically send informations to the PPS server
 */
class OKPPSLibDefaultAsync extends OKPPSLibDefaultSync implements OKPPSListener {
    /**
     * Kept apart from mListener because the constructor replaces the listener with this object;
     * the user's callbacks are reached only through this field.
     */
    private OKPPSListener mOriginalListener;
    private Handler mHandler;

 
    /**
     * Create an instance of PPSLib
     * @param context the context
     * @param serverUrl the PPS server url
     * @param ppsAppId your unique application id (not the gcm ApiKey)
     * @param ppsSenderId senderId = project number of you project Google API Console
     * @param listener your own listener to get some information about the different actions
     * @param logLevel loglevel displayed in logcat
     * @param geolocalized boolean to know if the phone should be geolocalize
     */
    public OKPPSLibDefaultAsync(Context context, String serverUrl, String ppsAppId, String ppsSenderId,
                                OKPPSLib.Builder.LOGLEVEL logLevel, OKPPSListener listener, boolean geolocalized) {
        super(context, serverUrl, ppsAppId, ppsSenderId, logLevel, listener, geolocalized);

        // callbacks from the background work are relayed to the original listener on this thread
        setListener(this);
        // Must be stored after setListener(this) so the relay has the caller's listener, never
        // itself.
        mOriginalListener = listener;
        // Created on the constructing thread, so callbacks run on that thread; it must have a
        // Looper, which a plain worker thread does not.
        mHandler = new Handler();
    }

    /**
     * Register to google gcm, with the gcm senderId sended in the constructor.
     * Then register to the PPS server, with the received unique id
     *
     * @return always true, the registration runs in the background
     */
    @Override
    public boolean register() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs the synchronous GCM then server registration off the calling thread; its
                // boolean result is dropped, so the outcome reaches the caller only through the
                // listener.
                OKPPSLibDefaultAsync.super.register();

                return null;
            }
        }.execute();
        // Means only that the task was started, not that registration succeeded.
        return true;
    }

    /**
     * Register to a list of groups
     *
     * @param newGroups groups to register
     * @return always true, the registration runs in the background
     */
    @Override
    public boolean registerGroup(final Set<String> newGroups) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The set is read later on the worker thread, so a caller changing it after this
                // call can change what is sent.
                OKPPSLibDefaultAsync.super.registerGroup(newGroups);

                return null;
            }
        }.execute();
        return true;
    }

    @Override
    public boolean unregisterAllGroups() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                OKPPSLibDefaultAsync.super.unregisterAllGroups();

                return null;
            }
        }.execute();
        return true;
    }

    @Override
    public boolean unregisterAllGroupsNotIn(final Set<String> groupsToKeep) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                OKPPSLibDefaultAsync.super.unregisterAllGroupsNotIn(groupsToKeep);

                return null;
            }
        }.execute();
        return true;
    }

    @Override
    public boolean unregister(final Set<String> groupsToUnregister) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                OKPPSLibDefaultAsync.super.unregister(groupsToUnregister);

                return null;
            }
        }.execute();
        return true;
    }

    @Override
    public void onFailure(final OKPPSRegistrationResult result) {
        // Every callback from the background work is posted here so the user's listener runs on
        // the handler's thread, not on the AsyncTask thread.
        mHandler.post(new Runnable() {
        	@Override
			public void run() {
                mOriginalListener.onFailure(result);
        	}
		});
    }

    @Override
    public void onSuccess(final OKPPSRegistrationResult result) {
        mHandler.post(new Runnable() {
        	@Override
			public void run() {
                mOriginalListener.onSuccess(result);
        	}
		});
    }

    @Override
    public void onMessage(final OKPPSRegistrationResult result) {
        mHandler.post(new Runnable() {
        	@Override
			public void run() {
                mOriginalListener.onMessage(result);
        	}
		});
    }

    @Override
    public void onNotRegisteredToPlatinium(final OKPPSLib library) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOriginalListener.onNotRegisteredToPlatinium(library);
            }
        });
    }

    @Override
    public boolean isAsync() {
        // Lets callers tell that the boolean results mean "started" rather than the server
        // outcome.
        return true;
    }
}
