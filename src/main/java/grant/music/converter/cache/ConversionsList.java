/*
 * Holds one lazily created shared list of Conversion entries; the adapter treats the first element
 * as the conversion in progress.
 */
package grant.music.converter.cache;

import grant.music.converter.model.Conversion;

import java.util.ArrayList;

public class ConversionsList {

		static ConversionsList obj = null;
		public ArrayList<Conversion> conversion = new ArrayList<Conversion>();

		private ConversionsList (){ }

		public static ConversionsList instance(){
			if (obj==null)
				obj = new ConversionsList ();
			return obj;
		}
	}
