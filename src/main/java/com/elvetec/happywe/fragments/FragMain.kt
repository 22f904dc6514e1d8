/*
 * Hosts the main tabbed pager and reacts to app-wide refresh events. When the view is created, it
 * records the first login time or, three days later, opens the special highlight while
 * highlightSpecialShown is still false. The fragment listens on the event bus from onStart to
 * onStop, and the running flag, true only between onResume and onPause, decides whether events act
 * right away. An EventRefreshGroups that arrives while the fragment is not running sets
 * reloadOnResume, and onResume then does the same restart of ActMain. Each resume also posts a
 * grid refresh and starts connection and invite refreshes, and a refreshed invite list can open a
 * dialog about open invites.
 */
package com.elvetec.happywe.fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.RefreshHelper
import com.elvetec.happywe.activities.ActHighlight
import com.elvetec.happywe.activities.ActInviteList
import com.elvetec.happywe.activities.ActMain
import com.elvetec.happywe.activities.ActUpdate
import com.elvetec.happywe.activities.ActUsersList
import com.elvetec.happywe.adapters.TabPagerAdapter
import com.elvetec.happywe.events.EventConnectionsRefreshed
import com.elvetec.happywe.events.EventInvitesRefreshed
import com.elvetec.happywe.events.EventRefreshGrids
import com.elvetec.happywe.events.EventRefreshGroups
import com.elvetec.happywe.events.EventSetActiveTab
import com.elvetec.happywe.helper.BusHelper
import com.elvetec.happywe.models.AppDatabase
import com.elvetec.happywe.utils.Utils
import com.google.android.material.tabs.TabLayout
import de.greenrobot.event.EventBus
import nl.talvarix.happywe.R

class FragMain : PagerFragment() {
    /**
     * Set by an EventRefreshGroups that arrives while paused or detached, and cleared by onResume
     * when it performs the deferred restart.
     */
    private var reloadOnResume : Boolean = false
    private lateinit var pager: ViewPager
    private lateinit var pagerAdapter: TabPagerAdapter
    private lateinit var tabs: TabLayout
    /**
     * True only between onResume and onPause; updateOpenInvites and the group-refresh handler
     * check it.
     */
    private var running = false
    private lateinit var preferences: AppPreferences
    private lateinit var utils: Utils

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferences = AppPreferences(requireContext())
        utils = Utils(requireContext())

        tabs = view.findViewById(R.id.tabs)
        pager = view.findViewById(R.id.pager)

        // Show the special highlight once, three days after the first login
        val loginTimestamp = preferences.loginTimestamp().getOr(0L)
        // A stored value of 0 means no timestamp was saved, so the first view only records the
        // current time and cannot show the highlight in the same pass.
        if (loginTimestamp == 0L) {
            preferences.loginTimestamp().put(System.currentTimeMillis())
        } else if (!preferences.highlightSpecialShown().get() && loginTimestamp < System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 3) {
            startActivity(Intent(requireContext(), ActHighlight::class.java)
                    .putExtra(ActHighlight.EXTRA_TYPE, ActHighlight.TYPE_SPECIAL))
        }

        utils.trackView("Overview")

        pagerAdapter = TabPagerAdapter(requireContext(), childFragmentManager)
        pager.adapter = pagerAdapter
        // The saved standard screen index picks the starting page before the tabs are linked to
        // the pager.
        pager.currentItem = preferences.standardScreenId().get()
        tabs.setupWithViewPager(pager)

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Every tab is passed to setTabView on each selection, not just the new one, so
                // the tab that lost selection is redrawn too; the tab that matches moves the
                // pager.
                for (position in 0 until tabs.tabCount) {
                    val tabAtPosition = tabs.getTabAt(position)
                    if (tabAtPosition != null) {
                        pagerAdapter.setTabView(tabAtPosition, position)
                        if (tabAtPosition == tab) {
                            pager.currentItem = position
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        view.findViewById<View>(R.id.do_happy_update).setOnClickListener {
            startActivity(Intent(requireContext(), ActUpdate::class.java))
        }
        view.findViewById<View>(R.id.do_special_update).setOnClickListener {
            // Until the special highlight has been seen, it opens first with
            // EXTRA_ADVANCE_TO_LIST; after that, the button goes straight to the users list with a
            // special-update request.
            if (!preferences.highlightSpecialShown().get()) {
                startActivity(Intent(requireContext(), ActHighlight::class.java)
                        .putExtra(ActHighlight.EXTRA_TYPE, ActHighlight.TYPE_SPECIAL)
                        .putExtra(ActHighlight.EXTRA_ADVANCE_TO_LIST, true))
            } else startActivity(Intent(requireContext(), ActUsersList::class.java)
                    .putExtra(ActUsersList.EXTRA_REQUEST_SPECIAL_UPDATE, true))
        }
    }

    override fun onStart() {
        super.onStart()
        // Bus events reach the onEvent handlers only between this call and the unregister in
        // onStop.
        BusHelper.register(this)
    }

    override fun onActivated() {
        EventBus.getDefault().post(EventRefreshGrids())
    }

    private var openInvitesDialog: AlertDialog? = null
    private fun updateOpenInvites() {
        // Skipped when the fragment is paused or detached, because requireContext would throw once
        // it is detached.
        if (!running || !isAdded) {
            return
        }

        // The invite DAO is queried synchronously on whichever thread delivered the event.
        if (AppDatabase.getInstance(requireContext()).inviteDao().incomingOpenInvites
                    .isNotEmpty()) {
            // If the dialog is already showing, no second one is stacked on top of it.
            if (openInvitesDialog?.isShowing == true) {
                return
            }

            openInvitesDialog = AlertDialog.Builder(requireContext())
                .setMessage(R.string.open_invites_message)
                .setPositiveButton(R.string.open_invites_positive) { _, _ -> startActivity(Intent(requireContext(), ActInviteList::class.java)) }
                .setNegativeButton(R.string.open_invites_negative, null)
                .show()
        }
    }

    // region Subscribe
    fun onEvent(event: EventConnectionsRefreshed) {
        // The isInitialized guard covers an event that arrives before onViewCreated has set the
        // adapter.
        if (this::pagerAdapter.isInitialized) {
            pagerAdapter.notifyDataSetChanged()
        }
    }

    fun onEvent(event: EventSetActiveTab) {
        // The event's tab value is used directly as the pager index.
        if (this::pager.isInitialized) {
            pager.currentItem = event.tab
        }
    }

    fun onEvent(event: EventInvitesRefreshed) {
        updateOpenInvites()
    }

    fun onEvent(event: EventRefreshGroups) {
        // While not resumed, the reload is deferred and onResume performs it the same way.
        if (!running || !isAdded) {
            reloadOnResume = true
            return
        }

        // Groups are reloaded by finishing the current activity and starting a fresh ActMain.
        requireActivity().finish()
        startActivity(Intent(requireContext(), ActMain::class.java))
    }
    //endregion

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().post(EventRefreshGrids())

        RefreshHelper.refreshConnections(context)
        RefreshHelper.refreshInvites(context)

        // Set after the refreshes are started, so invite events delivered inside those calls still
        // see running as false.
        running = true
        // Performs the restart deferred by onEvent(EventRefreshGroups), clearing the flag first so
        // it runs once.
        if (reloadOnResume) {
            reloadOnResume = false

            requireActivity().finish()
            startActivity(Intent(requireContext(), ActMain::class.java))
        }
    }

    override fun onPause() {
        // Cleared before super.onPause so events that arrive during pause are deferred or ignored.
        running = false
        super.onPause()
    }

    override fun onStop() {
        BusHelper.unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        // Dismissing here keeps the invite dialog from outliving the view that created it.
        openInvitesDialog?.dismiss()
        openInvitesDialog = null
        super.onDestroyView()
    }
}
