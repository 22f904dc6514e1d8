package com.elvetec.happywe.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toolbar;

import nl.talvarix.happywe.R;

/**
 * A preference screen under a toolbar that serves as its action bar, with an up arrow. The
 * subclass names the preferences XML to load.
 */
public abstract class MaterialPreferenceActivity extends MyPreferenceActivity {

	private View mShadowView;

	protected abstract int getPreferencesXmlId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces PreferenceActivity's own layout; its list is found again by android:id/list.
		setContentView(R.layout.msl__activity_preference);
		mShadowView = findViewById(R.id.msl__shadowView);
		setActionBar((Toolbar) findViewById(R.id.msl__toolbar));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(getPreferencesXmlId());
	}

	public void setEnabledActionBarShadow(boolean enabled) {
		mShadowView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
}
