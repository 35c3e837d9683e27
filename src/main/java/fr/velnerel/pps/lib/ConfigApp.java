package fr.velnerel.pps.lib;

/**
 * Holds the library's endpoints, header and JSON key names, and the global log switches. The
 * switches are overwritten by OKPPSLib.setLogLevel, so the last built instance decides them for
 * the whole process.
 */
class ConfigApp {
    public static final String SERVER_PROD_URL = "https://push-server.example";

    public static final String REGISTER_TOKEN_OS = "droid";

    public static final String SERVER_PATH_UNREGISTER = "/api/unregister.json";
    public static final String SERVER_PATH_REGISTER = "/api/register.json";
    public static final String SERVER_PATH_UPDATE_LOCATION = "/api/update_location.json";
    public static final String SERVER_PATH_CREATE_CLIENT = "/api/create_client.json";

    /**
     * Response header name whose value is compared with PLATINIUM_STATUS_CODE_OK.
     */
    public static final String HTTP_HEADER_PLATINIUM_STATUS_CODE = "x-platinium-status-code";

    public static final String CHARSET = "UTF-8";

    public static final String JSONKEY_B = "B";
    public static final String JSONKEY_ID = "id";

    // Status code for key HTTP_HEADER_PLATINIUM_STATUS_CODE
    public static final String PLATINIUM_STATUS_CODE_OK = "0";

    /** Enable or disable debug logs */
    public static boolean DEBUG = true;
    /** Enable or disable information logs */
    public static boolean INFORMATION = true;
    /** Enable or disable verbose logs */
    public static boolean VERBOSE = true;
    /** Enable or disable error logs */
    public static boolean ERROR = true;

    /**
     * Private so the class is used only through its static members.
     */
    private ConfigApp() {

    }
}
