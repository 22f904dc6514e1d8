/*
 * Shows cached invitations in a list, limited to open ones or showing all of them, chosen by an
 * index in the fragment arguments. The list is filled from the local database when the view is
 * created. It is filled again whenever an EventRefreshInviteList arrives on the event bus between
 * onResume and onPause. A long press asks for confirmation, then deletes the invite on the server
 * before removing it from the adapter and database and posting that same refresh event. Accept and
 * reject actions are passed to the host context, which must implement the listener interface.
 */
package com.elvetec.happywe.fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.elvetec.happywe.adapters.InviteArrayAdapter
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.events.EventRefreshInviteList
import com.elvetec.happywe.helper.BusHelper
import com.elvetec.happywe.models.AppDatabase
import com.elvetec.happywe.models.Group
import com.elvetec.happywe.models.Invite
import com.elvetec.happywe.utils.Utils
import de.greenrobot.event.EventBus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import nl.talvarix.happywe.R

class FragInviteList : Fragment(R.layout.frag_list), AdapterView.OnItemLongClickListener {

    /**
     * Open reads the DAO's openInvites query and All reads its all query. The argument stores the
     * ordinal, so Open is 0 and All is 1.
     */
    enum class Filter { Open, All }

    // Callback the parent activity must implement to handle invitation state changes.
    interface OnInviteStatusChangeListener {
        fun onChangeInviteStatus(view: View, invite: Invite, newStatus: Int, groupId: Int)
    }

    private var callbacks: OnInviteStatusChangeListener? = null

    private var filter: Filter = Filter.Open

    private lateinit var listView: ListView
    private lateinit var emptyView: TextView

    private lateinit var adapter: InviteArrayAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that does not implement the listener fails at once, so callbacks
        // is non-null after onAttach.
        callbacks = context as? OnInviteStatusChangeListener
            ?: throw ClassCastException("$context must implement OnInviteStatusChangeListener")

        val filters = Filter.values()
        val filterInt = arguments?.getInt(ARG_FILTER, 0) ?: 0
        // A missing argument gives 0, which is Open. An out-of-range index such as 5 also falls
        // back to Open, while 1 selects All.
        filter = if (filterInt in filters.indices) filters[filterInt] else Filter.Open
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emptyView = view.findViewById(R.id.empty_view)
        listView = view.findViewById(android.R.id.list)
        emptyView.setText(R.string.loading_)

        adapter = InviteArrayAdapter(this, android.R.layout.simple_list_item_1)

        listView.adapter = adapter
        // The empty view shows only while the adapter has no rows. Its loading text is replaced
        // only when fillList finds no results.
        listView.emptyView = emptyView
        listView.onItemLongClickListener = this

        fillList()
    }

    override fun onItemLongClick(
        adapterView: AdapterView<*>?,
        view: View,
        position: Int,
        id: Long,
    ): Boolean {
        // If there is no item at this position, the press is still consumed and no dialog appears.
        val invite = adapter.getItem(position) ?: return true
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.frag_invite_list_remove_invite_title)
            .setMessage(R.string.frag_invite_list_remove_invite_message)
            .setPositiveButton(R.string.frag_invite_list_remove_invite_ok) { _, _ ->
                deleteInvite(invite)
            }
            .setNegativeButton(R.string.frag_invite_list_remove_invite_cancel, null)
            .show()
        return true
    }

    // Deletes the invitation from server and local cache.
    private fun deleteInvite(invite: Invite) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The server delete runs first. If it throws, the catch below shows a toast and
                // the invite stays in the adapter and the database.
                CoroutineBackend.execute(requireContext()) {
                    CoroutineBackend.getInstance(requireContext()).deleteInvite(invite.inviteId)
                }
                adapter.remove(invite)
                AppDatabase.getInstance(requireContext()).inviteDao().delete(invite)

                adapter.notifyDataSetChanged()
                Utils(requireContext()).showToast(R.string.invite_removed)

                // Send event
                EventBus.getDefault().post(EventRefreshInviteList())
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a coroutine cancelled with the view lifecycle
                // is not caught by the generic handler and shown as an error toast.
                throw e
            } catch (e: Exception) {
                Utils(requireContext()).showToast(
                    e.message ?: getString(R.string.error_message)
                )
            }
        }
    }

    // Forwards an accepted or rejected invitation to the callbacks and tracks the event.
    fun acceptClicked(view: View, invite: Invite, group: Group) {
        // Accept passes status 2 with the group's id, while reject passes status 3 with group id
        // 0.
        callbacks?.onChangeInviteStatus(view, invite, 2, group.groupId)
        Utils(requireContext()).trackEvent("Invite", "Accept")
    }

    fun rejectClicked(view: View, invite: Invite) {
        callbacks?.onChangeInviteStatus(view, invite, 3, 0)
        Utils(requireContext()).trackEvent("Invite", "Decline")
    }

    // Fills the list with data into the adapter.
    fun fillList() {
        // fillList can be called before onViewCreated has built the adapter, and it returns
        // without doing anything in that case.
        if (!::adapter.isInitialized) return
        // The list is rebuilt from scratch with a database query on the calling thread, so rows
        // that were removed elsewhere disappear.
        adapter.clear()

        val inviteDao = AppDatabase.getInstance(requireContext()).inviteDao()
        val results: List<Invite> = if (filter == Filter.Open) {
            inviteDao.openInvites
        } else {
            inviteDao.all
        }
        for (invite in results) adapter.add(invite)

        // The empty message depends on the filter, and the emptyView text is changed only when the
        // query returns nothing.
        if (results.isEmpty()) {
            emptyView.setText(
                when (filter) {
                    Filter.All -> R.string.act_list_empty_message
                    Filter.Open -> R.string.act_list_empty_open_message
                }
            )
        }
    }

    //////////////////////////////////////
    // EVENT BUS

    fun onEvent(event: EventRefreshInviteList) {
        refreshList()
    }

    fun refreshList() {
        // This has the same guard as fillList, so a refresh event that arrives before the view
        // exists is ignored.
        if (!::adapter.isInitialized) return
        fillList()
        adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with the unregister call in onPause, so onEvent is meant to run
        // only while the fragment is resumed.
        BusHelper.register(this)
    }

    override fun onPause() {
        BusHelper.unregister(this)
        super.onPause()
    }

    companion object {
        /**
         * This is the argument key whose integer value is the ordinal of Filter that onAttach
         * reads.
         */
        const val ARG_FILTER = "filter"
    }
}
