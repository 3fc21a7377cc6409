package grant.music.converter.model;

/**
 * Queue entry; CONVERTED_FILE_PATH holds the full output path, split on its last slash.
 */
public class Conversion {

    /**
     * ID doubles as the notification ID and the PendingIntent request code.
     */
    public int ID = 0;
    public boolean IS_CONVERTED = false;
    public String SELECTED_FILE_PATH = null, SELECTED_FILE_NAME = null, CONVERTED_FILE_PATH = null;
    public int PROGRESS = 0, STATUS = 0;

}
