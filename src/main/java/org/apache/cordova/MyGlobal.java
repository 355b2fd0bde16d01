/*
 * Holds two public static fields that any code can read or overwrite.
 */
package org.apache.cordova;

public class MyGlobal {
    /**
     * Starts as null until something assigns it.
     */
    public static String loadUrl;
    public static Object network = null;
}
