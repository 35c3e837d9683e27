package fr.talnevan.koboo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.talnevan.txiktxak";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "txikTxakProd";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "3.12";
  public static final boolean CONTINUOUS_INTEGRATION = false;
  public static final String FLAVOR_flavor = "txikTxak";
  public static final String FLAVOR_api = "prod";
}
