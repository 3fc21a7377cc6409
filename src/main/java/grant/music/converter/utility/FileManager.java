/*
 * Static helpers around the public Music folder (HOME) and an external storage root (SD_CARD),
 * both computed once when the class loads. Most of the file helpers first create HOME if it is
 * missing, so calling them also makes sure the default output folder exists.
 */
package grant.music.converter.utility;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FileManager {

    /**
     * Utility treats any media path containing this root as already complete and prefixes every
     * other path with HOME.
     */
    public static final String SD_CARD = getExternalSdCardPath();
    public static final String HOME = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            .getAbsolutePath();

    public static String getHOME() {
        createDefaultFolder();
        return HOME;
    }

    public static void createDefaultFolder() {
        final File f = new File(HOME);
        if (!f.exists())
            f.mkdirs();
    }

    /**
     * Reports File.exists() for the path, after making sure HOME exists.
     */
    public static boolean doesFileExist(String file_path) {
        createDefaultFolder();
        final File f = new File(file_path);
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount and every other state give false.
     */
    public static boolean isSDCardAvailable() {
        boolean exists = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            exists = true;
        } else {
            exists = false;
        }

        return exists;
    }

    /**
     * True only when the file existed and delete() succeeded.
     */
    public static boolean deleteFile(String string) {
        createDefaultFolder();
        boolean saved = false;
        final File f = new File(string);
        if (f.exists()) {
            saved = f.delete();
        }

        return saved;
    }

    /**
     * True when the file existed and its deletion was scheduled for when the VM exits; nothing is
     * removed now.
     */
    public static boolean deleteFileOnExit(String string) {
        createDefaultFolder();
        boolean saved = false;
        final File f = new File(string);
        if (f.exists()) {
            f.deleteOnExit();
            saved = true;
        }

        return saved;
    }

    public static String getExternalSdCardPath() {
        String path = null;

        File sdCardFile = null;
        List<String> sdCardPossibleFiles = Arrays.asList("external_sd",
                "ext_sd", "external", "extSdCard");

        // Every candidate is checked, so when several are writable directories the last in the
        // list wins, e.g. both /mnt/ext_sd and /mnt/extSdCard give /mnt/extSdCard. With none, the
        // primary external storage directory is used.
        for (String sdPath : sdCardPossibleFiles) {
            File file = new File("/mnt/", sdPath);
            if (file.isDirectory() && file.canWrite())
                path = file.getAbsolutePath();
        }

        if (path != null) {
            sdCardFile = new File(path);
        } else {
            sdCardFile = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
        }

        return sdCardFile.getAbsolutePath();
    }

}
