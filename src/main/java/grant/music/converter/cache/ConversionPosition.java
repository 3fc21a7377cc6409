/*
 * Holds one lazily created shared instance whose public position field starts at -1 until a caller
 * sets it.
 */
package grant.music.converter.cache;

public class ConversionPosition {

	static ConversionPosition obj = null;
	public int position=-1;


	private ConversionPosition (){ }

	public static ConversionPosition instance(){
		if (obj==null)
			obj = new ConversionPosition ();
		return obj;
	}
}
