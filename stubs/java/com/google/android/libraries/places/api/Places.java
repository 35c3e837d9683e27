/* Stand-in for Google Places' com.google.android.libraries.places.api.Places (not served): remembers that it was initialised. */
package com.google.android.libraries.places.api;

import android.content.Context;
import java.util.Locale;

public class Places {
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String apiKey, Locale locale) {
        initialized = true;
    }
}
