package fr.velnerel.adium.lib;

/**
 * Interface between the library and the user
 */
public interface PlatiniumInterstitialAdListener {

    /**
     * Notify the user when something did appear
     */
    void adDidShow();

    /**
     * Notify the user when something did terminate
     */
    void adDidTerminate(PlatiniumAdStatus status);

    /**
     * Notify the user when something did click on the ad
     */
    void adClicked();
}
