/*
 * Holds one lazily created shared slot for the HomeActivity, which callers must set before
 * anything reads activity.
 */
package grant.music.converter.cache;

import grant.music.converter.HomeActivity;

public class HomeActivityContext {

		static HomeActivityContext obj = null;

		public HomeActivity activity;

		private HomeActivityContext (){ }

		public static HomeActivityContext instance(){
			if (obj==null)
				obj = new HomeActivityContext ();
			return obj;
		}

	}
