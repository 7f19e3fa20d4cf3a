/*
 * Shows a settings screen whose preferences all come from the act_set XML resource.
 */
package com.solrano.soft;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.talnotor.soft.R;

public class SettingAct extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		addPreferencesFromResource(R.xml.act_set);
	}
	
}
