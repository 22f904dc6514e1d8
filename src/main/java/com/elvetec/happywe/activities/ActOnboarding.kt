/*
 * Runs the onboarding tutorial as a ViewPager of FragOnBoarding pages, each built from an
 * OnboardingPage passed in its arguments. Three pages are always added, and a fourth only when the
 * user is not logged in; that page gets this activity as its button listener. A circle indicator
 * tracks the pager, and the Next label becomes the done text on the last page. Skip, Next on the
 * last page and that fourth page's button all end in onClick, which stores the seen flag and
 * finishes.
 */
package com.elvetec.happywe.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.adapters.ViewPagerAdapter
import com.elvetec.happywe.fragments.FragOnBoarding
import com.elvetec.happywe.models.OnboardingPage
import com.elvetec.happywe.utils.Utils
import com.viewpagerindicator.CirclePageIndicator
import nl.talvarix.happywe.R

/**
 * Activity to manage the swiping between the different pages of the onboarding tutorial
 */
class ActOnboarding : MyActionBarActivity(), OnboardingPage.OnButtonClickListener {
    private lateinit var preferences: AppPreferences
    private lateinit var viewPager: ViewPager
    private lateinit var pagerIndicator: CirclePageIndicator
    private lateinit var buttonNext: TextView
    private lateinit var adapter: ViewPagerAdapter

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_onboarding)
        val ctx: Context = this
        preferences = AppPreferences(ctx)
        viewPager = findViewById(R.id.view_pager)
        buttonNext = findViewById(R.id.button_next)
        pagerIndicator = findViewById(R.id.pager_indicator)
        adapter = ViewPagerAdapter(this, supportFragmentManager)
        adapter.addFrag(pageFragment(OnboardingPage.getPage1(ctx)))
        adapter.addFrag(pageFragment(OnboardingPage.getPage2(ctx)))
        adapter.addFrag(pageFragment(OnboardingPage.getPage3(ctx)))
        // The page count therefore depends on login state: 4 pages when logged out, 3 when logged
        // in. Every last-page check below uses adapter.count for this reason.
        if (!Utils(ctx).isLoggedIn) {
            adapter.addFrag(pageFragment(OnboardingPage.getPage4(ctx, this)))
        }
        viewPager.adapter = adapter
        pagerIndicator.setViewPager(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // For example, with 4 pages the done label shows at position 3, and with 3 pages
                // at position 2. The first page's label comes from the layout, since no selection
                // event fires for it.
                buttonNext.setText(if (position == adapter.count - 1) R.string.onboarding_done else R.string.onboarding_next)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        findViewById<TextView>(R.id.button_skip).setOnClickListener(View.OnClickListener { onClick() })
        // Next either advances by one page, or on the last page behaves exactly like Skip.
        buttonNext.setOnClickListener(View.OnClickListener {
            if (viewPager.currentItem == adapter.count - 1) {
                onClick()
            } else {
                viewPager.currentItem = viewPager.currentItem + 1
            }
        })
    }

    /**
     * When the Done or Skip button is pressed, mark it as viewed and finish the activity
     */
    override fun onClick() {
        preferences.edit().seenOnBoarding().put(true).apply()
        finish()
    }

    private fun pageFragment(page: OnboardingPage): FragOnBoarding {
        val fragOnBoarding = FragOnBoarding()
        val args = Bundle()
        // The page travels in the fragment's arguments Bundle, so the fragment can rebuild it when
        // the system recreates it. This requires OnboardingPage to be Serializable.
        args.putSerializable(FragOnBoarding.ARG_PAGE, page)
        fragOnBoarding.arguments = args
        return fragOnBoarding
    }
}
