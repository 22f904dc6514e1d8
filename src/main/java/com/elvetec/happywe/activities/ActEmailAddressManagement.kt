/*
 * Shows the user's email addresses, keeps a local database table in step with the backend, and
 * lets the user add or remove addresses. On create, a blocking progress dialog is shown and reload
 * runs. reload fetches the user, reconciles the table in one transaction, then calls loadData,
 * which fills the adapter from the table and hides the dialog. Adding and deleting call the
 * backend first and only then change the database and adapter, so a failed request changes neither
 * and shows a toast instead. The progress dialog is shared: showProgress skips when one is already
 * showing, and hideProgress dismisses and clears it.
 */
package com.elvetec.happywe.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.elvetec.happywe.adapters.EmailAddressArrayAdapter
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.models.AppDatabase
import com.elvetec.happywe.models.EmailAddress
import com.elvetec.happywe.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.talvarix.happywe.R

class ActEmailAddressManagement : MyActionBarListActivity() {

    private lateinit var emptyView: TextView
    private lateinit var adapter: EmailAddressArrayAdapter
    private var progressDialog: AlertDialog? = null
    private lateinit var utils: Utils

    /**
     * Holds the address last sent to postEmailAddress until the server accepts it, so reopening
     * the add dialog after a failure refills the field; empty means nothing is pending.
     */
    private var submittedEmailAddress = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_email_address_management)

        utils = Utils(this)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.title_email_addresses)
        }
        emptyView = findViewById(R.id.empty_view)
        adapter = EmailAddressArrayAdapter(this, R.layout.row_email_address)
        listView.emptyView = emptyView
        emptyView.setText(R.string.loading_)
        // The header takes list position 0, so every list position is one ahead of its adapter
        // index.
        listView.addHeaderView(
            layoutInflater.inflate(
                R.layout.row_email_address_header,
                listView,
                false
            )
        )

        listAdapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Position 0 is the header and has no address; list position 3 maps to adapter item 2.
        // Returning true consumes the long click.
        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
            if (position <= 0) return@OnItemLongClickListener false
            val address = adapter.getItem(position - 1) ?: return@OnItemLongClickListener false
            confirmDelete(address)
            true
        }

        showProgress()
        reload()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.act_email_address_management, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_add_email_address -> {
                addEmailAddress()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onListItemLongClick(list: ListView, view: View, position: Int, id: Long): Boolean {
        // Uses the same header offset as the long-click listener set in onCreate.
        if (position <= 0) return false
        val address = adapter.getItem(position - 1) ?: return false
        confirmDelete(address)
        return true
    }

    private fun reload() {
        lifecycleScope.launch {
            try {
                // The user is fetched before the database is touched, so a network failure leaves
                // the local table as it was.
                val user = CoroutineBackend.execute(this@ActEmailAddressManagement) {
                    CoroutineBackend.getInstance(this@ActEmailAddressManagement).user()
                }
                withContext(Dispatchers.IO) {
                    val db = AppDatabase.getInstance(this@ActEmailAddressManagement)
                    // The deletes and upserts below run as one transaction, so an exception part
                    // way through rolls them all back.
                    db.runInTransaction {
                        val localEmailAddresses = db.emailAddressDao().all
                        val remoteEmailAddresses = user.emailAddresses ?: emptyArray()
                        // Local rows are matched to remote ones by email text: with local a and b
                        // and remote b only, a is deleted.
                        localEmailAddresses
                            .filterNot { local -> remoteEmailAddresses.any { it.email == local.email } }
                            .forEach { db.emailAddressDao().delete(it) }
                        // Remote entries are looked up locally by id; an unknown id gets a fresh
                        // row built from the API object.
                        remoteEmailAddresses.forEach { apiEmailAddress ->
                            val address =
                                db.emailAddressDao().getEmailAddress(apiEmailAddress.id)
                                    ?: EmailAddress(apiEmailAddress)
                            // Only the row whose email equals the user's primary address gets 1;
                            // if the user has no primary address, every row gets 0.
                            address.isPrimary =
                                if (address.email == user.primaryEmailAddress?.email) 1 else 0
                            address.update(apiEmailAddress)

                            // A row without an id yet is inserted; one that already has an id is
                            // updated in place.
                            if (address.id == null) {
                                db.emailAddressDao().insert(address)
                            } else {
                                db.emailAddressDao().update(address)
                            }
                        }
                    }
                }
                // Reached only after the sync succeeds; loadData is what dismisses the progress
                // dialog on this path.
                loadData()
            } catch (exception: CancellationException) {
                // Cancellation, for example when the lifecycle scope ends, is rethrown so it stops
                // the coroutine instead of showing a toast.
                throw exception
            } catch (exception: Exception) {
                utils.showToast(exception.message ?: getString(R.string.error_message))
                // loadData is not reached on failure, so the progress dialog is dismissed and the
                // loading text replaced here.
                emptyView.setText(R.string.error_message)
                hideProgress()
            }
        }
    }

    /**
     * Replaces the whole adapter contents with the table's rows; the read runs on the IO
     * dispatcher and the adapter is changed back on the main thread.
     */
    private fun loadData() {
        lifecycleScope.launch {
            val addresses = withContext(Dispatchers.IO) {
                AppDatabase.getInstance(this@ActEmailAddressManagement).emailAddressDao().all
            }
            adapter.clear()
            adapter.addAll(addresses)
            adapter.notifyDataSetChanged()
            // Loading is over: an empty list no longer shows the loading text.
            emptyView.text = null
            hideProgress()
        }
    }

    private fun addEmailAddress() {
        val layout = layoutInflater.inflate(R.layout.dialog_add_email_address, null)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.act_email_address_management_add_address_title)
            .setView(layout)
            .setPositiveButton(R.string.act_email_address_management_add_address_ok) { _, _ ->
                val enteredEmail = layout.findViewById<EditText>(R.id.group_name).text.toString()
                postEmailAddress(enteredEmail)
            }
            .setNegativeButton(R.string.act_email_address_management_add_address_cancel, null)
            .show()
        // The field is filled after show, only when an earlier submission has not yet succeeded.
        if (submittedEmailAddress.isNotEmpty()) {
            layout.findViewById<EditText>(R.id.group_name).setText(submittedEmailAddress)
        }
    }

    private fun postEmailAddress(email: String) {
        // Set before the request and cleared only after the server and database both succeed, so
        // any failure keeps the text for the next dialog.
        submittedEmailAddress = email
        lifecycleScope.launch {
            showProgress()
            try {
                val apiEmailAddress = CoroutineBackend.execute(this@ActEmailAddressManagement) {
                    CoroutineBackend.getInstance(this@ActEmailAddressManagement).putEmailAddress(
                        email
                    )
                }
                val address = withContext(Dispatchers.IO) {
                    val db = AppDatabase.getInstance(this@ActEmailAddressManagement)
                    // The row is read back by the server id after the insert so the adapter gets
                    // the stored row; if that read returns null, nothing is added to the list.
                    db.emailAddressDao().insert(EmailAddress(apiEmailAddress))
                    db.emailAddressDao().getEmailAddress(apiEmailAddress.id)
                }
                submittedEmailAddress = ""
                address?.let { adapter.add(it) }
                adapter.notifyDataSetChanged()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                utils.showToast(exception.message ?: getString(R.string.error_message))
            } finally {
                // Runs on success, failure and cancellation, so the dialog from the start of this
                // coroutine never stays open.
                hideProgress()
            }
        }
    }

    private fun confirmDelete(address: EmailAddress) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.act_email_address_management_remove_address_title)
            .setMessage(
                getString(
                    R.string.act_email_address_management_remove_address,
                    address.email
                )
            )
            .setPositiveButton(R.string.act_email_address_management_remove_address_ok) { _, _ ->
                deleteEmailAddress(address)
            }
            .setNegativeButton(R.string.act_email_address_management_remove_address_cancel, null)
            .show()
    }

    private fun deleteEmailAddress(address: EmailAddress) {
        lifecycleScope.launch {
            showProgress()
            try {
                CoroutineBackend.execute(this@ActEmailAddressManagement) {
                    // The server removes the address by its email; the local row and list entry
                    // are removed only if this call returns without throwing.
                    CoroutineBackend.getInstance(this@ActEmailAddressManagement).deleteEmailAddress(address.email)
                }
                withContext(Dispatchers.IO) {
                    AppDatabase.getInstance(this@ActEmailAddressManagement).emailAddressDao().delete(address)
                }
                adapter.remove(address)
                adapter.notifyDataSetChanged()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                utils.showToast(exception.message ?: getString(R.string.error_message))
            } finally {
                hideProgress()
            }
        }
    }

    private fun showProgress() {
        // Prevents stacking a second dialog when reload and a user action overlap; the single
        // dialog is closed by whichever finishes first.
        if (progressDialog?.isShowing == true) return
        progressDialog = MaterialAlertDialogBuilder(this)
            .setView(ProgressBar(this))
            .setCancelable(false)
            .show()
    }

    private fun hideProgress() {
        progressDialog?.dismiss()
        // Clearing the reference lets the next showProgress build a new dialog.
        progressDialog = null
    }

    override fun onDestroy() {
        // Dismisses any open dialog before the activity goes away, so its window does not outlive
        // the activity.
        hideProgress()
        super.onDestroy()
    }
}
