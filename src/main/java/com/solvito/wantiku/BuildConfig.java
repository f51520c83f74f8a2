package com.solvito.wantiku;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.solvito.WNKyijian";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "WNK_z_yijian";
    public final static int VERSION_CODE = 1030;
    public final static String VERSION_NAME = "1.0.3.0";
}
