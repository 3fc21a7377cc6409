/*
 * Shows each media file as a card in a RecyclerView, with play, share, delete and a ringtone link,
 * and tracks the one media that heads the shared conversion queue. onBindViewHolder fills a card
 * from the Media at its position. When that media's ID matches the first ConversionsList entry and
 * that entry's STATUS is 0, it hides the controls and calls updateConversionProgress. That method
 * starts a background thread that polls a vk.log file beside the media and posts progress to the
 * main thread through uiHandler, and the holder's control_holder tag ties each thread to its
 * latest bind. HomeActivityContext's activity must be set before construction, since fonts, the
 * database, dialogs and intents all use it. Delete goes through a confirmation dialog that removes
 * the file, then its database row, then asks the fragment to reload.
 */
package grant.music.converter.cache;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netcompss.ffmpeg4android.ProgressCalculator;

import grant.music.converter.AudioPlayerActivity;
import grant.music.converter.R;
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

    /**
     * Looks up the card's child views once per holder; RecyclerView reuses holders across
     * positions, so every bind must reset visibility and listeners instead of relying on earlier
     * state.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        ImageView file_screenshot = null;
        TextView file_name = null;
        TextView file_path = null;
        TextView file_size = null;
        TextView file_length = null;
        TextView conversion_status = null;
        FloatingActionButton play = null;
        FloatingActionButton delete = null;
        FloatingActionButton share = null;
        Button get_best_ringtones = null;
        SeekBar conversion_indicator;
        RelativeLayout control_holder =null;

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
            get_best_ringtones = (Button) itemView.findViewById(R.id.get_best_ringtones);
            conversion_indicator = (SeekBar) itemView.findViewById(R.id.conversion_indicator);
            control_holder =(RelativeLayout) itemView.findViewById(R.id.control_holder);
        }

    }

    /**
     * Loaded once in the constructor and applied to the size, length and ringtone-button text on
     * each bind.
     */
    Typeface tf = null;
    /**
     * Backs the rows: row i shows medias.get(i), and the one extra row after the last media stays
     * empty.
     */
    List<Media> medias;
    ConversionsFragment fragment;
    MediaDB db = null;
    /**
     * Made when the adapter is built, so it posts to that thread's looper; progress threads use it
     * to reach the views, so the adapter must be built on the main thread.
     */
    Handler uiHandler = new Handler();
    /**
     * Set only in onAttachedToRecyclerView; the delete flow scrolls and shows snackbars on it, so
     * it stays null until the adapter is attached.
     */
    RecyclerView rv;

    public ConversionsAdapter(ConversionsFragment fragment, List<Media> medias) {
        // Precondition: HomeActivityContext.instance().activity must already be set, or this asset
        // lookup and the MediaDB construction below throw a NullPointerException.
        tf = Typeface.createFromAsset(HomeActivityContext.instance().activity.getAssets(), "fonts/font.ttf");
        this.medias = medias;
        this.fragment = fragment;
        db = new MediaDB(HomeActivityContext.instance().activity);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        rv = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the returned view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_media_list_with_notification, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        // Fixed styling is applied again on every bind because holders are reused.
        viewHolder.file_size.setTypeface(tf);
        viewHolder.file_length.setTypeface(tf);
        viewHolder.conversion_indicator.setMax(100);
        viewHolder.conversion_indicator.setOnTouchListener(null);
        // A new bind ends the progress thread that an earlier bind of this holder started.
        viewHolder.control_holder.setTag(null);

        // getItemCount reports one row more than there are medias, so the last position falls into
        // the else branch.
        if (position < medias.size()) {

            final Media m = medias.get(position);

            viewHolder.cv.setVisibility(View.VISIBLE);

            // Final copies let the click listeners and the delete dialog use these values after
            // this bind returns.
            final int POSITION = position;
            final String MEDIA_FILE_PATH = Utility.getMediaFilePath(m);
            // The name is everything after the last "/", so "/a/b.mp3" gives "b.mp3"; a path with
            // no "/" is used whole.
            final String MEDIA_NAME = MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/") + 1);
            final int MEDIA_ID = m.MEDIA_ID;

            viewHolder.file_name.setText(MEDIA_NAME);
            viewHolder.file_path.setText(MEDIA_FILE_PATH);
            viewHolder.file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
            // getVideoLength opens the file with MediaPlayer on the main thread on every bind.
            viewHolder.file_length.setText(getVideoLength(MEDIA_FILE_PATH));

            viewHolder.get_best_ringtones.setTypeface(tf);

            // Each button hides itself, then 50 ms later reappears and acts; the Handler is made
            // inside the click callback, so the delayed Runnable runs on the main thread.
            viewHolder.get_best_ringtones.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            // Opens the ringtone_link string resource; NO_HISTORY keeps the viewer
                            // out of the back stack once the user leaves it.
                            i.setData(Uri.parse(HomeActivityContext.instance().activity.getString(R.string.ringtone_link)));
                            HomeActivityContext.instance().activity.startActivity(i);
                        }
                    }, 50);
                }
            });

            viewHolder.play.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            // open the file in the audio player activity
                            Intent i = new Intent(HomeActivityContext.instance().activity, AudioPlayerActivity.class);
                            // AudioPlayerActivity gets the full path under "url" and the bare file
                            // name under "title".
                            i.putExtra("url", MEDIA_FILE_PATH);
                            i.putExtra("title", MEDIA_NAME);
                            HomeActivityContext.instance().activity.startActivity(i);
                        }
                    }, 50);
                }
            });

            viewHolder.share.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_SUBJECT, "Opus To Mp3 Converter");
                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(MEDIA_FILE_PATH)));
                            share.setType("audio/*");
                            HomeActivityContext.instance().activity.startActivity(Intent.createChooser(share, "Share with"));
                        }
                    }, 50);
                }
            });

            viewHolder.delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            // POSITION is the adapter position captured at bind time, used later
                            // only to choose where the list scrolls after a delete.
                            openDeleteDialog(m, POSITION);
                        }
                    }, 50);
                }
            });


            // Only the head of the shared queue counts: for example, with a queue head of ID 7 and
            // STATUS 0, the row with MEDIA_ID 7 is converting and a row with MEDIA_ID 8 is not; a
            // head with any other STATUS leaves every row with normal controls.
            boolean isConverting = false;

            if (ConversionsList.instance().conversion.size() > 0) {
                Conversion conversion = ConversionsList.instance().conversion.get(0);
                if (MEDIA_ID == conversion.ID) {
                    int conversion_status = ConversionsList.instance().conversion.get(0).STATUS;
                    if (conversion_status == 0)
                        isConverting = true;
                }
            }

            if (isConverting) {

                //In conversion :
                viewHolder.control_holder.setVisibility(View.GONE);
                viewHolder.conversion_status.setVisibility(View.INVISIBLE);
                viewHolder.conversion_indicator.setVisibility(View.INVISIBLE);

                updateConversionProgress(viewHolder.conversion_indicator, viewHolder.conversion_status, viewHolder.file_size, viewHolder.file_length, m, viewHolder.control_holder);
            } else {
                //Not in conversion :
                viewHolder.control_holder.setVisibility(View.VISIBLE);
                viewHolder.conversion_status.setVisibility(View.GONE);
                viewHolder.conversion_indicator.setVisibility(View.GONE);
            }

        } else {
            // INVISIBLE rather than GONE, so the extra last row still takes up its height.
            viewHolder.cv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Polls the progress log every 500 ms on a new thread. Each call starts another thread, which
     * ends when progress reaches 100, the conversion leaves the queue, the row's holder is bound
     * again or an exception is thrown.
     */
    public void updateConversionProgress(final SeekBar conversion_indicator, final TextView conversion_status, final TextView file_size, final TextView file_length, final Media m, final RelativeLayout control_holder) {

        final String MEDIA_FILE_PATH = Utility.getMediaFilePath(m);
        // This keeps the trailing "/", so "/a/b.mp3" gives "/a/" and a log path of "/a/vk.log".
        // With no "/" it is empty.
        final String SELECTED_STORAGE_FOLDER = MEDIA_FILE_PATH.substring(0, MEDIA_FILE_PATH.lastIndexOf("/") + 1);
        final String LOG_PATH = SELECTED_STORAGE_FOLDER + "vk.log";

        // This loading text stays until the first non-zero progress value is posted.
        conversion_status.setText(HomeActivityContext.instance().activity.getResources().getText(R.string.loading) + " ...");
        // The row writes only while its tag is still this thread's token.
        final Object token = new Object();
        control_holder.setTag(token);

        final Thread thread = new Thread() {
            // Each thread builds its own ProgressCalculator on the log path, so threads from
            // different binds share no calculator state.
            ProgressCalculator pc = new ProgressCalculator(LOG_PATH);

            @Override
            public void run() {
                boolean update_progress = true;
                while (update_progress && control_holder.getTag() == token) {
                    try {
                        final int progress = pc.calcProgress();
                        // Ended when the queue is empty or is headed by another media: for
                        // example, a head ID of 7 with m.MEDIA_ID 7 gives false, and an empty
                        // queue gives true.
                        final boolean ended = ConversionsList.instance().conversion.isEmpty() || ConversionsList.instance().conversion.get(0).ID != m.MEDIA_ID;

                        // A progress of 0 is skipped, so nothing is posted until the calculator
                        // reports a value between 1 and 99. A conversion that left the queue (one
                        // that failed) ends the loop like 100.
                        if (progress != 0 && progress < 100 && !ended) {
                            // Views may be touched only on the main thread, so the update is
                            // posted through uiHandler with this poll's progress value captured.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (control_holder.getTag() != token) return;
                                    // The queue is checked again because it may change between the
                                    // poll and this post running; here only the head ID is
                                    // compared, not STATUS, and a changed head restores the
                                    // controls while the loop runs on until the next poll sees it
                                    // ended.
                                    boolean isConverting = false;
                                    if (ConversionsList.instance().conversion.size() > 0) {
                                        Conversion conversion = ConversionsList.instance().conversion.get(0);
                                        if (m.MEDIA_ID == conversion.ID)
                                            isConverting = true;
                                    }

                                    if (isConverting) {
                                        conversion_indicator.setProgress(progress);
                                        conversion_status.setText(HomeActivityContext.instance().activity.getResources().getText(R.string.conversion_status) + " (" + progress + "%)");
                                        // Size and length are read again on every tick, each time
                                        // calling MediaPlayer on the main thread.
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
                        } else if (progress >= 100 || ended) {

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

                            // Called only on this ending path, just before the loop flag is
                            // cleared, so the thread exits after the sleep below.
                            pc.initCalcParamsForNextInter();
                            update_progress = false;
                        }

                        // The sleep also runs on the last pass, so the thread lives up to 500 ms
                        // after posting its final update.
                        sleep(500);
                    } catch (Exception e) {
                        // Any exception, including an interrupt during sleep, ends the thread;
                        // String.valueOf turns a null message into "null".
                        Log.e("threadmessage", String.valueOf(e.getMessage()));
                        break;
                    }
                }
            }
        };
        // No reference to the thread is kept, so it stops only through the loop conditions above.
        thread.start();

    }

    @Override
    public int getItemCount() {
        // The extra row at index medias.size() is always bound as an empty, invisible card.
        return medias.size() + 1;
    }

    /**
     * Confirms and deletes m's file; position sets the scroll target (position - 1) once the file
     * is gone.
     */
    public void openDeleteDialog(final Media m, final int position) {
        final Dialog d = new Dialog(HomeActivityContext.instance().activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        d.setContentView(R.layout.dialog_delete);
        // Not cancelable, so back presses and outside taps leave it open; only the cancel and save
        // images dismiss it.
        d.setCancelable(false);
        // The dialog window's own attributes are copied, widened to full width, and applied after
        // show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.show();
        d.getWindow().setAttributes(lp);


        final String MEDIA_FILE_PATH = Utility.getMediaFilePath(m);
        final String MEDIA_NAME = MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/") + 1);

        // The name is wrapped in two apostrophes on each side.
        String info = "Do you want to delete ''" + MEDIA_NAME + "'' ?";

        TextView name = (TextView) d.findViewById(R.id.name);
        name.setText(info);

        ImageView cancel = (ImageView) d.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        d.dismiss();
                    }
                }, 100);
            }
        });

        ImageView save = (ImageView) d.findViewById(R.id.save);
        // The save image is the one that performs the delete.
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        d.dismiss();

                        // The database row is removed only after the file is deleted; if file
                        // deletion fails, the row and the list stay as they were and only a
                        // failure snackbar appears.
                        boolean deleted = FileManager.deleteFile(MEDIA_FILE_PATH);
                        if (deleted) {
                            db.deleteMedia(m);
                            // Scrolls to the row just above the removed one.
                            rv.getLayoutManager().scrollToPosition(position - 1);

                            String info = "''" + MEDIA_NAME + "'' was successfully removed.";
                            Snackbar snack = Snackbar.make(rv, info, Snackbar.LENGTH_LONG);
                            // snackbar_text is the support library's id for the message view;
                            // setting its gravity centers the message.
                            TextView mainTextView = (TextView) snack.getView().findViewById(R.id.snackbar_text);
                            mainTextView.setGravity(Gravity.CENTER);
                            snack.show();
                            // The fragment reloads the items so the removed media disappears from
                            // the list.
                            fragment.reloadItems();

                        } else {
                            String info = "Oopsy! Failed to delete ''" + MEDIA_NAME + "''";
                            Snackbar snack = Snackbar.make(rv, info, Snackbar.LENGTH_LONG);
                            TextView mainTextView = (TextView) snack.getView().findViewById(R.id.snackbar_text);
                            mainTextView.setGravity(Gravity.CENTER);
                            snack.show();
                        }
                    }
                }, 100);

            }
        });

    }

    /**
     * Formats a file's duration in seconds, so 75 seconds gives "01:15".
     */
    public String getVideoLength(String file_path) {
        return geTimeDisplay(getVideoDurationInSeconds(file_path));
    }

    public int getVideoDurationInSeconds(String file_path) {
        // A null result from MediaPlayer.create means the path could not be opened; that case
        // yields 0 seconds and "00:00".
        MediaPlayer mp = MediaPlayer.create(HomeActivityContext.instance().activity, Uri.parse(file_path));
        // The starting value of 1000 ms remains only if getDuration throws, which gives 1 second.
        int duration = 1000;
        if (mp == null)
            duration = 0;
        else {
            try {
                duration = mp.getDuration();
                mp.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Integer division truncates, so 75400 ms gives 75.
        return (duration / 1000);
    }

    @SuppressLint("SimpleDateFormat")
    public String geTimeDisplay(int time_in_sec) {

        // Both branches overwrite this initial value.
        String time = "0:00";

        // For example, 3700 s gives 3700000 ms, which reaches 3600000, so the "HH:mm:ss" branch
        // yields "01:01:40"; 75 s gives 75000 ms and "01:15".
        long millis = time_in_sec * 1000;
        SimpleDateFormat df;
        // UTC makes the Date read as a plain offset from the epoch, with no local time-zone shift
        // added to the hours.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        if (millis >= 3600000) {
            df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(tz);
            time = df.format(new Date(millis));
        } else {
            df = new SimpleDateFormat("mm:ss");
            df.setTimeZone(tz);
            time = df.format(new Date(millis));
        }

        return time;
    }

}
