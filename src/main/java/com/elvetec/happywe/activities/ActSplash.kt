/*
 * Shows the splash layout and moves on to ActMain after one second or on a tap, whichever comes
 * first. For logged-in users who have not seen onboarding, it also starts ActOnboarding on top.
 */
package com.elvetec.happywe.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.utils.Utils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.talvarix.happywe.R

class ActSplash : MyActionBarActivity() {
	/**
	 * Guards open, so the timer and a tap cannot both start the next screens.
	 */
	private var opened = false
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.act_splash)

		findViewById<View>(R.id.splash_wrapper).setOnClickListener {
			open()
		}

		// lifecycleScope cancels this delay if the activity is destroyed first.
		lifecycleScope.launch {
			delay(1000)
			open()
		}
	}

	private fun open() {
		if (opened) {
			return
		}
		opened = true
		startActivity(Intent(this, ActMain::class.java))
		val appPreferences = AppPreferences(this)
		if (Utils(this).isLoggedIn() && !appPreferences.seenOnBoarding().getOr(false)) {
			startActivity(Intent(this, ActOnboarding::class.java))
		}
		finish()
	}
}
