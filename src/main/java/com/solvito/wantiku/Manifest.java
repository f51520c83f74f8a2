/*
 * Declares one constant holding the app-specific custom permission name as a string.
 */
package com.solvito.wantiku;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.solvito.WNKyijian.permission.JPUSH_MESSAGE";
    }
}
