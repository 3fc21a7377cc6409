/*
 * Opens HomeActivity straight on its conversions page for one stored media file, then checks that
 * file's row and buttons. setUp writes a three-second tone into FileManager's home folder and adds
 * a MediaDB record for it under its bare file name. The play, share and ringtone buttons are
 * checked through the intents they start, and delete through its dialog, the snackbar that
 * follows, the file and the database. The last tests place a Conversion in the shared queue and an
 * ffmpeg log named vk.log in the home folder, then watch the row's status text follow that log.
 */
package grant.music.converter;

import static grant.music.converter.AppHost.find;
import static grant.music.converter.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import grant.music.converter.adapter.ConversionsAdapter;
import grant.music.converter.cache.ConversionsList;
import grant.music.converter.db.MediaDB;
import grant.music.converter.fragment.ConversionsFragment;
import grant.music.converter.model.Conversion;
import grant.music.converter.model.Media;
import grant.music.converter.utility.FileManager;
import grant.music.converter.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConversionsPageTest {

    HomeActivity activity;
    File song;
    Media media;

    @Before
    public void setUp() throws Exception {
        ConversionsList.instance().conversion.clear();
        AppHost.probeAudio();
        // A three-second tone whose name holds a space, written where relative media paths are
        // resolved.
        song = AppHost.makeAudio(new File(FileManager.getHOME(), "tone 1.mp3"), 3);
        media = new Media();
        // Only the file name is stored; Utility.getMediaFilePath resolves a bare name against
        // FileManager.getHOME(), as UtilityTest checks.
        media.MEDIA_FILE_PATH = song.getName();
        media.MEDIA_NAME = song.getName();
        media.MEDIA_ID = new MediaDB(RuntimeEnvironment.getApplication()).addMedia(media);
        // These extras open the activity on the conversions page for this media ID, the page the
        // first test finds at pager index 1.
        activity = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("CONVERTER", "CONVERTER").putExtra("ID", media.MEDIA_ID)).setup().get();
        idle(100);
    }

    RecyclerView list() {
        return (RecyclerView) find(AppHost.page(activity, ConversionsFragment.class).getView(), "list");
    }

    View row(String id) {
        return find(list().getChildAt(0), id);
    }

    String text(View root, String id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    Intent click(String id) {
        row(id).performClick();
        idle(200);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsEachConvertedFile() {
        assertEquals(1, activity.pager.getCurrentItem());
        // One media file gives two adapter items; after a delete the count drops to 1.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("tone 1.mp3", text(list(), "file_name"));
        // The row shows the resolved full path even though the record holds just the name.
        assertEquals(song.getPath(), text(list(), "file_path"));
        assertEquals(Utility.getFileSize(song.getPath()), text(list(), "file_size"));
        // The three-second tone must show as "00:03".
        assertEquals("00:03", text(list(), "file_length"));
    }

    @Test
    public void playOpensThePlayerOnTheFile() {
        final Intent intent = click("play");
        assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
        final AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
        assertEquals("tone 1.mp3", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals(song.getPath(), AppHost.playing());
        player.findViewById(R.id.play_pause).performClick();
        assertEquals(null, AppHost.playing());
    }

    @Test
    public void shareOffersTheFile() {
        final Intent chooser = click("share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(song), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void ringtonesOpenTheLink() {
        final Intent view = click("get_best_ringtones");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.ringtone_link)), view.getData());
    }

    String answerDelete(String button) {
        row("delete").performClick();
        idle(200);
        final View dialog = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The doubled single quotes are literal characters in the dialog text.
        assertEquals("Do you want to delete ''tone 1.mp3'' ?", text(dialog, "name"));
        find(dialog, button).performClick();
        idle(300);
        final View snack = find(activity.getWindow().getDecorView(), "snackbar_text");
        // A cancelled dialog shows no snackbar, so null is returned then.
        return snack == null ? null : ((TextView) snack).getText().toString();
    }

    @Test
    public void deleteAsksThenRemovesFileAndRow() {
        // Cancel must leave the file on disk; save deletes it, clears the MediaDB record and drops
        // the row.
        assertEquals(null, answerDelete("cancel"));
        assertTrue(song.exists());
        assertEquals("''tone 1.mp3'' was successfully removed.", answerDelete("save"));
        assertFalse(song.exists());
        assertTrue(new MediaDB(activity).getAllMedia().isEmpty());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void deletingAFileThatIsGoneFails() {
        // With the file already gone, delete must report failure and keep the MediaDB record.
        song.delete();
        assertEquals("Oopsy! Failed to delete ''tone 1.mp3''", answerDelete("save"));
        assertEquals(1, new MediaDB(activity).getAllMedia().size());
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 50 times, sleeping and idling 100 each round, and returns quietly on
        // timeout, so callers assert after it.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(100);
        }
    }

    /** Makes the media with that ID the converting one, its log at 25%, and shows the page again. */
    File converting(int id) throws Exception {
        final Conversion conversion = new Conversion();
        conversion.ID = id;
        ConversionsList.instance().conversion.add(conversion);
        // vk.log in the home folder is the log name that LoadJNI writes ffmpeg's output to.
        final File log = new File(FileManager.getHOME(), "vk.log");
        try (FileWriter w = new FileWriter(log)) {
            // ProgressCalculator takes Duration 00:00:04.00 as 4 seconds and time=00:00:01.00 as
            // 1, so 1 * 100 / 4 gives 25.
            w.write("  Duration: 00:00:04.00, start: 0\nsize= 1kB time=00:00:01.00 bitrate=1\r");
        }
        // Moving to page 0 and back to page 1 makes the conversions page show its rows again with
        // the queue entry in place.
        activity.pager.setCurrentItem(0);
        activity.pager.setCurrentItem(1);
        idle(100);
        await(() -> "Converting (25%)".equals(text(list(), "conversion_status")));
        return log;
    }

    @Test
    public void theConvertingRowShowsProgressUntilTheLogEnds() throws Exception {
        final File log = converting(media.MEDIA_ID);
        // While converting, the row hides its controls and shows the status text instead.
        assertEquals(View.GONE, row("control_holder").getVisibility());
        assertEquals("Converting (25%)", text(list(), "conversion_status"));
        try (FileWriter w = new FileWriter(log, true)) {
            // A log holding "muxing overhead" makes calcProgress return 100, so the row goes back
            // to its controls and hides the status.
            w.write("video:0kB audio:1kB muxing overhead: 0.1%\n");
        }
        await(() -> row("control_holder").getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row("control_holder").getVisibility());
        assertEquals(View.GONE, row("conversion_status").getVisibility());
        log.delete();
    }

    @Test
    public void theProgressStopsForARecycledRowAndForAConversionThatLeftTheQueue() throws Exception {
        // Poller threads are counted by this name prefix, which covers the adapter's nested
        // classes.
        final String pollers = ConversionsAdapter.class.getName() + "$";
        final Media other = new Media();
        // The second media stores its bare file name as both path and display name.
        other.MEDIA_FILE_PATH = other.MEDIA_NAME = AppHost.makeAudio(new File(FileManager.getHOME(), "tone 2.mp3"), 1).getName();
        final File log = converting(new MediaDB(activity).addMedia(other));
        final ConversionsAdapter adapter = (ConversionsAdapter) list().getAdapter();
        // A holder made outside the RecyclerView, so rebinding it does not touch the visible rows.
        final ConversionsAdapter.ViewHolder holder = adapter.createViewHolder(list(), 0);
        for (int i = 0; i < 3; i++) {
            // Binding the converting item three times, then the plain tone 1.mp3 at position 1,
            // checks that a recycled holder drops its progress.
            adapter.bindViewHolder(holder, 0);
        }
        adapter.bindViewHolder(holder, 1);
        // A real sleep, because the polling runs on its own threads outside Robolectric's looper.
        Thread.sleep(1200);
        idle(100);
        assertEquals("tone 1.mp3", text(holder.itemView, "file_name"));
        assertEquals(View.GONE, find(holder.itemView, "conversion_status").getVisibility());
        // Only one poller may remain: the repeated binds did not add threads, and the holder moved
        // to a non-converting row stopped its own.
        assertEquals(1, AppHost.threads(pollers));
        // Emptying the queue makes the conversion leave it, so the remaining poller must end and
        // the visible row show its controls again.
        ConversionsList.instance().conversion.clear();
        await(() -> AppHost.threads(pollers) == 0);
        assertEquals(0, AppHost.threads(pollers));
        assertEquals(View.VISIBLE, row("control_holder").getVisibility());
        log.delete();
    }
}
