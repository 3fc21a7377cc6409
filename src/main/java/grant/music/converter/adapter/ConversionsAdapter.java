/*
 * Shows stored media records as cards with name, path, file size and duration, plus one trailing
 * invisible card. Row buttons open a link from a string resource, play the file in
 * AudioPlayerActivity, share it through a chooser, or delete it after confirmation. Deleting
 * removes the file, then its database record, then reloads the fragment. The record whose MEDIA_ID
 * matches the first entry of the shared ConversionsList queue shows a status line and a progress
 * bar instead of its controls. For that row, a background thread reads progress from a log file
 * beside the media file and posts updates through uiHandler. The thread is tied to the row by a
 * token stored as the tag of control_holder.
 */
package grant.music.converter.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netcompss.ffmpeg4android.ProgressCalculator;

import grant.music.converter.AudioPlayerActivity;
import grant.music.converter.R;
import grant.music.converter.cache.ConversionsList;
import grant.music.converter.cache.HomeActivityContext;
import grant.music.converter.db.MediaDB;
import grant.music.converter.fragment.ConversionsFragment;
import grant.music.converter.model.Conversion;
import grant.music.converter.model.Media;
import grant.music.converter.utility.FileManager;
import grant.music.converter.utility.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ConversionsAdapter extends RecyclerView.Adapter<ConversionsAdapter.ViewHolder> {
    ConversionsFragment fragment = null;
    List<Media> medias = null;
    RecyclerView rv = null;
    Typeface tf = null;
    MediaDB db = null;
    /**
     * Made when the adapter is built, so posts from the progress threads run on the looper of the
     * thread that constructs the adapter.
     */
    Handler uiHandler = new Handler();
    public ConversionsAdapter(ConversionsFragment fragment, List<Media> medias) {
        // Assets and the database helper come from the activity held by HomeActivityContext, which
        // must be set before the adapter is built.
        tf = Typeface.createFromAsset(HomeActivityContext.instance().activity.getAssets(), "fonts/font.ttf");
        this.medias = medias;
        this.fragment = fragment;
        db = new MediaDB(HomeActivityContext.instance().activity);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The delete dialog uses rv to scroll and to anchor its Snackbar, so the adapter must be
        // attached before a delete is confirmed.
        rv = recyclerView;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_media_list_with_notification, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        viewHolder.file_size.setTypeface(tf);
        viewHolder.file_length.setTypeface(tf);
        // Progress is on a 0 to 100 scale, which matches the value 100 that ends polling.
        viewHolder.conversion_indicator.setMax(100);
        viewHolder.conversion_indicator.setOnTouchListener(null);
        // A new bind ends the progress thread that an earlier bind of this holder started.
        viewHolder.control_holder.setTag(null);
        if (i<medias.size()) {
            // Positions at or past medias.size() come from the extra count in getItemCount and get
            // an invisible card.
            final Media m = medias.get(i);
            viewHolder.cv.setVisibility(View.VISIBLE);
            final int POSITION = i;
            final String MEDIA_FILE_PATH = Utility.getMediaFilePath(m);
            // The name is the text after the last slash, so "/sdcard/out/a.mp3" gives "a.mp3".
            final String MEDIA_NAME = MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/")+1);
            final int MEDIA_ID = m.MEDIA_ID;
            viewHolder.file_name.setText(MEDIA_NAME);
            viewHolder.file_path.setText(MEDIA_FILE_PATH);
            // Size and duration are read from the file on every bind. The duration opens and
            // releases a MediaPlayer on this thread.
            viewHolder.file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
            viewHolder.file_length.setText(getVideoLength(MEDIA_FILE_PATH));
            viewHolder.get_best_ringtones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    // Each row button hides itself, then shows again 50 ms later and runs its
                    // action through a Handler created on the click's thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // FLAG_ACTIVITY_NO_HISTORY keeps the opened activity out of the
                            // history stack once the user leaves it.
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            i.setData(Uri.parse( HomeActivityContext.instance().activity.getString(R.string.ringtone_link)));
                            HomeActivityContext.instance().activity.startActivity(i);
                            return;
                        }
                    }, 50L);
                }
            });
            viewHolder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            Intent i = new Intent(HomeActivityContext.instance().activity, AudioPlayerActivity.class);
                            // The player activity receives the full path as "url" and the file
                            // name as "title".
                            i.putExtra("url", MEDIA_FILE_PATH);
                            i.putExtra("title", MEDIA_NAME);
                            HomeActivityContext.instance().activity.startActivity(i);
                            return;
                        }
                    }, 50L);
                }
            });
            viewHolder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            v.setVisibility(View.VISIBLE);

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_SUBJECT, HomeActivityContext.instance().activity.getResources().getText(R.string.app_name));
                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(MEDIA_FILE_PATH)));
                            share.setType("audio/*");
                            HomeActivityContext.instance().activity.startActivity(Intent.createChooser(share, HomeActivityContext.instance().activity.getResources().getText(R.string.prompt_share)));

                            return;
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
                            // POSITION is the adapter position at bind time. The dialog uses it to
                            // scroll after a deletion.
                            openDeleteDialog(m, POSITION);
                            return;
                        }
                    }, 50L);
                }
            });
            // Only the head of the queue counts as converting. With queue IDs [7, 9], the record
            // with MEDIA_ID 9 still shows its normal controls.
            boolean isConverting = false;
            if (ConversionsList.instance().conversion.size()>0) {
                Conversion conversion = ConversionsList.instance().conversion.get(0);
                if (MEDIA_ID == conversion.ID) {
                    isConverting = true;
                }
            }
            // All three views are reset first, because a reused holder may still show the other
            // state from an earlier record.
            viewHolder.control_holder.setVisibility(View.GONE);
            viewHolder.conversion_status.setVisibility(View.GONE);
            viewHolder.conversion_indicator.setVisibility(View.GONE);
            if (isConverting) {
                viewHolder.control_holder.setVisibility(View.GONE);
                viewHolder.conversion_status.setVisibility(View.VISIBLE);
                // The bar stays invisible until the first progress post makes it visible.
                // Meanwhile the status line shows the loading text set by
                // updateConversionProgress.
                viewHolder.conversion_indicator.setVisibility(View.INVISIBLE);
                updateConversionProgress(viewHolder.conversion_indicator, viewHolder.conversion_status, viewHolder.file_size, viewHolder.file_length, m, viewHolder.control_holder);
            } else {
                viewHolder.control_holder.setVisibility(View.VISIBLE);
                viewHolder.conversion_status.setVisibility(View.GONE);
                viewHolder.conversion_indicator.setVisibility(View.GONE);
            }
            // isShown() is true only when the view and every ancestor are visible and attached to
            // a window. For a holder that is not yet attached, this block does nothing.
            if (viewHolder.control_holder.isShown()) {
                viewHolder.conversion_status.setVisibility(View.GONE);
                viewHolder.conversion_indicator.setVisibility(View.GONE);
            }
        } else {
            viewHolder.cv.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * This returns true when the lowest bit is 1.
     */
    public boolean isOdd(int number) {
        return ((number&1) != 0);
    }
    /**
     * Polls the conversion log and updates the given row views. Every call starts a new polling
     * thread, which ends once the row's holder is bound again or the conversion leaves the queue.
     */
    public void updateConversionProgress(final SeekBar conversion_indicator, final TextView conversion_status, final TextView file_size, final TextView file_length, final Media m, final RelativeLayout control_holder) {
        // The log path is the media file's folder plus "vk.log", so "/sdcard/out/a.mp3" gives
        // "/sdcard/out/vk.log".
        final String MEDIA_FILE_PATH = Utility.getMediaFilePath(m);
        String SELECTED_STORAGE_FOLDER = MEDIA_FILE_PATH.substring(0, MEDIA_FILE_PATH.lastIndexOf("/") + 1);
        final String LOG_PATH = SELECTED_STORAGE_FOLDER + "vk.log";
        conversion_status.setText(HomeActivityContext.instance().activity.getResources().getText(R.string.loading)+" ...");
        // The row writes only while its tag is still this thread's token.
        final Object token = new Object();
        control_holder.setTag(token);
        new Thread() {
            // The calculator is built on the calling thread when the thread object is created,
            // before start().
            ProgressCalculator pc = new ProgressCalculator(LOG_PATH);
            public void run() {
                boolean update_progress = true;
                // The loop polls every 500 ms. A value of 0 posts nothing. Values 1 to 99 post
                // progress. A value of 100 or more, or a conversion that left the queue (one that
                // failed), restores the controls and ends the loop. A rebind of the row or any
                // exception also ends the loop.
                while (update_progress && control_holder.getTag() == token) {
                    try {
                        final int n = pc.calcProgress();
                        // This runs on the background thread and reads the shared queue. The
                        // conversion counts as ended when the queue is empty or its head is
                        // another record.
                        final boolean ended = ConversionsList.instance().conversion.isEmpty() || ConversionsList.instance().conversion.get(0).ID != m.MEDIA_ID;
                        if (n != 0 && n < 100 && !ended) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The tag is checked again here because the row may be rebound
                                    // between the post and its run on the handler's thread.
                                    if (control_holder.getTag() != token) return;
                                    boolean isConverting = false;
                                    // The queue is read again when the post runs. If the head
                                    // changed after the post, the controls are restored here, and
                                    // the loop stops at its next poll once it sees the change.
                                    if (ConversionsList.instance().conversion.size()>0) {
                                        Conversion conversion = ConversionsList.instance().conversion.get(0);
                                        if (m.MEDIA_ID == conversion.ID) {
                                            isConverting = true;
                                        }
                                    }
                                    if (isConverting) {
                                        conversion_indicator.setProgress(n);
                                        conversion_status.setText(HomeActivityContext.instance().activity.getResources().getText(R.string.conversion_status) + " (" + n + "%" + ")");
                                        file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
                                        file_length.setText(getVideoLength(MEDIA_FILE_PATH));

                                        conversion_status.setVisibility(View.VISIBLE);
                                        conversion_indicator.setVisibility(View.VISIBLE);
                                    } else {
                                        file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
                                        file_length.setText(getVideoLength(MEDIA_FILE_PATH));

                                        control_holder.setVisibility(View.VISIBLE);
                                        conversion_status.setVisibility(View.GONE);
                                        conversion_indicator.setVisibility(View.GONE);
                                    }
                                }
                            });
                        } else if (n >= 100 || ended) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (control_holder.getTag() != token) return;
                                    file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
                                    file_length.setText(getVideoLength(MEDIA_FILE_PATH));

                                    control_holder.setVisibility(View.VISIBLE);
                                    conversion_status.setVisibility(View.GONE);
                                    conversion_indicator.setVisibility(View.GONE);
                                }
                            });                        
                            pc.initCalcParamsForNextInter();
                            update_progress = false;
                        }
                        // An interrupt during sleep throws, which is logged and ends the loop like
                        // any other exception.
                        sleep(500);
                    } catch (Exception e) {
                        Log.e("threadmessage", String.valueOf(e.getMessage()));
                        break;
                    }
                }
            }
        }.start();
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView file_screenshot = null;
        TextView file_name = null;
        TextView file_path = null;
        TextView file_size = null;
        TextView file_length = null;
        TextView conversion_status = null;
        FloatingActionButton play = null;
        FloatingActionButton delete = null;
        FloatingActionButton share = null;
        TextView get_best_ringtones_text = null;
        LinearLayout get_best_ringtones = null;
        RelativeLayout control_holder = null;

        CardView cv;
        SeekBar conversion_indicator = null;
        ViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            file_screenshot = (ImageView) itemView.findViewById(R.id.file_screenshot);
            file_name = (TextView) itemView.findViewById(R.id.file_name);
            file_size = (TextView) itemView.findViewById(R.id.file_size);
            file_length = (TextView) itemView.findViewById(R.id.file_length);
            file_path = (TextView) itemView.findViewById(R.id.file_path);
            conversion_status = (TextView) itemView.findViewById(R.id.conversion_status);
            play = (FloatingActionButton) itemView.findViewById(R.id.play);
            delete = (FloatingActionButton) itemView.findViewById(R.id.delete);
            share = (FloatingActionButton) itemView.findViewById(R.id.share);
            get_best_ringtones_text = (TextView) itemView.findViewById(R.id.get_best_ringtones_text);
            get_best_ringtones = (LinearLayout) itemView.findViewById(R.id.get_best_ringtones);
            conversion_indicator = (SeekBar) itemView.findViewById(R.id.conversion_indicator);
            control_holder = (RelativeLayout) itemView.findViewById(R.id.control_holder);
        }
    }
    @Override
    public int getItemCount() {
        return medias.size()+1;
    }
    /**
     * Shows a title-less, non-cancelable confirmation dialog for m, widened to its parent after
     * show(). Each button hides itself and acts 100 ms later.
     */
    public void openDeleteDialog(final Media m, final int position) {
        final Dialog d = new Dialog(HomeActivityContext.instance().activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        d.setContentView(R.layout.dialog_delete);
        d.setCancelable(false);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.show();
        d.getWindow().setAttributes(lp);
        final String MEDIA_FILE_PATH = Utility.getMediaFilePath(m);
        final String MEDIA_NAME = MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/")+1);
        
        String info = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_file) + " ''" + MEDIA_NAME + "'' ?";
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
                        // The database record is removed only when file deletion reports success.
                        // On failure, only a centered failure Snackbar appears and the list is not
                        // reloaded.
                        boolean deleted = FileManager.deleteFile(MEDIA_FILE_PATH);
                        if (deleted) {
                            db.deleteMedia(m);
                            // Scrolls to the row before the deleted one, shows a centered success
                            // Snackbar anchored on the RecyclerView, and then reloads the
                            // fragment's items.
                            rv.getLayoutManager().scrollToPosition(position-1);
                            String info = "''" + MEDIA_NAME + "'' " + HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
                            Snackbar snack = Snackbar.make(rv, info, Snackbar.LENGTH_LONG);
                            ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text)).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                            snack.show();
                            fragment.reloadItems();
                        } else {
                            String info = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_fail) + " ''" + MEDIA_NAME + "''";
                            Snackbar snack = Snackbar.make(rv, info, Snackbar.LENGTH_LONG);
                            ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text)).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                            snack.show();
                        }
                        return;
                    }
                }, 100L);
            }
        });
    }
    public String getVideoLength(String file_path) {
        // Formats the file's duration as text, so a 125-second file shows "02:05".
        return geTimeDisplay(getVideoDurationInSeconds(file_path));
    }
    /**
     * Returns whole seconds, truncated, e.g. 125900 ms gives 125. If the player cannot be created
     * it returns 0, which displays as "00:00".
     */
    public int getVideoDurationInSeconds(String file_path) {
        MediaPlayer mp = MediaPlayer.create(HomeActivityContext.instance().activity, Uri.parse(file_path));
        if (mp == null) return 0;
        int duration = mp.getDuration();
        // The player is released as soon as its duration is read, so each call holds it only
        // briefly.
        mp.release();
        return duration/1000;
    }
    @SuppressLint("SimpleDateFormat")
    public String geTimeDisplay(int time_in_sec) {
        long millis;
        millis = time_in_sec * 1000;
        SimpleDateFormat df;
        String time;
        // Formatting the offset from the epoch in UTC makes the Date read as a plain duration. A
        // local time zone would add its own offset to the hours.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        if (millis >= 60 * 60 * 1000) {
            df = new SimpleDateFormat("HH:mm:ss");
        } else {
            df = new SimpleDateFormat("mm:ss");
        }
        df.setTimeZone(tz);
        time = df.format(new Date(millis));
        return time;
    }
}
