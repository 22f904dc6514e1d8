/*
 * Hosts FragQuote for a single quote taken from the launching intent, with a fixed title and a
 * back arrow.
 */
package com.elvetec.happywe.activities

import android.content.Intent
import android.os.Build
import androidx.fragment.app.Fragment
import com.elvetec.happywe.fragments.FragQuote
import com.elvetec.happywe.models.ApiQuote
import java.io.Serializable

class ActQuote : BaseFragmentActivity() {

	private var quote: ApiQuote? = null

	override fun readIntentExtras(intent: Intent) {
		quote = intent.serializableExtra<ApiQuote>(EXTRA_QUOTE)
	}

	override fun initFragment(): Fragment {
		// Throws IllegalArgumentException when the intent carried no quote, so the fragment is
		// never built without one.
		return FragQuote.newInstance(
			quote = requireNotNull(quote) { "ActQuote requires the quote Intent extra" }
		)
	}

	override fun getToolbarTitle(): String {
		return "Quote"
	}

	override fun showBackArrow(): Boolean {
		return true
	}

	companion object {
		const val EXTRA_QUOTE = "quote"
	}
}

/**
 * This is the same file-private helper as in ActPosiTips, and a missing or wrongly typed extra
 * gives null.
 */
private inline fun <reified T : Serializable> Intent.serializableExtra(key: String): T? {
	return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		getSerializableExtra(key, T::class.java)
	} else {
		@Suppress("DEPRECATION")
		getSerializableExtra(key) as? T
	}
}
