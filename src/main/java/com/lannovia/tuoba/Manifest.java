/*
 * Holds the app's custom permission name as a constant string for code to reference.
 */
package com.lannovia.tuoba;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.lannovia.tuoba.permission.JPUSH_MESSAGE";
    }
}
