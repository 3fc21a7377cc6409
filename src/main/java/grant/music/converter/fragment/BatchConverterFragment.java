/*
 * Builds a list of picked audio file paths and turns it into queued conversions. Songs arrive
 * through the system content picker; onActivityResult resolves each result to a file path and
 * appends it to songs. Every change rebuilds the RecyclerView's adapter through reloadItems.
 * playAudio, stopAudio and removeSong act on the same list and on a single preview player.
 * Bitrate, sampling rate and channels are saved as preferences the moment they change, while the
 * format is read from its spinner at convert time. convertSongs writes one MediaDB row per song,
 * adds a matching Conversion to the shared ConversionsList, and starts ConversionService if it is
 * not already running.
 */
package grant.music.converter.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import grant.music.converter.R;
import grant.music.converter.adapter.BatchConverterAdapter;
import grant.music.converter.cache.ConversionsList;
import grant.music.converter.db.MediaDB;
import grant.music.converter.model.Conversion;
import grant.music.converter.model.Media;
import grant.music.converter.service.ConversionService;
import grant.music.converter.utility.FileManager;
import grant.music.converter.utility.Utility;

import java.util.ArrayList;

/**
 * Picks songs, chooses the output format and quality, and queues the songs for ConversionService.
 */
public class BatchConverterFragment extends Fragment {

    /**
     * The extensions that Utility.convertAudio knows.
     */
    static final String[] formats = new String[]{"aac", "ac3", "aiff", "amr", "flac", "m4a",
            "mp3", "ogg", "opus", "wav", "wma", "wv"};
    /**
     * Request code that ties the picker's result back to onActivityResult.
     */
    static final int PICK_AUDIO = 1;

    /**
     * File paths in pick order; cleared once convertSongs has queued them.
     */
    ArrayList<String> songs = new ArrayList<String>();
    RecyclerView rv = null;
    Spinner format = null;
    /**
     * At most one preview player exists at a time; the field is null when nothing plays.
     */
    MediaPlayer player = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_batch_converter, container, false);
        rv = (RecyclerView) v.findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        format = (Spinner) v.findViewById(R.id.format);
        format.setAdapter(spinnerAdapter(formats));
        // The spinner's position is what gets saved, so reordering Utility's arrays would make
        // saved choices point at other values.
        setUpSetting((Spinner) v.findViewById(R.id.bitrate), Utility.audio_bitrates, Utility.audio_bitrate);
        setUpSetting((Spinner) v.findViewById(R.id.sampling_rate), Utility.audio_sampling_rates, Utility.audio_sampling_rate);
        setUpSetting((Spinner) v.findViewById(R.id.channels), Utility.audio_number_channels, Utility.audio_number_channel);
        v.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                // Accepts any audio MIME type; the result may be a file URI or a content URI, and
                // onActivityResult handles both.
                i.setType("audio/*");
                startActivityForResult(i, PICK_AUDIO);
            }
        });
        v.findViewById(R.id.convert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                convertSongs();
            }
        });
        // Fills the list from songs; paths picked earlier survive a view rebuild while this
        // fragment instance lives.
        reloadItems();
        return v;
    }

    ArrayAdapter<String> spinnerAdapter(String[] items) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Shows the saved choice and saves each change under the key that convertAudio reads.
     */
    void setUpSetting(Spinner spinner, String[] values, final String preference) {
        spinner.setAdapter(spinnerAdapter(values));
        // Position 0 is used when nothing has been saved yet.
        spinner.setSelection(Utility.getPrefrence(getActivity(), preference, 0));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the index rather than the text; convertSongs maps it back through the same
                // array.
                Utility.savePrefrence(getActivity(), preference, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and a result without a URI.
        if (requestCode != PICK_AUDIO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final Uri uri = data.getData();
        String path = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            // Otherwise asks the provider for its DATA column; when the cursor is null or empty,
            // path stays null and the pick is dropped.
            final Cursor c = getActivity().getContentResolver().query(uri,
                    new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    path = c.getString(0);
                }
                c.close();
            }
        }
        if (path != null) {
            songs.add(path);
            reloadItems();
        }
    }

    public void playAudio(String path, final FloatingActionButton play) {
        // Stops any earlier preview, so only one file plays.
        stopAudio();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Once the file ends, releases the player and rebuilds the list with reloadItems'
                // default arguments.
                stopAudio();
                reloadItems();
            }
        });
        try {
            player.setDataSource(path);
            // prepare blocks the main thread until the file is ready to play.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e("player", "cannot play " + path, e);
            // A failed open leaves player null, so a later stopAudio does nothing.
            player.release();
            player = null;
        }
    }

    public void stopAudio() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public void reloadItems() {
        // Passes the fixed defaults "audio_path" and -1 in place of a particular row's path and
        // position.
        reloadItems("audio_path", -1);
    }

    public void reloadItems(String path, int position) {
        // Each reload makes a new adapter over the same songs list rather than notifying the old
        // adapter.
        rv.setAdapter(new BatchConverterAdapter(this, songs, path, position));
    }

    public void removeSong(int position) {
        // Removes by index; position must lie within 0..size-1, or remove throws
        // IndexOutOfBoundsException.
        songs.remove(position);
        reloadItems();
    }

    /**
     * Queues every song: a Media row for the output file and a Conversion under that row's ID.
     */
    void convertSongs() {
        final MediaDB db = new MediaDB(getActivity());
        // The format comes from the spinner's current position, and the bitrate and sampling rate
        // come from the saved preferences.
        final String extension = formats[format.getSelectedItemPosition()];
        final String bitrate = Utility.audio_bitrates[Utility.getPrefrence(getActivity(), Utility.audio_bitrate, 0)];
        final String frequency = Utility.audio_sampling_rates[Utility.getPrefrence(getActivity(), Utility.audio_sampling_rate, 0)];
        for (String song : songs) {
            // Example: /music/My Song.flac gives name "My Song.flac" and base "My Song". A name
            // such as ".hidden" keeps its dot, because only a dot after the first character splits
            // it. A path without a slash is used whole.
            final String name = song.substring(song.lastIndexOf("/") + 1);
            final String base = name.lastIndexOf(".") > 0 ? name.substring(0, name.lastIndexOf(".")) : name;
            // With mp3 chosen, the output is "My Song_" followed by Utility.getTimeStamp() and
            // ".mp3".
            final String output = base + "_" + Utility.getTimeStamp() + "." + extension;

            final Media m = new Media();
            // The row stores only the bare file name; the full path under FileManager's home
            // folder goes into the Conversion.
            m.MEDIA_FILE_PATH = output;
            m.MEDIA_NAME = output;
            m.MEDIA_EXTENSION = extension;
            m.MEDIA_BITRATE = bitrate;
            m.MEDIA_FREQUENCY = frequency;

            final Conversion conversion = new Conversion();
            // The database row is written first, so the Conversion carries its MEDIA_ID.
            conversion.ID = db.addMedia(m);
            conversion.SELECTED_FILE_PATH = song;
            conversion.SELECTED_FILE_NAME = name;
            conversion.CONVERTED_FILE_PATH = FileManager.getHOME() + "/" + output;
            // Appends to the list held by ConversionsList's single instance.
            ConversionsList.instance().conversion.add(conversion);
            ConversionService.setUpNotifications(getActivity());
        }
        // Starts the service only when it is not running; a running service gets no further start.
        if (!Utility.isServiceRunning(ConversionService.class, getActivity())) {
            getActivity().startService(new Intent(getActivity(), ConversionService.class));
        }
        // The picked list empties right away; the songs now exist only as queued conversions.
        songs.clear();
        reloadItems();
    }
}
