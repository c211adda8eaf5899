package by.calrimex.titan.fiscalservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "by.calrimex.titan.fiscalservice";
  public static final String BUILD_TYPE = "debug";
  public static final String MODEL = "TitanFiscalService";
  public static final String VERSION_NAME = "2.1.0";
  public static final int VERSION_CODE = 503311310;
  public static final String BUILD_VERSION = "2503311310";
  public static final String PELTELIN_LIB = "avsoftwarecashdesk-2.10.3-SNAPSHOT.aar";
}
