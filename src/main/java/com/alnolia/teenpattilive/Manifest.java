/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant string.
 */
package com.alnolia.teenpattilive;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alnolia.teenpattilive.permission.C2D_MESSAGE";
    }
}
