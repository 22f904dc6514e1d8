/*
 * Hosts FragPosiTips and passes on an optional tip read from the launching intent.
 * readIntentExtras must run before initFragment and getToolbarTitle, because both read the stored
 * tip. With no tip, the title is the plural one.
 */
package com.elvetec.happywe.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.elvetec.happywe.backend.models.ApiPosiTip
import com.elvetec.happywe.fragments.FragPosiTips
import java.io.Serializable

class ActPosiTips : BaseFragmentActivity() {

	private var tip: ApiPosiTip? = null

	override fun readIntentExtras(intent: Intent) {
		tip = intent.serializableExtra<ApiPosiTip>(EXTRA_TIP)
	}

	override fun initFragment(): Fragment {
		return FragPosiTips().apply {
			arguments = Bundle().apply {
				putSerializable(EXTRA_TIP, tip)
			}
		}
	}

	override fun getToolbarTitle(): String {
		return if (tip != null) {
			"PosiTip"
		} else {
			"PosiTips"
		}
	}

	override fun showBackArrow(): Boolean {
		return true
	}

	companion object {
		const val EXTRA_TIP = "tip"
	}
}

/**
 * Reads a Serializable extra through the typed overload on Android 13 and up, and through the
 * deprecated call otherwise, where as? turns a value of another type into null.
 */
private inline fun <reified T : Serializable> Intent.serializableExtra(key: String): T? {
	return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		getSerializableExtra(key, T::class.java)
	} else {
		@Suppress("DEPRECATION")
		getSerializableExtra(key) as? T
	}
}
