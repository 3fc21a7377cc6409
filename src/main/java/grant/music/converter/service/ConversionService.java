/*
 * Runs queued audio conversions one at a time from the shared ConversionsList singleton. onCreate
 * calls convertFiles, which hands the head item to a Converter AsyncTask. That task posts a
 * notification, starts a thread that polls the ffmpeg log for progress, runs Utility.convertAudio,
 * then removes the head and calls convertFiles again, so each finished task starts the next. Each
 * item's queued, running and finished notifications share the item's ID, so each replaces the one
 * before it.
 */
package grant.music.converter.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;

import grant.music.converter.HomeActivity;
import grant.music.converter.R;
import grant.music.converter.cache.ConversionsList;
import grant.music.converter.model.Conversion;
import grant.music.converter.utility.FileManager;
import grant.music.converter.utility.Utility;

import java.io.File;
import java.io.IOException;

/**
 * Works through ConversionsList one item at a time, head first. Each conversion, done or failed,
 * removes the head and starts the next, and an empty list stops the service.
 */
public class ConversionService extends Service {

    /**
     * Created along with the service on the main thread, so runnables posted from the poller
     * thread change the notification there.
     */
    Handler uiHandler = new Handler();
    /**
     * Holds the poller of the conversion now running; each Converter overwrites it when it starts.
     */
    Thread progressPoller = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Conversion starts only here and after each conversion. onStartCommand starts nothing, so
        // items added while running are reached only through that chain.
        convertFiles();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; recreation runs
        // onCreate again, which restarts from whatever is then at the head of the list.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the notification of every conversion still in the list.
        int size = ConversionsList.instance().conversion.size();
        for (int i = 0; i < size; i++) {
            int notification_id = ConversionsList.instance().conversion.get(i).ID;
            cancelNotifications(this, notification_id);
        }
    }

    /**
     * Counts the item being converted as well, since the head is removed only after its run ends.
     */
    public static int getSize() {
        return ConversionsList.instance().conversion.size();
    }

    public static void cancelNotifications(Context context, int notification_id) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notification_id);
    }

    /**
     * Posts the queued notification for the last item in the list, so it must be called right
     * after that item is appended; on an empty list get(-1) throws. The title is the text after
     * the last slash, e.g. /a/b/song.mp3 gives song.mp3, and the ID is the one the Converter later
     * notifies with, so its in-progress notification replaces this one.
     */
    public static void setUpNotifications(Context context) {
        Conversion conversion = ConversionsList.instance().conversion
                .get(getSize() - 1);
        NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context);
        final String FILE_PATH = conversion.CONVERTED_FILE_PATH;
        final String MEDIA_NAME = FILE_PATH.substring(FILE_PATH
                .lastIndexOf("/") + 1);

        mBuilder.setContentTitle(MEDIA_NAME)
                .setContentText(
                        context.getResources().getString(
                                R.string.prompt_in_queue))
                .setSmallIcon(R.drawable.ic_launcher);
        mNotifyManager.notify(conversion.ID, mBuilder.build());
    }

    /**
     * Called from onCreate and again at the end of each Converter, which has already removed its
     * own item, so the head here is always the next one to run.
     */
    public void convertFiles() {
        if (getSize() > 0) {
            convert(ConversionsList.instance().conversion.get(0));
        } else {
            stopSelf();
        }
    }

    public void convert(Conversion conversion) {
        new Converter(conversion).execute();
    }

    /**
     * Converts one item; all the work, including starting the next item, happens in doInBackground
     * on the AsyncTask thread.
     */
    public class Converter extends AsyncTask<String, Integer, String> {

        LoadJNI ffmpegLoader = null;
        Conversion conversion = null;

        public Converter(Conversion conversion) {
            this.conversion = conversion;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // The output path is split on its last slash: /a/b/out.mp3 gives the name out.mp3 and
            // the folder /a/b/, which holds the log file and is later cleared of it.
            final String FILE_PATH = conversion.CONVERTED_FILE_PATH;
            final String MEDIA_NAME = FILE_PATH.substring(FILE_PATH
                    .lastIndexOf("/") + 1);
            final String SELECTED_STORAGE_FOLDER = FILE_PATH.substring(0,
                    FILE_PATH.lastIndexOf("/") + 1);
            // The ProgressCalculator reads this file, so it is created when missing, after the
            // default Music folder is made; a creation failure is only printed and the conversion
            // still goes on.
            final String LOG_PATH = SELECTED_STORAGE_FOLDER + "vk.log";
            final File f = new File(LOG_PATH);
            if (!f.exists()) {
                FileManager.createDefaultFolder();
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Tapping the notification opens HomeActivity with CONVERTER and this item's ID as
            // extras; the ID as request code gives each item its own PendingIntent, and
            // FLAG_ONE_SHOT lets it fire once.
            Intent intent = new Intent(ConversionService.this,
                    HomeActivity.class);
            intent.putExtra("CONVERTER", "CONVERTER");
            intent.putExtra("ID", conversion.ID);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    ConversionService.this, conversion.ID, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            final NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    ConversionService.this);

            // Auto-cancel is off while running, so a tap does not dismiss the notification
            // mid-conversion.
            mBuilder.setContentTitle(MEDIA_NAME)
                    .setContentText(
                            getResources().getString(
                                    R.string.prompt_conversion_in_progress))
                    .setSmallIcon(R.drawable.ic_launcher).setAutoCancel(false)
                    .setTicker(MEDIA_NAME).setContentIntent(pendingIntent);

            mNotifyManager.notify(conversion.ID, mBuilder.build());

            final ProgressCalculator progressCalculator = new ProgressCalculator(
                    LOG_PATH);
            // Polls every four seconds. 0 means nothing to show yet, and 100 or more resets the
            // calculator and ends the loop. An interrupt or any exception also ends it.
            progressPoller = new Thread(new Runnable() {

                @Override
                public void run() {
                    boolean update_progress = true;
                    while (update_progress) {
                        try {
                            final int progress = progressCalculator
                                    .calcProgress();
                            // Only 1 to 99 are shown; e.g. 42 sets the bar to 42 of 100 and the
                            // text to the in-progress prompt followed by (42%).
                            if (progress != 0 && progress < 100) {
                                // The builder changes made from this poller are posted through
                                // uiHandler so they run on the main thread.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        mBuilder.setProgress(100,
                                                progress, false);
                                        mBuilder.setContentText(getResources()
                                                .getString(
                                                        R.string.prompt_conversion_in_progress)
                                                + "  (" + progress + "%)");
                                        mNotifyManager.notify(conversion.ID,
                                                mBuilder.build());
                                    }
                                });
                            } else if (progress >= 100) {
                                // Resets the calculator for its next use; this is the poller's
                                // normal exit, which the success branch waits for through join.
                                progressCalculator.initCalcParamsForNextInter();
                                update_progress = false;
                            }

                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        } catch (Exception e) {
                            Log.e("threadmessage", String.valueOf(e.getMessage()));
                            break;
                        }
                    }
                }
            });

            // The poller runs at the highest thread priority, and any exception escaping it is
            // printed by this handler.
            progressPoller.setPriority(Thread.MAX_PRIORITY);
            progressPoller.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    ex.printStackTrace();

                }
            });

            progressPoller.start();


            // Blocks this background thread until the conversion returns; done is false on any
            // failure inside convertAudio.
            ffmpegLoader = new LoadJNI();
            boolean done = Utility.convertAudio(ConversionService.this, ffmpegLoader,
                    conversion.SELECTED_FILE_PATH, conversion.CONVERTED_FILE_PATH);
            if (done) {
                // closeThread joins the poller, so this waits until it reads 100 or more or stops
                // on an exception; only then are the log files removed and the head taken off.
                // convertFiles starts the next item before this item's notification switches to
                // the complete text with the bar removed.
                closeThread(progressPoller);
                Utility.clearUpLogFiles(SELECTED_STORAGE_FOLDER);
                ConversionsList.instance().conversion.remove(0);
                convertFiles();
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setAutoCancel(true);
                mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;
                mBuilder.setContentText(
                        getResources().getString(
                                R.string.prompt_conversion_complete))
                        .setProgress(0, 0, false);
                mNotifyManager.notify(conversion.ID, mBuilder.build());
                // The poller resets the calculator only when it reads 100 or more, so this reset
                // also covers its other exits.
                progressCalculator.initCalcParamsForNextInter();
            } else {
                // A failed run never logs 100, so the poller is interrupted; the failed item then
                // leaves the queue like a finished one and the next starts.
                progressPoller.interrupt();
                closeThread(progressPoller);
                Utility.clearUpLogFiles(SELECTED_STORAGE_FOLDER);
                ConversionsList.instance().conversion.remove(0);
                convertFiles();
                mBuilder.setContentText(
                        getResources().getString(
                                R.string.prompt_conversion_failed))
                        .setProgress(0, 0, false);
                mNotifyManager.notify(conversion.ID, mBuilder.build());
            }

            return "";
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);

        }

    }

    /**
     * Waits with no time limit for a live thread to end; an interrupt of the waiting thread ends
     * the wait and is ignored. A null or finished thread returns at once.
     */
    private void closeThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

}
