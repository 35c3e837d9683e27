/*
 * Declares five boolean registration and group operations, plus isAsync to tell whether those
 * calls run in the background.
 */
package fr.velnerel.pps.lib;

import java.util.Set;

/**
 * Operations shared by the PPS library implementations
 */
interface OKPPSLibInterface {
    boolean register();
    boolean registerGroup(Set<String> newGroups);
    boolean unregisterAllGroups();
    boolean unregisterAllGroupsNotIn(Set<String> groupsToKeep);
    boolean unregister(Set<String> groupsToUnregister);
    boolean isAsync();
}
