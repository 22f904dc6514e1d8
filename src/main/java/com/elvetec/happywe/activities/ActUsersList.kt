/*
 * Shows users in a RecyclerView in one of two modes chosen by intent extras. By default it shows
 * the list passed under EXTRA_USERS. When EXTRA_REQUEST_SPECIAL_UPDATE is true it instead fetches
 * the connected users from the backend and sorts them. Clicking a user opens the special message
 * popup only in the second mode.
 */
package com.elvetec.happywe.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvetec.happywe.adapters.UsersAdapter
import com.elvetec.happywe.adapters.comparators.UserComparator
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.backend.models.ApiUser
import com.elvetec.happywe.helper.SpecialMessagePopup
import java.io.Serializable
import kotlinx.coroutines.launch
import nl.talvarix.happywe.R
import androidx.appcompat.app.AppCompatActivity

class ActUsersList : AppCompatActivity(), UsersAdapter.onApiUserClickListener {
    private var users: ArrayList<ApiUser> = arrayListOf()
    /**
     * Set once in onCreate from the intent, and checked again in onItemClicked to decide whether a
     * click does anything.
     */
    private var requestSpecialUpdate = false

    private lateinit var list: RecyclerView
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_recycler_list)

        list = findViewById(R.id.list)
        emptyView = findViewById(R.id.empty_view)

        // A missing extra falls back to an empty list, so later code never sees null.
        users = intent.serializableExtra<ArrayList<ApiUser>>(EXTRA_USERS) ?: arrayListOf()
        requestSpecialUpdate = intent.getBooleanExtra(EXTRA_REQUEST_SPECIAL_UPDATE, false)

        if (requestSpecialUpdate) {
            // Modal mode: connecties fetchen om te weten naar wie je een bericht kan sturen
            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setTitle(R.string.choose_connection)
            }
            // In this mode the passed users list is ignored, and the title shows no count.
            loadUsers()
        } else {
            initUserList()
        }
    }

    private fun loadUsers() {
        // lifecycleScope cancels this coroutine when the activity is destroyed.
        lifecycleScope.launch {
            // runCatching has no onFailure branch, so a failed call leaves the list without an
            // adapter and the empty view hidden.
            runCatching {
                CoroutineBackend.execute(this@ActUsersList) {
                    CoroutineBackend.getInstance(this@ActUsersList).getAllConnectedUsers()
                }
            }.onSuccess { loadedUsers ->
                val sortedUsers = loadedUsers.sortedWith(UserComparator())
                list.layoutManager = LinearLayoutManager(this@ActUsersList)
                val adapter = UsersAdapter(sortedUsers)
                adapter.setListener(this@ActUsersList)
                list.adapter = adapter
                // The empty view gets its text only here; in initUserList it keeps the layout's
                // text.
                if (sortedUsers.isEmpty()) {
                    emptyView.text = "Geen verbonden gebruikers"
                    emptyView.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun initUserList() {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            // The title is formatted with the user count, so a list of 3 users puts 3 into
            // users_list_title.
            it.title = getString(R.string.users_list_title, users.size)
        }

        list.layoutManager = LinearLayoutManager(this)
        val adapter = UsersAdapter(users)
        adapter.setListener(this)
        list.adapter = adapter
        // The adapter is still set when the list is empty, so the empty view appears above an
        // empty list.
        if (users.isEmpty()) emptyView.visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow goes through the back dispatcher, so it acts like the system back
            // button.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onItemClicked(user: ApiUser) {
        // In the default mode clicks are ignored.
        if (requestSpecialUpdate) {
            SpecialMessagePopup.showDialog(this, user.fullname(), user.id, true)
        }
    }

    companion object {
        /**
         * Callers must store a Serializable ArrayList of ApiUser under this key.
         */
        const val EXTRA_USERS = "users"
        const val EXTRA_REQUEST_SPECIAL_UPDATE = "requestSpecialUpdate"
    }
}

/**
 * On API 33 and up this uses the type-checked overload; below that it uses the deprecated call
 * with a safe cast. Reified T supplies the class at runtime.
 */
private inline fun <reified T : Serializable> Intent.serializableExtra(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSerializableExtra(key, T::class.java)
    else @Suppress("DEPRECATION") getSerializableExtra(key) as? T
