/*
 * Hands out a persisted counter by calling Android preferences methods through reflection on a
 * supplied context object. Each get reads an int under a fixed key, adds one, writes it back and
 * applies the edit, so the value grows across calls and restarts. A null context or any reflective
 * failure yields -1 or an unsaved value, and a static instance always returns -1.
 */
package com.sylador.client.utils;

import java.lang.reflect.Method;

/**
 * Uses Android Shared preferences to keep track of persisted client connection
 * sequence number. The Android API is accessed through reflection.
 */
public class SharedPreferencesMonotonicId implements MonotonicId {

    /**
     * Held as Object so nothing here needs Android classes at compile time; null turns every call
     * into -1.
     */
    private Object androidContext;

    public SharedPreferencesMonotonicId(Object androidContext) {
        this.androidContext = androidContext;
    }

    @Override
    public int get() {
        return nextConnectSequence();
    }

    private Integer nextConnectSequence() {
        Integer connectSeq = -1;
        if (androidContext != null) {
            try {
                final Method contextGetSharedPreferencesMethod = androidContext.getClass().getMethod("getSharedPreferences", String.class, int.class);
                final Object sharedPreferences =  contextGetSharedPreferencesMethod.invoke(androidContext, "connectSequence", 0);
                final Method sharedPreferencesGetIntMethod =  sharedPreferences.getClass().getMethod("getInt",  String.class, int.class);
                // The stored default is 0, so the first call on an empty store returns 1.
                connectSeq = (Integer)sharedPreferencesGetIntMethod.invoke(sharedPreferences, "com.sylador.monotonic_id", 0);
                final Method sharedPreferencesEditMethod =  sharedPreferences.getClass().getMethod("edit");
                final Object sharedPreferencesEdit =  sharedPreferencesEditMethod.invoke(sharedPreferences);
                // The count goes up before it is stored, so the value returned is the one now
                // saved.
                ++connectSeq;
                final Method editoPutIntMethod =  sharedPreferencesEdit.getClass().getMethod("putInt", String.class, Integer.TYPE);
                editoPutIntMethod.invoke(sharedPreferencesEdit, "com.sylador.monotonic_id", connectSeq);
                final Method editorApplyMethod =  sharedPreferencesEdit.getClass().getMethod("apply");
                editorApplyMethod.invoke(sharedPreferencesEdit);
            } catch (Exception e) {
                // If a step fails, the result is -1 when the read had not happened, or else the
                // read or incremented value, possibly never saved.
                e.printStackTrace();
            }
        }
        return connectSeq;
    }

    /**
     * Connection order id that always returns -1.
     */
    public static MonotonicId noOpConnectionOrderId = new MonotonicId() {
        @Override
        public final int get() {
            return -1;
        }
    };
}
