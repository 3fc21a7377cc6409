/*
 * Binds a list of audio file paths to cards that show a one-based number and the file name,
 * followed by one trailing empty card. Each play button starts or stops playback through the
 * fragment. It chooses by comparing the row's path and position with the path and position the
 * adapter holds, then asks the fragment to reload its items. Each delete button stops playback and
 * opens a confirmation dialog, whose confirm button asks the fragment to remove the song at that
 * position.
 */
package grant.music.converter.adapter;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import grant.music.converter.R;
import grant.music.converter.cache.HomeActivityContext;
import grant.music.converter.fragment.BatchConverterFragment;

import java.util.ArrayList;

public class BatchConverterAdapter extends RecyclerView.Adapter<BatchConverterAdapter.ViewHolder> {
    BatchConverterFragment  fragment = null;
    RecyclerView            rv = null;
    Typeface                tf = null;
    ArrayList<String>       songs = null;
    /**
     * Path of the row shown as playing. It is compared case-insensitively with each row's path and
     * reset to "audio_path" when playback is stopped from a row.
     */
    String                  playingAudioPath = "audio_path";
    /**
     * Position of the row shown as playing. A row shows the stop icon only when both this and
     * playingAudioPath match it, and only the constructor sets it.
     */
    int                     song_position = -1;
    Bitmap                  play_icon = null;
    Bitmap                  stop_icon = null;
    public BatchConverterAdapter(BatchConverterFragment fragment, ArrayList<String> songs, String playingAudioPath, int song_position) {
        // The font and both icons are loaded once and reused by every bound row. The fragment must
        // already be attached, because getActivity() and getResources() are called on it.
        tf = Typeface.createFromAsset(fragment.getActivity().getAssets(), "fonts/font.ttf");
        this.songs = songs;
        this.fragment = fragment;
        this.playingAudioPath = playingAudioPath;
        this.song_position = song_position;
        this.play_icon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.play);
        this.stop_icon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.stop);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        rv = recyclerView;
    }
    @Override
    public BatchConverterAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_batch_list, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final BatchConverterAdapter.ViewHolder viewHolder, final int i) {
        viewHolder.file_name.setTypeface(tf);
        viewHolder.count.setTypeface(tf);
        // Positions from songs.size() upward come from the extra count in getItemCount. They get
        // an invisible card that still takes up its space.
        if (i<songs.size()) {
            viewHolder.cv.setVisibility(View.VISIBLE);
            final int POSITION = i;
            final String MEDIA_FILE_PATH = songs.get(POSITION);
            // Keeps the text after the last slash, so "/sdcard/Music/a.mp3" gives "a.mp3". A path
            // with no slash gives index -1 + 1 = 0, so the whole path is kept.
            final String MEDIA_NAME = MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/")+1, MEDIA_FILE_PATH.length());
            viewHolder.file_name.setText(MEDIA_NAME);
            viewHolder.count.setText((i+1) + ".");
            if (MEDIA_FILE_PATH.equalsIgnoreCase(playingAudioPath) && song_position == POSITION) {
                viewHolder.play.setImageBitmap(stop_icon);
            } else {
                viewHolder.play.setImageBitmap(play_icon);
            }
            viewHolder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The button is hidden at once. After 50 ms it is shown again and the action
                    // runs.
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            // The test is repeated when the action runs, against the current
                            // fields rather than the icon chosen at bind time.
                            if (MEDIA_FILE_PATH.equalsIgnoreCase(playingAudioPath) && song_position == POSITION) {
                                fragment.stopAudio();
                                viewHolder.play.setImageBitmap(play_icon);
                                // After this reset, no row matches as playing until a later play
                                // sets the path again.
                                playingAudioPath = "audio_path";
                                fragment.reloadItems();
                            } else {
                                // This row's file starts playing and its path becomes
                                // playingAudioPath. song_position is not changed here, and the
                                // fragment receives the new path and position.
                                fragment.playAudio(MEDIA_FILE_PATH, viewHolder.play);
                                viewHolder.play.setImageBitmap(stop_icon);
                                playingAudioPath = MEDIA_FILE_PATH;
                                fragment.reloadItems(MEDIA_FILE_PATH, POSITION);
                            }                
                        }
                    }, 50L);
                }
            });
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            // Playback stops before the dialog opens, whether or not the user then
                            // confirms.
                            fragment.stopAudio();
                            openDeleteDialog(MEDIA_FILE_PATH, POSITION);
                        }
                    }, 50L);
                }
            });
        } else {
            viewHolder.cv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return songs.size()+1;
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView file_name = null;
        TextView count = null;
        FloatingActionButton play = null;
        FloatingActionButton delete = null;
        CardView cv = null;
        ViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            file_name = (TextView) itemView.findViewById(R.id.file_name);
            count = (TextView) itemView.findViewById(R.id.count);
            play = (FloatingActionButton) itemView.findViewById(R.id.play);
            delete = (FloatingActionButton) itemView.findViewById(R.id.delete);
        }
    }
    /**
     * Shows a title-less dialog that names the file. Back or an outside touch cannot close it,
     * only its two buttons, and each button acts 100 ms after being hidden.
     */
    public void openDeleteDialog(String MEDIA_FILE_PATH, final int position) {
        final String MEDIA_NAME = MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/")+1, MEDIA_FILE_PATH.length());

        final Dialog d = new Dialog(fragment.getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        d.setContentView(R.layout.dialog_delete);
        d.setCancelable(false);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        // The width and height copied into lp are applied after show(), so the dialog spans its
        // parent's width and wraps its content's height.
        lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.show();
        d.getWindow().setAttributes(lp);
        // The file name appears in doubled single quotes between two string resources, read
        // through the activity held by HomeActivityContext.
        String info = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_remove_1) + " ''" + MEDIA_NAME + "'' " + HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_remove_2);
        ((TextView) d.findViewById(R.id.name)).setText(info);
        (d.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        d.dismiss();
                        return;
                    }
                }, 100L);
            }
        });
        (d.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        d.dismiss();
                        // Only the confirm button removes anything, and position is the adapter
                        // position captured when the row was bound.
                        fragment.removeSong(position);
                        return;
                    }
                }, 100L);
            }
        });
    }
}
