/*
 * Constants for the app's custom permission names, usable from code without repeating string
 * literals.
 */
package com.selsatec.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selsatec.app.permission.C2D_MESSAGE";
        public static final String INTERNAL_BROADCAST="com.selsatec.app.batch.permission.INTERNAL_BROADCAST";
    }
}
