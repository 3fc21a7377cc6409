/*
 * Drives the batch converter page of HomeActivity under Robolectric, from picking songs to
 * converting them. Songs are added through the GET_CONTENT result that the add button asks for,
 * and the row buttons are checked for play and delete. The spinners' settings must survive a
 * recreated activity, and the convert button must hand each song to ConversionService. Results are
 * checked in the view tree, in the notification manager, in MediaDB records and with ffprobe on
 * the output files. Each helper looks views up again by id name inside the fragment's current view
 * and idles after acting, so later checks see the handled click.
 */
package grant.music.converter;

import static grant.music.converter.AppHost.find;
import static grant.music.converter.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import grant.music.converter.cache.ConversionsList;
import grant.music.converter.db.MediaDB;
import grant.music.converter.fragment.BatchConverterFragment;
import grant.music.converter.model.Media;
import grant.music.converter.service.ConversionService;
import grant.music.converter.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatchConverterTest {

    ActivityController<HomeActivity> controller;
    HomeActivity activity;
    File one, two;

    @Before
    public void setUp() throws Exception {
        // The conversion queue is reached through ConversionsList.instance() rather than through
        // the activity, so it is emptied first to keep songs queued by an earlier test out of this
        // one.
        ConversionsList.instance().conversion.clear();
        AppHost.probeAudio();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        // The second argument is the length in seconds, as the conversions page shows "00:03" for
        // a tone made with 3; one.wav's two seconds are what the playback test waits out.
        one = AppHost.makeAudio(new File(activity.getCacheDir(), "one.wav"), 2);
        // The space in this name makes the listing and the conversion handle a path that holds a
        // space.
        two = AppHost.makeAudio(new File(activity.getCacheDir(), "two 2.ogg"), 1);
        idle(100);
    }

    View page() {
        return AppHost.page(activity, BatchConverterFragment.class).getView();
    }

    View row(int n, String id) {
        // Rows are numbered from 1 here, so row n is child n - 1 of the RecyclerView.
        return find(((RecyclerView) find(page(), "list")).getChildAt(n - 1), id);
    }

    void tap(View v) {
        v.performClick();
        idle(300);
    }

    void pick(File song) {
        // Tapping add must start an activity for a result that asks for any audio content; the
        // test then answers it with RESULT_OK and the song's file Uri, as a file picker would.
        tap(find(page(), "add"));
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("audio/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        idle(100);
    }

    void select(String spinner, String item) {
        AppHost.select((Spinner) find(page(), spinner), item);
        idle(100);
    }

    String text(View v) {
        return ((TextView) v).getText().toString();
    }

    int icon(int n) {
        // Reads the resource id that the play button's bitmap was built from, so the asserts can
        // compare it with R.drawable.play or R.drawable.stop.
        return shadowOf(((BitmapDrawable) ((FloatingActionButton) row(n, "play")).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    Notification notification(int id) {
        // Notifications are looked up by the media's MEDIA_ID, which the conversion tests use as
        // the notification id.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    String notice(int id) {
        return notification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pickingListsSongsNumberedByName() {
        pick(one);
        pick(two);
        assertEquals("1.", text(row(1, "count")));
        assertEquals("one.wav", text(row(1, "file_name")));
        assertEquals("2.", text(row(2, "count")));
        assertEquals("two 2.ogg", text(row(2, "file_name")));
    }

    @Test
    public void playShowsStopOnThatRowOnly() {
        pick(one);
        pick(two);
        // Playing row 1 must leave row 2 on the play icon, and switching to row 2 moves the stop
        // icon across with the playing file.
        tap(row(1, "play"));
        assertEquals(one.getPath(), AppHost.playing());
        assertEquals(R.drawable.stop, icon(1));
        assertEquals(R.drawable.play, icon(2));
        tap(row(2, "play"));
        assertEquals(two.getPath(), AppHost.playing());
        assertEquals(R.drawable.play, icon(1));
        assertEquals(R.drawable.stop, icon(2));
        // A second tap on the playing row stops it, leaving nothing playing.
        tap(row(2, "play"));
        assertEquals(null, AppHost.playing());
        assertEquals(R.drawable.play, icon(2));
        tap(row(1, "play"));
        // idle(2500) outlasts the two-second one.wav, so playback ends by itself and the icon must
        // return to play.
        idle(2500);
        assertEquals(null, AppHost.playing());
        assertEquals(R.drawable.play, icon(1));
    }

    @Test
    public void deleteAsksThenRemovesTheRow() {
        pick(one);
        pick(two);
        // Cancel runs first, so row 1 is still one.wav and the dialog text matches on both passes;
        // only the save pass removes it.
        for (String button : new String[]{"cancel", "save"}) {
            tap(row(1, "delete"));
            final View dialog = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            // The doubled single quotes are literal characters in the dialog text.
            assertEquals("Do you want to remove ''one.wav'' from the list?", text(find(dialog, "name")));
            tap(find(dialog, button));
        }
        // The adapter count runs one above the number of songs listed (it is 1 once both songs are
        // queued), so 2 means one song is left.
        assertEquals(2, ((RecyclerView) find(page(), "list")).getAdapter().getItemCount());
        assertEquals("two 2.ogg", text(row(1, "file_name")));
    }

    @Test
    public void settingsAreKeptAndTheConversionFollowsThem() throws Exception {
        select("channels", "1");
        select("sampling_rate", "22050");
        // Recreating the activity checks that the spinner choices are stored rather than held only
        // in the views.
        controller.recreate();
        activity = controller.get();
        idle(100);
        assertEquals("1", ((Spinner) find(page(), "channels")).getSelectedItem());
        assertEquals("22050", ((Spinner) find(page(), "sampling_rate")).getSelectedItem());
        pick(one);
        select("format", "wav");
        tap(find(page(), "convert"));
        // Runs the service that the convert tap started and requires it to report success before
        // the output is probed.
        assertTrue(AppHost.runStartedService(60000, () -> false));
        final File out = new File(Utility.getMediaFilePath(new MediaDB(activity).getAllMedia().get(0)));
        // ffprobe prints sample rate, then channel count, one per line; "22050\n1" shows the kept
        // settings reached the converted file.
        assertEquals("22050\n1", AppHost.ffprobe(out, "stream=sample_rate,channels"));
    }

    @Test
    public void convertQueuesThenConvertsEachSongInTurn() throws Exception {
        pick(one);
        pick(two);
        select("format", "mp3");
        tap(find(page(), "convert"));
        final List<Media> medias = new MediaDB(activity).getAllMedia();
        // Right after the tap both songs are queued and the page list is down to its single extra
        // item, before the service has run.
        assertEquals(2, ConversionsList.instance().conversion.size());
        assertEquals(1, ((RecyclerView) find(page(), "list")).getAdapter().getItemCount());
        for (Media m : medias) {
            // Each song gets its own notification, keyed by MEDIA_ID, saying it waits in the
            // queue.
            assertEquals("In queue", notice(m.MEDIA_ID));
        }
        assertTrue(AppHost.runStartedService(60000, () -> false));
        assertTrue(ConversionsList.instance().conversion.isEmpty());
        for (Media m : medias) {
            // After the run the queue is empty and each output, whatever its source format, must
            // probe as mp3.
            assertEquals("mp3", AppHost.ffprobe(new File(Utility.getMediaFilePath(m)), "format=format_name"));
            assertEquals("Conversion complete", notice(m.MEDIA_ID));
            assertEquals(m.MEDIA_NAME, notification(m.MEDIA_ID).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
    }

    @Test
    public void aSongThatFfmpegCannotReadFailsAndTheNextStillConverts() throws Exception {
        // A file named .mp3 that holds plain text, so it is picked like a song but cannot be read
        // as audio.
        final File text = new File(activity.getCacheDir(), "text.mp3");
        try (FileWriter w = new FileWriter(text)) {
            w.write("not audio");
        }
        pick(text);
        pick(one);
        tap(find(page(), "convert"));
        final List<Media> medias = new MediaDB(activity).getAllMedia();
        assertTrue(AppHost.runStartedService(60000, () -> false));
        // The text file was picked first, so it is the first MediaDB record; its failure must not
        // stop the second song from converting.
        assertEquals("Conversion failed", notice(medias.get(0).MEDIA_ID));
        assertEquals("Conversion complete", notice(medias.get(1).MEDIA_ID));
        // No thread named with the ConversionService$ prefix may outlast the run, failed
        // conversion included.
        assertEquals(0, AppHost.threads(ConversionService.class.getName() + "$"));
    }
}
