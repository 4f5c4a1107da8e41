/*
 * Stand-in for a carrier's device API (com.sprintpcs.util.System), which only that carrier's
 * phones have. It lets the shell compile; here the exit URI is only kept, nothing opens it.
 */
package com.sprintpcs.util;

public class System {

    private static String exitURI;

    public static void setExitURI(String uri) {
        exitURI = uri;
    }
}
