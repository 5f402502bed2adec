/*
 * Shows the watch-list notification preferences under a toolbar and returns a result telling the
 * caller whether notifications need rescheduling. onCreate takes a snapshot of the on/off flag and
 * the interval from WatchListManager, then places a SettingsFragment. The fragment loads the
 * preference XML, walks it recursively to set defaults and summaries, and refreshes a summary each
 * time a shared preference changes. Leaving through the menu or Back compares the snapshot with
 * the current WatchListManager values and returns the outcome in UPDATE_NOTIFICATIONS, together
 * with the PREFERENCE_KEY the screen was started with.
 */
package com.drarivia.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.drarivia.app.R;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.WatchListManager;

import java.util.HashSet;
import java.util.Set;

public class WatchListNotificationsActivity extends AppCompatActivity {

	SettingsFragment mSettingsFragment;
	/**
	 * Captured in onCreate, before any edit, so that leaving the screen can tell whether the user
	 * changed the notification state.
	 */
	private boolean mCurrentNotificationsOn;
	private int mCurrentInterval;
	/**
	 * Key passed in by the caller and sent back unchanged in the result; it is null if the extra
	 * was absent.
	 */
	private String mPreferenceRootKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_list_notifications);

		Toolbar toolbar = (Toolbar) findViewById(R.id.refine_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		mCurrentNotificationsOn = WatchListManager.getInstance().isWatchListNotificationsOn();
		mCurrentInterval = WatchListManager.getInstance().getNotificationsInterval();
		mPreferenceRootKey = getIntent().getStringExtra("PREFERENCE_KEY");

		mSettingsFragment = new SettingsFragment();
		// replace leaves only this new fragment in content_frame, even when the activity is
		// recreated and a restored fragment is already attached there.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, mSettingsFragment).commit();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.registerOnSharedPreferenceChangeListener(mSettingsFragment);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_prefered_locale_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item closes the screen and reports whether the notification settings changed

		Intent afterNotificationChanged = new Intent();
		afterNotificationChanged.putExtra("PREFERENCE_KEY", mPreferenceRootKey);
		// True when either value differs from the snapshot; for example, an interval of 30 at
		// start and 60 now gives true even if the on/off flag is unchanged.
		afterNotificationChanged.putExtra("UPDATE_NOTIFICATIONS", mCurrentNotificationsOn != WatchListManager.getInstance().isWatchListNotificationsOn() || mCurrentInterval != WatchListManager.getInstance().getNotificationsInterval());
		setResult(Activity.RESULT_OK, afterNotificationChanged);

		finish();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Intent afterNotificationChanged = new Intent();
		afterNotificationChanged.putExtra("PREFERENCE_KEY", mPreferenceRootKey);
		afterNotificationChanged.putExtra("UPDATE_NOTIFICATIONS", mCurrentNotificationsOn != WatchListManager.getInstance().isWatchListNotificationsOn() || mCurrentInterval != WatchListManager.getInstance().getNotificationsInterval());
		setResult(Activity.RESULT_OK, afterNotificationChanged);
		// The result must be set before super.onBackPressed(), which finishes the activity and
		// delivers whatever result is set at that point.
		super.onBackPressed();
	}

	/**
	 * Static so that the framework can recreate the fragment on its own, without a reference to
	 * the enclosing activity.
	 */
	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		private static final int CONFIGURE_TONE = 5;

		@Override
		public void onDestroy() {
			super.onDestroy();
			DrariViaManager.getInstance().updatePreferredLocaleSettings();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.watch_list_notifications_preferences);

			// Init values and summaries

			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
				// Only the top level is iterated here; pickPreferenceObject descends into
				// categories.
				pickPreferenceObject(getPreferenceScreen().getPreference(i));
			}
		}

		/**
		 * Recurses through PreferenceCategory nodes, so preferences nested at any depth get a
		 * summary, while categories themselves get none.
		 */
		private void pickPreferenceObject(Preference p) {
			if (p instanceof PreferenceCategory) {
				PreferenceCategory cat = (PreferenceCategory) p;
				for (int i = 0; i < cat.getPreferenceCount(); i++) {
					pickPreferenceObject(cat.getPreference(i));
				}
			} else {
				registerToClick(p);
				initSummary(p);
			}
		}

		private void registerToClick(Preference p) {
		}

		private void initSummary(Preference p) {
			if (p instanceof ListPreference) {
				ListPreference listPref = (ListPreference) p;
				// A list with no stored value falls back to its first entry; setValueIndex also
				// writes that value to SharedPreferences, which fires the change listener and
				// re-enters initSummary with a non-null value.
				if (listPref.getValue() == null) {
					// Cause we don't want the preference to be ""
					Log.w("prefs", "listPref.getValue() == null");
					listPref.setValueIndex(0);
				}
				p.setSummary(listPref.getEntry());
			} else if (p instanceof MultiSelectListPreference) {
				// does the same as for ListPreference, but joins the selected
				// values with ", "
				MultiSelectListPreference multiSelectListPref = (MultiSelectListPreference) p;
				// An empty selection is replaced by a set holding only the first entry value, so
				// the list must define at least one entry value.
				if (multiSelectListPref.getValues().isEmpty()) {
					Log.w("prefs", "multiSelectListPref.getValues().isEmpty()");
					String singleValue = multiSelectListPref.getEntryValues()[0].toString();
					Set<String> newValues = new HashSet<String>();
					newValues.add(singleValue);
					multiSelectListPref.setValues(newValues);
				}
				// The summary shows the stored values, not their display entries, in the set's
				// iteration order; for example, values a and b give "a, b".
				p.setSummary(TextUtils.join(", ", multiSelectListPref.getValues()));
			} else if (p instanceof SwitchPreference) {
				SwitchPreference pref = (SwitchPreference) p;
				// Switches show their state in the title, not the summary.
				p.setTitle((pref.isChecked() ? "On" : "Off"));

			} else if (p instanceof RingtonePreference) {

				final RingtonePreference ringPref = (RingtonePreference) p;

				// onPreferenceChange runs before the new ringtone URI is saved, so the summary is
				// built from the incoming value o rather than from SharedPreferences.
				ringPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference p, Object o) {
						Ringtone ringtone = RingtoneManager.getRingtone(DrariViaApplication.getContext(), Uri.parse((String) o));
						String summary = ringtone == null ? "Unknown" : ringtone.getTitle(DrariViaApplication.getContext());
						// Any title containing "Unknown", including the fallback used when no
						// ringtone resolves, is shown as "Silent".
						summary = summary.indexOf("Unknown") > -1 ? "Silent" : summary;
						ringPref.setSummary(summary);
						return true;
					}
				});

				// The initial summary comes from the stored string, which defaults to empty when
				// the key was never set.
				String value = p.getSharedPreferences().getString(p.getKey(), "");
				Ringtone ringtone = RingtoneManager.getRingtone(DrariViaApplication.getContext(), Uri.parse(value));
				String summary = ringtone == null ? "Unknown" : ringtone.getTitle(DrariViaApplication.getContext());
				summary = summary.indexOf("Unknown") > -1 ? "Silent" : summary;
				ringPref.setSummary(summary);
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// findPreference returns null for a key that is not on this screen; initSummary then
			// matches no instanceof branch and does nothing.
			Preference connectionPref = findPreference(key);
			// Set summary to be the user-description for the selected value
			initSummary(connectionPref);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Set up a listener whenever a key changes
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			// Unregister the key change listener
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

			// Unregistering before super.onPause() balances the registration made in onResume.
			super.onPause();
		}
	}
}
