package fr.velnerel.adium.lib;

/**
 * Hold the result status of the ad request
 */
public enum PlatiniumStatus {

    /**
     * The result is ok
     */
    OK,
    /**
     * There's a problem with the JSon data from the server
     */
    JSON_ERROR,
    /**
     * No network available
     */
    NETWORK_ERROR,
    /**
     * The image cannot be download
     */
    IMAGE_ERROR,
    /**
     * The ad is invalid, missing fields from data server
     */
    INVALID_AD_ERROR
}
