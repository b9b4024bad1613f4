/*
 * Shows a changed preference value as its summary and returns true so the new value is stored.
 */
package com.printer;

import android.preference.Preference;

final class SettingsSummaryListener implements Preference.OnPreferenceChangeListener {

   @SuppressWarnings("UnusedParameters")
   SettingsSummaryListener(SettingsActivity activity) {}

   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue) {
      preference.setSummary((String) newValue);
      return true;
   }

}
