/*
 * Shows one group's connections as pages of a 3×3 grid, with the user in the center tile of every
 * page and up to eight connections around it. The group id comes from saved state or from the
 * arguments, and onCreate loads the group. The grid is first built once the scroll view has been
 * laid out, because the page height depends on it. fillViews rebuilds every page from the database
 * each time and records which connection sits at each absolute tile position; the click and
 * long-click listeners later look that position up. While started, the fragment listens on the
 * event bus, and each of the three handled event types schedules a full rebuild on the UI thread.
 */
package com.elvetec.happywe.fragments

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment

import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.activities.ActInvite
import com.elvetec.happywe.activities.ActTimeline
import com.elvetec.happywe.backend.models.ApiGroup
import com.elvetec.happywe.events.EventConnectionsRefreshed
import com.elvetec.happywe.events.EventRefreshGrids
import com.elvetec.happywe.events.HappyScoreUpdatedEvent
import com.elvetec.happywe.helper.BusHelper
import com.elvetec.happywe.helper.ConnectionHelper
import com.elvetec.happywe.models.AppDatabase
import com.elvetec.happywe.models.Connection
import com.elvetec.happywe.models.Group
import com.elvetec.happywe.utils.Utils
import com.facebook.drawee.view.SimpleDraweeView

import de.greenrobot.event.EventBus

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.jvm.JvmStatic

import nl.talvarix.happywe.R

/**
 * Passing the layout to the Fragment constructor inflates frag_grid without an onCreateView
 * override, and onViewCreated receives that view.
 */
class FragGrid : Fragment(R.layout.frag_grid) {

    companion object {
        const val ARG_GROUP_ID = "groupId"

        @JvmStatic
        fun newInstance(groupName: String, groupId: Int): FragGrid {
            return FragGrid().apply {
                arguments = Bundle().apply {
                    putString("groupName", groupName)
                    // The same key onCreate reads.
                    putInt(ARG_GROUP_ID, groupId)
                }
            }
        }
    }

    /**
     * The order sets which tile each connection fills: connection 0 goes center-right, then
     * center-left, bottom-center and top-center, then the four corners. The center tile is left
     * for the user.
     */
    private val tiles = intArrayOf(
            R.id.grid_center_right,
            R.id.grid_center_left,
            R.id.grid_bottom_center,
            R.id.grid_top_center,
            R.id.grid_bottom_right,
            R.id.grid_bottom_left,
            R.id.grid_top_left,
            R.id.grid_top_right)

    /**
     * Indexed by mood minus one, so mood 1 maps to smiley_1 and mood 5 to smiley_5.
     */
    private val smileyResIds = intArrayOf(
            R.drawable.smiley_1,
            R.drawable.smiley_2,
            R.drawable.smiley_3,
            R.drawable.smiley_4,
            R.drawable.smiley_5)

    private lateinit var preferences: AppPreferences
    private lateinit var utils: Utils
    private lateinit var dateFormatter: SimpleDateFormat
    /**
     * Keyed by absolute position across all pages. Empty tiles have no entry, so lookups for them
     * return null.
     */
    private lateinit var connections: SparseArray<Connection>
    private lateinit var scrollView: ScrollView
    private lateinit var pageWrapper: LinearLayout
    private var pageHeight: Int = 0
    /**
     * Stays null when no group id is found or the group cannot be loaded, and then every click
     * handler and fill step returns early.
     */
    private var currentGroup: Group? = null
    private var otherGroups: List<Group> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = AppPreferences(requireContext())
        utils = Utils(requireContext())
        // Saved state takes precedence over the arguments. If neither has a bundle, onCreate
        // returns before loading any group.
        val groupId = savedInstanceState?.getInt(ARG_GROUP_ID)
                ?: arguments?.getInt(ARG_GROUP_ID)
                ?: return
        loadGroup(groupId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dateFormatter = SimpleDateFormat(getString(R.string.date_dd_MMMM), Locale.getDefault())
        connections = SparseArray()
        scrollView = view.findViewById(R.id.scrollview)
        pageWrapper = view.findViewById(R.id.page_wrapper)
        // Pages take the scroll view's height, so the first fill waits for its layout.
        scrollView.doOnLayout { fillViews() }
    }

    private fun loadGroup(groupId: Int) {
        currentGroup = Group.getGroup(requireContext(), groupId)
        otherGroups = Group.getGroups(requireContext()).filter { it.groupId != groupId }
    }

    /**
     * measuredHeight is 0 until the scroll view has been measured, which is why the first fill
     * runs inside doOnLayout.
     */
    private fun getPageHeight(): Int = scrollView.measuredHeight

    private fun selfTileClicked() {
        val group = currentGroup ?: return
        // Clearing the reactions flag, together with the group flag below, turns off the self
        // tile's new indicator, which setupSelf derives from both.
        preferences.hasReactions().put(false)
        if (group.hasNewMessages) {
            group.hasNewMessages = false
            AppDatabase.getInstance(requireContext()).groupDao().update(group)
        }
        val intent = Intent(requireContext(), ActTimeline::class.java)
                .putExtra(ActTimeline.EXTRA_USER_ID, preferences.userId().get())
                .putExtra(ActTimeline.EXTRA_USER_NAME, preferences.name().get())
                .putExtra(ActTimeline.EXTRA_GROUP_ID, group.groupId)
        startActivity(intent)
        // This event reaches refreshViews while the fragment is started, so the grid is rebuilt
        // without the cleared indicators.
        EventBus.getDefault().post(EventConnectionsRefreshed())
    }

    private fun tileClicked(position: Int) {
        val group = currentGroup ?: return
        // The position is absolute, for example tile 3 on the second page is 11. A null result
        // means the tapped tile was empty.
        val connection = connections.get(position)
        if (connection != null) {
            startActivity(Intent(requireContext(), ActTimeline::class.java)
                    .putExtra(ActTimeline.EXTRA_USER_ID, connection.userId)
                    .putExtra(ActTimeline.EXTRA_USER_NAME, connection.name)
                    .putExtra(ActTimeline.EXTRA_USER_AVATAR, connection.fromUserAvatar)
                    .putExtra(ActTimeline.EXTRA_GROUP_TYPE, group.type)
                    .putExtra(ActTimeline.EXTRA_GROUP_ID, group.groupId)
                    .putExtra(ActTimeline.EXTRA_IS_WORK_TEAM, group.isWorkTeam))
            // The tapped connection is saved, then the flag of this user's rows in other groups is
            // cleared; other users keep theirs. The posted event also rebuilds this grid while it
            // is started.
            connection.hasNewUpdates = false
            AppDatabase.getInstance(requireContext()).connectionDao().update(connection)
            Connection.getConnectionsByUserId(connection.userId).forEach { it.hasNewUpdates = false; it.save() }
            EventBus.getDefault().post(EventConnectionsRefreshed())
        } else if (group.isWorkTeam) {
            showGroupMessage(
                    R.string.frag_grid_work_group_popup_title,
                    R.string.frag_grid_work_group_popup_message)
        } else if (group.type == ApiGroup.TYPE_OGT_CAFE || group.type == ApiGroup.TYPE_OGT_COMPANY_CAFE) {
            showGroupMessage(
                    R.string.frag_grid_ogt_cafe_popup_title,
                    R.string.frag_grid_ogt_cafe_popup_message)
        } else {
            startActivity(Intent(requireContext(), ActInvite::class.java)
                    .putExtra(ActInvite.EXTRA_GROUP_ID, group.groupId))
        }
    }

    private fun showGroupMessage(title: Int, message: Int) {
        AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.act_about_ok, null)
                .show()
    }

    private fun tileClickedLong(position: Int) {
        val group = currentGroup ?: return
        // Long presses do nothing unless the group allows them.
        if (group.isLongPressable) {
            ConnectionHelper.showGroupSelection(requireContext(), connections.get(position))
        }
    }

    private fun fillViews() {
        // Reading pageWrapper before onViewCreated has set it would throw, so the fill returns
        // instead.
        if (!::pageWrapper.isInitialized) {
            return
        }
        val group = currentGroup ?: return
        // Both the position map and the old pages are cleared first. Otherwise a shorter list
        // would leave stale connections reachable from tiles that are now empty.
        connections.clear()
        pageWrapper.removeAllViews()
        // This local list shadows the field; the position map is reached through this.connections
        // below.
        val connections = AppDatabase.getInstance(requireContext())
                .connectionDao()
                .getConnectionsByGroupId(group.id)
        // Always adds one page beyond the full ones. For example, 10 connections give 10/8 + 1 = 2
        // pages, 8 connections give 2 pages with the second one empty, and 0 give 1 page of empty
        // tiles.
        val pages = (connections.size / tiles.size) + 1

        for (p in 0 until pages) {
            val page = addPage()
            setCallbacks(p, page)
            setupSelf(page)
            for (i in tiles.indices) {
                val tile = page.findViewById<LinearLayout>(tiles[i])
                // The same formula as setCallbacks, so a tile's listener and its stored connection
                // agree. For example, i = 2 on page p = 1 gives 2 + 8 = 10.
                val position = i + (tiles.size * p)
                val connection = connections.getOrNull(position)
                if (connection == null) {
                    showEmptyTile(tile, group)
                } else {
                    this.connections.put(position, connection)
                    fillTile(tile, connection)
                }
            }
        }
    }

    private fun setupSelf(page: LinearLayout) {
        val group = currentGroup ?: return
        // An unsaved Connection built only to reuse fillTile for the user's own tile.
        val self = Connection().apply {
            name = preferences.name().get()
            lastTimestamp = utils.getLastGroupUpdateTimeStamp(group.groupId)
            lastScore = utils.getLastGroupUpdateMood(group.groupId)
            // The indicator shows when there are reactions for the user or the group has new
            // messages.
            hasNewUpdates = preferences.hasReactions().getOr(false) || group.hasNewMessages
        }
        fillTile(isSelf = true, page.findViewById(R.id.grid_center_center), self)
    }

    private fun setCallbacks(p: Int, page: LinearLayout) {
        tiles.indices.forEach { i ->
            val tile = page.findViewById<LinearLayout>(tiles[i])
            val position = i + (tiles.size * p)
            tile.setOnClickListener { tileClicked(position) }
            tile.setOnLongClickListener {
                tileClickedLong(position)
                true
            }
        }
        page.findViewById<LinearLayout>(R.id.grid_center_center)
                .setOnClickListener { selfTileClicked() }
    }

    private fun addPage(): LinearLayout {
        val page = LayoutInflater.from(requireContext())
                .inflate(R.layout.frag_grid_page, pageWrapper, false) as LinearLayout
        // Each page is as tall as the visible scroll area minus 32 dp, so one page fills the view
        // and the next is reached by scrolling.
        pageHeight = (getPageHeight() - utils.dpToPixels(32)).toInt()
        page.layoutParams = FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                pageHeight)
        pageWrapper.addView(page)
        return page
    }

    private fun showEmptyTile(tile: LinearLayout, group: Group) {
        val add = tile.findViewById<ImageView>(R.id.grid_user_add)
        val smiley = tile.findViewById<ImageView>(R.id.grid_user_smiley)
        val name = tile.findViewById<TextView>(R.id.grid_user_name)
        val smileyBg = tile.findViewById<View>(R.id.grid_user_smiley_back)
        val lastUpdate = tile.findViewById<TextView>(R.id.lastUpdate)
        val newIndicator = tile.findViewById<View>(R.id.new_indicator)
        // An empty tile shows the add image in place of the smiley. The name stays INVISIBLE
        // rather than GONE, so it still takes its space.
        add.visibility = View.VISIBLE
        name.visibility = View.INVISIBLE
        smiley.visibility = View.GONE
        smileyBg.visibility = View.GONE
        newIndicator.visibility = View.GONE

        if (group.isWorkTeam) {
            add.setImageResource(R.drawable.work_team_placeholder)
        } else if (group.type == ApiGroup.TYPE_OGT_CAFE || group.type == ApiGroup.TYPE_OGT_COMPANY_CAFE) {
            add.setImageResource(R.drawable.ic_coffee_pad)
            // 66 dp converted to pixels for the current screen density; padding on every side
            // shrinks the coffee icon inside the tile.
            val padding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 66f, resources.displayMetrics).toInt()
            add.setPadding(padding, padding, padding, padding)
            lastUpdate.visibility = View.GONE
        } else {
            add.setImageResource(R.drawable.add_user)
            lastUpdate.text = getString(R.string.frag_grid_uitnodigen)
        }
    }

    private fun fillTile(tile: LinearLayout, connection: Connection) {
        fillTile(false, tile, connection)
    }

    private fun fillTile(isSelf: Boolean, tile: LinearLayout, connection: Connection) {
        if (currentGroup == null) {
            return
        }
        // TextUtils.isEmpty treats null and "" alike, so a missing first name falls back to the
        // full name.
        val name = if (TextUtils.isEmpty(connection.firstname)) connection.name else connection.firstname
        // Multiplied by 1000 because Date expects milliseconds; 0 stays 0 and marks "no update"
        // below.
        val lastTimestamp = connection.lastTimestamp * 1000
        val lastMood = connection.lastScore
        val today = Calendar.getInstance()
        val add = tile.findViewById<ImageView>(R.id.grid_user_add)
        val smiley = tile.findViewById<ImageView>(R.id.grid_user_smiley)
        val nameV = tile.findViewById<TextView>(R.id.grid_user_name)
        val smileyBg = tile.findViewById<ImageView>(R.id.grid_user_smiley_back)
        val avatar = tile.findViewById<SimpleDraweeView>(R.id.avatar)
        val lastUpdate = tile.findViewById<TextView>(R.id.lastUpdate)
        val happyScore = tile.findViewById<TextView>(R.id.happy_score)
        val newIndicator = tile.findViewById<View>(R.id.new_indicator)

        add.visibility = View.GONE
        smiley.visibility = View.VISIBLE
        avatar.visibility = View.VISIBLE
        // Only the user's own tile shows the weekly score.
        happyScore.visibility = if (isSelf) View.VISIBLE else View.GONE

        // The user's avatar comes from preferences, with an empty string when none is stored.
        val avatarUrl = if (isSelf) preferences.avatarFullUrl().getOr("") else connection.fromUserAvatar
        avatar.setImageURI(avatarUrl)

        if (isSelf) {
            val score = preferences.scoreThisWeek().get().toString()
            // Two or more characters, such as "12", switch to the smaller 12 sp text so the number
            // fits.
            if (score.length >= 2) {
                happyScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
            happyScore.text = score
        }

        newIndicator.visibility = if (connection.hasNewUpdates) View.VISIBLE else View.GONE

        if (lastTimestamp == 0L) {
            lastUpdate.visibility = View.INVISIBLE
            // Without any update yet, a missing mood is shown as mood 4
            smiley.setImageResource(smileyResIds[(if (lastMood == 0) 4 else lastMood) - 1])
        } else {
            lastUpdate.visibility = View.VISIBLE
            val lastDate = Date(lastTimestamp)
            val lastCal = Calendar.getInstance().apply { time = lastDate }
            // The index lastMood - 1 requires lastMood to be between 1 and 5 whenever an update
            // exists.
            smiley.setImageResource(smileyResIds[lastMood - 1])
            val label = when {
                // Day of year within the same year, so a date on 31 Dec seen on 1 Jan gets the
                // formatted date, not "yesterday".
                lastCal[Calendar.YEAR] == today[Calendar.YEAR] && lastCal[Calendar.DAY_OF_YEAR] == today[Calendar.DAY_OF_YEAR] -> getString(R.string.frag_grid_vandaag)
                // For example, an update on day 40 seen on day 41 of the same year gets
                // "yesterday"; day 39 gets the formatted date.
                lastCal[Calendar.YEAR] == today[Calendar.YEAR] && lastCal[Calendar.DAY_OF_YEAR] + 1 == today[Calendar.DAY_OF_YEAR] -> getString(R.string.frag_grid_gisteren)
                else -> dateFormatter.format(lastDate)
            }
            lastUpdate.text = label
        }

        nameV.text = name
        if (isSelf) {
            nameV.setTypeface(null, Typeface.BOLD)
        }

        // Mood 1 sets the background image, mood 5 shows the background as laid out, and every
        // other mood hides it.
        when (lastMood) {
            1 -> smileyBg.setImageResource(R.drawable.smiley_1_bg)
            5 -> smileyBg.visibility = View.VISIBLE
            else -> smileyBg.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is tied to start and stop, so bus events only rebuild the grid while the
        // fragment is visible.
        BusHelper.register(this)
    }

    override fun onStop() {
        BusHelper.unregister(this)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written only when a group was loaded; onCreate reads this key before the arguments.
        currentGroup?.let { outState.putInt(ARG_GROUP_ID, it.groupId) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Each of the three handlers rebuilds the whole grid. They differ only in the event type they
     * receive.
     */
    fun onEvent(event: EventRefreshGrids) {
        refreshViews()
    }

    fun onEvent(event: EventConnectionsRefreshed) {
        refreshViews()
    }

    fun onEvent(event: HappyScoreUpdatedEvent) {
        refreshViews()
    }

    private fun refreshViews() {
        if (::pageWrapper.isInitialized) {
            // post runs fillViews on the view's UI thread after pending work, so a handler called
            // from another thread never touches views directly.
            pageWrapper.post { fillViews() }
        }
    }

}
