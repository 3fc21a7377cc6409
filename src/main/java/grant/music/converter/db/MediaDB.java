/*
 * Stores Media in a single SQLite table and reads them back as Media objects. addMedia writes a
 * row and returns the ID that SQLite assigns. getAllMedia reads every row, ordered by that ID.
 * deleteMedia removes the row matching a Media's ID. Upgrading to a new schema version drops the
 * table and recreates it empty.
 */
package grant.music.converter.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import grant.music.converter.model.Media;

import java.util.ArrayList;

/**
 * One table of Media, keyed by MEDIA_ID, in insertion order.
 */
public class MediaDB extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "media.db";
    static final int DATABASE_VERSION = 1;
    static final String TABLE_MEDIA = "media";

    public MediaDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives rising IDs that are never reused after a delete, so ordering by
        // MEDIA_ID is insertion order. Bitrate and frequency are kept as TEXT.
        db.execSQL("CREATE TABLE " + TABLE_MEDIA + " (MEDIA_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "MEDIA_FILE_PATH TEXT, MEDIA_NAME TEXT, MEDIA_EXTENSION TEXT, "
                + "MEDIA_BITRATE TEXT, MEDIA_FREQUENCY TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every stored row is lost on upgrade; nothing is migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);
        onCreate(db);
    }

    /**
     * Returns the new row's MEDIA_ID.
     */
    public int addMedia(Media m) {
        final ContentValues values = new ContentValues();
        values.put("MEDIA_FILE_PATH", m.MEDIA_FILE_PATH);
        values.put("MEDIA_NAME", m.MEDIA_NAME);
        values.put("MEDIA_EXTENSION", m.MEDIA_EXTENSION);
        values.put("MEDIA_BITRATE", m.MEDIA_BITRATE);
        values.put("MEDIA_FREQUENCY", m.MEDIA_FREQUENCY);
        // insert returns the new row ID as a long, or -1 on error; the cast keeps the low 32 bits.
        return (int) getWritableDatabase().insert(TABLE_MEDIA, null, values);
    }

    public ArrayList<Media> getAllMedia() {
        final ArrayList<Media> medias = new ArrayList<Media>();
        // A null column list selects all columns, and the MEDIA_ID ordering returns the oldest row
        // first.
        final Cursor c = getReadableDatabase().query(TABLE_MEDIA, null, null, null, null, null, "MEDIA_ID");
        while (c.moveToNext()) {
            final Media m = new Media();
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column instead
            // of returning -1.
            m.MEDIA_ID = c.getInt(c.getColumnIndexOrThrow("MEDIA_ID"));
            m.MEDIA_FILE_PATH = c.getString(c.getColumnIndexOrThrow("MEDIA_FILE_PATH"));
            m.MEDIA_NAME = c.getString(c.getColumnIndexOrThrow("MEDIA_NAME"));
            m.MEDIA_EXTENSION = c.getString(c.getColumnIndexOrThrow("MEDIA_EXTENSION"));
            m.MEDIA_BITRATE = c.getString(c.getColumnIndexOrThrow("MEDIA_BITRATE"));
            m.MEDIA_FREQUENCY = c.getString(c.getColumnIndexOrThrow("MEDIA_FREQUENCY"));
            medias.add(m);
        }
        c.close();
        return medias;
    }

    public void deleteMedia(Media m) {
        // The ID is bound as a parameter; only a row with this MEDIA_ID is deleted, and nothing
        // changes if none matches.
        getWritableDatabase().delete(TABLE_MEDIA, "MEDIA_ID = ?", new String[]{String.valueOf(m.MEDIA_ID)});
    }
}
