/*
 * Base for activities that host one fragment below an action bar. onCreate sets the layout, lets
 * the subclass read extras, then runs initBase. initBase sets the title and adds the subclass's
 * fragment unless one was restored. When showBackArrow is true, back and up both finish the
 * activity with RESULT_CANCELED.
 */
package com.elvetec.happywe.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import nl.talvarix.happywe.R

abstract class BaseFragmentActivity : MyActionBarActivity() {

    /**
     * Called only when no fragment already sits in fragment_frame.
     */
    protected abstract fun initFragment(): Fragment
    protected abstract fun getToolbarTitle(): String

    protected open fun showBackArrow(): Boolean = false

    /**
     * Subclasses can read intent extras here before initBase() is called.
     * Called automatically in onCreate before initBase().
     */
    protected open fun readIntentExtras(intent: Intent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_frag)

        readIntentExtras(intent)

        initBase()
    }

    protected open fun initBase() {
        // Subclasses must use a theme that provides an action bar, or this throws.
        val ab: ActionBar = supportActionBar ?: throw IllegalStateException("BaseFragmentActivity requires an ActionBar theme")

        // This runs after readIntentExtras, so the title can depend on extras.
        ab.setTitle(getToolbarTitle())

        // After recreation the fragment manager has restored the fragment with its state; a new
        // one from initFragment() is added only the first time.
        if (supportFragmentManager.findFragmentById(R.id.fragment_frame) == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_frame, initFragment())
                    .commit()
        }

        if (showBackArrow()) {
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
            // Bound to this activity's lifecycle, this callback replaces the default back handling
            // with finishing.
            this.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Without the back arrow no callback is registered, so the dispatcher uses default
            // back handling after this result is set.
            setResult(RESULT_CANCELED)
            this.onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
