/*
 * Constant holders for a permission-group name and a custom permission string, grouped as nested
 * classes.
 */
package com.ixvovio;

public final class Manifest {
    public static final class permission_group {
        public static final String STORAGE="android.permission-group.STORAGE";
    }
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.audioeditor.free.permission.C2D_MESSAGE";
    }
}
