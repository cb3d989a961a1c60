/*
 * Shows the settings screen from R.xml.default_settings. The light theme is applied when the
 * lightTheme preference is true, before super.onCreate so the window is built with it.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class DefaultSettings extends PreferenceActivity {	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("lightTheme", false)) {
			setTheme(R.style.AlexThemeLight);
		}
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.default_settings);
	}
}
