/*
 * Shows a paged list of timeline updates: the global timeline when no user id is given, otherwise
 * one user's timeline, which can be limited to a group and to a start/end window. onCreate
 * restores the settings from saved state or arguments. onViewCreated works out the history and
 * global modes, adds the user header and wires a scroll listener that asks loadPage for the next
 * page. Each loaded page is fetched through CoroutineBackend, its reactions are stored in
 * AppDatabase, and it is handed to fillList. The fields currentPage, isLoading, atLastPage and
 * loadJob are shared by onResume, the scroll listener, loadPage and the refresh event to keep at
 * most one page load running.
 */
package com.elvetec.happywe.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.RefreshHelper
import com.elvetec.happywe.activities.ActUsersList
import com.elvetec.happywe.adapters.UpdateArrayAdapter
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.backend.models.ApiGroup
import com.elvetec.happywe.backend.models.ApiUser
import com.elvetec.happywe.events.EventReactionDeleted
import com.elvetec.happywe.events.EventTimelineRefreshed
import com.elvetec.happywe.events.EventUpdateDeleted
import com.elvetec.happywe.helper.BusHelper
import com.elvetec.happywe.helper.ConnectionHelper
import com.elvetec.happywe.helper.SpecialMessagePopup
import com.elvetec.happywe.models.AppDatabase
import com.elvetec.happywe.models.Reaction
import com.elvetec.happywe.models.Update
import com.elvetec.happywe.utils.Utils
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.greenrobot.event.EventBus
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.talvarix.happywe.R

class FragTimeline : PagerFragment(), UpdateArrayAdapter.onUpdateClickListeners {
  /**
   * The page load now running, if any; it is cancelled in onPause and before a refresh reload so a
   * stale page cannot be added to a cleared list.
   */
  private var loadJob: Job? = null
  /**
   * Zero selects the global timeline in onViewCreated; any other value is sent as user_id and
   * becomes the owner id of each built Update.
   */
  internal var userId = 0
  private var userName: String? = null
  private var userAvatar: String? = null
  private var isWorkTeam = false
  /**
   * Compared with the ApiGroup cafe constants to choose which header buttons are shown and what
   * the remove button does.
   */
  private var groupType = 0
  internal var groupId = 0
  /**
   * start and end are in seconds, since the header multiplies start by 1000 before formatting;
   * only values above zero are sent to the backend.
   */
  internal var start: Long = 0
  internal var end: Long = 0
  private var isHistoryView = false
  internal var isGlobalTimeline = true
  private lateinit var listView: ListView
  private lateinit var emptyView: TextView
  private lateinit var utils: Utils
  private lateinit var preferences: AppPreferences
  /**
   * Page numbers start at 1: the scroll listener increments this before loadPage, a failed load
   * steps it back, and onResume and the refresh event reset it.
   */
  private var currentPage = 1
  private var adapter: UpdateArrayAdapter? = null
  /**
   * Mirrors the adapter's rows for onActivated; it stays null until the first page has been
   * filled.
   */
  private var listData: MutableList<Update>? = null
  private var progressDialog: AlertDialog? = null

  internal var isLoading = false
  /**
   * Set once a page comes back empty, which stops further scroll-triggered loads until a reset.
   */
  internal var atLastPage = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val args = arguments
    preferences = AppPreferences(requireContext())
    utils = Utils(requireContext())

    // Saved state wins over arguments; with saved state present a missing key reads as 0, the same
    // default used for arguments.
    userId = when {
      savedInstanceState != null -> savedInstanceState.getInt(ARG_USER_ID)
      args != null -> args.getInt(ARG_USER_ID, 0)
      else -> 0
    }
    // Unlike the numeric fields, a null saved string falls back to the argument value.
    userName = savedInstanceState?.getString(ARG_USER_NAME) ?: args?.getString(ARG_USER_NAME)
    userAvatar = savedInstanceState?.getString(ARG_USER_AVATAR) ?: args?.getString(ARG_USER_AVATAR)
    isWorkTeam = when {
      savedInstanceState != null -> savedInstanceState.getBoolean(ARG_IS_WORK_TEAM)
      args != null -> args.getBoolean(ARG_IS_WORK_TEAM, false)
      else -> false
    }
    groupType = when {
      savedInstanceState != null -> savedInstanceState.getInt(ARG_GROUP_TYPE)
      args != null -> args.getInt(ARG_GROUP_TYPE, 0)
      else -> 0
    }
    groupId = when {
      savedInstanceState != null -> savedInstanceState.getInt(ARG_GROUP_ID)
      args != null -> args.getInt(ARG_GROUP_ID, 0)
      else -> 0
    }
    start = when {
      savedInstanceState != null -> savedInstanceState.getLong(ARG_START)
      args != null -> args.getLong(ARG_START, 0L)
      else -> 0L
    }
    end = when {
      savedInstanceState != null -> savedInstanceState.getLong(ARG_END)
      args != null -> args.getLong(ARG_END, 0L)
      else -> 0L
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    inflater.inflate(R.layout.frag_list, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    emptyView = view.findViewById(R.id.empty_view)
    listView = view.findViewById(android.R.id.list)
    // Both bounds must be non-zero for the history view; a window with only one bound is still
    // sent as a filter.
    isHistoryView = start != 0L && end != 0L
    utils.trackView(if (isHistoryView) "Timeline - history" else "Timeline")
    isGlobalTimeline = userId == 0

    // The header is added before setAdapter further down, an order that older ListView versions
    // require.
    if (!isGlobalTimeline) addListHeader()

    adapter = UpdateArrayAdapter(requireContext(), ArrayList(), isGlobalTimeline, this)
    listView.setOnScrollListener(object : AbsListView.OnScrollListener {
      override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

      // Example: first visible row 8 and 5 visible rows give 13; with 14 rows, 13 > 12 triggers
      // the next page. The zero check skips calls made before any row is laid out.
      override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val lastInScreen = firstVisibleItem + visibleItemCount
        if (!isLoading && lastInScreen != 0 && lastInScreen > totalItemCount - 2 && !atLastPage) {
          currentPage++
          loadPage()
        }
      }
    })
    // Stays visible until fillList either replaces this text or hides the view.
    emptyView.setText(R.string.loading_)
    listView.setAdapter(adapter)
  }

  override fun onStart() {
    super.onStart()
    // Events are received only between onStart and onStop.
    BusHelper.register(this)
  }

  override fun onStop() {
    BusHelper.unregister(this)
    super.onStop()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putInt(ARG_USER_ID, userId)
    outState.putString(ARG_USER_NAME, userName)
    outState.putString(ARG_USER_AVATAR, userAvatar)
    outState.putBoolean(ARG_IS_WORK_TEAM, isWorkTeam)
    outState.putInt(ARG_GROUP_TYPE, groupType)
    outState.putInt(ARG_GROUP_ID, groupId)
    outState.putLong(ARG_START, start)
    outState.putLong(ARG_END, end)
    super.onSaveInstanceState(outState)
  }

  /**
   * Does nothing until a page has been loaded; the database work runs on the IO dispatcher.
   */
  override fun onActivated() {
    val updates = listData ?: return
    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
      updateGroupUnreadCounts(updates)
    }
  }

  private fun addListHeader() {
    val listHeader = layoutInflater.inflate(R.layout.act_timeline_header, listView, false)

    val avatar = listHeader.findViewById<SimpleDraweeView>(R.id.avatar)
    // For the signed-in user's own timeline the avatar comes from preferences instead of the
    // passed avatar.
    if (userId == preferences.userId().get()) {
      val avatarUrl = preferences.avatarFullUrl().getOr("")
      if (!avatarUrl.isNullOrEmpty()) {
        avatar.setImageURI(avatarUrl)
      }
    } else {
      userAvatar?.takeIf { it.isNotEmpty() }?.let { avatar.setImageURI(it) }
    }

    if (isHistoryView) {
      listHeader.findViewById<TextView>(R.id.name).apply {
        visibility = View.VISIBLE
        // start is in seconds, so it is scaled to milliseconds for the formatter.
        text = SimpleDateFormat(getString(R.string.date_dd_MMMM_YYYY), Locale.getDefault()).format(start * 1_000)
      }
    }

    val optionsWrapper = listHeader.findViewById<View>(R.id.options_wrapper)
    // The action buttons only appear on another user's timeline.
    if (userId != preferences.userId().get()) {
      optionsWrapper.visibility = View.VISIBLE
      val addUserToGroup = listHeader.findViewById<ImageButton>(R.id.add_user_to_group)
      val removeUser = listHeader.findViewById<ImageButton>(R.id.delete_user)

      // Both cafe types show a block icon on the remove button; a work team hides it with
      // INVISIBLE, so it still takes its space.
      if (groupType == ApiGroup.TYPE_OGT_CAFE || groupType == ApiGroup.TYPE_OGT_COMPANY_CAFE) {
        removeUser.setImageResource(R.drawable.ic_do_not_disturb_alt_white_24dp)
      } else if (isWorkTeam) {
        removeUser.visibility = View.INVISIBLE
      }

      listHeader.findViewById<ImageButton>(R.id.send_special_message)
        .setOnClickListener { userName?.let { SpecialMessagePopup.showDialog(requireActivity(), it, userId, false) } }

      removeUser.setOnClickListener {
        // The cafe types only change the dialog wording to blocking; the positive button calls
        // deleteUserConnection in every case.
        val isRemoveFromGroup = groupType != ApiGroup.TYPE_OGT_CAFE && groupType != ApiGroup.TYPE_OGT_COMPANY_CAFE
        MaterialAlertDialogBuilder(requireContext())
          .setTitle(if (isRemoveFromGroup) R.string.dialog_user_delete_title else R.string.dialog_user_block_title)
          .setMessage(getString(if (isRemoveFromGroup) R.string.dialog_user_delete_message else R.string.dialog_user_block_message, userName))
          .setPositiveButton(if (isRemoveFromGroup) R.string.dialog_user_delete_ok else R.string.dialog_user_block_ok) { _, _ ->
            deleteUserConnection()
          }
          .setNegativeButton(R.string.dialog_user_delete_cancel, null)
          .show()
      }

      addUserToGroup.setOnClickListener {
        // In a plain cafe the button asks to add the user to the signed-in user's OGT group;
        // elsewhere it opens group selection for the stored connection, and does nothing if none
        // is stored.
        if (groupType == ApiGroup.TYPE_OGT_CAFE) {
          // Request to add user to my OGT group
          MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dialog_add_to_my_ogt_title)
            .setMessage(getString(R.string.dialog_add_to_my_ogt_message, userName))
            .setPositiveButton(R.string.dialog_add_to_my_ogt_ok) { _, _ -> addUserToMyOGTGroup(userId) }
            .setNegativeButton(R.string.dialog_add_to_my_ogt_cancel, null)
            .show()
          return@setOnClickListener
        }
        AppDatabase.getInstance(requireContext()).connectionDao().getConnection(userId, groupId)?.let {
          ConnectionHelper.showGroupSelection(requireActivity(), it)
        }
      }

      // The company cafe hides the add button but still shows the block button.
      if (groupType == ApiGroup.TYPE_OGT_COMPANY_CAFE) addUserToGroup.visibility = View.INVISIBLE
    }

    listView.addHeaderView(listHeader)
  }

  private fun addUserToMyOGTGroup(userId: Int) {
    // Runs in the view's lifecycle scope; CancellationException is rethrown so that cancellation
    // is not shown as an error toast.
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        CoroutineBackend.execute(requireContext()) {
          CoroutineBackend.getInstance(requireContext()).addUserToMyOGTGroup(userId)
        }
        utils.showToast(R.string.user_added_to_OGTGroup)
        RefreshHelper.refreshConnections(context)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        utils.showToast(e.message ?: getString(R.string.error_message))
      }
    }
  }

  private fun deleteUserConnection() {
    // Without a stored connection for this user and group the confirmed action does nothing; the
    // lookup runs on the calling thread.
    val connection = AppDatabase.getInstance(requireContext()).connectionDao().getConnection(userId, groupId) ?: return
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        CoroutineBackend.execute(requireContext()) {
          CoroutineBackend.getInstance(requireContext()).deleteConnection(connection.connectionId)
        }
        utils.showToast(R.string.dialog_user_groups_delete_success)
        RefreshHelper.refreshConnections(context)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        utils.showToast(e.message ?: getString(R.string.error_message))
      }
    }
  }

  private fun loadPage() {
    // The scroll listener already checks these flags, but onResume and the refresh event call in
    // directly.
    if (isLoading || atLastPage) return

    isLoading = true
    // Captured so that later increments of currentPage change neither this request nor the step
    // back after a failure.
    val pageToLoad = currentPage
    loadJob = viewLifecycleOwner.lifecycleScope.launch {
      try {
        // Example: page 2, userId 5, groupId 3 and zero bounds give page=2, user_id=5, group_id=3.
        val params = mutableMapOf("page" to pageToLoad.toString()).apply {
          if (userId != 0) put("user_id", userId.toString())
          if (groupId > 0) put("group_id", groupId.toString())
          if (start > 0) put("start", start.toString())
          if (end > 0) put("end", end.toString())
        }
        if (pageToLoad > 1) utils.trackView("Timeline more")

        val feed = CoroutineBackend.execute(requireContext()) {
          val backend = CoroutineBackend.getInstance(requireContext())
          if (isGlobalTimeline) backend.getGlobalTimeline(params) else backend.getTimeline(params)
        }

        // The reactions of each update are written to the database on the IO dispatcher before the
        // update is mapped, and each Update is built with this fragment's userId.
        val updates = withContext(Dispatchers.IO) {
          val db = AppDatabase.getInstance(requireContext())
          feed.updates.map { apiUpdate ->
            for (reaction in apiUpdate.reactions) {
              db.reactionDao().insert(Reaction(apiUpdate.id, reaction))
            }
            Update(userId, apiUpdate)
          }
        }
        // An empty page, including an empty first page, marks the end of the feed.
        if (updates.isEmpty()) atLastPage = true
        fillList(updates)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        utils.showToast(e.message ?: getString(R.string.error_message_try_later))
        // The failed page is asked again on the next scroll.
        currentPage = pageToLoad - 1
      } finally {
        // Runs on success, failure and cancellation alike, so a cancelled load does not block
        // later ones.
        isLoading = false
      }
    }
  }

  /**
   * Page 1 replaces the adapter data and listData; later pages append to both, keeping them in
   * step.
   */
  internal fun fillList(updates: List<Update>) {
    val adapter = adapter ?: return
    if (currentPage == 1) {
      listData = updates.toMutableList()
      adapter.setData(updates)
    } else {
      listData?.addAll(updates)
      adapter.addData(updates)
    }
    if (updates.isEmpty()) {
      // The empty text is chosen in order: the signed-in user's own timeline, then the global one,
      // then another user's.
      emptyView.setText(when {
        userId == preferences.userId().get() -> R.string.act_timeline_empty_self
        isGlobalTimeline -> R.string.act_timeline_empty_global
        else -> R.string.act_timeline_empty
      })
    } else {
      emptyView.visibility = View.GONE
    }
  }

  // Clears the 'has new updates' flag of connections whose latest stored update is among the given updates.
  private fun updateGroupUnreadCounts(updates: List<Update>) {
    // The reactions flag in preferences is cleared before any connection is checked.
    preferences.hasReactions().put(false)
    val db = AppDatabase.getInstance(requireContext())
    // Every group is walked, so a connection listed in several groups is checked once per group.
    for (group in db.groupDao().all) {
      for (connection in db.connectionDao().getConnectionsByGroupId(group.id) ?: continue) {
        if (!connection.hasNewUpdates) continue

        // Example: loaded updates from user 7 with ids 10 and 12 give 12; the flag clears only if
        // 12 is also the highest update id stored for user 7, and stays set if 15 is stored.
        val lastUpdateId = updates.filter { it.fromUserId == connection.userId }.maxOfOrNull { it.updateId }
        if (lastUpdateId == null) continue

        if (db.updateDao().all.filter { it.userId == connection.userId }.maxOfOrNull { it.updateId } == lastUpdateId) {
          connection.hasNewUpdates = false
          db.connectionDao().update(connection)
        }
      }
    }
  }

  /**
   * Every resume reloads from page 1 with the adapter emptied first.
   */
  override fun onResume() {
    super.onResume()
    adapter?.clear()
    currentPage = 1
    atLastPage = false
    loadPage()
  }

  override fun onPause() {
    // The load's finally block resets isLoading, so the reload in onResume can start.
    loadJob?.cancel()
    progressDialog?.dismiss()
    super.onPause()
  }

  @Suppress("UNUSED_PARAMETER")
  fun onEvent(event: EventUpdateDeleted) {
    // Only redraws rows from the adapter's current data; no reload happens.
    adapter?.notifyDataSetChanged()
  }

  @Suppress("UNUSED_PARAMETER")
  fun onEvent(event: EventReactionDeleted) {
    adapter?.notifyDataSetChanged()
  }

  fun onEventMainThread(event: EventTimelineRefreshed) {
    // An event carrying a reaction only redraws, because onReactionSubmit has already added that
    // reaction to its item.
    event.reaction?.let {
      adapter?.notifyDataSetChanged()
      return
    }

    viewLifecycleOwner.lifecycleScope.launch {
      // Other refreshes wait one second and then reload from page 1.
      delay(1_000)
      // A page still loading would land in the reloaded list; it is dropped first.
      loadJob?.cancelAndJoin()
      adapter?.clear()
      currentPage = 1
      atLastPage = false
      loadPage()
    }
  }

  override fun onHappyButtonClickedListener(update: Update) {
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        val response = CoroutineBackend.execute(requireContext()) {
          CoroutineBackend.getInstance(requireContext()).like(update.updateId, mapOf())
        }
        // The row is updated from the liked state returned by the server rather than being toggled
        // locally.
        adapter?.updateItem(update, response.isLiked)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w(TAG, "Unable to like update", e)
      }
    }
  }

  override fun onHappyButtonShowUsersListener(users: ArrayList<ApiUser>) {
    // The users list opens only when at least two users are passed.
    if (users.size >= 2) {
      startActivity(Intent(requireContext(), ActUsersList::class.java).putExtra(ActUsersList.EXTRA_USERS, users))
    }
  }

  override fun onReactionSubmit(item: Update, message: String) {
    // The dialog is hidden on both the success and the failure path; success posts a refresh event
    // carrying the reaction, which takes the redraw-only path in onEventMainThread.
    showProgressDialog()
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        val apiReaction = CoroutineBackend.execute(requireContext()) {
          CoroutineBackend.getInstance(requireContext()).react(
            item.updateId,
            com.elvetec.happywe.utils.Emoji.convertAll(message)
          )
        }
        val reaction = Reaction(item.updateId, apiReaction)
        withContext(Dispatchers.IO) {
          AppDatabase.getInstance(requireContext()).reactionDao().insert(reaction)
        }
        // Adding the reaction to the item in memory lets the redraw show it without reloading the
        // page.
        item.reactions.add(reaction)
        hideProgressDialog()
        EventBus.getDefault().post(EventTimelineRefreshed(reaction))
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w(TAG, "Unable to send reaction", e)
        hideProgressDialog()
        utils.showToast(e.message ?: getString(R.string.error_message))
        adapter?.notifyDataSetChanged()
      }
    }
  }

  private fun showProgressDialog() {
    // Any earlier dialog is dismissed so that only one is on screen.
    progressDialog?.dismiss()
    progressDialog = MaterialAlertDialogBuilder(requireContext())
      .setMessage(R.string.versturen_)
      .setView(ProgressBar(requireContext()))
      .setCancelable(false)
      .show()
  }

  private fun hideProgressDialog() {
    progressDialog?.dismiss()
    progressDialog = null
    // Also closes the soft keyboard left open from typing the reaction.
    val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    view?.let { inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0) }
  }

  companion object {
    private const val TAG = "FragTimeline"
    /**
     * These keys are used both for the fragment arguments and for the saved instance state.
     */
    const val ARG_USER_ID = "userId"
    const val ARG_USER_NAME = "userName"
    const val ARG_USER_AVATAR = "userAvatar"
    const val ARG_IS_WORK_TEAM = "isWorkTeam"
    const val ARG_GROUP_TYPE = "groupType"
    const val ARG_GROUP_ID = "groupId"
    const val ARG_START = "start"
    const val ARG_END = "end"
  }
}
