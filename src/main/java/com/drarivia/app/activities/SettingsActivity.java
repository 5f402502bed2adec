/*
 * Shows the settings screen: a PreferenceFragment loaded from R.xml.settings_preferences inside
 * the activity's toolbar layout. On creation the fragment walks the preference tree, attaching
 * click handlers by key and filling summaries. A shared-preference listener refreshes the summary
 * of whichever key changes. The locale entry opens a separate activity, and its summary is
 * refreshed when the fragment resumes. When the fragment is destroyed it asks DrariViaManager to
 * fetch rates.
 */
package com.drarivia.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarivia.app.R;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.DrariViaManager;

import java.util.HashSet;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Kept so the same fragment can be registered as the shared-preference listener right after it
     * is added.
     */
    SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.refine_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mSettingsFragment = new SettingsFragment();

        // The fragment's preference list fills R.id.content_frame below the toolbar.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, mSettingsFragment)        // Replace the reamining view with the view from the Fragment
                .commit();

        // The fragment also registers itself in onResume and unregisters in onPause.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mSettingsFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including Up, closes settings.
        finish();
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Set when a preference opens another activity, so that its summary is refreshed in
         * onResume after the user returns.
         */
        private Preference mClickedForActivityPreference;

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Rates are fetched every time the settings fragment is destroyed.
            DrariViaManager.getInstance().getRates();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_preferences);

            // Only top-level entries are iterated here; pickPreferenceObject recurses into
            // categories.
            for (int prefIdx = 0; prefIdx < getPreferenceScreen().getPreferenceCount(); prefIdx++) {
                pickPreferenceObject(getPreferenceScreen().getPreference(prefIdx));
            }
        }

        /**
         * A category holding two items, one of them a nested category, ends with every leaf
         * handled; categories themselves get no listener or summary.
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
            // Leaves whose key matches none of the four branches get no click listener.
            if (p.getKey().equals("clear_history_key")) {
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .content(R.string.clear_search_history_message)
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel_cap)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // History is cleared only on the positive button; cancel
                                        // just closes the dialog.
                                        DrariViaManager.getInstance().clearSearchHistory();
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                R.string.search_history_cleared,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .show();
                        // Returning false leaves the click unconsumed, so the preference's default
                        // click handling still runs.
                        return false;
                    }
                });
            } else if (p.getKey().equals("preferred_locale_root_key")) {
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Remembered so onResume can refresh the On/Off summary after the locale
                        // screen closes.
                        mClickedForActivityPreference = preference;
                        Intent pLocaleIntent = new Intent(getActivity(), PreferredLocaleSettingsActivity.class);
                        // NO_HISTORY keeps the locale screen out of the back stack once the user
                        // leaves it.
                        pLocaleIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(pLocaleIntent);

                        return false;
                    }
                });
            } else if (p.getKey().equals("about_key")) {
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .title(R.string.geo_ship)
                                .icon(ContextCompat.getDrawable(DrariViaApplication.getContext(), R.drawable.ic_launcher))
                                .customView(R.layout.about, true)
                                .positiveText(R.string.ok)
                                .build();
                        // The version view is filled from the package's versionName; if the lookup
                        // fails it keeps its layout text.
                        TextView version = dialog.getCustomView().findViewById(R.id.app_version_name);
                        try {
                            PackageInfo packageInfo = DrariViaApplication.getContext().getPackageManager().getPackageInfo(DrariViaApplication.getContext().getPackageName(), 0);
                            version.setText(packageInfo.versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        dialog.show();
                        return false;
                    }

                });
            } else if (p.getKey().equals("privacy_key")) {
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .title(R.string.privacy)
                                .content(Html.fromHtml(getString(R.string.privacy_text)))
                                .positiveText(R.string.ok)
                                .show();
                        return false;
                    }
                });
            }
        }

        private void initSummary(Preference p) {

            // For material-style preferences only the locale entry gets a summary, "On" or "Off"
            // from isPreferredLocaleOn(true); others keep theirs.
            if (p instanceof com.jenzz.materialpreference.Preference) {
                com.jenzz.materialpreference.Preference nonListPref = (com.jenzz.materialpreference.Preference) p;
                if (nonListPref != null) {
                    if (p.getKey().equals("preferred_locale_root_key")) {
                        nonListPref.setSummary(DrariViaManager.getInstance().isPreferredLocaleOn(true) ? "On" : "Off");
                        return;
                    }
                }
            } else if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                // With no stored value the first entry is selected, so the summary shows that
                // entry's label rather than nothing.
                if (listPref.getValue() == null) {
                    Log.w("prefs", "listPref.getValue() == null");
                    listPref.setValueIndex(0);
                }
                p.setSummary(listPref.getEntry());
            } else if (p instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectListPref = (MultiSelectListPreference) p;
                // An empty selection is replaced by the first entry value alone, so the summary is
                // never blank; two chosen values "a" and "b" show as "a, b", in the set's
                // iteration order.
                if (multiSelectListPref.getValues().isEmpty()) {
                    Log.w("prefs", "multiSelectListPref.getValues().isEmpty()");
                    String defaultValue = multiSelectListPref.getEntryValues()[0].toString();
                    Set<String> defaultValueSet = new HashSet<String>();
                    defaultValueSet.add(defaultValue);
                    multiSelectListPref.setValues(defaultValueSet);
                }
                p.setSummary(TextUtils.join(", ", multiSelectListPref.getValues()));
            }
        }

        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // Keys not on this screen give null, and initSummary does nothing with null because
            // every instanceof check fails.
            Preference pref = findPreference(key);
            initSummary(pref);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Summaries update live only while the fragment is resumed; onPause removes the
            // listener.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                    this);
            if (mClickedForActivityPreference != null) {
                // Refreshed once, then cleared so later resumes do not repeat it.
                initSummary(mClickedForActivityPreference);
                mClickedForActivityPreference = null;
            }
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }
    }

}
