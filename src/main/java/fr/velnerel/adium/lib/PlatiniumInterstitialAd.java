package fr.velnerel.adium.lib;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is the only one to use in you app
 * The caller activity should implement the interface PlatiniumInterstitialAdListener
 */
public class PlatiniumInterstitialAd {

    private static final String TAG = PlatiniumInterstitialAd.class.getSimpleName();
    private static final String PLATINIUM_AD_FRAGMENT_TAG = "platinium_ad_dialog_fragment";
    /**
     * Read each time a request URL is built, here and by the dialog fragment's open request.
     */
    public static String mServerUrl = "http://ads.example";
    /**
     * Gates debug logging here and in the dialog fragment.
     */
    public static boolean mDebug = false;
    private FragmentActivity mActivity = null;
    private PlatiniumInterstitialAdListener mListener = null;
    private String mAppId;

    /**
     * Constructor
     *
     * @param activity The caller Activity. Should implement {@link PlatiniumInterstitialAdListener}.
     */
    public PlatiniumInterstitialAd(FragmentActivity activity) {

        // Checked up front so that the listener cast below cannot fail.
        if (!(activity instanceof PlatiniumInterstitialAdListener)) {
            throw new ClassCastException("Activity " + activity.getClass().getSimpleName() + " does not implement PlatiniumInterstitialAdListener");
        }

        mListener = (PlatiniumInterstitialAdListener) activity;
        this.mActivity = activity;
    }

    /**
     * Constructor
     *
     * @param activity The caller Activity.
     * @param listener The listener that will be notified when something of importance happens
     */
    public PlatiniumInterstitialAd(FragmentActivity activity, PlatiniumInterstitialAdListener listener) {
        if (listener != null && activity != null) {
            this.mListener = listener;
            this.mActivity = activity;
        } else {
            throw new IllegalArgumentException("PlatiniumInterstitialAd should not have null argument");
        }
    }

    /**
     * Starts the adds
     *
     * @param appId          The developer Platinium application Id
     * @param requestTimeout The time allowed to download one ad. After that, the process will stops
     * @param type           The type of the ad, see {@link AdiumAdType}
     */
    public void startAd(String appId, int requestTimeout, AdiumAdType type) {
        // Kept in a field because the background request builds its URL from it.
        mAppId = appId;

        // A fragment under this tag survives activity recreation because it retains its instance.
        // Reusing it and giving it the current listener avoids requesting and showing a second ad.
        Fragment old = mActivity.getSupportFragmentManager().findFragmentByTag(PLATINIUM_AD_FRAGMENT_TAG);
        if (mDebug)
            Log.d(TAG, "Start ad, instance = " + this + " and fragment retrieved = " + old);

        if (old == null) {
            checkNetworkAndStartAd(appId, requestTimeout, mActivity.getApplicationContext(), type);
        } else {
            ((PlatiniumInterstitialAdDialogFragment) old).setListener(mListener);
        }
    }

    /**
     * Starts the adds
     *
     * @param appId          The developer app id
     * @param requestTimeout The time allowed to download one ad. After that, the process will stops
     */
    public void startAd(String appId, int requestTimeout) {
        // Defaults to a random ad.
        this.startAd(appId, requestTimeout, AdiumAdType.AdiumAdTypeRandomAd);
    }

    public void onDestroy() {
        // Without an activity, showAd adds no fragment when a pending request finishes.
        mActivity = null;
    }

    /**
     * Check the network available before requesting an ad
     */
    private void checkNetworkAndStartAd(String appId, int requestTimeout, Context context, AdiumAdType type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // With no connection, reports NETWORK_ERROR with a NetworkErrorException instead of
        // requesting.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            if (mListener != null) {
                Throwable t = new NetworkErrorException();
                PlatiniumAdStatus status = new PlatiniumAdStatus(PlatiniumStatus.NETWORK_ERROR, t);
                mListener.adDidTerminate(status);
                return;
            }
        }
        requestPlatiniumAd(requestTimeout, context, type);
    }

    /**
     * Send an asynchronous request to Platinium server
     */
    private void requestPlatiniumAd(final int timeout, Context context, final AdiumAdType adtype) {
        // Read on the calling thread and captured as finals for the background task.
        final int deviceCategory = PlatiniumAdUtils.getDeviceCategory(context);
        final Point size = PlatiniumAdUtils.getDeviceSize(context);

        final String localeString = context.getResources().getConfiguration().locale.toString();
        new AsyncTask<Void, Void, Void>() {

            private URL url;
            private HttpURLConnection urlConnection;
            private IOException mException = null;
            private PlatiniumStatus mStatus = PlatiniumStatus.OK;

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    switch (adtype) {
                        case AdiumAdTypeOldestAd:
                            url = new URL(mServerUrl + "/ad/api/active/first/" + localeString + "/" + PlatiniumAdUtils.ANDROID_DEVICE + "/" + deviceCategory + "/" + size.x + "/" + size.y + "/" + mAppId + ".json");
                            break;
                        default:
                            url = new URL(mServerUrl + "/ad/api/active/rand/" + localeString + "/" + PlatiniumAdUtils.ANDROID_DEVICE + "/" + deviceCategory + "/" + size.x + "/" + size.y + "/" + mAppId + ".json");
                    }

                    if (mDebug)
                        Log.d(TAG, "Request ad url : " + url.toString());

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // No request body: with output on, the platform's connection would send a POST.
                    urlConnection.setDoOutput(false);
                    // The timeout is in seconds: 10 becomes 10000 ms. It bounds waits for reads,
                    // not the connect.
                    urlConnection.setReadTimeout(timeout * 1000);
                    urlConnection.connect();

                    InputStream responseBody = urlConnection.getInputStream();

                    PlatiniumAd ad = readPlatiniumAdResponse(responseBody);

                    if (mDebug)
                        Log.d(TAG, "Ad parsed : " + ad);

                    // Only a valid ad leads to an image download, which then reports success or
                    // failure itself, so mStatus stays OK. A null ad means unreadable JSON and
                    // gives JSON_ERROR; missing fields give INVALID_AD_ERROR.
                    if (isValidAd(ad)) {
                        if (mDebug)
                            Log.d(TAG, "Request ad image : " + ad.getCroppedUrl());
                        requestImage(ad, timeout);
                    } else
                        mStatus = ad == null ? PlatiniumStatus.JSON_ERROR : PlatiniumStatus.INVALID_AD_ERROR;

                } catch (IOException e) {
                    // Any I/O failure while building the URL, connecting or reading maps to
                    // NETWORK_ERROR, with the exception attached.
                    mException = e;
                    mStatus = PlatiniumStatus.NETWORK_ERROR;
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread. Only failures are reported here; success is reported by
                // the image task.
                if (mStatus != PlatiniumStatus.OK) {
                    PlatiniumAdStatus status = new PlatiniumAdStatus(mStatus);
                    status.setThrowable(mException);
                    mListener.adDidTerminate(status);
                }
            }
        }.execute();
    }

    /**
     * Read ans response from the platinium server and parse it
     *
     * @return representation of the data, or null when the response is not readable JSON
     */
    private PlatiniumAd readPlatiniumAdResponse(InputStream response) {
        // Fields the response lacks stay null or 0, and isValidAd catches them.
        PlatiniumAd ad = new PlatiniumAd();
        JsonReader reader = null;

        // Read and parse ad from platinium server
        try {
            // Expects a single JSON object decoded as UTF-8. Unknown keys are skipped.
            reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    ad.setId(reader.nextString());
                } else if (name.equals("callback_url")) {
                    ad.setCallbackUrl(reader.nextString());
                } else if (name.equals("display_duration")) {
                    ad.setDisplayDuration(reader.nextInt());
                } else if (name.equals("cropped_url")) {
                    ad.setCroppedUrl(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        } catch (IOException e) {
            // Reported once, as JSON_ERROR, by the request's onPostExecute on the main thread.
            return null;
        }
        return ad;
    }

    /**
     * Check if an ad is valid
     *
     * @return true if the ad is valid
     */
    private boolean isValidAd(PlatiniumAd ad) {
        // Requires id, cropped_url and a non-zero display_duration. callback_url is optional and
        // only enables click-through.
        return (ad != null && ad.getId() != null && ad.getDisplayDuration() != 0 && ad.getCroppedUrl() != null);
    }

    /**
     * Send an asynchronous request to download the ad image
     */
    private void requestImage(final PlatiniumAd ad, final int timeout) {
        new AsyncTask<Void, Void, Bitmap>() {
            private HttpURLConnection urlConnection;
            private URL url;
            private PlatiniumStatus mStatus = PlatiniumStatus.OK;
            private Throwable mException = null;

            @Override
            protected Bitmap doInBackground(Void... params) {

                try {
                    url = new URL(ad.getCroppedUrl());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setReadTimeout(timeout * 1000);
                    urlConnection.connect();
                    return BitmapFactory.decodeStream(urlConnection.getInputStream());
                } catch (OutOfMemoryError oomError) {
                    // Catch all OOM or other exceptions
                    mStatus = PlatiniumStatus.IMAGE_ERROR;
                    // OutOfMemoryError is an Error, so the catch of Exception below would miss it.
                    // Decoding a large image can exhaust the heap.
                    mException = oomError;
                } catch (Exception e) {
                    mStatus = PlatiniumStatus.IMAGE_ERROR;
                    mException = e;
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result == null) {
                    // Bitmap has to exists
                    PlatiniumAdStatus status = new PlatiniumAdStatus(mStatus);
                    status.setThrowable(mException);
                    mListener.adDidTerminate(status);
                } else {
                    bitmapDownloaded(ad, result);
                }
            }
        }.execute();
    }

    /**
     * Bitmap downloaded and ready to be displayed
     */
    private void bitmapDownloaded(PlatiniumAd ad, Bitmap bm) {
        // Listener, bitmap and ad are set before the fragment is added, so onCreateDialog finds
        // them.
        PlatiniumInterstitialAdDialogFragment frg = new PlatiniumInterstitialAdDialogFragment();
        frg.setListener(mListener);
        frg.setBitmap(bm);
        frg.setPlatiniumAd(ad);
        showAd(frg);
        mListener.adDidShow();
        if (mDebug)
            Log.d(TAG, "Ad image downloaded");
        // The countdown starts only now, after the ad is shown, and runs for display_duration
        // seconds.
        frg.dismissDelayed(ad.getDisplayDuration());
    }

    /**
     * Display the ad to the user
     */
    private void showAd(PlatiniumInterstitialAdDialogFragment frg) {
        // isDestroyed only exists from API 17; the version test short-circuits before calling it.
        // A finishing or destroyed activity gets no fragment.
        if (mActivity != null && !mActivity.isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed())) {
            // The download ends asynchronously, possibly after the activity has saved its state,
            // where a plain commit would throw IllegalStateException.
            mActivity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(frg, PLATINIUM_AD_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    private void dismissAd(PlatiniumInterstitialAdDialogFragment frg) {
        frg.dismissAllowingStateLoss();
    }

    /**
     * Match the ad type
     */
    public enum AdiumAdType {
        AdiumAdTypeOldestAd,
        AdiumAdTypeRandomAd;
    }
}
