/*
 * Shows a fixed menu of actions in a plain list and sends each tap to another screen, an external
 * web page or a logout flow. Logout is confirmed in a dialog and then sent as an authenticated
 * request. Success, or a 401 reply, posts EventUserLoggedOut, shows a toast and finishes the host
 * activity. The fragment is registered with BusHelper from onViewCreated until onDestroyView. Its
 * onEvent handler wipes the stored data and opens the login screen.
 */
package com.elvetec.happywe.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.MyApplication
import com.elvetec.happywe.activities.ActAbout
import com.elvetec.happywe.activities.ActAvatarUpload
import com.elvetec.happywe.activities.ActGroupManagement
import com.elvetec.happywe.activities.ActInviteList
import com.elvetec.happywe.activities.ActLoginRegister
import com.elvetec.happywe.activities.ActMessages
import com.elvetec.happywe.activities.ActPosiTips
import com.elvetec.happywe.activities.ActSettings
import com.elvetec.happywe.backend.ApiCall
import com.elvetec.happywe.backend.GsonAuthRequest
import com.elvetec.happywe.backend.GsonErrorListener
import com.elvetec.happywe.backend.models.ApiErrorResponse
import com.elvetec.happywe.backend.models.ApiOkResponse
import com.elvetec.happywe.events.EventUserLoggedOut
import com.elvetec.happywe.helper.BusHelper
import com.elvetec.happywe.utils.Utils

import de.greenrobot.event.EventBus

import nl.talvarix.happywe.R

class FragMore : PagerFragment() {
    /**
     * Both fields are created in onViewCreated just before bus registration, so they are ready
     * whenever onEvent runs.
     */
    private lateinit var preferences: AppPreferences
    private lateinit var utils: Utils

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.frag_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        preferences = AppPreferences(context)
        utils = Utils(context)
        BusHelper.register(this)

        // The list gets its fixed entries at once, so the layout's empty placeholder is hidden.
        view.findViewById<View>(R.id.empty_view).visibility = View.GONE

        val list = view.findViewById<ListView>(android.R.id.list)
        list.setBackgroundColor(Color.WHITE)

        // This order is the on-screen order, and the click handler maps a position back to its
        // label, so labels and branches must stay in step.
        val strings = arrayOf(
            getString(R.string.action_settings),
            getString(R.string.action_avatar),
            getString(R.string.action_invites),
            getString(R.string.action_group_management),
            getString(R.string.action_posi_tips),
            getString(R.string.action_about),
            getString(R.string.action_messages),
            getString(R.string.action_quickstart),
            getString(R.string.action_privacy),
            getString(R.string.action_terms),
            getString(R.string.action_logout))
        list.adapter = ArrayAdapter(context, android.R.layout.simple_expandable_list_item_1, strings)
        list.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                when (strings[position]) {
                    getString(R.string.action_avatar) -> startActivity(Intent(context, ActAvatarUpload::class.java))
                    getString(R.string.action_invites) -> startActivity(Intent(context, ActInviteList::class.java))
                    getString(R.string.action_group_management) -> startActivity(Intent(context, ActGroupManagement::class.java))
                    getString(R.string.action_posi_tips) -> startActivity(Intent(context, ActPosiTips::class.java))
                    getString(R.string.action_settings) -> startActivity(Intent(context, ActSettings::class.java))
                    getString(R.string.action_about) -> startActivity(Intent(context, ActAbout::class.java))
                    getString(R.string.action_messages) -> startActivity(Intent(context, ActMessages::class.java))
                    getString(R.string.action_quickstart) -> openUrl("https://app-site.example/quick-start.html")
                    getString(R.string.action_privacy) -> openUrl("https://app-site.example/pureapppromise.html")
                    getString(R.string.action_terms) -> openUrl("https://app-site.example/disclaimer.html")
                    getString(R.string.action_logout) -> confirmLogout()
                }
            }
    }

    override fun onDestroyView() {
        // Unregistering here stops onEvent from running after the view is gone.
        BusHelper.unregister(this)
        super.onDestroyView()
    }

    private fun openUrl(uri: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    private fun confirmLogout() {
        // Only Yes triggers the network call; No has no listener and just dismisses the dialog.
        AlertDialog.Builder(requireContext())
                .setTitle("Are you sure?")
                .setPositiveButton("Yes") { _, _ -> logout() }
                .setNegativeButton("No", null)
                .show()
    }

    private fun logout() {
        // The host is captured once so the callbacks can finish it later; if the fragment is no
        // longer attached, nothing is sent.
        val activity = activity ?: return

        val request = GsonAuthRequest(activity, ApiCall.LOGOUT, ApiOkResponse::class.java,
                    { onLoggedOut(activity) },
                    object : GsonErrorListener {
                        // Error replies other than 401 leave the user logged in and show a long
                        // toast, while the third listener covers requests that fail without an API
                        // reply.
                        override fun onErrorResponse(error: ApiErrorResponse) {
                            // An unauthorized response means the session is already gone
                            if (error.code == 401)
                                onLoggedOut(activity)
                            else
                                Toast.makeText(requireContext(), R.string.settings_cannot_logout, Toast.LENGTH_LONG).show()
                        }
                    },
                    { _ ->
                        Toast.makeText(requireContext(), "request error", Toast.LENGTH_SHORT).show()
                    }
                )
        // The fragment is the request tag, which marks this request in the shared queue as
        // belonging to it.
        request.setTag(this@FragMore)
        MyApplication.requestQueue.add(request)
    }

    /**
     * Posts the logout event first so listeners can clean up, then confirms with a toast and
     * closes the host activity; requireContext needs the fragment still attached.
     */
    private fun onLoggedOut(activity: Activity) {
        EventBus.getDefault().post(EventUserLoggedOut())
        Toast.makeText(requireContext(), R.string.settings_logged_out, Toast.LENGTH_SHORT).show()
        activity.finish()
    }

    fun onEvent(ev: EventUserLoggedOut) {
        // Preferences and the database are wiped before the login screen opens; requireActivity
        // and requireContext throw if the fragment has been detached.
        preferences.clear()
        (requireActivity().application as MyApplication).deleteDb()
        startActivity(Intent(requireContext(), ActLoginRegister::class.java))
        utils.clearSharedPreferences()
    }
}
