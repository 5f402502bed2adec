/*
 * Lets the user turn notifications on or off for one saved search and pick how often it is
 * checked, then hands both values back to the caller. The caller passes NOTIFY_IS_ON and
 * NOTIFY_INTERVAL extras. The activity copies them into the fragment's arguments, and the fragment
 * writes them into a switch and a list preference, then fills in titles and summaries. When the
 * user presses back or picks any menu item, the activity reads the live preference values from the
 * fragment and returns them as RESULT_OK extras under the same keys.
 */
package com.drarivia.app.activities;

import android.app.Activity;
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

import com.drarivia.app.R;

import java.util.HashSet;
import java.util.Set;

public class SavedSearchNotificationsActivity extends AppCompatActivity {
	SettingsFragment mSettingsFragment;
	
	/**
	 * Start as the values passed in by the caller and are overwritten with the fragment's current
	 * values just before the result is returned.
	 */
	private boolean mIsOn;
	private int mInterval;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_saved_search_notifications);

		Toolbar myToolbar = findViewById(R.id.refine_toolbar);

		setSupportActionBar(myToolbar);
		final ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setHomeButtonEnabled(true); // have icon on action bar clickable
	    }
	    
	    Intent intent = getIntent();
	    mIsOn = intent.getBooleanExtra("NOTIFY_IS_ON", false);
	    // With no extra the interval defaults to 24 and the switch defaults to off.
	    mInterval = intent.getIntExtra("NOTIFY_INTERVAL", 24);
	    
	 // Display the fragment as the main content. A recreated activity keeps its restored fragment
	 // and the user's edits.
	    if (savedInstanceState != null)
	    	mSettingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.content_frame);
	    else {
	        // Only a fresh fragment gets the caller's values as arguments. A restored fragment
	        // keeps the arguments it was first created with.
	        mSettingsFragment = new SettingsFragment();
	        // add extras to bundle
	        Bundle bundle = new Bundle();
	        bundle.putBoolean("NOTIFY_IS_ON", mIsOn);
	        bundle.putInt("NOTIFY_INTERVAL", mInterval);
	        mSettingsFragment.setArguments(bundle);

	        getFragmentManager().beginTransaction()
	                .replace(R.id.content_frame, mSettingsFragment)
	                .commit();
	    }
 		
 	     // Set up a listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mSettingsFragment);
 		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_saved_search_notifications, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item ends up here, including the home/up arrow. Each one reads the fragment's
		// current values, sets RESULT_OK with them and finishes, and the superclass still gets the
		// item afterwards.
		mIsOn = mSettingsFragment.getNotificationIsEnabled();
	    mInterval = mSettingsFragment.getNotificationInterval();
	    
	    // return result
	    Intent intent = new Intent();
	    intent.putExtra("NOTIFY_IS_ON", mIsOn);
	    intent.putExtra("NOTIFY_INTERVAL", mInterval);
	    setResult(Activity.RESULT_OK, intent);
    	finish();
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, so that it
		// reaches the caller.
		mIsOn = mSettingsFragment.getNotificationIsEnabled();
	    mInterval = mSettingsFragment.getNotificationInterval();
	    
	    // return result
	    Intent intent = new Intent();
	    intent.putExtra("NOTIFY_IS_ON", mIsOn);
	    intent.putExtra("NOTIFY_INTERVAL", mInterval);
	    setResult(Activity.RESULT_OK, intent);
	    super.onBackPressed();
	}
	
	public static class SettingsFragment extends PreferenceFragment  implements SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Copies of the argument values. The getters also refresh them from the preference
		 * widgets.
		 */
		private boolean mIsOn;
		private int mInterval;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
	    public void onCreate(final Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // load arguments from activity
	        Bundle bundle = getArguments();
	        // Without arguments the fields keep their Java defaults, false and 0, and those would
	        // then be loaded into the widgets.
	        if (bundle != null) {
	            mIsOn = bundle.getBoolean("NOTIFY_IS_ON");
                mInterval = bundle.getInt("NOTIFY_INTERVAL");
	        }
	        
	        // Must come before the delayed task, which looks up preferences from this resource.
	        addPreferencesFromResource(R.xml.saved_search_notifications_prefs);

	        // init the values shortly after the preferences were added
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// load preferences, but not over a restored fragment's edits
					if (savedInstanceState == null)
			        	loadPreferences(mIsOn, mInterval);
					
					// Summaries are built only after loadPreferences, so they show the loaded
					// values rather than the stored ones.
					PreferenceScreen prefScreen = getPreferenceScreen();
					// Initiate the summaries
					int count = prefScreen.getPreferenceCount();
					
					for (int i = 0; i < count; i++){
						Preference p = prefScreen.getPreference(i);
						pickPreferenceObject(p);
					}
				}
			}, 50);

	    }

	    /**
	     * Walks categories recursively so that every nested leaf preference gets its summary;
	     * categories themselves get none.
	     */
	    private void pickPreferenceObject(Preference p) {
	        if (p instanceof PreferenceCategory) {
	            PreferenceCategory cat = (PreferenceCategory) p;
	            for (int i = 0; i < cat.getPreferenceCount(); i++) {
	                pickPreferenceObject(cat.getPreference(i));
	            }
	        } else {
	        	//initialise preference
                initSummary(p);
	        }
	    }

	    /**
	     * A list with no value is forced to its first entry, and its summary shows the entry
	     * label, not the raw value. An empty multi-select is seeded with its first entry value,
	     * and its summary shows the chosen values joined by ", ". A switch gets its title, not its
	     * summary, set to "On" or "Off".
	     */
	    private void initSummary(Preference p) {
	        if (p instanceof ListPreference) {
	            ListPreference listPref = (ListPreference) p;
	            if (listPref.getValue() == null){
	            	Log.w("prefs", "listPref.getValue() == null");
	                listPref.setValueIndex(0);
	            }
	            p.setSummary(listPref.getEntry());
	        } else if (p instanceof MultiSelectListPreference) {
	            MultiSelectListPreference multiSelectListPref = (MultiSelectListPreference) p;

	            if (multiSelectListPref.getValues().isEmpty()){
	            	Log.w("prefs", "multiSelectListPref.getValues().isEmpty()");
	                // Uses the first entry value as the default, which assumes the entry array is
	                // not empty.
	                String defaultValue = multiSelectListPref.getEntryValues()[0].toString();
	                Set<String> stringSet = new HashSet<>();
	                stringSet.add(defaultValue);
	                multiSelectListPref.setValues(stringSet);
	            }

	            p.setSummary(TextUtils.join(", ", multiSelectListPref.getValues()));
	        } else if (p instanceof SwitchPreference) {

	            SwitchPreference switchPref = (SwitchPreference) p;
	            String state = switchPref.isChecked() ? "On" : "Off";
	            p.setTitle(state);
	        }
	    }

	    /**
	     * Called for every changed key in the shared preferences. When the key is not on this
	     * screen, findPreference gives null and initSummary matches none of its branches.
	     */
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	        Preference p = findPreference(key);
	        initSummary(p);
	    }

	    @Override
	    public void onResume() {
	        // Registration here and removal in onPause keep the listener active only while the
	        // fragment is visible.
	        super.onResume();
	        // Set up a listener whenever a key changes
	        getPreferenceManager().getSharedPreferences()
	            .registerOnSharedPreferenceChangeListener(this);
	    }

	    @Override
	    public void onPause() {
	        getPreferenceManager().getSharedPreferences()
	            .unregisterOnSharedPreferenceChangeListener(this);
	        super.onPause();
	    }
	    
	    
	    /**
	     * The interval is stored as its decimal string, for example 12 becomes "12". The list
	     * summary only shows a label when that string matches one of the list's entry values.
	     */
	    void loadPreferences(boolean isOn, int interval) {
	    	SwitchPreference notificationsSwitch = (SwitchPreference) findPreference("saved_search_notify_switch_key");
	    	notificationsSwitch.setChecked(isOn);
	    	ListPreference intervalPref = (ListPreference) findPreference("saved_search_notify_interval_key");
	    	intervalPref.setValue(String.valueOf(interval));
	    }
	    
	    /**
	     * Reads the switch's live checked state rather than the value passed in, so the activity
	     * returns the user's edit.
	     */
	    public boolean getNotificationIsEnabled() {
	    	SwitchPreference notificationsSwitch = (SwitchPreference) findPreference("saved_search_notify_switch_key");
	    	mIsOn = notificationsSwitch.isChecked();
	    	return mIsOn;
	    }
	    
	    public int getNotificationInterval() {
	    	ListPreference intervalPref = (ListPreference) findPreference("saved_search_notify_interval_key");
	    	// Turns the list's stored string back into an int, for example "24" gives 24.
	    	mInterval = Integer.parseInt(intervalPref.getValue());
	    	return mInterval;
	    }
	}
	
}
