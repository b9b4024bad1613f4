/*
 * Shows the preferences from the settings XML and keeps the language entry's summary equal to its
 * chosen value, set once on creation and then updated by SettingsSummaryListener on each change.
 */
package com.printer;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.settings);
      Preference languagePref = findPreference("SYSTEM_LNG");
      languagePref.setSummary(((ListPreference) languagePref).getValue());
      languagePref.setOnPreferenceChangeListener(new SettingsSummaryListener(this));
   }
}
