package br.com.telletec.taxion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.telletec.taxion.sl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sl";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "5.5.2";
}
