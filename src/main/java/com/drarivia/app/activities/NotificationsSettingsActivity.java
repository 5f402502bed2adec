/*
 * Lets the user edit two notification settings, an on/off switch and an email address, and hands
 * them back to the caller as an activity result. The caller's NOTIFY_IS_ON and NOTIFY_EMAIL extras
 * are passed to SettingsFragment as arguments, and the fragment writes them into its preferences
 * after a short delay. When the user presses back or picks any options menu item, the activity
 * reads the live values from the fragment and returns them with FROM_NOTIFICATIONS set to true and
 * RESULT_OK. The fragment listens for shared preference changes so that each preference's summary
 * follows its value.
 */
package com.drarivia.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.prefs.MaterialEditTextPreference;
import com.drarivia.app.R;

import java.util.HashSet;
import java.util.Set;

public class NotificationsSettingsActivity extends AppCompatActivity
{
	/**
	 * These hold the caller's values and are overwritten from the fragment just before the result
	 * is set.
	 */
	private boolean			mIsOn;
	private String			mEmail;
	/**
	 * Either created in onCreate or found again in content_frame after recreation; both result
	 * paths read from it.
	 */
	SettingsFragment		mSettingsFragment;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications_settings);

		Toolbar toolbar = findViewById(R.id.refine_toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		Intent passIntent = getIntent();
		// read the notification settings passed by the caller
		mIsOn = passIntent.getBooleanExtra("NOTIFY_IS_ON", false);
		mEmail = passIntent.getStringExtra("NOTIFY_EMAIL");

		// The values travel as fragment arguments so the fragment can read them in its own
		// onCreate. A recreated activity keeps its restored fragment and the user's edits.
		if (savedInstanceState != null)
			mSettingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.content_frame);
		else
		{
			mSettingsFragment = new SettingsFragment();
			Bundle args = new Bundle();
			args.putBoolean("NOTIFY_IS_ON", mIsOn);
			args.putString("NOTIFY_EMAIL", mEmail);
			mSettingsFragment.setArguments(args);

			// PreferenceFragment is a framework fragment, so it goes through getFragmentManager,
			// the same manager that findFragmentById searches above.
			getFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, mSettingsFragment)
				.commit();
		}

		// register sharedprefs here 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This registration lets changes refresh summaries before the fragment's own onResume
		// registers it.
		prefs.registerOnSharedPreferenceChangeListener(mSettingsFragment);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_saved_search_notifications, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any menu item returns the current values and finishes the activity.
		mIsOn = mSettingsFragment.getNotificationIsEnabled();
		mEmail = mSettingsFragment.getNotificationEmail();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("NOTIFY_IS_ON", mIsOn);
		resultIntent.putExtra("NOTIFY_EMAIL", mEmail);
		resultIntent.putExtra("FROM_NOTIFICATIONS", true);
		setResult(RESULT_OK, resultIntent);
		finish();

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onBackPressed()
	{
		// The result is set before the default back handling finishes the activity, so the caller
		// receives it.
		mIsOn = mSettingsFragment.getNotificationIsEnabled();
		mEmail = mSettingsFragment.getNotificationEmail();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("NOTIFY_IS_ON", mIsOn);
		resultIntent.putExtra("NOTIFY_EMAIL", mEmail);
		resultIntent.putExtra("FROM_NOTIFICATIONS", true);
		setResult(RESULT_OK, resultIntent);
		super.onBackPressed();
	}


	/**
	 * Preferences fragment
	 *
	 */
	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * Filled from the arguments, then overwritten by the getters below.
		 */
		private boolean mIsOn;
		private String mEmail;

		@Override
		public void onDestroy()
		{
			super.onDestroy();
		}


		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Without arguments the fields stay false and null.
			Bundle args = getArguments();
			if (args != null)
			{
				mIsOn = args.getBoolean("NOTIFY_IS_ON");
				mEmail = args.getString("NOTIFY_EMAIL");
			}

			// The preferences must be inflated before any findPreference lookup.
			addPreferencesFromResource(R.xml.notifications_preferences);
			// load the passed values (not over a restored fragment's edits) and set the summaries
			// after a short delay
			Handler handler = new Handler();
			// The runnable runs on the main thread after 50 ms. A fresh start writes the caller's
			// values, while a restore keeps the persisted edits; then every preference on the
			// screen gets its summary.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (savedInstanceState == null)
						loadPreferences(mIsOn, mEmail);

					PreferenceScreen screen = getPreferenceScreen();
					int cnt = screen.getPreferenceCount();

					for (int idx = 0; idx < cnt; idx++)
					{
						pickPreferenceObject(screen.getPreference(idx));
					}
				}
			}, 50);
		}


		/**
		 * Walks into categories recursively, so nested preferences get summaries too; every other
		 * preference is passed to initSummary.
		 */
		private void pickPreferenceObject(Preference pref)
		{
			if (pref instanceof PreferenceCategory)
			{
				PreferenceCategory cat = (PreferenceCategory) pref;
				int cnt = cat.getPreferenceCount();

				for (int idx = 0; idx < cnt; idx++)
					pickPreferenceObject(cat.getPreference(idx));
			}
			else
			{
				initSummary(pref);
			}
		}


		private void initSummary(Preference pref)
		{
			if (pref instanceof ListPreference)
			{
				ListPreference listPref = (ListPreference) pref;
				// An unset list falls back to its first entry, which persists it; the summary then
				// shows the entry's label.
				if (listPref.getValue() == null)
				{
					Log.w("prefs", "listPref.getValue() == null");
					listPref.setValueIndex(0);
				}
				pref.setSummary(listPref.getEntry());
			}
			else if (pref instanceof MultiSelectListPreference)
			{
				MultiSelectListPreference multiSelectListPref = (MultiSelectListPreference) pref;
				// An empty selection falls back to the first entry value. The summary joins the
				// values with ", ", so {a, b} reads "a, b" in whatever order the set yields.
				if (multiSelectListPref.getValues().isEmpty())
				{
					Log.w("prefs", "multiSelectListPref.getValues().isEmpty()");
					String defaultValue = multiSelectListPref.getEntryValues()[0].toString();
					Set<String> newValues = new HashSet<>();
					newValues.add(defaultValue);
					multiSelectListPref.setValues(newValues);
				}
				pref.setSummary(TextUtils.join(", ", multiSelectListPref.getValues()));
			}
			else if (pref instanceof SwitchPreference)
			{
				SwitchPreference switchpref = (SwitchPreference) pref;

				// The switch shows its state in the title rather than the summary.
				pref.setTitle(switchpref.isChecked() ? "On" : "Off");
			}
			else if (pref instanceof MaterialEditTextPreference)
			{
				MaterialEditTextPreference editText = (MaterialEditTextPreference) pref;

				String key = pref.getKey();
				String value = editText.getText();
				// Only the email field gets placeholder text; other empty edit texts get an empty
				// summary.
				String defTxt = key.equals("notifications_email_key") ? "Notifications email" : "";
				pref.setSummary(value == null || value.isEmpty() ? defTxt : value);
			}
		}


		@Override
		public void onSharedPreferenceChanged(SharedPreferences pref, String key)
		{
			// For a key that is not on this screen, findPreference gives null, every instanceof
			// check fails, and nothing changes.
			initSummary(findPreference(key));
		}


		@Override
		public void onResume()
		{
			super.onResume();
			// The listener is active only while the fragment is resumed.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}


		@Override
		public void onPause()
		{
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}


		void loadPreferences(boolean isOn, String notificationEmail)
		{
			// The casts expect the preference XML to define these keys with these types. The
			// setters persist their values, which triggers onSharedPreferenceChanged and refreshes
			// the summaries.
			SwitchPreference switchpref = (SwitchPreference) findPreference("notifications_switch_key");
			switchpref.setChecked(isOn);
			MaterialEditTextPreference editText = (MaterialEditTextPreference) findPreference("notifications_email_key");
			editText.setText(notificationEmail);
		}


		public boolean getNotificationIsEnabled()
		{
			// Reads the live switch state and caches it in mIsOn.
			SwitchPreference switchpref = (SwitchPreference) findPreference("notifications_switch_key");

			mIsOn = switchpref.isChecked();
			return mIsOn;
		}


		public String getNotificationEmail()
		{
			MaterialEditTextPreference editText = (MaterialEditTextPreference) findPreference("notifications_email_key");

			// The result is null if no text was ever set.
			mEmail = editText.getText();
			return mEmail;
		}
	}
}
