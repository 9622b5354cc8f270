package com.mivorio.dev626263.app689520;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps list preference summaries showing the chosen entry while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	// Inflates and attaches the preference screen, then looks up the play mode preference
	@Override
	public final void a() {
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.a_4.a(d_3, b());
		PreferenceManager manager = this.a_4;
		boolean changed;
		// The old screen is released only when a different one replaces it. Message 1 is queued at
		// most once, since hasMessages guards against duplicates.
		if (screen != manager.c) {
			if (manager.c != null) {
				manager.c.l();
			}
			manager.c = screen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			b = true;
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// The cast requires DEFAULT_PLAY_MODE to be a ListPreference. The key matches the one read
		// in getDefaultPlayMode.
		playModePreference = (ListPreference)b().c
				("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on a() having run and found the preference; otherwise playModePreference is null
		// here.
		playModePreference.a(
				(CharSequence) playModePreference.f().toString());
		// Registered here and removed in onPause, so changes are handled only while resumed.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = a(key);
		// Changes to other preference types are ignored.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
