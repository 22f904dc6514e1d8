/*
 * Hosts FragTimeline for either a group or a single user and copies every launch extra into the
 * fragment arguments under the same keys. readIntentExtras has to run before initBase and
 * initFragment, as both read the fields it fills. initBase swaps in a custom action bar whose
 * title matches getToolbarTitle. That title is the timeline string for a group and the user name
 * otherwise.
 */
package com.elvetec.happywe.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import com.elvetec.happywe.fragments.FragTimeline
import nl.talvarix.happywe.R

class ActTimeline : BaseFragmentActivity() {

	/**
	 * [userId] equals zero when the timeline of the group is opened,
	 * while it contains the user ID when the timeline of a single user is opened.
	 */
	private var userId: Int = 0
	private var userName: String? = null
	private var userAvatar: String? = null
	private var groupType: Int = 0
	private var groupId: Int = 0
	private var isWorkTeam: Boolean = false
	/**
	 * The range bounds default to 0 when the intent leaves them out, and they are passed through
	 * unchanged.
	 */
	private var start: Long = 0
	private var end: Long = 0

	override fun readIntentExtras(intent: Intent) {
		userId = intent.getIntExtra(EXTRA_USER_ID, 0)
		userName = intent.getStringExtra(EXTRA_USER_NAME)
		userAvatar = intent.getStringExtra(EXTRA_USER_AVATAR)
		groupType = intent.getIntExtra(EXTRA_GROUP_TYPE, 0)
		groupId = intent.getIntExtra(EXTRA_GROUP_ID, 0)
		isWorkTeam = intent.getBooleanExtra(EXTRA_IS_WORK_TEAM, false)
		start = intent.getLongExtra(EXTRA_START, 0)
		end = intent.getLongExtra(EXTRA_END, 0)
	}

	override fun initBase() {
		supportActionBar?.apply {
			setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
			setCustomView(R.layout.action_bar_custom)
			elevation = 0f
			// The title is set only when the custom layout has that TextView, and a null userName
			// leaves it blank.
			customView?.findViewById<TextView?>(R.id.action_bar_title)?.let { title ->
				title.text = if (userId == 0) {
					getString(R.string.timeline)
				} else {
					userName
				}
			}
		}
		super.initBase()
	}

	override fun initFragment(): Fragment {
		return FragTimeline().apply {
			arguments = Bundle().apply {
				// Names qualified with this@ActTimeline resolve to the activity fields rather than
				// to a member of the enclosing Fragment or Bundle receivers.
				putInt(EXTRA_USER_ID, this@ActTimeline.userId)
				putString(EXTRA_USER_NAME, userName)
				putString(EXTRA_USER_AVATAR, userAvatar)
				putInt(EXTRA_GROUP_TYPE, groupType)
				putInt(EXTRA_GROUP_ID, this@ActTimeline.groupId)
				putBoolean(EXTRA_IS_WORK_TEAM, isWorkTeam)
				putLong(EXTRA_START, this@ActTimeline.start)
				putLong(EXTRA_END, this@ActTimeline.end)
			}
		}
	}

	override fun getToolbarTitle(): String {
		return if (userId == 0) {
			getString(R.string.timeline)
		} else {
			// orEmpty keeps a missing user name from breaking the non-null return type.
			userName.orEmpty()
		}
	}

	override fun showBackArrow(): Boolean {
		return true
	}

	companion object {
		const val EXTRA_USER_ID = "userId"
		const val EXTRA_USER_NAME = "userName"
		const val EXTRA_USER_AVATAR = "userAvatar"
		const val EXTRA_GROUP_TYPE = "groupType"
		const val EXTRA_GROUP_ID = "groupId"
		const val EXTRA_IS_WORK_TEAM = "isWorkTeam"
		const val EXTRA_START = "start"
		const val EXTRA_END = "end"
	}
}
