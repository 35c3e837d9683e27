/* Stand-in for AppUpdater's com.github.javiersantos.appupdater.AppUpdater (not served): there is no store to ask here, so it never finds an update. */
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.DialogInterface;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppUpdater {
    public AppUpdater(Context context) {
    }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public AppUpdater setDisplay(Display display) {
        return this;
    }

    public AppUpdater setButtonDoNotShowAgain(String text) {
        return this;
    }

    public AppUpdater setButtonDismissClickListener(DialogInterface.OnClickListener listener) {
        return this;
    }

    public AppUpdater setButtonUpdateClickListener(DialogInterface.OnClickListener listener) {
        return this;
    }

    public AppUpdater setCancelable(boolean cancelable) {
        return this;
    }

    public AppUpdater setTitleOnUpdateAvailable(int title) {
        return this;
    }

    /**
     * Does nothing, unlike the library's start(), which checks the store and shows a dialog for an
     * update.
     */
    public void start() {
    }

    public void stop() {
    }
}
