/*
 * Shows the settings screen: an activity that puts PodcastPreferencesFragment into its content
 * area and sets up a toolbar with an up button, plus a static lookup of the stored default play
 * mode.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Reads the DEFAULT_PLAY_MODE string from the default preferences and maps it to a PlayMode by
	 * constant name, giving STREAM when the key is absent; the stored text must match a constant
	 * name exactly.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode resultPlayMode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			resultPlayMode = PlayMode.valueOf(prefs.getString(
					"DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return resultPlayMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		// Find the toolbar and set it as the action bar for this activity
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// The action bar can be null when neither the layout's toolbar nor the theme provides one,
		// hence the check before configuring it.
		ActionBar appBar = getSupportActionBar();
		if (appBar != null) {
			appBar.setDisplayShowHomeEnabled(true);
			appBar.setDisplayShowCustomEnabled(false);
			appBar.setDisplayShowTitleEnabled(true);
			appBar.setDisplayHomeAsUpEnabled(true);
			appBar.setHomeButtonEnabled(true);
			appBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public void onStart() {
		super.onStart(); // Always call the superclass method first
	}

	@Override
	public void onResume() {
		super.onResume();  // Always call the superclass method first
	}

	@Override
	public void onStop() {
		super.onStop();  // Always call the superclass method first
		ActivityHelper.onActivityStopped(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home case has no break, so after finish the item still goes to the superclass, whose
		// result is returned.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
