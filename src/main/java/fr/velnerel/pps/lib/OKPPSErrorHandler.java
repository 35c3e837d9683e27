/*
 * Collects the registration results reported to it as a listener into three lists, failures,
 * successes and messages, so callers can check them later and forward the messages. Each callback
 * appends, so repeated results are all kept in arrival order; diffuseMessages replays the stored
 * messages to another listener without removing them, and clear empties all three lists.
 */
package fr.velnerel.pps.lib;

import java.util.ArrayList;
import java.util.List;

public class OKPPSErrorHandler implements OKPPSListener {
    List<OKPPSRegistrationResult> errors = new ArrayList<>();
    List<OKPPSRegistrationResult> success = new ArrayList<>();
    List<OKPPSRegistrationResult> messages = new ArrayList<>();

    @Override
    public void onFailure(OKPPSRegistrationResult result) {
        errors.add(result);
    }

    @Override
    public void onSuccess(OKPPSRegistrationResult result) {
        success.add(result);
    }

    @Override
    public void onMessage(OKPPSRegistrationResult result) {
        messages.add(result);
    }

    public void diffuseMessages(OKPPSListener listener) {
        for (OKPPSRegistrationResult m : messages) {
            listener.onMessage(m);
        }
    }

    public void clearErrors() {
        errors.clear();
    }

    public void clearMessages() {
        messages.clear();
    }

    public void clearSuccess() {
        success.clear();
    }

    public void clear() {
        clearErrors();
        clearMessages();
        clearSuccess();
    }

    @Override
    public void onNotRegisteredToPlatinium(OKPPSLib lib) {
        /* NOTHING HERE */
    }

    public boolean hasSuccess() {
        return !success.isEmpty();
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean hasMessages() {
        return !messages.isEmpty();
    }
}
