/*
 * Stand-in for the ffmpeg4android library's GeneralUtils, which no registry serves: only the member
 * that the app calls.
 */
package com.netcompss.ffmpeg4android;

import android.net.Uri;

public class GeneralUtils {

    /**
     * Splits a command line at its spaces; each part is Uri-decoded, so an encoded path with a
     * space stays one argument.
     */
    public static String[] utilConvertToComplex(String command) {
        final String[] args = command.trim().split(" +");
        for (int i = 0; i < args.length; i++) {
            args[i] = Uri.decode(args[i]);
        }
        return args;
    }
}
