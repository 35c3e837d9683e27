package fr.velnerel.pps.lib;

import java.util.Set;

/**
 * The outcome of a call to the push server, handed to the {@link OKPPSListener}.
 */
public class OKPPSRegistrationResult {

    public enum RegistrationResultType {
        NONE,
        REGISTERED,
        REGISTERED_TO_GROUP,
        UNREGISTERED,
        UNREGISTERED_TO_GROUP,
        UNREGISTERED_TO_GROUP_NOT_IN
    }

    private final RegistrationResultType mType;
    private final Set<String> mGroups;
    private final String mMessage;

    /**
     * Without a message, getMessage returns null.
     */
    public OKPPSRegistrationResult(RegistrationResultType type, Set<String> groups) {
        this(type, groups, null);
    }

    /**
     * The references are stored as given. The set is not copied, so later changes to it show
     * through getGroups.
     */
    public OKPPSRegistrationResult(RegistrationResultType type, Set<String> groups, String message) {
        mType = type;
        mGroups = groups;
        mMessage = message;
    }

    public RegistrationResultType getType() {
        return mType;
    }

    /**
     * The groups of the call, null for the whole device.
     */
    public Set<String> getGroups() {
        return mGroups;
    }

    public String getMessage() {
        return mMessage;
    }
}
