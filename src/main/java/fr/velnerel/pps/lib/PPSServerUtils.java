/*
 * Registers a device with a remote push server over HTTP POST, unregisters it and sends location
 * updates. Each public entry point first makes sure a client record exists through
 * createClientOnServer, which stores the returned client id and a key from DHHelper in
 * OKPPSRegistrar. It then builds a form-encoded parameter map and sends it through
 * tryToPostDataToServer or post. Signed requests add an x-ws-signature header built from that
 * stored id and key, so client creation must succeed before any signed call. Outcomes reach the
 * caller both as a boolean and through OKPPSListener callbacks, and the only state kept here is a
 * lazily built SSL socket factory.
 */
package fr.velnerel.pps.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import fr.velnerel.pps.lib.OKPPSRegistrationResult.RegistrationResultType;

/**
 * Static-only helper; besides the shared factory field, all persistent state it reads or writes
 * goes through OKPPSRegistrar.
 */
final class PPSServerUtils {

    private static final String TAG = "PPSServerUtils";

    private static final boolean VERBOSE = true;
    private static final boolean DEBUG = true;

    /**
     * Maximum number of retries to register node on Plateforme d'Indentié Platinium
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Initial client backoff, in milliseconds.
     * <p/>
     * The backoff increases exponentially on each retry.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * Random object to generate random silly backoff to avoid clients doing simultaneously same
     * actions
     */
    private static final Random random = new Random();

    // Actions used on HTTP request
    private static final String METHOD = "POST";

    // Used as SSL Factories
    private static SSLSocketFactory factory = null;

    public static boolean register(final Context context, String regId, String urlServerRegister, String appVersion,
                            OKPPSListener listener) {
        // With keys null, registerGroup reports the result as REGISTERED rather than
        // REGISTERED_TO_GROUP, and the request carries no cle or cles parameter.
        return registerGroup(context, regId, null, urlServerRegister, appVersion, listener);
    }

    public static boolean updateLocation(final Context context, String urlServerRegister, String appVersion, Location location) {

        // appVersion is used only if a client has to be created first; the location post itself
        // carries just the coordinates.
        final String clientId = OKPPSRegistrar.getClientId(context);
        String responseId = clientId;
        if (responseId == null) {
            // A null listener is passed, so client creation sends no progress messages on this
            // path.
            boolean registered = createClientOnServer(context, urlServerRegister, appVersion, null);
            if (registered) {
                // The id is read again because createClientOnServer stores it in OKPPSRegistrar
                // instead of returning it.
                responseId = OKPPSRegistrar.getClientId(context);
            }
        }

        boolean updated = false;
        if (responseId != null) {
            // Reached only once a client id exists; false is returned both when creation failed
            // and when every location post attempt failed.
            updated = callPPSUpdateLocation(context, location, urlServerRegister);

        }
        return updated;

    }

    /**
     * The listener must be non-null. It gets onMessage progress calls during creation and
     * registration, then onSuccess or onFailure once the outcome is known. A null keys set types
     * the result REGISTERED, while any non-null set, even an empty one, types it
     * REGISTERED_TO_GROUP.
     */
    public static boolean registerGroup(final Context context, String regId, Set<String> keys, String urlServerRegister, String appVersion,
                                 OKPPSListener listener) {

        if (ConfigApp.VERBOSE) {
            Log.v(TAG, "registering device (regId = " + regId + ")");
        }
        final String clientId = OKPPSRegistrar.getClientId(context);
        boolean newlyCreated = clientId == null;
        String responseId = clientId;
        boolean registered = false;

        // PPS creation if necessary
        if (newlyCreated) {
            // If creation fails, no registration is attempted, registered stays false and that
            // false is stored below.
            boolean isClientCreated = createClientOnServer(context, urlServerRegister, appVersion, listener);
            if (isClientCreated) {
                registered = callPPSRegister(context, regId, keys, urlServerRegister, appVersion, listener);
            }
        } else {
            // This is a progress message only; the typed final result is sent through onSuccess or
            // onFailure further down.
            listener.onMessage(new OKPPSRegistrationResult(RegistrationResultType.REGISTERED_TO_GROUP,keys,
                    "Client already created on platinium"));
            registered = callPPSRegister(context, regId, keys, urlServerRegister, appVersion, listener);
        }

        // Written on every path, so a failed attempt overwrites an earlier true flag with false.
        OKPPSRegistrar.setRegisteredOnServer(context, registered);
        RegistrationResultType typeToReturn = RegistrationResultType.NONE;
        if (keys == null) {
            typeToReturn = RegistrationResultType.REGISTERED;
        } else {
            typeToReturn = RegistrationResultType.REGISTERED_TO_GROUP;
        }
        if (registered) {
            listener.onSuccess(new OKPPSRegistrationResult(typeToReturn, keys));
        } else {
            listener.onFailure(new OKPPSRegistrationResult(typeToReturn, keys, "Unable to register to Platinium"));
        }
        return registered;
    }


    /**
     * @param context
     * @param urlServerRegister
     * @param appVersion
     * @param listener
     * @return true if the creation is ok false otherwise
     */
    private static boolean createClientOnServer(final Context context, String urlServerRegister, String appVersion, OKPPSListener listener) {
        // Any failure, whether in the post, in JSON parsing or from a missing field, leaves
        // created false and clears the stored id and key in the catch. The next call therefore
        // still sees no client id and tries creation again.
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "createClientOnServer");
        }

        // The listener is optional here, since updateLocation passes null.
        if (listener != null) {
            listener.onMessage(new OKPPSRegistrationResult(RegistrationResultType.NONE,null,
                    "Create client on platinium"));
        }
        boolean created = false;
        // The private exponent: random, below the 2048-bit prime.
        BigInteger A = new BigInteger(2047, new SecureRandom());
        // The helper is built with generator 2, the prime from DHHelper.get2048MODPGroupPrime()
        // and the random exponent from the line above; only the value of dhh.getB() and the app id
        // are sent.
        DHHelper dhh = new DHHelper(BigInteger.valueOf(2), DHHelper.get2048MODPGroupPrime(), A);
        Map<String, String> params = buildParamsForCreateClient(dhh, appVersion);

        String idServerRestUrl = "/api/create_client.json";
        // The post is unsigned (differedGCM false) because no client id or key is stored yet to
        // build a signature from; the call is still retried with backoff.
        String content = tryToPostDataToServer(context, urlServerRegister, idServerRestUrl, params, false);
        if (content != null) {
            // extract the id from the JSON content
            String id = null;
            String B = null;
            try {
                JSONObject json = new JSONObject(content);
                if (json.has("id")) {
                    id = json.getString("id");
                }
                if (json.has("B")) {
                    B = json.getString("B");
                }

                // Store id and B of webservice
                if (id != null) {
                    // The id is stored before the second field is checked, so the catch has to
                    // clear it again if that field is missing.
                    OKPPSRegistrar.setClientId(context, id);
                } else {
                    throw new IllegalStateException("id null, id should not be!");
                }

                if (B != null) {
                    BigInteger BInteger = new BigInteger(B);
                    // The server's number must reach the helper before dhh.getPrivateKey() is read
                    // on the next step.
                    dhh.setA(BInteger);
                } else {
                    throw new IllegalStateException("id null, id should not be!");
                }

                // Generate shared key and store it
                OKPPSRegistrar.setPrivateKey(context, dhh.getPrivateKey());

                created = true;
            } catch (Exception e) {
                if (ConfigApp.ERROR) {
                    Log.e(TAG, "register e=" + e.getMessage());
                }
                e.printStackTrace();
                OKPPSRegistrar.setClientId(context, null);
                String noSharedKey = null;
                OKPPSRegistrar.setPrivateKey(context, noSharedKey);
            }
        }
        return created;
    }


    /**
     * Call pps to update the position of the user and return whether it succeeded
     * @param context context of application
     * @param location the current location
     * @param urlServerRegister the url of the server
     */
    private static boolean callPPSUpdateLocation(final Context context, Location location, String urlServerRegister) {

        Map<String,String> params = new HashMap<>();
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "CallPPSUpdateLocation with location : " + location);
        }
        // Coordinates are sent as decimal strings from String.valueOf, for example 48.85 becomes
        // "48.85"; the post is signed, so a stored client id and key are expected.
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));

        // Success means only that some attempt returned a body; the body itself is not inspected.
        boolean success = true;
        String updateUrl = "/api/update_location.json";
        String content = tryToPostDataToServer(context, urlServerRegister, updateUrl, params, true);
        if (content == null) {
            success = false;
        }

        if (ConfigApp.DEBUG) {
            Log.d(TAG, "callPPSUpdateLocation success = " + success);
        }
        return success;
    }

    /**
     * Call pps to register the current device
     *
     * @param context           context
     * @param regId             id
     * @param keys              key
     * @param urlServerRegister url of server
     * @param appVersion        version of application
     * @return true if PPS succeed
     */
    private static boolean callPPSRegister(final Context context, String regId, Set<String> keys, String urlServerRegister,
                                           String appVersion, OKPPSListener listener) {
        // Create specific params
        if (ConfigApp.DEBUG) {
            // keys may be null, which is logged as the text null instead of calling toArray on it.
            Log.d(TAG, "callPPSRegister groups=" + (keys == null ? "null" : Arrays.toString(keys.toArray())));

        }
        boolean success = false;
        // Add String for message diffusion
        listener.onMessage(new OKPPSRegistrationResult(RegistrationResultType.NONE,null,
                "Calling Register " + ((keys == null) ? "" : "groups") + " on Platinium"));

        String registerUrl = "/api/register.json";
        // The post is signed and retried; the first attempt that returns a body counts as success.
        String content = tryToPostDataToServer(context, urlServerRegister, registerUrl,
                buildParamsForRegister(regId, keys, appVersion, context), true);
        if (content != null) {
            if (ConfigApp.DEBUG) {
                Log.d(TAG, "callPPSRegister content=" + content);
            }
            // Groups are recorded locally only after the server accepted the request; keys may be
            // null here.
            OKPPSRegistrar.addGroupRegistered(context, keys);
            success = true;
        } else {
            success = false;
        }

        if (ConfigApp.DEBUG) {
            Log.d(TAG, "callPPSRegister success=" + success);
        }
        return success;
    }

    /**
     * Call a POST HTTP from "params" to url specified with "actionName"
     *
     * @param context     activity
     * @param url         url of server
     * @param actionName  action
     * @param params      map of params
     * @param differedGCM whether the request is signed
     * @return response of server
     */
    private static String tryToPostDataToServer(final Context context, final String url, final String actionName,
                                                Map<String, String> params, boolean differedGCM) {
        // The starting delay is 2000 ms plus 0 to 999 ms of random jitter, doubled after each
        // failure. With a jitter of 300 the waits are 2300, 4600, 9200 and 18400 ms between the
        // five attempts. The calling thread can therefore block for up to about 45 seconds of
        // sleep plus request time.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            if (ConfigApp.DEBUG) {
                Log.d(TAG, "Attempt #" + i + " to register");
            }
            try {
                String content = post(context, url, actionName, params, differedGCM);
                if (ConfigApp.DEBUG) {
                    Log.d(TAG, "tryToPostDataToServer content="+content);
                }
                // post throws on every failure, so a value returned here is non-null. A null
                // result from this method always means all attempts failed or the thread was
                // interrupted.
                return content;
            } catch (Exception e) {
                if (ConfigApp.ERROR) {
                    Log.e(TAG, "Failed to register on attempt " + i, e);
                }
                // There is no sleep after the last failed attempt.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    if (ConfigApp.DEBUG) {
                        Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
                    }
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted before we complete - exit.
                    if (ConfigApp.DEBUG) {
                        Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    }
                    // Thread.sleep clears the interrupt flag, so it is set again here for callers
                    // to see; the remaining attempts are dropped and null is returned as for a
                    // failure.
                    Thread.currentThread().interrupt();
                    return null;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "tryToPostDataToServer end, return null");
        }
        return null;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    public static boolean unregisterAllGroups(Context context, String regId, String urlServerRegister,
                                       String appUniqueId, OKPPSListener listener) {
        // With null groups, unregister sends no cle or cles parameter and, on success, clears
        // every stored group and sets the registered flag to false.
        return unregister(context, regId, null, urlServerRegister, appUniqueId, listener);
    }

    /**
     * Unregister this account/device pair within the server, then register it to the given groups.
     */
    public static boolean unregisterAllGroupsNotIn(Context context, String regId, Set<String> groups, String urlServerRegister,
                                            String appUniqueId, OKPPSListener listener) {
        // The inner calls report to this handler rather than to the caller's listener; their
        // messages are passed on with diffuseMessages. The caller's own onSuccess or onFailure is
        // called once at the end, typed UNREGISTERED_TO_GROUP_NOT_IN.
        final OKPPSErrorHandler errorHandler = new OKPPSErrorHandler();
        RegistrationResultType typeToReturn = RegistrationResultType.UNREGISTERED_TO_GROUP_NOT_IN;
        // The first step removes every registration (null groups), which also clears the stored
        // group list and the registered flag.
        boolean unregister = unregister(context, regId, null, urlServerRegister, appUniqueId, errorHandler);
        errorHandler.diffuseMessages(listener);
        // Re-registration runs only if unregistering returned true and the handler holds no
        // errors.
        if (unregister && !errorHandler.hasErrors()) {
            errorHandler.clear();
            // The result now reflects registerGroup; appUniqueId is passed in as its appVersion
            // argument.
            unregister = registerGroup(context, regId, groups, urlServerRegister, appUniqueId, errorHandler);
            errorHandler.diffuseMessages(listener);
        }
        if (!unregister) {
            listener.onFailure(new OKPPSRegistrationResult(typeToReturn, groups, "Unable to unregister from group not in specified groups"));
        } else {
            listener.onSuccess(new OKPPSRegistrationResult(typeToReturn, groups));
        }
        return unregister;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    public static boolean unregister(Context context, String regId, Set<String> groups, String urlServerRegister, String appUniqueId,
                              OKPPSListener listener) {
        if (ConfigApp.VERBOSE) {
            Log.i(TAG, "unregistering device groups=" + (groups == null ? "null" : Arrays.toString(groups.toArray()))
                    + " regId = " + regId + ")");
        }

        // A null set types the result UNREGISTERED, and any non-null set, even an empty one, types
        // it UNREGISTERED_TO_GROUP.
        RegistrationResultType typeToReturn = RegistrationResultType.NONE;
        if (groups == null) {
            typeToReturn = RegistrationResultType.UNREGISTERED;
        } else {
            typeToReturn = RegistrationResultType.UNREGISTERED_TO_GROUP;
        }
        boolean result = false;
        try {
            Map<String, String> params = buildParamsForUnregister(regId, groups, appUniqueId);

            String registerUrl = "/api/unregister.json";
            // post is called directly rather than through the retry loop, so a single failure ends
            // the attempt. A malformed URL raises IllegalArgumentException, which the IOException
            // catch below does not handle.
            String content = post(context, urlServerRegister, registerUrl, params, true);
            if (ConfigApp.DEBUG) {
                Log.d(TAG, "unregister content = " + content);
            }
            if (content != null) {
                // A null or empty set is treated as all groups: the whole local list is cleared
                // and the registered flag is set to false. Otherwise only the named groups are
                // removed from the stored list.
                if (groups == null || groups.size() == 0) {
                    OKPPSRegistrar.clearGroupsRegistered(context);
                    OKPPSRegistrar.setRegisteredOnServer(context, false);
                } else {
                    OKPPSRegistrar.removeGroupRegistered(context, groups);
                }
                listener.onSuccess(new OKPPSRegistrationResult(typeToReturn, groups));
                result = true;
            } else {
                listener.onFailure(new OKPPSRegistrationResult(typeToReturn, groups, "Unable to unregister from group"));
            }
        } catch (IOException e) {
            // On a failed post the listener first gets a progress message, then onFailure, and
            // false is returned.
            listener.onMessage(new OKPPSRegistrationResult(typeToReturn, groups, "ServerUnregistred"));
            listener.onFailure(new OKPPSRegistrationResult(typeToReturn, groups, "Unable to unregister from group"));

        }
        return result;
    }

    /**
     * Build a map of params for create client call
     *
     * @param dhh        Diffie-Hellman Helper
     * @param appUid     the unique application id
     * @return map map of params for create client call
     */
    private static Map<String, String> buildParamsForCreateClient(DHHelper dhh, String appUid) {
        Map<String, String> params = new HashMap<>();
        // Keys use bracket notation; post URL-encodes only the values, so brackets in keys are
        // sent as literal characters.
        params.put("api_create_client[A]", dhh.getB().toString());
        params.put("api_create_client[appUniqueID]", appUid);
        return params;
    }

    private static Map<String, String> buildParamsForRegister(String regid, Set<String> groups, String appVersion, Context context) {
        Map<String, String> params = new HashMap<>();
        try {
            // If the package lookup fails, the appversion entry is simply left out, while the
            // caller's appVersion is still sent under the app key.
            params.put("api_register_token[appversion]",
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("api_register_token[app]", appVersion);
        params.put("api_register_token[os]", "droid");
        params.put("api_register_token[osversion]", String.valueOf(Build.VERSION.SDK_INT));
        // The device label comes from getDeviceName, for example "Foo 1" on a device whose maker
        // is "foo" and whose model is "foo 1".
        params.put("api_register_token[deviceModel]", getDeviceName());
        Locale defaultLocale = Locale.getDefault();
        params.put("api_register_token[lang]", defaultLocale.getLanguage());
        params.put("api_register_token[tkey]", regid);
        // One group is sent as is under cle, and two or more are joined under cles. For example
        // {a, b} becomes "a,b", in the set's iteration order. A null or empty set adds neither
        // key.
        if (groups != null && groups.size() > 0) {
            if (groups.size() > 1) {
                params.put("cles", buildGroupString(groups));
            } else {
                params.put("cle", groups.iterator().next());
            }

        }
        return params;
    }

    private static Map<String, String> buildParamsForUnregister(String regid, Set<String> groups, String appVersion) {
        Map<String, String> params = new HashMap<>();
        params.put("api_unregister_token[app]", appVersion);
        params.put("api_unregister_token[tkey]", regid);
        // The group rule is the same as for registration, so the server reads cle or cles the same
        // way for both calls.
        if (groups != null && groups.size() > 0) {
            if (groups.size() > 1) {
                params.put("cles", buildGroupString(groups));
            } else {
                params.put("cle", groups.iterator().next());
            }
        }
        return params;
    }

    /**
     * Groups are joined with commas and no spaces. The result is null for a null or empty set, but
     * both callers check the size before calling.
     */
    private static String buildGroupString(Set<String> groups) {
        String groupString = null;
        if (groups != null && groups.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = groups.iterator();
            while (iterator.hasNext()) {
                String group = iterator.next();
                builder.append(group);
                if (iterator.hasNext()) {
                    builder.append(',');
                }
            }
            groupString = builder.toString();
        }
        if (ConfigApp.VERBOSE) {
            Log.v(TAG, "buildGroupString groupString=" + groupString);
        }
        return groupString;
    }

    /**
     * Issue a POST request to the server.
     *
     * @param context     application context.
     * @param serverURL   base url of the server.
     * @param endpoint    POST address.
     * @param params      request parameters.
     * @param differedGCM whether the request is signed.
     * @return the response content.
     * @throws IOException when the POST fails or the server answers an error.
     */
    public static String post(Context context, String serverURL, String endpoint, Map<String, String> params, boolean differedGCM)
            throws IOException {
        String content = null;

        URL url;
        try {
            // The base and endpoint are joined as plain strings, so a base that ends in "/" gives
            // "//api/...". A malformed URL is reported as an unchecked exception naming only the
            // endpoint.
            url = new URL(serverURL + endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();

        if (ConfigApp.VERBOSE) {
            Log.v(TAG, "Posting '" + body + "' to " + url);
        }
        // The byte length, not the character length, is what setFixedLengthStreamingMode needs, so
        // the body is encoded once here and reused.
        byte[] bytes = body.getBytes("UTF-8");

        HttpURLConnection conn = null;
        try {
            try {
                conn = (HttpURLConnection) url.openConnection();

                // apply certificate and host checks for HTTPS connections
                applyHostChecking(conn);

                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod(METHOD);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");
                // The signature covers exactly the endpoint and body string sent below, so both
                // must stay unchanged between signing and writing.
                if (differedGCM) {

                    String sign = getServerHeader(METHOD, OKPPSRegistrar.getClientId(context),
                            OKPPSRegistrar.getPrivateKey(context), endpoint,
                            body);
                    conn.setRequestProperty("x-ws-signature", sign);
                }

                // post the request
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
                // handle the response
                int status = conn.getResponseCode();
                // Success needs both HTTP 200 and the custom status header equal to "0". Otherwise
                // an IOException carrying the code or the server's message is thrown, and the
                // retry loop counts it as a failed attempt.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Post failed with error code " + status);
                } else if (!isPlatiniumStatusCodeOk(conn.getHeaderFields())) {
                    String message = convertStreamToString(conn.getInputStream());
                    throw new IOException("Platinium status code invalid (message="+message+")");
                }
                content = convertStreamToString(conn.getInputStream());
            } catch (Exception e) {
                if (ConfigApp.ERROR) {
                    Log.e(TAG, "post exception=" + e.getMessage());
                }
                e.printStackTrace();
                // The caller's retry loop and error paths need the failure.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }

        } finally {
            // Runs on both success and failure, after the response has been read into content.
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "post content=" + content);
        }
        return content;
    }

    /**
     * The header is looked up by its exact lower-case key. A missing header, a first value other
     * than "0", or any exception while reading it counts as failure; only the first value of a
     * repeated header is checked.
     */
    private static boolean isPlatiniumStatusCodeOk(Map<String, List<String>> headerFields) {
        boolean success = false;
        try {
            if (headerFields.containsKey("x-platinium-status-code")){
                String value = headerFields.get("x-platinium-status-code").get(0);
                if (ConfigApp.DEBUG) {
                    Log.d(TAG, "isPlatiniumStatusCodeOk header platinium value=" + value);
                }
                if (value.equals("0")){
                    success = true;
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
        } catch (Exception e) {
            if (ConfigApp.ERROR){
                Log.e(TAG,"isPlatiniumStatusCodeOk exception "+e);
                e.printStackTrace();
            }
            success = false;
        }
        return success;
    }

    /**
     * The whole stream is read as UTF-8 in 512-char chunks through a 2048-char buffered reader,
     * and the stream is closed even if reading fails. A null stream yields "" rather than null.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[512];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 2048);
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                reader.close();
            } finally {
                is.close();
            }

            return writer.toString();
        } else {
            return "";
        }
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. Maker "foo" with model "foo 1" gives "Foo 1", but maker
        // "Foo" with model "foo 1" gives "Foo foo 1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Only the first character is upper-cased and the rest is left as is, so "foo bar" becomes
        // "Foo bar".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Get the value of the HTTP header "X-WS-Signature".
     *
     * @param httpMethod     the HTTP method
     * @param clientUniqueId the client id
     * @param privateKey     shared secret key
     * @param param          the HTTP URI of the API
     * @param body           params
     * @return the value of the HTTP header "X-WS-Signature".
     */
    private static String getServerHeader(String httpMethod, String clientUniqueId, String privateKey, String param, String body) {
        // The same timestamp goes into the signed string and into the Created field, so the two
        // always match. For id 42 at time 1000 the header reads WS-Signature UUID="42",
        // Signature="...", Created="1000".
        long timestamp = getTimestamp();

        StringBuilder serverHeader = new StringBuilder();
        serverHeader.append("WS-Signature UUID=\"");
        serverHeader.append(clientUniqueId);
        serverHeader.append("\", Signature=\"");
        serverHeader.append(getSignatureForParams(timestamp, httpMethod, privateKey, param, body));
        serverHeader.append("\", Created=\"");
        serverHeader.append(timestamp);
        serverHeader.append("\"");

        return serverHeader.toString();
    }


    /**
     * Generates signed string of parameters
     *
     * @param timestamp  current local date
     * @param httpMethod POST,GET,PUT or DELETE
     * @param privateKey shared secret key
     * @param param      the HTTP URI of the API
     * @param body       params
     */
    public static String getSignatureForParams(long timestamp, String httpMethod, String privateKey, String param, String body) {
        String sign;
        // Method, path, body, timestamp and key are joined with newlines and then hashed. For
        // POST, /api/x, no body, time 1000 and key k, the input is "POST\n/api/x\n\n1000\nk". The
        // else branch keeps a null body from appearing as the text null.
        if (body != null && body.length() > 0) {
            sign = httpMethod + "\n" + param + "\n" + body + "\n" + String.valueOf(timestamp) + "\n" + privateKey;
        } else {
            sign = httpMethod + "\n" + param + "\n" + "\n" + String.valueOf(timestamp) + "\n" + privateKey;
        }
        sign = SHA1(sign);
        return sign;
    }

    /**
     * Get the current timestamp.
     *
     * @return the current timestamp.
     */
    protected static long getTimestamp() {
        // The value is milliseconds since the epoch from the device clock, so the signature
        // carries the device's own time.
        Date currentDate = new Date();
        return currentDate.getTime();
    }

    /**
     * Converts a byte array to a hexadecimal string.
     *
     * @param data a byte array.
     * @return the hexadecimal string representation.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The unsigned shift and mask keep the high nibble in the range 0 to 15 even for
            // negative bytes.
            int halfByte = (aData >>> 4) & 0x0F;
            int twoHalves = 0;
            // The do-while runs exactly twice per byte, high nibble first, giving two lowercase
            // digits. For example byte -81 gives "af", and a 20-byte SHA-1 digest gives 40
            // characters.
            do {
                buf.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                halfByte = aData & 0x0F;
            } while (twoHalves++ < 1);
        }
        return buf.toString();
    }

    /**
     * Calculates the SHA-1 digest and returns the value as a hexadecimal string.
     *
     * @param text paramaters to generate the digest.
     * @return the SHA-1 digest as a hexadecimal string.
     */
    public static String SHA1(String text) {
        if (ConfigApp.VERBOSE) {
            Log.v(TAG, "SHA1 string to sign= " + text);
        }
        // Returns null instead of throwing when the digest algorithm or the encoding is
        // unavailable.
        String result = null;
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;
            byte[] textBytes = text.getBytes("UTF-8");
            md.update(textBytes, 0, textBytes.length);
            sha1hash = md.digest();
            result = convertToHex(sha1hash);
        } catch (Exception e) {
            if (ConfigApp.ERROR) {
                Log.e(TAG, "SHA1 error " + e);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Applies the platform's default SSL Host and Peer verification on the connection.
     *
     * @param conn connection to apply verification on.
     * @throws java.security.KeyStoreException           propagated from JDK internals.
     * @throws java.security.NoSuchAlgorithmException    propagated from JDK internals.
     * @throws java.security.KeyManagementException      propagated from JDK internals.
     */
    public static void applyHostChecking(HttpURLConnection conn) throws KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException {
        // Plain HTTP connections are left untouched; for HTTPS, the shared factory and the default
        // hostname verifier are set before the request is written.
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

            httpsConn.setSSLSocketFactory(prepFactory(httpsConn));
            httpsConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
    }

    /**
     * Prepare the SSL Socket Factory.
     */
    static synchronized SSLSocketFactory prepFactory(HttpsURLConnection httpsConn) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // The factory is built once and reused by every HTTPS connection, and synchronized keeps
        // concurrent first calls to a single instance. Null key and trust managers make
        // SSLContext.init use the platform defaults.
        if (factory == null) {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            // Create an ssl socket factory with the platform's default trust managers
            factory = ctx.getSocketFactory();
        }
        return factory;
    }


}
