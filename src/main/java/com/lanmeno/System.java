/*
 * Declares one native static hook, startupCompleted, with no Java body.
 */
package com.lanmeno;

public class System {
    public static native void startupCompleted();
}
