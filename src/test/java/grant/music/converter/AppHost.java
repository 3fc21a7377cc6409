package grant.music.converter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import grant.music.converter.service.ConversionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part that Robolectric leaves to the test: the machine's ffmpeg and ffprobe, a media
 * player that knows real durations, running the service that the app starts, and finding views.
 */
public class AppHost {

    /** Every MediaPlayer that the app made, oldest first. */
    public static final List<android.media.MediaPlayer> players = new ArrayList<>();

    /** The media player knows each audio file's duration as ffprobe reads it. */
    public static void probeAudio() {
        players.clear();
        service = null;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            final String seconds = ffprobe(new File(path(source)), "format=duration");
            return seconds.isEmpty() ? null : new ShadowMediaPlayer.MediaInfo((int) (Double.parseDouble(seconds) * 1000), 0);
        });
    }

    public static String path(DataSource source) {
        try {
            final Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file that a playing media player plays, or null. */
    public static String playing() {
        for (android.media.MediaPlayer p : players) {
            final ShadowMediaPlayer shadow = shadowOf(p);
            if (shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                return path(shadow.getDataSource());
            }
        }
        return null;
    }

    /** A tone of the given length, made by ffmpeg. */
    public static File makeAudio(File file, int seconds) throws Exception {
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, file.getPath());
        return file;
    }

    /** One ffprobe entry, e.g. "stream=channels", or "" when ffprobe can't read the file. */
    public static String ffprobe(File file, String entry) {
        try {
            return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", file.getPath()).trim();
        } catch (Exception e) {
            return "";
        }
    }

    static String run(String... command) throws Exception {
        final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new Exception(out);
        }
        return out;
    }

    /** Chooses the spinner's item with that text. */
    public static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
            }
        }
    }

    /** Runs the main looper on with the clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The service that the app started, while it runs. */
    static ServiceController<ConversionService> service = null;

    /**
     * Creates the service that the app started, hands a later start to onStartCommand, and
     * destroys it once it has stopped itself. Returns whether it runs.
     */
    public static boolean pumpService() {
        final Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ConversionService.class, intent).create().startCommand(0, 1);
            } else {
                service.withIntent(intent).startCommand(0, 2);
            }
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        return service != null;
    }

    /**
     * Runs the app and the service that it started until the service stops itself, until done
     * says so, or until the time is up. Returns whether the service stopped itself.
     */
    public static boolean runStartedService(long timeoutMillis, BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        if (!pumpService()) {
            return false;
        }
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            idle(100);
            if (!pumpService()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** How many live threads run code whose class name starts with the prefix. */
    public static int threads(String classPrefix) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(classPrefix)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    public static Fragment page(HomeActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /** The first view under root with that id name, or null. */
    public static View find(View root, String idName) {
        return find(root, idName, v -> true);
    }

    /** The first view under root with that id name that passes the filter, or null. */
    public static View find(View root, String idName, Predicate<View> filter) {
        if (idName.equals(idName(root)) && filter.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final View found = find(((ViewGroup) root).getChildAt(i), idName, filter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }
}
