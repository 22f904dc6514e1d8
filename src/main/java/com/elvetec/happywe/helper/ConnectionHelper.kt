/*
 * Lets the user pick which groups a connection belongs to, then either saves that membership to
 * the backend or, if no group is left, offers to delete the connection. showGroupSelection builds
 * a multi-choice dialog from the user's current memberships, and its OK handler calls either
 * confirmDelete or updateGroups. Both launch a coroutine in the lifecycle scope found by
 * unwrapping the context. They call the backend, then show a toast and refresh connections, or
 * show an error toast if the call fails. The context must wrap a LifecycleOwner, or an
 * IllegalStateException is thrown once a backend call is started.
 */
package com.elvetec.happywe.helper

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.elvetec.happywe.MyConstants
import com.elvetec.happywe.RefreshHelper
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.backend.models.ApiGroup
import com.elvetec.happywe.models.Connection
import com.elvetec.happywe.models.Group
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import nl.talvarix.happywe.R

object ConnectionHelper {
    @JvmStatic
    fun showGroupSelection(context: Context, connection: Connection?) {
        // A null connection returns without showing any dialog.
        val target = connection ?: return
        // Membership is read as one Connection per group for this user, so their groupIds form the
        // current selection; the !! throws if the lookup returns null.
        val existingConnections = Connection.getConnectionsByUserId(target.userId)!!
        val selectedGroupIds = existingConnections.mapTo(mutableSetOf()) { it.groupId }

        val groups = Group.getGroups(context)
        // Work teams and cafe groups are left out of the dialog. Their current membership is
        // merged back in on OK.
        val selectableGroups = groups.filter { !it.isWorkTeam && it.type != ApiGroup.TYPE_OGT_CAFE && it.type != ApiGroup.TYPE_OGT_COMPANY_CAFE }
        val workGroups = groups.filter { it.isWorkTeam || it.type == ApiGroup.TYPE_OGT_CAFE || it.type == ApiGroup.TYPE_OGT_COMPANY_CAFE }
        // A label uses the translated string resource when the group name is a key in
        // groupTranslation, otherwise the raw name.
        val selectableGroupItems = selectableGroups.map { group ->
            MyConstants.groupTranslation[group.name]?.let(context::getString) ?: group.name
        }.toTypedArray()

        // This array has the same indexes as selectableGroups and is changed by the click
        // listener, so the OK handler reads the user's final choices from it.
        val checkedItems = selectableGroups
            .map { group -> selectedGroupIds.contains(group.groupId) }
            .toBooleanArray()

        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_user_groups_title)
            .setMultiChoiceItems(selectableGroupItems, checkedItems) { _, which, isChecked ->
                checkedItems[which] = isChecked
            }
            .setPositiveButton(R.string.dialog_user_groups_ok) { _, _ ->
                val newGroupIds = mutableListOf<Int>()
                selectableGroups.forEachIndexed { index, group ->
                    if (checkedItems[index]) {
                        newGroupIds += group.groupId
                    }
                }
                // Groups not shown in the dialog keep their current membership
                workGroups.forEach { group ->
                    if (selectedGroupIds.contains(group.groupId)) {
                        newGroupIds += group.groupId
                    }
                }

                // Example: the user unchecks every shown group and belongs to no work team or cafe
                // group, so the list is empty and deletion is offered instead of an empty update.
                if (newGroupIds.isEmpty()) {
                    confirmDelete(context, target)
                } else {
                    updateGroups(context, target, newGroupIds)
                }
            }
            .setNegativeButton(R.string.dialog_user_groups_no, null)
            .show()
    }

    private fun confirmDelete(context: Context, connection: Connection) {
        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_user_groups_delete_title)
            .setMessage(R.string.dialog_user_groups_delete_message)
            .setPositiveButton(R.string.dialog_user_groups_delete_yes) { _, _ ->
                lifecycleOwner(context).lifecycleScope.launch {
                    try {
                        CoroutineBackend.execute(context) {
                            // The connection is deleted by connectionId, while updates are sent by
                            // userId.
                            CoroutineBackend.getInstance(context).deleteConnection(connection.connectionId)
                        }
                        showToast(context, R.string.dialog_user_groups_delete_success)
                        RefreshHelper.refreshConnections(context)
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the lifecycle scope is not reported to the
                        // user as an error toast.
                        throw e
                    } catch (e: Exception) {
                        showError(context, e)
                    }
                }
            }
            .setNegativeButton(R.string.dialog_user_groups_delete_no, null)
            .show()
    }

    private fun updateGroups(context: Context, connection: Connection, newGroupIds: List<Int>) {
        lifecycleOwner(context).lifecycleScope.launch {
            try {
                CoroutineBackend.execute(context) {
                    CoroutineBackend.getInstance(context).putConnectionGroups(
                        connection.userId,
                        newGroupIds.joinToString(",")
                    )
                }
                showToast(context, R.string.dialog_user_groups_groups_updated)
                RefreshHelper.refreshConnections(context)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError(context, e)
            }
        }
    }

    /**
     * Follows the ContextWrapper chain through baseContext until it finds a LifecycleOwner, so a
     * wrapped Activity context still works.
     */
    private fun lifecycleOwner(context: Context): LifecycleOwner {
        var current: Context? = context
        while (current != null) {
            if (current is LifecycleOwner) {
                return current
            }
            current = (current as? ContextWrapper)?.baseContext
        }
        throw IllegalStateException("ConnectionHelper requires a lifecycle-aware Activity context")
    }

    private fun showToast(context: Context, messageResource: Int) {
        Toast.makeText(context, messageResource, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the exception message unless it is null or blank, in which case the generic error
     * string is shown.
     */
    private fun showError(context: Context, error: Exception) {
        Toast.makeText(
            context,
            error.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.error_message),
            Toast.LENGTH_SHORT
        ).show()
    }
}
