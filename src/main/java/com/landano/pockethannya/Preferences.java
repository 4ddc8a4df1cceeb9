/*
 * Settings screen built from the preferences XML, plus static readers that HannyaMain uses to get
 * the read-out and wooden-block options from the default shared preferences.
 */
package com.landano.pockethannya;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity {
	final static String OPT_READOUT = "readout";
	/**
	 * Both options are off until the user turns them on, so a fresh install shows the script
	 * without syllables or knocks.
	 */
	final static boolean OPT_READOUT_DEFAULT = false;
	final static String OPT_CHINESEWOOD = "chinesewood";
	final static boolean OPT_CHINESEWOOD_DEFAULT = false;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
	
	/**
	 * Reads the stored value each time it is called, so a change made on this screen takes effect
	 * the next time HannyaMain is created.
	 */
	public static boolean isChineseWoodOn(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(OPT_CHINESEWOOD, OPT_CHINESEWOOD_DEFAULT);
	}
	
	public static boolean isReadOutOn(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(OPT_READOUT, OPT_READOUT_DEFAULT);
	}

}
