/*
 * Stand-in for the ffmpeg4android library's native loader, which no registry serves: it runs the
 * machine's ffmpeg program instead of the bundled native one.
 */
package com.netcompss.loader;

import android.content.Context;

import java.io.File;

public class LoadJNI {

    /**
     * Runs ffmpeg with args (args[0] is "ffmpeg"), writing all that it prints to workFolder +
     * "vk.log". Returns when it ends; throws when it fails.
     */
    public void run(String[] args, String workFolder, Context context) throws Exception {
        final Process process = new ProcessBuilder(args)
                .redirectErrorStream(true)
                .redirectOutput(new File(workFolder + "vk.log"))
                .start();
        final int exit = process.waitFor();
        if (exit != 0) {
            throw new Exception("ffmpeg exited with " + exit);
        }
    }
}
