/*
 * Routes a user who is already logged in to ActSplash and closes itself. Otherwise it shows a
 * three-page NonSwipeableViewPager that opens on the middle page (1), fades its background in and
 * records a view name for each page, then opens ActOnboarding on top. Fragment buttons reach this
 * activity through onClick(buttonResId), which moves the pager to page 2 or page 0. Back from
 * either side page returns to page 1 before the normal back handling is allowed to run.
 */
package com.elvetec.happywe.activities

import android.content.Context
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.elvetec.happywe.adapters.SplashPagerAdapter
import com.elvetec.happywe.interfaces.OnFragmentButtonClickListener
import com.elvetec.happywe.utils.Utils
import com.elvetec.happywe.views.NonSwipeableViewPager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.talvarix.happywe.R

/**
 * Displays the login or register fragment, depending on the fragment the user clicked
 */
class ActLoginRegister : MyFragementActivity(), OnFragmentButtonClickListener {
    private lateinit var viewPager: NonSwipeableViewPager

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_loginregister)

        viewPager = findViewById(R.id.viewPager)
        // The callback is registered before the login check, so it exists in both branches. On
        // page 0 or 2, back animates to page 1. On page 1, the callback disables itself and
        // re-dispatches, so the press falls through to the next enabled handler. It is never
        // re-enabled afterwards.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (viewPager.currentItem != 1) {
                    viewPager.setCurrentItem(1, true)
                } else {
                    this.isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
        val ctx: Context = this
        val utils = Utils(ctx)
        // A logged-in user never sees the pager; the splash activity replaces this one.
        if (utils.isLoggedIn) {
            startActivity(Intent(ctx, ActSplash::class.java))
            finish()
        } else {
            // Fade in the background after a short delay
            lifecycleScope.launch {
                delay(500)
                // The safe cast makes this a no-op when the layout's background is not a
                // TransitionDrawable. Otherwise the fade starts 500 ms after launch and runs for
                // 500 ms.
                val background = viewPager.background as? TransitionDrawable
                background?.startTransition(500)
            }
            // The page-change listener is added only after the pager is already set to page 1, so
            // that first selection is never reported to it. This call records the opening "Home"
            // view instead.
            utils.trackView("Home")
            viewPager.adapter = SplashPagerAdapter(ctx, viewPager, supportFragmentManager)
            viewPager.setScrollDurationFactor(5.0)
            viewPager.currentItem = 1
            // Returning false does not consume the touch, so the pager still gets the event
            // itself.
            viewPager.setOnTouchListener { _: View?, _: MotionEvent? -> false }
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    when (position) {
                        1 -> Utils(this@ActLoginRegister).trackView("Home")
                        0 -> Utils(this@ActLoginRegister).trackView("Register")
                        2 -> Utils(this@ActLoginRegister).trackView("Login")
                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
            })
            // This runs on every launch without a login, so onboarding opens over the pager until
            // it finishes itself.
            startActivity(Intent(ctx, ActOnboarding::class.java))
        }
    }

    /**
     * Any other button id is ignored and leaves the pager where it is.
     */
    override fun onClick(buttonResId: Int) {
        when (buttonResId) {
            R.id.buttonInloggen ->
                viewPager.setCurrentItem(2, true)

            R.id.buttonRegistreren -> viewPager.setCurrentItem(0, true)
        }
    }

    companion object {
        const val REQUEST_SKIP_SPLASH_DUMMY: Int = 0
    }
}
