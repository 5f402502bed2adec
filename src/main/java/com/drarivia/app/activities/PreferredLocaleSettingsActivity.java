package com.drarivia.app.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarivia.app.R;
import com.drarivia.app.classes.DrariViaManager;

/**
 * Screen for the preferred eBay site: a switch (preferred_locale_switch_key) and the site
 * (preferred_locale_key). DrariViaManager re-reads both when the screen goes away.
 */
public class PreferredLocaleSettingsActivity extends AppCompatActivity {

	SettingsFragment mSettingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same frame as the main settings screen: the toolbar and a content_frame.
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = findViewById(R.id.refine_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		mSettingsFragment = new SettingsFragment();
		getFragmentManager().beginTransaction().replace(R.id.content_frame, mSettingsFragment).commit();

		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mSettingsFragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_prefered_locale_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including Up, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the switch state in its title and the chosen site in its summary.
	 */
	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The manager caches both values, so it reads them again once editing is over.
			DrariViaManager.getInstance().updatePreferredLocaleSettings();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferred_locale_preferences);

			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
				initSummary(getPreferenceScreen().getPreference(i));
			}
		}

		private void initSummary(Preference p) {
			if (p instanceof ListPreference) {
				ListPreference listPref = (ListPreference) p;
				// A list with no stored value is set to its first entry.
				if (listPref.getValue() == null) {
					Log.w("prefs", "listPref.getValue() == null");
					listPref.setValueIndex(0);
				}
				p.setSummary(listPref.getEntry());
			} else if (p instanceof SwitchPreference) {
				SwitchPreference pref = (SwitchPreference) p;
				// A switch shows its state in its title rather than its summary.
				p.setTitle((pref.isChecked() ? "On" : "Off"));
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// A key not on this screen gives null, which initSummary ignores.
			initSummary(findPreference(key));
		}

		@Override
		public void onResume() {
			super.onResume();
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}
	}
}
