/*
 * Static helpers for the converter: building and running the ffmpeg command for one conversion,
 * registering the output with the media store, and small file, list, time, storage and preference
 * utilities. convertAudio reads the three audio settings saved through savePrefrence as indexes
 * into the option arrays, turns them into ffmpeg flags, picks codec options from the output
 * extension, runs the command through the LoadJNI loader and then calls updateMediaDB.
 * clearUpLogFiles removes the files the run leaves in the output folder.
 */
package grant.music.converter.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import grant.music.converter.R;
import grant.music.converter.model.Conversion;
import grant.music.converter.model.Media;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {

    /**
     * Preference keys; the stored value is an index into the matching array below.
     */
    public static String audio_bitrate = "audio_bitrate";
    public static String audio_sampling_rate = "audio_sampling_rate";
    public static String audio_number_channel = "audio_number_channel";

    /**
     * Index 0 must stay Auto: convertAudio reads a missing preference as 0 and adds no flag for
     * Auto. Reordering entries changes what the saved indexes mean.
     */
    public static String[] audio_bitrates = new String[]{"Auto", "320k", "256k",
            "192k", "160k", "128k", "96k", "64k", "32k", "16k", "12k",
            "8k", "6k"};
    public static String[] audio_sampling_rates = new String[]{"Auto", "192000",
            "96000", "48000", "44100", "32000", "24000", "22050", "16000",
            "11025", "8000"};
    public static String[] audio_number_channels = new String[]{"Auto", "1", "2"};

    /**
     * A path containing the SD_CARD root is kept as it is; any other is taken as relative to HOME,
     * e.g. song.mp3 becomes HOME/song.mp3. getHOME also creates that folder.
     */
    public static String getMediaFilePath(Media m) {
        final String FILE_PATH = m.MEDIA_FILE_PATH.contains(FileManager.SD_CARD)
                ? m.MEDIA_FILE_PATH : FileManager.getHOME() + "/" + m.MEDIA_FILE_PATH;
        return FILE_PATH;
    }

    public static long getTimeStampLong() {
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        long TIME_STAMP = date.getTime();
        return TIME_STAMP;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeStamp() {
        final Calendar c = Calendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat(
                "M-dd-yyyy___hh-mm-ss_a");
        return format.format(c.getTime());
    }

    @SuppressLint("SimpleDateFormat")
    public static String getDate() {
        final Calendar c = Calendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat("M-dd-yyyy");
        return format.format(c.getTime());
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTime() {
        final Calendar c = Calendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
        return format.format(c.getTime());
    }

    /**
     * Deletes the license file and vk.log from the output folder; the folder must end with a
     * slash, as the split in ConversionService leaves it. A missing file is skipped.
     */
    public static void clearUpLogFiles(String SELECTED_STORAGE_FOLDER) {
        final String licenseFilePath = SELECTED_STORAGE_FOLDER
                + "ffmpeglicense.lic";
        final String logFilePath = SELECTED_STORAGE_FOLDER + "vk.log";

        FileManager.deleteFile(licenseFilePath);
        FileManager.deleteFile(logFilePath);
    }

    public static String getFileSize(String file_path) {
        final DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);

        // length() is a long, so the division keeps whole kilobytes before becoming a double; e.g.
        // 1,572,864 bytes gives 1536, which is at least 1024, so the result is 1.5MB. At most two
        // fraction digits are shown.
        final double Filesize = new File(file_path).length() / 1024;
        if (Filesize >= 1024) {
            final double nearestWholeFileSizeResult = Filesize / 1024;
            return formatter.format(nearestWholeFileSizeResult) + "MB";
        } else {
            return formatter.format(Filesize) + "KB";
        }
    }

    /**
     * Keeps, in their order, only the media whose resolved path exists on disk.
     */
    public static ArrayList<Media> filterMedias(ArrayList<Media> medias) {
        ArrayList<Media> new_medias = new ArrayList<Media>();
        for (int i = 0; i < medias.size(); i++) {
            Media m = medias.get(i);
            final String MEDIA_FILE_PATH = getMediaFilePath(m);
            if (new File(MEDIA_FILE_PATH).exists()) {
                new_medias.add(medias.get(i));
            }
        }
        return new_medias;
    }

    /**
     * Builds a new list in reverse order and leaves the input list as it is.
     */
    public static ArrayList<Conversion> reverseConversions(
            ArrayList<Conversion> conversion_list) {
        ArrayList<Conversion> new_conversion_list = new ArrayList<Conversion>();
        int count = conversion_list.size() - 1;
        for (int i = 0; i < conversion_list.size(); i++) {
            new_conversion_list.add(conversion_list.get(count));
            count--;
        }

        return new_conversion_list;
    }

    /**
     * Reverses the list, then drops entries whose file no longer exists.
     */
    public static ArrayList<Media> reverseMedia(ArrayList<Media> file_names) {

        ArrayList<Media> new_file_names = new ArrayList<Media>();
        int count = file_names.size() - 1;
        for (int j = 0; j < file_names.size(); j++) {
            new_file_names.add(file_names.get(count));
            count--;
        }
        return filterMedias(new_file_names);
    }

    /**
     * Free space on primary external storage in whole megabytes. If StatFs fails, -1 divided by
     * 1,048,576 truncates to 0, so a failure also reads as 0.
     */
    public static long getExternalAvailableSpace() {
        final long SIZE_MB = 1024 * 1024;
        long availableSpace = -1L;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                    .getPath());
            availableSpace = (long) stat.getAvailableBlocks()
                    * stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return availableSpace / SIZE_MB;
    }

    /**
     * Matches by fully qualified class name against every running service that ActivityManager
     * reports.
     */
    public static boolean isServiceRunning(Class<?> serviceClass,
                                           Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * All preferences live in one private file named after the package; apply writes them in the
     * background.
     */
    public static void savePrefrence(Context context, String preference,
                                     int value) {
        final String package_name = context.getPackageName();
        final SharedPreferences sp = context.getSharedPreferences(
                package_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(preference, value);
        editor.apply();
    }

    public static int getPrefrence(Context context, String preference,
                                   int default_value) {
        final String package_name = context.getPackageName();
        final SharedPreferences sp = context.getSharedPreferences(
                package_name, Context.MODE_PRIVATE);
        return sp.getInt(preference, default_value);
    }

    public static boolean useAdMobAds(Activity context) {
        return context.getResources().getBoolean(R.bool.use_admob_ad);
    }

    /**
     * Returns true only when the loader run and updateMediaDB both return without throwing. A
     * stored setting index outside its array throws, lands in the outer catch and gives false.
     */
    public static boolean convertAudio(Context context, LoadJNI ffmpegLoader,
                                       String selected_audio_path, String output_audio_path) {

        boolean done = false;

        // The output folder with its trailing slash, passed to the loader along with the command.
        final String SELECTED_STORAGE_FOLDER = output_audio_path.substring(0,
                output_audio_path.lastIndexOf("/") + 1);
        int audio_bitrate_index = Utility.getPrefrence(context,
                Utility.audio_bitrate, 0);
        int audio_sampling_rate_index = Utility.getPrefrence(context,
                Utility.audio_sampling_rate, 0);
        int audio_number_channel_index = Utility.getPrefrence(context,
                Utility.audio_number_channel, 0);

        try {
            // Both paths go through Uri.encode before being joined into the command.
            final String audio_source = Uri.encode(selected_audio_path);
            final String output = Uri.encode(output_audio_path);

            String command = "";

            // Each setting adds a flag with a trailing space, or nothing for Auto; e.g. indexes 5,
            // 4 and 2 give -ab 128k -ar 44100 -ac 2 followed by the output.
            String audio_bitrate = audio_bitrates[audio_bitrate_index]
                    .equalsIgnoreCase("Auto") ? "" : "-ab "
                    + audio_bitrates[audio_bitrate_index] + " ";
            String audio_sampling_rate = audio_sampling_rates[audio_sampling_rate_index]
                    .equalsIgnoreCase("Auto") ? ""
                    : "-ar " + audio_sampling_rates[audio_sampling_rate_index]
                    + " ";
            String audio_number_channel = audio_number_channels[audio_number_channel_index]
                    .equalsIgnoreCase("Auto") ? ""
                    : "-ac "
                    + audio_number_channels[audio_number_channel_index]
                    + " ";

            final String params = audio_bitrate + audio_sampling_rate
                    + audio_number_channel
                    + output;

            // The extension checks are separate and case-sensitive, with .AMR as the only
            // upper-case form; flac and wav add no codec option. If no extension matches, command
            // stays empty and is passed to the loader as it is.
            if (output_audio_path.endsWith(".aac")) {
                command = "ffmpeg -y -i " + audio_source + " -c:a aac -strict experimental " + params;
            }

            if (output_audio_path.endsWith(".ac3")) {
                command = "ffmpeg -y -i " + audio_source + " -acodec ac3 " + params;
            }

            if (output_audio_path.endsWith(".aiff") ||
                    output_audio_path.endsWith(".aif")) {
                command = "ffmpeg -y -i " + audio_source + " -f aiff -acodec pcm_s16le " + params;
            }

            if (output_audio_path.endsWith(".amr") ||
                    output_audio_path.endsWith(".AMR")) {
                command = "ffmpeg -y -i " + audio_source + " -acodec libopencore_amrnb " + params;
            }

            if (output_audio_path.endsWith(".flac")) {
                command = "ffmpeg -y -i " + audio_source + " " + params;
            }

            if (output_audio_path.endsWith(".m4a")) {
                command = "ffmpeg -y -i " + audio_source + " -acodec alac " + params;
            }

            if (output_audio_path.endsWith(".mp3")) {
                command = "ffmpeg -y -i " + audio_source + " -acodec libmp3lame " + params;
            }

            if (output_audio_path.endsWith(".ogg")) {
                command = "ffmpeg -y -i " + audio_source + " -acodec libvorbis " + params;
            }

            if (output_audio_path.endsWith(".opus")) {
                command = "ffmpeg -y -i " + audio_source + " -acodec libopus " + params;
            }

            if (output_audio_path.endsWith(".wav")) {
                command = "ffmpeg -y -i " + audio_source + " " + params;
            }

            if (output_audio_path.endsWith(".wma")) {
                command = "ffmpeg -y -i " + audio_source + " -acodec wmav1 " + params;
            }

            if (output_audio_path.endsWith(".wv")) {
                command = "ffmpeg -y -i " + audio_source + " -acodec wavpack " + params;
            }

            // Catching Throwable turns errors as well as exceptions from the loader into false;
            // the media store is updated only after a run that returns normally.
            try {
                ffmpegLoader.run(GeneralUtils.utilConvertToComplex(command),
                        SELECTED_STORAGE_FOLDER, context);
                updateMediaDB(context, output_audio_path);
                done = true;
            } catch (Throwable e) {
                Log.e("ffmpeg", "vk run exeption.", e);
                done = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return done;
    }

    /**
     * Inserts a row for the file into the external audio table, titled with the current time,
     * marked as music and with a duration of 1, then broadcasts a scan request for the returned
     * URI. When the insert gives no URI, it returns null and sends nothing.
     */
    public static Uri updateMediaDB(Context context, String fileName) {

        ContentValues cv = new ContentValues();
        File file = new File(fileName);
        long current = System.currentTimeMillis();
        long modDate = file.lastModified();
        Date date = new Date(current);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        String title = formatter.format(date);
        cv.put(MediaStore.Audio.Media.IS_MUSIC, "1");
        cv.put(MediaStore.Audio.Media.TITLE, title);
        cv.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        // The store takes seconds, so both millisecond times are divided by 1000.
        cv.put(MediaStore.Audio.Media.DATE_ADDED,
                (int) (current / 1000));
        cv.put(MediaStore.Audio.Media.DATE_MODIFIED, (int) (modDate / 1000));
        cv.put(MediaStore.Audio.Media.DURATION, 1L);
        cv.put(MediaStore.Video.Media.MIME_TYPE, "audio/*");
        ContentResolver resolver = context.getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri mAudioRecordUri = resolver.insert(base, cv);

        if (mAudioRecordUri == null) {
            return null;
        } else {
            Intent bMediaScannerIntent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            bMediaScannerIntent.setData(mAudioRecordUri);
            context.sendBroadcast(bMediaScannerIntent);
        }

        return mAudioRecordUri;
    }

}
