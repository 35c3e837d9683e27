/*
 * Mutable holder for one ad's id, image URL, callback URL and display duration in seconds, filled
 * field by field through setters from the server's JSON and read back through getters; toString
 * dumps all four for debug logging.
 */
package fr.velnerel.adium.lib;

/**
 * Contain all information for an ad
 */
class PlatiniumAd {

    private String mId;
    private String mCroppedUrl;
    private String mCallbackUrl;
    /**
     * Seconds the ad stays on screen; zero, the default when the response lacks the field, makes
     * the ad invalid.
     */
    private int mDisplayDuration;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getCroppedUrl() {
        return mCroppedUrl;
    }

    public void setCroppedUrl(String croppedUrl) {
        this.mCroppedUrl = croppedUrl;
    }

    public String getCallbackUrl() {
        return mCallbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.mCallbackUrl = callbackUrl;
    }

    public int getDisplayDuration() {
        return mDisplayDuration;
    }

    public void setDisplayDuration(int displayDuration) {
        this.mDisplayDuration = displayDuration;
    }

    @Override
    public String toString() {
        // Uses the platform line separator, so the output spans five lines: the default object
        // string, then one tab-indented line per field.
        return super.toString() + System.getProperty("line.separator") +
                "\tid = " + mId + System.getProperty("line.separator") +
                "\tcropped url = " + mCroppedUrl + System.getProperty("line.separator") +
                "\tdisplay duration = " + mDisplayDuration + System.getProperty("line.separator") +
                "\tcallback = " + mCallbackUrl + System.getProperty("line.separator");
    }

}
