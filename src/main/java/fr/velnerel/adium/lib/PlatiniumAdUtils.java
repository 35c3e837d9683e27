/*
 * Static helpers that describe the device to the ad server: a phone-or-tablet category code read
 * from a boolean resource, and the pixel size of the default display, both of which go into
 * request URL paths together with the platform constant.
 */
package fr.velnerel.adium.lib;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import lib.pps.openium.fr.platiniumpushlib.R;

/**
 * Useful static method for platinium
 */
class PlatiniumAdUtils {

    final static String PLATINIUM_SERVER_URL = "http://ads.example";
    final static int ANDROID_DEVICE = 2;
    private final static int DEVICE_CATEGORY_PHONE = 1;
    private final static int DEVICE_CATEGORY_TABLET = 2;

    /**
     * Return the device category, for example, phone or tablet
     */
    static int getDeviceCategory(Context context) {
        // A true resource value yields 2 (tablet); anything else yields 1 (phone).
        return (context.getResources().getBoolean(R.bool.isTablet)) ? DEVICE_CATEGORY_TABLET : DEVICE_CATEGORY_PHONE;

    }

    /**
     * Return Point object representing the the device screen size
     */
    static Point getDeviceSize(Context context) {
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = window.getDefaultDisplay();
        Point size;

        // Display.getSize only exists from API 13, so older devices read width and height through
        // the separate deprecated getters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            int width = disp.getWidth();
            int height = disp.getHeight();
            size = new Point(width, height);
        } else {
            size = new Point();
            disp.getSize(size);
        }

        return size;
    }

}
