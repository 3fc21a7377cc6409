/*
 * Checks Utility's file size text, its media path resolution and list filtering, and that
 * convertAudio refuses a bad request. Files are sized with setLength, so only their length matters
 * and not their content.
 */
package grant.music.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.netcompss.loader.LoadJNI;

import grant.music.converter.model.Media;
import grant.music.converter.utility.FileManager;
import grant.music.converter.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    File sized(File f, long bytes) throws Exception {
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // setLength gives the file its length without writing any content.
            r.setLength(bytes);
        }
        return f;
    }

    Media media(String path) {
        final Media m = new Media();
        m.MEDIA_FILE_PATH = path;
        return m;
    }

    @Test
    public void fileSizeIsWholeKilobytesOrMegabytes() throws Exception {
        // 1572864 bytes is 1.5 × 1048576, shown as "1.5MB".
        assertEquals("1.5MB", Utility.getFileSize(sized(new File(FileManager.getHOME(), "a.mp3"), 1572864).getPath()));
        // 524288 + 1000 bytes still shows "512KB"; the extra 1000 bytes fall short of a whole
        // kilobyte.
        assertEquals("512KB", Utility.getFileSize(sized(new File(FileManager.getHOME(), "b.mp3"), 1024 * 512 + 1000).getPath()));
    }

    @Test
    public void reverseMediaGivesNewestFirstAndDropsMissingFiles() throws Exception {
        final Media old = media("old.mp3"), gone = media("gone.mp3");
        // An absolute path under SD_CARD is returned as it stands, while a bare name like old.mp3
        // is resolved under the home folder.
        final Media absolute = media(sized(new File(FileManager.SD_CARD, "new.mp3"), 10).getPath());
        sized(new File(FileManager.getHOME(), "old.mp3"), 10);
        assertEquals(new File(FileManager.getHOME(), "old.mp3").getPath(), Utility.getMediaFilePath(old));
        assertEquals(absolute.MEDIA_FILE_PATH, Utility.getMediaFilePath(absolute));
        // gone.mp3 has no file, so it is dropped, and the two left come back in reverse order,
        // newest first.
        assertEquals(Arrays.asList(absolute, old), Utility.reverseMedia(new ArrayList<>(Arrays.asList(old, gone, absolute))));
    }

    @Test
    public void convertAudioFailsOnAnUnknownFormatOrAnUnknownSetting() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String song = AppHost.makeAudio(new File(context.getCacheDir(), "in.wav"), 1).getPath();
        // An unknown output extension makes convertAudio return false.
        assertFalse(Utility.convertAudio(context, new LoadJNI(), song, FileManager.getHOME() + "/out.xyz"));
        // A stored channel count of 3 must make the next conversion fail too, and no partial
        // out.mp3 may be left behind.
        Utility.savePrefrence(context, Utility.audio_number_channel, 3);
        assertFalse(Utility.convertAudio(context, new LoadJNI(), song, FileManager.getHOME() + "/out.mp3"));
        assertFalse(new File(FileManager.getHOME(), "out.mp3").exists());
    }
}
