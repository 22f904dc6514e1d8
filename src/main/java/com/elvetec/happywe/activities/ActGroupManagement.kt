/*
 * A screen that lists the user's groups and lets them be reordered by dragging, renamed, deleted,
 * created or joined by code. On create it shows a blocking progress dialog, fetches the groups
 * from the backend, merges them into the local database in one transaction, and then fills the
 * adapter from that database. Rename, delete, create and join call the backend first and touch the
 * database and adapter only if that call succeeds; any failure shows a toast. Reordering works the
 * other way round: it writes the new sort order locally at once and then sends it to the server. A
 * successful change sets reloadGroupsOnDestroy, so that onDestroy posts EventRefreshGroups on the
 * default EventBus. Edit and delete dialogs are opened by EventShowGroupDialog events, which
 * arrive only between onResume and onPause while the screen is registered on the bus.
 */
package com.elvetec.happywe.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.elvetec.happywe.RefreshHelper
import com.elvetec.happywe.adapters.GroupArrayAdapter
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.events.EventRefreshGroups
import com.elvetec.happywe.events.EventShowGroupDialog
import com.elvetec.happywe.helper.BusHelper
import com.elvetec.happywe.models.AppDatabase
import com.elvetec.happywe.models.Group
import com.elvetec.happywe.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView
import de.greenrobot.event.EventBus
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.talvarix.happywe.R

class ActGroupManagement : MyActionBarListActivity() {
    private lateinit var adapter: GroupArrayAdapter
    private lateinit var emptyView: TextView
    /**
     * The single progress dialog. showProgress does nothing while one is already showing, and
     * hideProgress clears this field, so repeated calls never stack dialogs.
     */
    private var progressDialog: AlertDialog? = null
    @JvmField
    var reloadGroupsOnDestroy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_group_management)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.title_group_management)
        }

        emptyView = findViewById(R.id.empty_view)
        adapter = GroupArrayAdapter(this, R.layout.row_group)

        (listView as DragSortListView).run {
            setEmptyView(this@ActGroupManagement.emptyView)

            // One controller acts both as the float view manager and as the touch listener. A drag
            // starts only from the view with id drag_handle in each row.
            val controller = DragSortController(this).apply {
                setDragHandleId(R.id.drag_handle)
                setBackgroundColor(getColor(R.color.white))
            }

            setFloatViewManager(controller)
            setOnTouchListener(controller)
            setDragEnabled(true)
            // from and to are list positions. Dragging position 3 to 0 removes the item at 3 and
            // inserts it at 0, which shifts the former rows 0 to 2 down by one.
            setDropListener { from, to ->
                if (from == to) return@setDropListener

                val adapter = this@ActGroupManagement.adapter
                val item = adapter.getItem(from) ?: return@setDropListener
                adapter.remove(item)
                adapter.insert(item, to)
                // Keeps the single checked position attached to the row that moved.
                moveCheckState(from, to)

                // Holds the group ids in their new display order. A slot whose item is null stays
                // 0.
                val groupIds = IntArray(adapter.count)
                val db = AppDatabase.getInstance(this@ActGroupManagement)
                // Every row's sortOrder is rewritten to its current position inside one
                // transaction, so the stored order matches the list before the server answers.
                db.runInTransaction {
                    for (i in 0 until adapter.count) {
                        adapter.getItem(i)?.let {
                            it.sortOrder = i
                            db.groupDao().update(it)
                            groupIds[i] = it.groupId
                        }
                    }
                }

                // This flag is set before the server call, so onDestroy will post a refresh
                // whether or not the save succeeds.
                reloadGroupsOnDestroy = true
                showProgress()
                // The ids are sent as one comma-separated string; for example [7, 3, 9] becomes
                // "7,3,9".
                saveSortOrder(groupIds)
            }

            // Single-choice mode is the check state that moveCheckState adjusts on each drop.
            choiceMode = ListView.CHOICE_MODE_SINGLE
        }

        // The loading text shows while the list is empty. loadGroups clears it, and a failed
        // reload replaces it with the error text.
        emptyView.setText(R.string.loading_)
        listAdapter = adapter

        // This dialog is hidden either by loadGroups after a successful reload or by the error
        // branch in reloadGroups.
        showProgress()
        reloadGroups()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.act_group_management, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_add_group -> {
            addGroup()
            true
        }
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // The screen is registered only while resumed, so dialog events posted while it is paused
        // are not delivered here.
        BusHelper.register(this)
    }

    override fun onPause() {
        BusHelper.unregister(this)

        super.onPause()
    }

    override fun onDestroy() {
        // The progress dialog is dismissed before destruction, because a dialog still showing on a
        // destroyed activity leaks its window.
        hideProgress()

        if (reloadGroupsOnDestroy) {
            EventBus.getDefault().post(EventRefreshGroups())
        }

        super.onDestroy()
    }

    /**
     * EventBus calls this on the main thread, matching it by method name and parameter type. It
     * opens the dialog that matches the event type.
     */
    fun onEventMainThread(event: EventShowGroupDialog) {

        when (event.type) {
            EventShowGroupDialog.Type.Delete -> showDeleteDialog(event.group)
            EventShowGroupDialog.Type.Edit -> showEditDialog(event.group)
        }
    }

    private fun showEditDialog(group: Group) {
        // Work-team groups cannot be renamed. Instead, a plain framework dialog shows an
        // explanation and no edit view is built.
        if (group.isWorkTeam) {
            android.app.AlertDialog.Builder(this)
                    .setMessage(R.string.act_group_management_is_work_group_error)
                    .show()

            return
        }

        val view = layoutInflater.inflate(R.layout.dialog_rename_group, null)

        val groupName = view.findViewById<EditText>(R.id.group_name)
        groupName.setText(group.name)

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.act_group_management_rename_group_title)
            .setView(view)
            .setPositiveButton(R.string.act_group_management_rename_group_ok) { _, _ ->
                group.name = view.findViewById<EditText>(R.id.group_name).text.toString()

                // group.name already holds the typed text at this point. updateGroup sends it and
                // then reloads the list from the database.
                updateGroup(group)
            }
            .setNegativeButton(R.string.act_group_management_rename_group_cancel, null)
            .show()
    }

    private fun showDeleteDialog(group: Group) {
        // Deleting a work-team group is ignored without any message.
        if (group.isWorkTeam) {
            return
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.act_group_management_remove_group_title)
            .setMessage(R.string.act_group_management_remove_group_message)
            .setPositiveButton(R.string.act_group_management_add_group_ok) { _, _ ->
                deleteGroup(group)
            }
            .setNegativeButton(R.string.act_group_management_add_group_cancel, null)
            .show()
    }

    private fun addGroup() {
        // The order of these options matters: index 0 opens the create dialog, and any other index
        // opens the join dialog.
        val options = arrayOf<CharSequence>(
            getString(R.string.menu_add_group),
            getString(R.string.menu_join_team)
        )

        MaterialAlertDialogBuilder(this)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showAddGroupDialog()
                    else -> showJoinTeamDialog()
                }
            }
            .setNegativeButton(R.string.act_group_management_add_group_cancel, null)
            .show()
    }

    private fun showAddGroupDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_add_group, null)

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.act_group_management_add_group_title)
            .setView(view)
            .setPositiveButton(R.string.act_group_management_add_group_ok) { _, _ ->
                postGroup(view.findViewById<EditText>(R.id.group_name).text.toString())
            }
            .setNegativeButton(R.string.act_group_management_add_group_cancel, null)
            .show()
    }

    private fun showJoinTeamDialog() {
        val input = EditText(this).apply {
            setSingleLine(true)
            setHint(R.string.menu_join_team_hint)
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.menu_join_team_title)
            .setMessage(R.string.menu_join_team_message)
            .setView(input)
            .setPositiveButton(R.string.menu_join_team_action) { _, _ ->
                joinTeam(input.text.toString())
            }
            .setNegativeButton(R.string.act_group_management_add_group_cancel, null)
            .show()
    }

    fun reloadGroups() {
        lifecycleScope.launch {
            try {
                val response = CoroutineBackend.execute(this@ActGroupManagement) {
                    CoroutineBackend.getInstance(this@ActGroupManagement).getGroups()
                }
                withContext(Dispatchers.IO) {
                    val db = AppDatabase.getInstance(this@ActGroupManagement)
                    db.runInTransaction {
                    // Starts with every local id. Each id the server returns is removed from the
                    // set, and whatever is left is deleted. For example, local {1, 2, 3} and
                    // server {2, 3, 4} give updates for 2 and 3, an insert for 4 and a delete for
                    // 1.
                    val staleGroupIds = db.groupDao().all.map { it.groupId }.toMutableSet()

                    for (apiGroup in response) {
                        staleGroupIds.remove(apiGroup.id)

                        var group = db.groupDao().getGroup(apiGroup.id)

                        if (group != null) {
                            group.update(apiGroup)
                            db.groupDao().update(group)
                        } else {
                            group = Group(apiGroup)
                            db.groupDao().insert(group)
                        }
                    }

                    // Local groups the server no longer returns are removed
                    for (groupId in staleGroupIds) {
                        db.groupDao().getGroup(groupId)?.let {
                            db.groupDao().delete(it)
                        }
                    }
                    }
                }

                // Reads the merged rows back in a separate coroutine. That coroutine also hides
                // the progress dialog.
                loadGroups()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Uses the exception's message when it has one, and the generic error string
                // otherwise.
                Utils(this@ActGroupManagement).showToast(e.message ?: getString(R.string.error_message))
                emptyView.setText(R.string.error_message)
                hideProgress()
            }
        }
    }

    private fun loadGroups() {
        lifecycleScope.launch {
            // The database is read off the main thread. The adapter calls below run back on the
            // main thread, which lifecycleScope uses by default.
            val groups = withContext(Dispatchers.IO) {
                AppDatabase.getInstance(this@ActGroupManagement).groupDao().all
            }

            // Clearing first and then adding all rows replaces the whole list, including its
            // order.
            adapter.clear()
            adapter.addAll(groups)
            adapter.notifyDataSetChanged()
            // Loading is over: an empty list no longer shows the loading text.
            emptyView.text = null
            hideProgress()
        }
    }

    private fun saveSortOrder(groupIds: IntArray) {
        lifecycleScope.launch {
            try {
                CoroutineBackend.execute(this@ActGroupManagement) {
                    CoroutineBackend.getInstance(this@ActGroupManagement)
                        .putGroupOrder(groupIds.joinToString(","))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Utils(this@ActGroupManagement).showToast(e.message ?: getString(R.string.error_message))
            } finally {
                // Runs on both success and failure, closing the dialog that the drop listener
                // opened.
                hideProgress()
            }
        }
    }

    private fun joinTeam(rawCode: String) {
        lifecycleScope.launch {
            // The code is upper-cased with Locale.ROOT and keeps only letters and digits. For
            // example, " ab-12 c" becomes "AB12C".
            val joinCode = rawCode.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
            // If nothing is left after normalising, no request is sent.
            if (joinCode.isEmpty()) {
                Utils(this@ActGroupManagement).showToast(R.string.menu_join_team_empty)
                return@launch
            }

            try {
                CoroutineBackend.execute(this@ActGroupManagement) {
                    CoroutineBackend.getInstance(this@ActGroupManagement).joinTeam(joinCode)
                }

                Utils(this@ActGroupManagement).showToast(R.string.menu_join_team_success)
                reloadGroupsOnDestroy = true
                // Refreshes from the server. No progress dialog is opened first, so the
                // hideProgress calls inside the reload have nothing to close.
                reloadGroups()
                RefreshHelper.refreshConnections(this@ActGroupManagement)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Utils(this@ActGroupManagement).showToast(e.message ?: getString(R.string.error_message))
            }
        }
    }

    private fun postGroup(groupName: String) {
        lifecycleScope.launch {
            try {
                val group = CoroutineBackend.execute(this@ActGroupManagement) {
                    CoroutineBackend.getInstance(this@ActGroupManagement).postGroup(groupName)
                }

                val dbGroup = withContext(Dispatchers.IO) {
                    val db = AppDatabase.getInstance(this@ActGroupManagement)
                    // The group the server returned is stored first and then read back by id, so
                    // the adapter receives the database row.
                    db.groupDao().insert(Group(group))
                    db.groupDao().getGroup(group.id)
                }

                reloadGroupsOnDestroy = true
                // If the read-back finds nothing, the list content is left unchanged, although
                // notifyDataSetChanged still runs.
                if (dbGroup != null) {
                    adapter.add(dbGroup)
                }
                adapter.notifyDataSetChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Utils(this@ActGroupManagement).showToast(e.message ?: getString(R.string.error_message))
            }
        }
    }

    private fun deleteGroup(group: Group) {
        lifecycleScope.launch {
            try {
                // The server delete comes first. The local row and the adapter entry are removed
                // only if it succeeds.
                CoroutineBackend.execute(this@ActGroupManagement) {
                    CoroutineBackend.getInstance(this@ActGroupManagement).deleteGroup(group.groupId)
                }

                withContext(Dispatchers.IO) {
                    AppDatabase.getInstance(this@ActGroupManagement).groupDao().delete(group)
                }

                reloadGroupsOnDestroy = true
                adapter.remove(group)
                adapter.notifyDataSetChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Utils(this@ActGroupManagement).showToast(e.message ?: getString(R.string.error_message))
            }
        }
    }

    private fun updateGroup(group: Group) {
        lifecycleScope.launch {
            try {
                val updatedGroup = CoroutineBackend.execute(this@ActGroupManagement) {
                    CoroutineBackend.getInstance(this@ActGroupManagement).putGroup(group.groupId, group.name)
                }

                withContext(Dispatchers.IO) {
                    // The server's returned fields are merged into the same object before it is
                    // saved, so the database row matches what the server holds.
                    group.update(updatedGroup)
                    AppDatabase.getInstance(this@ActGroupManagement).groupDao().update(group)
                }

                reloadGroupsOnDestroy = true
                loadGroups()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Utils(this@ActGroupManagement).showToast(e.message ?: getString(R.string.error_message))
            }
        }
    }

    private fun showProgress() {
        // Returns early so that a second dialog is never shown over the first.
        if (progressDialog?.isShowing == true) return

        // Not cancelable, so the back button cannot close it and only hideProgress does.
        progressDialog = MaterialAlertDialogBuilder(this)
            .setView(ProgressBar(this))
            .setCancelable(false)
            .show()
    }

    private fun hideProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }
}
