/*
 * Stand-in for the ffmpeg4android library's ProgressCalculator, which no registry serves: it reads
 * the ffmpeg log that LoadJNI writes.
 */
package com.netcompss.ffmpeg4android;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressCalculator {

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d\\.\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d\\.\\d+)");

    private final String logPath;
    private double durationSeconds = 0;

    public ProgressCalculator(String logPath) {
        this.logPath = logPath;
    }

    /**
     * 0 while the log shows nothing yet, then the share of the input's duration that ffmpeg has
     * reached (at most 99), and 100 once the log holds ffmpeg's closing summary.
     */
    public int calcProgress() throws Exception {
        final File log = new File(logPath);
        if (!log.exists()) {
            return 0;
        }
        final String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        if (text.contains("muxing overhead")) {
            return 100;
        }
        if (durationSeconds == 0) {
            final Matcher duration = DURATION.matcher(text);
            if (duration.find()) {
                durationSeconds = seconds(duration);
            }
        }
        final Matcher time = TIME.matcher(text);
        double reached = -1;
        while (time.find()) {
            reached = seconds(time);
        }
        if (durationSeconds <= 0 || reached < 0) {
            return 0;
        }
        return (int) Math.min(99, reached * 100 / durationSeconds);
    }

    public void initCalcParamsForNextInter() {
        durationSeconds = 0;
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3));
    }
}
