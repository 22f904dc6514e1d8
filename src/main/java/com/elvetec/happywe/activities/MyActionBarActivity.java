/*
 * Sets MyApplication.appOpen to true while an AppCompatActivity built on this class is resumed and
 * back to false when it pauses.
 */
package com.elvetec.happywe.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.elvetec.happywe.MyApplication;

public class MyActionBarActivity extends AppCompatActivity {

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.appOpen = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.appOpen = false;
	}
}
