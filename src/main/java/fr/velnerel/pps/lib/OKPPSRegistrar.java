package fr.velnerel.pps.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * @hide
 */
public final class OKPPSRegistrar {

    private final static String TAG = OKPPSRegistrar.class.getSimpleName();

    /**
     * Shared preferences file holding every value kept by this class.
     */
    public static final String PREFERENCES = "fr.velnerel.pps.config";

    private static final String PROPERTY_CLIENT_ID = "id";
    private static final String PROPERTY_PRIVATE_KEY = "privatekey";
    private static final String PROPERTY_REGISTERED_ON_SERVER = "property_registered_on_server";
    private static final String GROUPS_SET = "groupsset";
    private static final String PUSHS_SET = "pushsset";

    /**
     * Store the client id
     *
     * @param context   the context
     * @param clientId  the unique id
     */
    static void setClientId(Context context, String clientId) {
        final SharedPreferences preferences = getPPSPreferences(context);
        if(ConfigApp.VERBOSE)Log.v(TAG, "setClientId " + clientId);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PROPERTY_CLIENT_ID, clientId);
        editor.commit();
    }

    /**
     * Retrieve the client id
     *
     * @param context   the context
     * @return          the unique id saved
     */
    static String getClientId(Context context) {
        final SharedPreferences preferences = getPPSPreferences(context);
        String clientId = preferences.getString(PROPERTY_CLIENT_ID, null);
        if(ConfigApp.VERBOSE)Log.v(TAG, "getClientId " + clientId);
        return clientId;
    }

    /**
     * Store the private key
     *
     * @param context       the context
     * @param privateKey    the private key
     */
    static void setPrivateKey(Context context, BigInteger privateKey) {
        // Stored as the decimal text of the number.
        setPrivateKey(context, privateKey.toString());
    }

    /**
     * Store the private key
     *
     * @param context       the context
     * @param privateKey    the private key
     */
    static void setPrivateKey(Context context, String privateKey) {
        final SharedPreferences preferences = getPPSPreferences(context);
        if(ConfigApp.VERBOSE)Log.v(TAG, "setPrivateKey");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PROPERTY_PRIVATE_KEY, privateKey);
        editor.commit();
    }

    /**
     * Retrieve the private key
     *
     * @param context   the context
     * @return          the private key saved
     */
    static String getPrivateKey(Context context) {
        final SharedPreferences preferences = getPPSPreferences(context);
        String privateKey = preferences.getString(PROPERTY_PRIVATE_KEY, null);
        if(ConfigApp.VERBOSE)Log.v(TAG, "getPrivateKey");
        return privateKey;
    }

    /**
     * Store whether the device is registered on the push server.
     */
    static void setRegisteredOnServer(Context context, boolean flag) {
        final SharedPreferences preferences = getPPSPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PROPERTY_REGISTERED_ON_SERVER, flag);
        editor.commit();
    }

    /**
     * Checks if the device is registered on the push server.
     *
     * @return true if registered on the server.
     * @see #setRegisteredOnServer(Context, boolean)
     */
    public static boolean isRegisteredOnServer(Context context) {
        final SharedPreferences preferences = getPPSPreferences(context);
        boolean isRegistered = preferences.getBoolean(PROPERTY_REGISTERED_ON_SERVER, false);
        return isRegistered;
    }

    /**
     * Clear all groups registered and saved
     *
     * @param context the context
     */
    static void clearGroupsRegistered(Context context) {
        if(ConfigApp.VERBOSE)Log.v(TAG, "clearGroupsRegistered ");
        // Saving null writes size 0; old indexed entries stay in the file but are no longer read.
        saveGroupsSet(context, null);
    }

    /**
     * Add a group registered to the local list
     *
     * @param context       the context
     * @param groupName     the group name to add
     */
    static void addGroupRegistered(Context context, String groupName) {
        if(ConfigApp.VERBOSE)Log.v(TAG, "addGroupRegistered " + groupName);
        // loadGroupsSet never returns null, so no check is needed here.
        Set<String> groupsSet = loadGroupsSet(context);
        groupsSet.add(groupName);
        saveGroupsSet(context, groupsSet);
    }

    /**
     * Add all groups registered to the local list
     *
     * @param context   the context
     * @param groupsSet the set of group name to add
     */
    static void addGroupRegistered(Context context, Set<String> groupsSet) {
        // Null or empty input changes nothing, rather than clearing the groups.
        if(groupsSet!=null && groupsSet.size()>0) {
            if(ConfigApp.VERBOSE)Log.v(TAG, "addGroupRegistered " + groupsSet);
            Set<String> loadedGroupsSet = loadGroupsSet(context);
            // Always true, because loadGroupsSet returns a new set.
            if (loadedGroupsSet!=null) {
                loadedGroupsSet.addAll(groupsSet);
                groupsSet = loadedGroupsSet;
            }
            saveGroupsSet(context, groupsSet);
        }
    }

    /**
     * Remove a group registered to the local list
     *
     * @param groupName
     * @return              true if the removal has been succeed, false otherwise
     */
    static boolean removeGroupRegistered(Context context, String groupName) {
        final SharedPreferences preferences = getPPSPreferences(context);
        if(ConfigApp.VERBOSE)Log.v(TAG, "removeGroupRegistered " + groupName);
        Set<String> groupsSet = loadGroupsSet(context);
        boolean isRemoved = false;
        if(groupsSet!=null){
            isRemoved = groupsSet.remove(groupName);
            // This editor has no changes; saveGroupsSet commits the write itself.
            SharedPreferences.Editor editor = preferences.edit();
            saveGroupsSet(context, groupsSet);
            editor.commit();
        }
        return isRemoved;
    }

    /**
     * Remove a list of groups registered
     *
     * @param context
     * @param groupsSet     set of groups to remove locally
     * @return              true if the removal has been succeed, false otherwise
     */
    static boolean removeGroupRegistered(Context context, Set<String> groupsSet) {
        final SharedPreferences preferences = getPPSPreferences(context);
        if(ConfigApp.VERBOSE)Log.v(TAG, "removeGroupRegistered " + groupsSet);
        Set<String> groupsSetRegistered = loadGroupsSet(context);
        boolean isRemoved = false;
        if(groupsSetRegistered!=null){
            // True only if at least one given group was stored; a null set throws.
            isRemoved = groupsSetRegistered.removeAll(groupsSet);
            SharedPreferences.Editor editor = preferences.edit();
            saveGroupsSet(context, groupsSetRegistered);
            editor.commit();
        }
        return isRemoved;
    }

    /**
     * Return the set of groups which are registered
     *
     * @param context
     * @return the set of groups name
     */
    public static Set<String> getGroupRegistered(Context context) {
        if(ConfigApp.VERBOSE)Log.v(TAG, "getGroupRegistered");
        return loadGroupsSet(context);
    }

    private static SharedPreferences getPPSPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A set is stored as a "_size" count plus one string per index, because SharedPreferences are
     * used here without string sets. For example {a,b} is written as size 2, "_0", "_1".
     */
    private static boolean saveGroupsSet(Context context, Set<String>set) {
        final SharedPreferences preferences = getPPSPreferences(context);

        if(set==null || set.size()==0){
            set = new HashSet<String>();
        }
        // HashSet order is not kept, so indexes may change between saves.
        String[] array = set.toArray(new String[0]);

        if(ConfigApp.VERBOSE)Log.v(TAG, "saveGroupsSet array=" + Arrays.toString(array));

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(GROUPS_SET + "_size", array.length);
        for (int i = 0; i < array.length; i++) {
            editor.putString(GROUPS_SET + "_" + i, array[i]);
        }
        return editor.commit();
    }

    /**
     * Never null: with no stored size, or size 0, an empty set is returned. A missing index adds
     * null.
     */
    private static Set<String> loadGroupsSet(Context context) {
        Set<String> groupsSet = new HashSet<String>();
        final SharedPreferences preferences = getPPSPreferences(context);
        int size = preferences.getInt(GROUPS_SET + "_size", -1);
        if (size != -1) {
            for (int i = 0; i < size; i++) {
                groupsSet.add(preferences.getString(GROUPS_SET + "_" + i, null));
            }
        }
        return groupsSet;
    }

    private static boolean savePushsSet(Context context, Set<String>set) {
        final SharedPreferences preferences = getPPSPreferences(context);

        if(set==null || set.size()==0){
            set = new HashSet<String>();
        }
        String[] array = set.toArray(new String[0]);

        if(ConfigApp.VERBOSE)Log.v(TAG, "savePushsSet array=" + Arrays.toString(array));

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PUSHS_SET + "_size", array.length);
        for (int i = 0; i < array.length; i++) {
            editor.putString(PUSHS_SET + "_" + i, array[i]);
        }
        return editor.commit();
    }

    private static Set<String> loadPushsSet(Context context) {
        // LinkedHashSet keeps the stored order, so the first element is the oldest push.
        Set<String> pushsSet = new LinkedHashSet<String>();
        final SharedPreferences preferences = getPPSPreferences(context);
        int size = preferences.getInt(PUSHS_SET + "_size", -1);
        if (size != -1) {
            for (int i = 0; i < size; i++) {
                pushsSet.add(preferences.getString(PUSHS_SET + "_" + i, null));
            }
        }
        return pushsSet;
    }

    /**
     * Synchronized so concurrent pushes do not each load, trim and save over one another.
     */
    static synchronized void addPushReceived(Context context, String pushId) {
        if(ConfigApp.VERBOSE)Log.v(TAG, "addPushReceived " + pushId);
        Set<String>pushsSet = loadPushsSet(context);
        // keep only the most recent pushes, dropping the oldest first
        while (pushsSet.size() > 4 && pushsSet.iterator().hasNext()) {
            pushsSet.remove(pushsSet.iterator().next());
        }
        pushsSet.add(pushId);
        // Each save writes indexes 0..n-1 in insertion order, so the oldest-first order survives
        // reload.
        savePushsSet(context, pushsSet);
    }

    static Set<String> getPushsReceived(Context context) {
        if(ConfigApp.VERBOSE)Log.v(TAG, "getPushsReceived");
        return loadPushsSet(context);
    }
}
