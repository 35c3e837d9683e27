package fr.velnerel.pps.lib;

/**
 * Provide interface to interact with the status of the PPS service
 */
public interface OKPPSListener {

    /**
     * Called whenever a call to PPS server fail, PLEASE Overidde this method in your own
     * OKPPSListener implementation given to pps library
     *
     * @param registrationResult containing data about the pps failing (if necessary)
     */
    public void onFailure(OKPPSRegistrationResult registrationResult);

    /**
     * Called whenever a call to PPS server succeed, PLEASE Overidde this method in your own
     * OKPPSListener implementation given to pps library
     *
     * @param registrationResult containing data about the pps success (if necessary)
     */
    public void onSuccess(OKPPSRegistrationResult registrationResult);

    /**
     * Called with the message to notify (if necessary), PLEASE Overidde
     * this method in your own OKPPSListener implementation given to pps library
     *
     * @param registrationResult containing data about the pps (if necessary)
     */
    public void onMessage(OKPPSRegistrationResult registrationResult);

    /**
     * Called when the device is not registered to Platinium
     */
    public void onNotRegisteredToPlatinium(OKPPSLib library);
}
