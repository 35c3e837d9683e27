/*
 * Full-screen, untitled dialog that shows a downloaded ad bitmap with a close button, and ends
 * after a set number of seconds or when the user closes it. The creator passes in the listener,
 * bitmap and ad through the setters, adds the fragment, and then calls dismissDelayed.
 * onCreateDialog builds the views from whatever has been set by then, and setBitmap also updates a
 * view that already exists. When a callback URL exists, clicking the image reports the open to the
 * server in the background, notifies the listener and opens the URL. The close button clears
 * mListener, so the later timer does not report termination again.
 */
package fr.velnerel.adium.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.pps.openium.fr.platiniumpushlib.R;

/**
 * This is the fragment that holds the adds until it's displayed time is over
 */
public class PlatiniumInterstitialAdDialogFragment extends DialogFragment {

    private static final String TAG = PlatiniumInterstitialAdDialogFragment.class.getSimpleName();

    private ImageView mImageView = null;

    private ImageButton mImageButtonClose = null;

    private Bitmap mBitmap = null;

    /**
     * Set to null once the close button is used; every callback site checks it first, so that null
     * also marks the ad as already terminated.
     */
    private PlatiniumInterstitialAdListener mListener;

    /**
     * Must be set before the dialog is built for the image to become clickable, because
     * onCreateDialog reads it only at that point.
     */
    private PlatiniumAd mPlatiniumAd = null;

    @Override
    public void onDestroyView() {
        // On recreation, a retained DialogFragment's dialog is dismissed as its view is torn down,
        // which would also dismiss the fragment through its dismiss listener; removing the
        // listener keeps the fragment alive.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keep this fragment instance across activity recreation
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.platinium_ad_dialog);

        View dialogLayout = dialog.findViewById(R.id.platinium_ad_dialog_framelayout);

        // Get Screen size
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // Set the size of the framelayout to the size of the device's screen
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        dialogLayout.setLayoutParams(params);

        // Transparent window background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Allow putting anything inside the needed layout and not get dismissed
        dialog.setCanceledOnTouchOutside(false);

        // Retrieve ImageView
        mImageView = (ImageView) dialogLayout.findViewById(R.id.platinium_ad_dialog_ImageView);

        // Retrieve the close button
        mImageButtonClose = (ImageButton) dialogLayout.findViewById(R.id.platinium_ad_dialog_ImageButton_close);

        // The bitmap may arrive before the view exists; this applies it, while setBitmap covers
        // the opposite order.
        if (mBitmap != null)
            mImageView.setImageBitmap(mBitmap);

        mImageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Allowing state loss lets the close work even after the activity has saved
                    // its state.
                    dismissAllowingStateLoss();
                    mListener.adDidTerminate(new PlatiniumAdStatus(PlatiniumStatus.OK));
                    // Terminated: the delayed dismissal must not terminate it again.
                    mListener = null;
                }
            }
        });

        // Set on image clicked listener only if we have a callback url to redirect the user if he clicks the ad
        if (mPlatiniumAd != null && mPlatiniumAd.getCallbackUrl() != null) {
            // This is the only path to markAdAsOpened; that report runs in the background and the
            // URL is opened without waiting for it.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tell the platinium server that we clicked on its ad
                    markAdAsOpened(mPlatiniumAd, getActivity().getApplicationContext());

                    // Tell the user that we clicked on the ad
                    if (mListener != null)
                        mListener.adClicked();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPlatiniumAd.getCallbackUrl()));

                    // The fragment may be detached at click time, and resolveActivity avoids the
                    // ActivityNotFoundException that startActivity throws when no app handles the
                    // URL.
                    if (getActivity() != null) {
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * PlatiniumInterstitialAd also calls this on a fragment it finds by tag, so a recreated
     * activity receives the remaining callbacks.
     */
    public void setListener(PlatiniumInterstitialAdListener mListener) {
        this.mListener = mListener;
    }

    void setPlatiniumAd(PlatiniumAd ad) {
        this.mPlatiniumAd = ad;
    }

    void setBitmap(Bitmap bm) {
        mBitmap = bm;
        // Updates the view only if the dialog is already built; otherwise onCreateDialog applies
        // mBitmap later.
        if (mImageView != null) {
            mImageView.setImageBitmap(mBitmap);
        }
    }


    /**
     * Tell the platinium server that the user open the ad
     */
    private void markAdAsOpened(final PlatiniumAd ad, Context context) {
        // Device values are computed on the calling thread from the context and captured as finals
        // for the background task.
        final int deviceCategory = PlatiniumAdUtils.getDeviceCategory(context);
        final Point size = PlatiniumAdUtils.getDeviceSize(context);

        new AsyncTask<Void, Void, Void>() {
            private URL url;
            private HttpURLConnection urlConnection;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // For example, category 2, screen 1080x1920 and id abc give mServerUrl +
                    // /ad/api/open/2/2/1080/1920/abc.json; unlike the ad request URL, this path
                    // has no locale or app id.
                    url = new URL(PlatiniumInterstitialAd.mServerUrl + "/ad/api/open/" + PlatiniumAdUtils.ANDROID_DEVICE + "/" + deviceCategory + "/" + size.x + "/" + size.y + "/" + ad.getId() + ".json");
                    if (PlatiniumInterstitialAd.mDebug)
                        Log.d(TAG, "Request mark ad as opened : " + url.toString());

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    // The body is opened but never read; opening it makes the request complete and
                    // turns HTTP error responses into an IOException.
                    urlConnection.getInputStream();
                    if (PlatiniumInterstitialAd.mDebug)
                        Log.d(TAG, "Ad marked as opened");
                } catch (IOException e) {
                    // Failures are only logged, and only in debug mode; the click handling carries
                    // on regardless.
                    if (PlatiniumInterstitialAd.mDebug)
                        Log.d(TAG, "Mark ad as opened ERROR : " + e);
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Dismiss the dialog after a time set in seconds
     */
    void dismissDelayed(int duration) {
        // new Handler() binds to the calling thread's looper, so this must run on a looper thread,
        // such as the main thread that bitmapDownloaded runs on; a duration of 5 posts the
        // runnable 5000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (PlatiniumInterstitialAd.mDebug) {
                    Log.d(TAG, "Ad display time over, should terminate ");
                    Log.d(TAG, "Listener = " + mListener);
                }
                // A null fragment manager means the fragment is no longer added, for example
                // because it was already removed, so dismissal is skipped.
                if (getFragmentManager() != null) {
                    dismissAllowingStateLoss();
                }
                // Null after the close button was used, so an ad the user closed is not reported
                // as terminated a second time.
                if (mListener != null)
                    mListener.adDidTerminate(new PlatiniumAdStatus(PlatiniumStatus.OK));
            }
        }, duration * 1000 /* convert in milliseconds */);
    }

}
