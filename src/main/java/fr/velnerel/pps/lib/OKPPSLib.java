package fr.velnerel.pps.lib;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;

/**
 * The Platinium push library implementation for Android push instrumentation
 *
 * @see fr.velnerel.pps.lib.OKPPSLib.Builder
 */
public abstract class OKPPSLib implements OKPPSLibInterface, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = OKPPSLib.class.getSimpleName();

    public static final String EXTRA_PPS_APP_ID = "EXTRA_PPS_APP_ID";
    public static final String EXTRA_SERVER_URL = "EXTRA_SERVER_URL";

    protected Context mContext;
    private String mServerUrl;
    private String mPpsAppId;
    private String mPpsSenderId;
    protected Builder.LOGLEVEL mLogLevel;

    protected PPSServerUtils mPPsServerUtils;
    protected OKPPSListener mListener;
    private GoogleApiClient mGoogleApiClient = null;
    private LocationRequest mLocationRequest = null;

    private boolean mIsGeolocalized = false;

    /**
     * <b>PRIVATE ONLY</b>
     * <br/>
     * Create an instance of OKPPSLib
     *
     * @param context        Any Android context
     * @param serverUrl      The Platinium server URL
     * @param ppsAppId       The Platinium app ID
     * @param ppsSenderId    The GCM sender ID
     * @param debugMode      The log level
     * @param mListener      The listener notified of registration results
     * @param isGeolocalised whether location updates are requested
     */
    public OKPPSLib(Context context, String serverUrl, String ppsAppId, String ppsSenderId,
            Builder.LOGLEVEL debugMode, OKPPSListener mListener, boolean isGeolocalised) {
        // Location updates start only if geolocation was requested and fine location is already
        // granted; otherwise no client exists.
        mIsGeolocalized = isGeolocalised;
        mContext = context;
        mServerUrl = serverUrl;
        mPpsAppId = ppsAppId;
        mPpsSenderId = ppsSenderId;
        mLogLevel = debugMode;
        this.mListener = mListener;
        mPPsServerUtils = new PPSServerUtils();

        // Rewrites the process-wide ConfigApp log flags.
        setLogLevel(mLogLevel);

        int permissionFine = ContextCompat.checkSelfPermission(context.getApplicationContext(), ACCESS_FINE_LOCATION);
        if (mIsGeolocalized && permissionFine == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mGoogleApiClient.connect();
        }
    }

    public boolean isGeolocalized() {
        return mIsGeolocalized;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public String getPpsAppId() {
        return mPpsAppId;
    }

    public String getPpsSenderId() {
        return mPpsSenderId;
    }

    public Context getContext() {
        return mContext;
    }

    public Builder.LOGLEVEL getLogLevel() {
        return mLogLevel;
    }

    /**
     * The switch cases fall through on purpose: DEBUG and VERBOSE end up enabling every flag, like
     * ALL. Only ERROR and NONE stay restricted.
     */
    private void setLogLevel(Builder.LOGLEVEL debugMode) {
        // DEBUG MODE SWITCH
        ConfigApp.DEBUG = false;
        ConfigApp.VERBOSE = false;
        ConfigApp.INFORMATION = false;
        ConfigApp.ERROR = false;

        switch (debugMode) {

            case ERROR:
                ConfigApp.ERROR = true;
                break;
            case DEBUG:
                ConfigApp.ERROR = true;
                ConfigApp.DEBUG = true;
            case VERBOSE:
                ConfigApp.ERROR = true;
                ConfigApp.DEBUG = true;
                ConfigApp.VERBOSE = true;
            case INFORMATION:
            case ALL:
                ConfigApp.ERROR = true;
                ConfigApp.DEBUG = true;
                ConfigApp.VERBOSE = true;
                ConfigApp.INFORMATION = true;
                break;
            case NONE:
                break;
        }
    }

    public OKPPSListener getListener() {
        return mListener;
    }

    public void setListener(OKPPSListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Fetches and stores a token only when none is stored yet. A stored token counts as success
     * without a network call.
     */
    protected boolean registerToGCM() {
        if (OKPPSRegistrationHelper.isEmptyRegistrationId(getContext())) {
            try {
                InstanceID instanceID = InstanceID.getInstance(mContext);
                String token = instanceID.getToken(mPpsSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                if (ConfigApp.DEBUG) {
                    Log.d(TAG, "Device registered, registration ID=" + token);
                }
                OKPPSRegistrationHelper.storeRegistrationId(mContext, token);
                return true;
            } catch (IOException ex) {
                if (ConfigApp.ERROR) {
                    ex.printStackTrace();
                }
                // IO failure leaves the stored id empty, so a later call retries.
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Validates the required ids, mode and listener, then picks the implementation from Play
     * Services availability and the mode.
     */
    public static class Builder {
        private String mServerUrl = ConfigApp.SERVER_PROD_URL;
        private boolean mIsGeolocalized = false;
        private LOGLEVEL mLogLevel = LOGLEVEL.NONE;
        private Context mContext;
        private String mPpsAppIdProd;
        private String mPpsAppIdDev;
        private String mPpsSenderId;
        private boolean mIsDebug;
        private OKPPSListener mListener;
        private MODE mMode;

        public enum MODE {
            SYNC,
            ASYNC
        }

        /**
         * The log level (default : LOGLEVEL.NONE)
         */
        public enum LOGLEVEL {
            /**
             * Log all level
             */
            ALL,
            /**
             * Log only error
             */
            ERROR,
            /**
             * Log debug and previous
             */
            DEBUG,


            /**
             * Log Verbose and previous
             */
            VERBOSE,

            /**
             * Log information and previous
             */
            INFORMATION,

            /**
             * Log nothing
             */
            NONE
        }

        /**
         * Create a new instance of the push library builder.
         *
         * @param context      Any Android context
         * @param debug        whether the server should take debug or production ID
         * @param ppsAppIdProd The prod app ID given by Platinium
         * @param ppsAppIdDev  The dev app ID given by Platinium
         * @param ppsSenderId  The GCM sender ID
         */
        public Builder(Context context, boolean debug, String ppsAppIdProd, String ppsAppIdDev,
                String ppsSenderId, MODE mode, OKPPSListener listener) {
            if (TextUtils.isEmpty(ppsAppIdProd)) {
                throw new IllegalArgumentException("ppsAppIdProd should not be null nor empty");
            }
            if (TextUtils.isEmpty(ppsAppIdDev)) {
                throw new IllegalArgumentException("ppsAppIdDev should not be null nor empty");
            }
            if (mode == null) {
                throw new IllegalArgumentException("mode should not be null");
            }
            if (listener == null) {
                throw new IllegalArgumentException("listener should not be null");
            }
            mIsDebug = debug;
            mContext = context;
            mPpsAppIdProd = ppsAppIdProd;
            mPpsAppIdDev = ppsAppIdDev;
            mPpsSenderId = ppsSenderId;
            mMode = mode;
            mListener = listener;
        }

        /**
         * Set the Platinium server URL (default: the production server)
         *
         * @param serverUrl the Platinium server URL
         * @return The instance of the Builder
         */
        public Builder setServerUrl(String serverUrl) {
            if (TextUtils.isEmpty(serverUrl)) {
                throw new IllegalArgumentException("serverUrl should not be null nor empty");
            }
            mServerUrl = serverUrl;
            return this;
        }

        /**
         * Enable internal debug logs (default: NONE)
         *
         * @param logLevel The log level
         * @return The instance of the Builder
         */
        public Builder setLogLevel(LOGLEVEL logLevel) {
            if (logLevel == null) {
                throw new IllegalArgumentException("debugMode should not be null");
            }
            mLogLevel = logLevel;
            return this;
        }

        /**
         * Enable debug mode :
         * <ul>
         * <li>activate Platinium debug version (AKA dev ID)</li>
         * </ul>
         *
         * @param debug Use dev ppsAppId
         * @return The instance of the Builder
         */
        public Builder setDebug(boolean debug) {
            mIsDebug = debug;
            return this;
        }

        /**
         * Enable Geolocalized push (default: false)
         *
         * @param isGeolocalized whether use Geolocalized push
         * @return The instance of the Builder
         */
        public Builder setGeolocalized(boolean isGeolocalized) {
            mIsGeolocalized = isGeolocalized;
            return this;
        }

        /**
         * Build a new instance of the push library interface
         *
         * @return the instance
         */
        public OKPPSLib build() {
            // The debug flag chooses which app id is used for the whole instance.
            final String ppsAppId = mIsDebug ? mPpsAppIdDev : mPpsAppIdProd;

            final OKPPSLib lib;
            if (PPSUtils.checkPlayServices(mContext)) {
                switch (mMode) {
                    case SYNC:
                        lib = new OKPPSLibDefaultSync(mContext, mServerUrl, ppsAppId, mPpsSenderId, mLogLevel, mListener, mIsGeolocalized);
                        break;

                    case ASYNC:
                        lib = new OKPPSLibDefaultAsync(mContext, mServerUrl, ppsAppId,
                                mPpsSenderId, mLogLevel, mListener, mIsGeolocalized);
                        break;

                    default:
                        throw new IllegalStateException("unknown mode " + mMode);
                }

                // The listener is told before build returns if the GCM token or the client id is
                // missing. It is never told on the no-Play-Services path.
                if (OKPPSRegistrationHelper.isEmptyRegistrationId(mContext) || TextUtils.isEmpty(
                        OKPPSRegistrar.getClientId(mContext))) {
                    mListener.onNotRegisteredToPlatinium(lib);
                }
            } else {
                lib = new OKPPSLibNoPlayServices(mContext, mServerUrl, ppsAppId, mPpsSenderId, mLogLevel, mListener, mIsGeolocalized);
            }

            return lib;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Starts updates only after the client connects, since requests need a connected client.
        startLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Can't connect to GoogleAPIClient for Location updates : " + connectionResult);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (ConfigApp.DEBUG) {
            Log.i(TAG, "Did update location : " + location);
        }
    }

    /**
     * Safe to call when geolocation was never enabled; the null check covers it.
     */
    public void stopLocationUpdate() {
        if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            // The updates startLocationUpdate asked for go to its pending intent, not to this listener.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                    PendingIntent.getService(mContext, 12, new Intent(mContext, PPSLocationService.class), 0));
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Requests balanced-power updates at most every 30 minutes and only after 500 m of movement.
     * They stop after 7 days: 604,800,000 ms, which fits in an int.
     */
    public void startLocationUpdate() {
        int interval = 30 * 60 * 1000;       // 30min
        int fastestInterval = 30 * 60 * 1000; // 30min
        int smallestDisplacement = 500;     // 500m
        int expirationDuration = 7 * 24 * 60 * 60 * 1000;     // 7days
        LocationRequest request = new LocationRequest();
        request.setInterval(interval);
        request.setFastestInterval(fastestInterval);
        request.setSmallestDisplacement(smallestDisplacement);
        request.setExpirationDuration(expirationDuration);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest = request;

        // MANAGE SHARE PARAM FOR BACKGROUND SERVICE
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("fr.velnerel.pps.config", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
        sharedEditor.putString(EXTRA_PPS_APP_ID, getPpsAppId());
        sharedEditor.putString(EXTRA_SERVER_URL, getServerUrl());
        sharedEditor.apply();

        // REQUESTING LOCATION UPDATE WITH EXPIRATION
        Intent intent = new Intent(mContext, PPSLocationService.class);
        // Request code 12 with FLAG_CANCEL_CURRENT replaces any previous pending intent, so
        // repeated calls keep a single registration.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 12, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        boolean coarsePermission = ContextCompat.checkSelfPermission(mContext.getApplicationContext(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean finePermission = ContextCompat.checkSelfPermission(mContext.getApplicationContext(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Both permissions must be granted, otherwise no request is made and this fails silently.
        if (coarsePermission && finePermission) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, pendingIntent);
        }

        if (ConfigApp.DEBUG) {
            Log.d(TAG, "Location update requested with priority " + mLocationRequest.getPriority());
        }
    }
}
