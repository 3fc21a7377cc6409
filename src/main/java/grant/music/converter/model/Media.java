/*
 * Holds one audio file's path, name, extension, bitrate and frequency as public fields.
 */
package grant.music.converter.model;

public class Media {
	public int MEDIA_ID = 0;
	public String MEDIA_FILE_PATH = null, MEDIA_NAME = null,
			MEDIA_EXTENSION = null, MEDIA_BITRATE = null,
			MEDIA_FREQUENCY = null;
}
