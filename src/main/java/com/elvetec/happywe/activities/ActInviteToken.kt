/*
 * Accepts an invite token for one of the user's groups. The groups are loaded once in onCreate and
 * shown in a spinner whose positions index the same list, so a selection maps straight to
 * selectedGroupId. Intent extras can prefill the token and, when a name is also given, hide the
 * token field and show the inviter's name instead. Submitting sends the token and group id to
 * ACCEPT_INVITE_TOKEN; on success the returned invite is stored and the screen closes, and on
 * failure the button is re-enabled for another try.
 */
package com.elvetec.happywe.activities

import android.app.Activity
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.android.volley.VolleyError
import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.MyApplication
import com.elvetec.happywe.MyConstants
import com.elvetec.happywe.backend.ApiCall
import com.elvetec.happywe.backend.GsonAuthRequest
import com.elvetec.happywe.backend.GsonErrorListener
import com.elvetec.happywe.backend.models.ApiErrorResponse
import com.elvetec.happywe.backend.models.ApiInvite
import com.elvetec.happywe.models.Group
import com.elvetec.happywe.models.Invite
import com.elvetec.happywe.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import nl.talvarix.happywe.R

class ActInviteToken : Activity() {
    private lateinit var preferences: AppPreferences
    private lateinit var code: EditText
    private lateinit var name: TextView
    private lateinit var header: TextView
    private lateinit var group: Spinner
    private lateinit var submit: Button
    /**
     * Kept in the same order as the spinner entries, so a spinner position is an index into this
     * list.
     */
    private lateinit var groups: List<Group>
    /**
     * Null when the user has no groups; acceptCode then returns without sending.
     */
    private var selectedGroupId: Int? = null
    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_invite_token)
        val wrapper = findViewById<View>(R.id.wrapper)
        header = findViewById(R.id.header)
        code = findViewById(R.id.invite_code)
        name = findViewById(R.id.name)
        group = findViewById(R.id.invite_group)
        submit = findViewById(R.id.do_accept_code)
        preferences = AppPreferences(this)
        // The safe cast means the fade runs only when the background really is a
        // TransitionDrawable; any other background is left alone.
        val wrapperTransition = wrapper.background as? TransitionDrawable
        wrapperTransition?.startTransition(MyConstants.ANIMATION_FAST)
        groups = Group.getGroups(this)
        // Starts at the first group, matching the spinner's initial selection, since the listener
        // may not have fired before the first tap.
        selectedGroupId = groups.firstOrNull()?.groupId
        val groupAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        for (g in groups) {
            groupAdapter.add(Utils(this).getGroupName(g.name))
        }
        group.adapter = groupAdapter
        group.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull turns a position outside the list into null rather than throwing.
                selectedGroupId = groups.getOrNull(position)?.groupId
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val prefillToken = intent.getStringExtra(EXTRA_PREFILL_TOKEN)
        // A null or empty token extra leaves the field as the user will type it.
        if (prefillToken != null && prefillToken.isNotEmpty()) {
            prefillToken(prefillToken)
        }
        submit.setOnClickListener { acceptCode() }
    }

    private fun prefillToken(prefillToken: String) {
        // The token always goes into the code field, even when it is hidden below, because
        // acceptCode reads the token from it.
        code.setText(prefillToken)
        val prefillName = intent.getStringExtra(EXTRA_PREFILL_NAME)
        if (prefillName != null && prefillName.isNotEmpty()) {
            // Only a token with a name hides the field; a token alone stays visible and editable.
            code.visibility = View.GONE
            name.visibility = View.VISIBLE
            header.setText(R.string.act_invite_token_title_alt)
            name.text = prefillName
        }
    }

    private fun acceptCode() {
        // TextUtils.isEmpty is true for both null and zero-length text.
        if (TextUtils.isEmpty(code.text)) {
            Toast.makeText(this, R.string.invite_token_code_cannot_be_empty, Toast.LENGTH_LONG).show()
            return
        }
        // Returns silently, with no message, when there is no group to join.
        if (selectedGroupId == null) {
            return
        }
        // Shown before the request is queued and dismissed by each of the three callbacks.
        progressDialog = MaterialAlertDialogBuilder(this)
            .setMessage(R.string.loading_uitnodigen_)
            .setView(ProgressBar(this))
            .setCancelable(false)
            .show()
        val request = GsonAuthRequest(
            this,
            ApiCall.ACCEPT_INVITE_TOKEN,
            ApiInvite::class.java,
            { response: ApiInvite ->
                Log.d(TAG, "request success, invite_id: " + response.id)
                Log.d(TAG, "request success, status: " + response.status)
                // Stored before finish so the invite is kept locally after the screen closes.
                Invite(response).save()
                hideProgressDialog()
                Utils(this).showToast(getString(R.string.invite_token_accepted))
                finish()
            },
            object : GsonErrorListener {
                override fun onErrorResponse(error: ApiErrorResponse) {
                    Utils(this@ActInviteToken).showErrorResponse(error)
                    // Re-enabled only on failure, so the user can correct the token and retry.
                    submit.isEnabled = true
                    hideProgressDialog()
                }
            }) { error: VolleyError? ->
            Utils(this).showToast(getString(R.string.error_message))
            submit.isEnabled = true
            hideProgressDialog()
        }
        // Tagged with this screen, so onDestroy drops the request if it is still pending.
        request.setTag(this)
        // selectedGroupId is non-null past the check above; toString sends it as decimal text, so
        // group 12 goes as "12".
        request.addParam("group_id", selectedGroupId.toString())
        request.addParam("token", code.text.toString())
        // Disabled before queueing, so a second tap cannot send a duplicate request.
        submit.isEnabled = false
        MyApplication.requestQueue.add(request)
        // Counted when the request is sent, whatever the server answers.
        Utils(this).trackEvent("Connection", "Invite")
    }

    private fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun onDestroy() {
        // Cancelling first keeps a late response from running its callbacks after the dialog is
        // dismissed.
        MyApplication.requestQueue.cancelAll(this)
        hideProgressDialog()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ActInviteToken"
        const val EXTRA_PREFILL_TOKEN = "prefillToken"
        const val EXTRA_PREFILL_NAME = "prefillName"
    }
}
