/*
 * Shows the user's invites in a tabbed pager and keeps the stored invites in line with the server.
 * Each create stores any invite passed in the intent extras, attaches the tab adapter and fetches
 * the full list. The list is saved through Invite.saveList, and the pages are told to reload by
 * posting EventRefreshInviteList on the default EventBus. Accept and reject taps arrive through
 * onChangeInviteStatus, which sends a status change with the row's buttons disabled until an error
 * comes back. Both requests share one progress dialog, and they carry different tags: the list
 * fetch is cancelled only in onDestroy, while status changes are cancelled in onPause.
 */
package com.elvetec.happywe.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager

import com.android.volley.VolleyError
import com.elvetec.happywe.MyApplication
import com.elvetec.happywe.RefreshHelper
import com.elvetec.happywe.adapters.InviteListFragmentAdapter
import com.elvetec.happywe.backend.ApiCall
import com.elvetec.happywe.backend.GsonAuthRequest
import com.elvetec.happywe.backend.GsonErrorListener
import com.elvetec.happywe.backend.models.ApiErrorResponse
import com.elvetec.happywe.backend.models.ApiInvite
import com.elvetec.happywe.backend.models.ApiInviteList
import com.elvetec.happywe.events.EventRefreshInviteList
import com.elvetec.happywe.fragments.FragInviteList
import com.elvetec.happywe.models.Invite
import com.elvetec.happywe.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout

import de.greenrobot.event.EventBus

import nl.talvarix.happywe.R

/**
 * Implements the fragment's status listener, so accept and reject taps in any tab are handled here
 * rather than in the fragments.
 */
class ActInviteList : MyActionBarActivity(), FragInviteList.OnInviteStatusChangeListener {
    private lateinit var tabs: TabLayout
    private lateinit var pager: ViewPager
    private lateinit var utils: Utils
    /**
     * Null whenever no dialog is open. Both request paths share it, so whichever callback runs
     * first dismisses it.
     */
    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_invite_list)
        tabs = findViewById(R.id.tabs)
        pager = findViewById(R.id.pager)
        utils = Utils(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.action_invites)
        // A missing extra reads as 0, so only a positive invite id counts as a passed invite; it
        // is stored before the adapter is attached and before the fetch starts.
        if (intent.getIntExtra(EXTRA_INVITE_ID, 0) > 0) {
            saveInviteFromIntent(intent)
        }
        pager.adapter = InviteListFragmentAdapter(applicationContext, supportFragmentManager)
        tabs.setupWithViewPager(pager)
        // Runs on every create, including recreation after a configuration change, so the list is
        // fetched again each time.
        fetchInvitesFromServer()
        utils.trackView("Invites")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.act_invite_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            R.id.action_enter_token -> {
                startActivity(Intent(this, ActInviteToken::class.java))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun fetchInvitesFromServer() {
        showProgressDialog()
        val request = GsonAuthRequest(
            this,
            ApiCall.INVITE_LIST,
            ApiInviteList::class.java,
            { apiInviteList: ApiInviteList ->
                hideProgressDialog()
                // Saving comes before the refresh event, so pages that reload on the event read
                // the new list.
                Invite.saveList(apiInviteList)
                refreshList()
            },
            object : GsonErrorListener {
                // Called for an error body from the API; the lambda after it handles Volley-level
                // failures such as no network.
                override fun onErrorResponse(error: ApiErrorResponse) {
                    utils.showErrorResponse(error)
                    hideProgressDialog()
                }
            }) { error: VolleyError? ->
            utils.showToast(getString(R.string.error_message))
            hideProgressDialog()
        }
        // Tagged with this screen: the fetch goes on while paused, so the list is still stored, and
        // is dropped in onDestroy.
        request.setTag(this)
        MyApplication.requestQueue.add(request)
    }

    /**
     * Sends the requested status for one invite, and for a group invite its group id. Success is
     * judged by comparing the status the server returns with the one asked for. The row's buttons
     * are re-enabled only on the two error paths; on success they are left disabled in this view.
     */
    override fun onChangeInviteStatus(view: View, invite: Invite, newStatus: Int, groupId: Int) {
        showProgressDialog()
        val acceptButton = view.findViewById<Button>(R.id.row_invite_accept)
        val rejectButton = view.findViewById<Button>(R.id.row_invite_reject)
        val request = GsonAuthRequest(
            this,
            ApiCall.CHANGE_INVITE_STATUS,
            ApiInvite::class.java,
            { apiInvite: ApiInvite ->
                if (apiInvite.status == newStatus) {
                    Invite(apiInvite).save()
                    RefreshHelper.refreshConnections(this@ActInviteList)
                } else {
                    utils.showToast(R.string.error_message)
                }
                refreshList()
                hideProgressDialog()
            },
            object : GsonErrorListener {
                override fun onErrorResponse(error: ApiErrorResponse) {
                    utils.showErrorResponse(error)
                    acceptButton.isEnabled = true
                    rejectButton.isEnabled = true
                    hideProgressDialog()
                }
            }) { error: VolleyError? ->
            utils.showToast(R.string.error_message)
            acceptButton.isEnabled = true
            rejectButton.isEnabled = true
            hideProgressDialog()
        }
        // Tagged with the class, not the instance, so onPause cancels pending status changes and
        // their callbacks no longer run.
        request.setTag(ActInviteList::class.java)
        request.addParam("invite_id", invite.inviteId)
        request.addParam("new_invite_status", newStatus)
        // A groupId of 0 or less sends no group_id at all.
        if (groupId > 0) {
            request.addParam("group_id", groupId)
        }
        // Disabled before the request is queued, so the row cannot send a second change while this
        // one is pending.
        acceptButton.isEnabled = false
        rejectButton.isEnabled = false
        MyApplication.requestQueue.add(request)
    }

    private fun showProgressDialog() {
        // A new dialog is built only when none is showing, so overlapping requests never stack two
        // dialogs.
        if (progressDialog == null || !progressDialog!!.isShowing) {
            progressDialog = MaterialAlertDialogBuilder(this)
                .setMessage(R.string.loading_)
                .setView(ProgressBar(this))
                .setCancelable(false)
                .show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see the new extras.
        setIntent(intent)
        if (intent.getIntExtra(EXTRA_INVITE_ID, 0) > 0) {
            saveInviteFromIntent(intent)
            // The adapter already exists here, so the refresh event is posted directly; in
            // onCreate the refresh comes only after the fetch succeeds.
            refreshList()
        }
    }

    /**
     * Missing name or email extras are passed as null and a missing status as 0; the direction is
     * always incoming.
     */
    private fun saveInviteFromIntent(intent: Intent) {
        Invite(
            intent.getIntExtra(EXTRA_INVITE_ID, 0),
            intent.getStringExtra(EXTRA_FROM_FIRSTNAME),
            intent.getStringExtra(EXTRA_FROM_LASTNAME),
            intent.getStringExtra(EXTRA_FROM_EMAIL),
            intent.getIntExtra(EXTRA_STATUS, 0),
            Invite.InvitationDirection.INCOMING
        ).save()
    }

    private fun refreshList() {
        // Reaches the list pages only through the event bus; this screen holds no reference to
        // them.
        EventBus.getDefault().post(EventRefreshInviteList())
    }

    private fun hideProgressDialog() {
        progressDialog?.dismiss()
        // Cleared so that showProgressDialog builds a fresh dialog next time.
        progressDialog = null
    }

    override fun onPause() {
        // Cancels only requests tagged with the class, that is status changes; the list fetch
        // keeps running so its result is still stored.
        MyApplication.requestQueue.cancelAll(ActInviteList::class.java)
        hideProgressDialog()
        super.onPause()
    }

    override fun onDestroy() {
        // Drops the list fetch, which is tagged with this instance.
        MyApplication.requestQueue.cancelAll(this)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_INVITE_ID = "invite_id"
        const val EXTRA_FROM_FIRSTNAME = "from_firstname"
        const val EXTRA_FROM_LASTNAME = "from_lastname"
        const val EXTRA_FROM_EMAIL = "from_email"
        const val EXTRA_STATUS = "status"
    }
}
