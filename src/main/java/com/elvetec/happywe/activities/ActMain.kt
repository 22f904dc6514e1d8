/*
 * Runs the main screen: a ViewPager of pages kept in step with a bottom navigation bar, plus
 * startup checks run from onCreate. A page change notifies that page's fragment and marks the
 * matching bar item, while a bar tap moves the pager, so either control drives the other. Intent
 * extras and an invite deep link decide the first page and which secondary screens open, and
 * onNewIntent reruns those checks for intents sent to an existing instance. Coroutines on
 * lifecycleScope fetch the FCM token, user settings and score, write them into AppPreferences and
 * only log failures.
 */
package com.elvetec.happywe.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.adapters.MainViewPagerAdapter
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.backend.models.ApiPosiTip
import com.elvetec.happywe.events.EventRefreshDevice
import com.elvetec.happywe.events.HappyScoreUpdatedEvent
import com.elvetec.happywe.helper.BusHelper
import com.elvetec.happywe.models.ApiQuote
import com.elvetec.happywe.utils.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import de.greenrobot.event.EventBus
import java.io.Serializable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import nl.talvarix.happywe.R

class ActMain : MyActionBarActivity() {

    private lateinit var pager: ViewPager
    private lateinit var bottomBar: BottomNavigationView
    private lateinit var pagerAdapter: MainViewPagerAdapter
    private lateinit var preferences: AppPreferences
    private lateinit var utils: Utils
    /**
     * Overwritten by each checkQuote call; here only whether it is null is read, to choose the
     * first page.
     */
    private var quote: ApiQuote? = null
    /**
     * Overwritten by each checkTip call, so an intent without the tip extra resets it to null.
     */
    private var tip: ApiPosiTip? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_main)

        preferences = AppPreferences(this)
        utils = Utils(this)
        pager = findViewById(R.id.pager)
        bottomBar = findViewById(R.id.bottom_bar)

        pagerAdapter = MainViewPagerAdapter(supportFragmentManager)
        pager.adapter = pagerAdapter
        // ViewPager calls onPageSelected for swipes and for changes to currentItem made in code,
        // so bar taps also reach onActivated through this listener.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                pagerAdapter.getItem(position).onActivated()
                syncBottomBarSelection(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
            override fun onPageScrollStateChanged(state: Int) = Unit
        })

        // Unknown ids, action_moods among them, fall back to POS_HOME. Returning true lets the bar
        // show the tapped item as selected. Example: tapping action_score sets currentItem to 2,
        // and onPageSelected(2) then finds action_score already selected and leaves the bar alone.
        bottomBar.setOnNavigationItemSelectedListener { item ->
            val target = when (item.itemId) {
                R.id.action_more -> POS_MORE
                R.id.action_quotes -> POS_QUOTES
                R.id.action_score -> POS_SCORE
                R.id.action_timeline -> POS_TIMELINE
                else -> POS_HOME
            }
            pager.currentItem = target
            true
        }

        requestNotificationPermission()

        // The join screen opens only for a logged-in user who has not seen the popup and whose
        // cached opt-in flag is false; nothing here sets the seen flag.
        if (utils.isLoggedIn() && !preferences.seenJoinOgtCafePopup().getOr(false)) {
            if (!preferences.isOgtCafeEnabled().getOr(false)) {
                startActivity(Intent(this, ActJoinOGTCafe::class.java))
            }
        }

        utils.trackView("Overview")
        // Needs pager and bottomBar assigned first, since checkQuote writes to both.
        checkQuote(intent)
        checkTip(intent)

        intent.getBooleanExtra(EXTRA_LAUNCH_UPDATE_ACTIVITY, false).let {
            if (it) {
                startActivity(Intent(this, ActUpdate::class.java))
            }
        }

        checkInvite(intent)
        // Runs asynchronously and may open the join screen later, after the checks above have
        // already run.
        updateLocalSettingsFromServer()
        // Posted on the default EventBus so that any registered subscriber can refresh device
        // state.
        EventBus.getDefault().post(EventRefreshDevice())
        checkDeviceRegistration()
        // Replace the VM policy with one that detects nothing
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * Reverses the bar listener's mapping; any index other than 1 to 4 maps to action_moods.
     */
    private fun syncBottomBarSelection(position: Int) {
        val itemId = when (position) {
            POS_TIMELINE -> R.id.action_timeline
            POS_SCORE -> R.id.action_score
            POS_QUOTES -> R.id.action_quotes
            POS_MORE -> R.id.action_more
            else -> R.id.action_moods
        }
        // Checking the menu item marks it without firing the selection listener, unlike setting
        // selectedItemId, so the pager is not told to move again.
        if (bottomBar.selectedItemId != itemId) {
            bottomBar.menu.findItem(itemId).isChecked = true
        }
    }

    private fun checkDeviceRegistration() {
        lifecycleScope.launch {
            try {
                // await suspends until the Firebase task finishes; a failed task throws and lands
                // in the generic catch.
                val instanceToken = FirebaseInstanceId.getInstance().instanceId.await()
                val token = instanceToken.token
                // Registration happens only when the token differs from the stored one. On a first
                // launch nothing is stored, so the comparison fails and the token is sent.
                if (preferences.fcmToken().get() != token) {
                    registerDevice(token)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Unable to get FCM token", e)
            }
        }
    }

    private suspend fun registerDevice(token: String) {
        try {
            CoroutineBackend.execute(this) {
                CoroutineBackend.getInstance(this).registerDevice(token, "F")
            }
            // Saved only after the backend call returns without throwing, so a failed registration
            // is tried again on the next onCreate.
            preferences.fcmToken().put(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Unable to register FCM token", e)
        }
    }

    private fun checkTip(source: Intent?) {
        tip = source.serializableExtra<ApiPosiTip>(EXTRA_TIP)
        tip?.let {
            startActivity(Intent(this, ActPosiTips::class.java).putExtra(EXTRA_TIP, it))
        }
    }

    private fun checkQuote(source: Intent?) {
        quote = source.serializableExtra<ApiQuote>(EXTRA_QUOTE)
        if (quote != null) {
            // Setting selectedItemId runs the bar listener, which already moves the pager to
            // POS_QUOTES; the next line sets the same page again.
            bottomBar.selectedItemId = R.id.action_quotes
            pager.currentItem = POS_QUOTES
        } else {
            bottomBar.selectedItemId = R.id.action_moods
            pager.currentItem = POS_HOME
        }
    }

    private fun checkInvite(source: Intent?) {
        if (source != null) {
            val data = source.data
            if (data?.scheme == "happywe" && data.host == "accept_invite_token") {
                val segments = data.pathSegments
                if (segments.isNotEmpty()) {
                    startActivity(
                        Intent(this, ActInviteToken::class.java)
                            .putExtra(ActInviteToken.EXTRA_PREFILL_TOKEN, segments[0])
                            .putExtra(ActInviteToken.EXTRA_PREFILL_NAME, segments.getOrNull(1) ?: ""),
                    )
                }
            }
        }
    }

    private fun updateLocalSettingsFromServer() {
        lifecycleScope.launch {
            try {
                val user = CoroutineBackend.execute(this@ActMain) {
                    CoroutineBackend.getInstance(this@ActMain).user()
                }
                // wasOptedIn must be read before the put below overwrites the stored flag, because
                // the check further down compares old and new values.
                val optedIn = user.isOGTCafeEnabled()
                val wasOptedIn = preferences.isOgtCafeEnabled().getOr(false)
                preferences.isOgtCafeEnabled().put(optedIn)
                preferences.enableUnHappySound().put(user.isUnhappyAlertEnabled())
                preferences.ogtLang().put(user.ogtLang)
                // When the server reports that a user who was opted in no longer is, the seen flag
                // is cleared and the join screen is shown. Nothing is started if the activity is
                // already finishing.
                if (!optedIn && wasOptedIn && !isFinishing) {
                    preferences.seenJoinOgtCafePopup().put(false)
                    startActivity(Intent(this@ActMain, ActJoinOGTCafe::class.java))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Unable to update local settings", e)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this one rather than the
        // launch intent.
        setIntent(intent)
        checkInvite(intent)
        checkQuote(intent)
        checkTip(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the score refreshes after returning from any other screen.
        updateHappyScore()
    }

    private fun updateHappyScore() {
        lifecycleScope.launch {
            try {
                val apiScore = CoroutineBackend.execute(this@ActMain) {
                    CoroutineBackend.getInstance(this@ActMain).getHappyScore()
                }
                // Nothing here sets highlightScoreShown, so this check repeats on every resume
                // while the flag is false and this week's score is above zero.
                if (!preferences.highlightScoreShown().get() && apiScore.thisWeek > 0) {
                    startActivity(
                        Intent(this@ActMain, ActHighlight::class.java)
                            .putExtra(ActHighlight.EXTRA_TYPE, ActHighlight.TYPE_HAPPYSCORE),
                    )
                }
                // The three scores are written in one editor and applied together before the event
                // is posted, so subscribers reading preferences see all the new values.
                preferences.edit()
                    .scoreTotal().put(apiScore.total)
                    .scoreThisWeek().put(apiScore.thisWeek)
                    .scoreLastWeek().put(apiScore.lastWeek)
                    .apply()
                BusHelper.post(HappyScoreUpdatedEvent(apiScore))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Unable to update HappyScore", e)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Runs before inflation so the overflow setting is in place when the menu is built.
        getOverflowMenu()
        menuInflater.inflate(R.menu.act_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_history -> startActivity(Intent(this, ActHistory::class.java))
            R.id.action_reminder_management -> startActivity(Intent(this, ActReminderManagement::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        // Only the two handled items are consumed here; the rest go to the superclass.
        return true
    }

    // Forces the overflow menu to show even on devices with a hardware menu key
    private fun getOverflowMenu() {
        try {
            val config = android.view.ViewConfiguration.get(this)
            // Looks up a private ViewConfiguration field by reflection. If the field is missing or
            // inaccessible, the exception is logged and the menu keeps its default behaviour.
            val menuKeyField = android.view.ViewConfiguration::class.java.getDeclaredField("sHasPermanentMenuKey")
            menuKeyField.isAccessible = true
            menuKeyField.setBoolean(config, false)
        } catch (e: Exception) {
            Log.w(TAG, "Unable to update overflow menu", e)
        }
    }

    /**
     * Uses the typed getSerializableExtra overload from Android 13 on and the deprecated untyped
     * one before that, where the safe cast turns a value of another type into null. A null
     * receiver gives null.
     */
    @Suppress("DEPRECATION")
    private inline fun <reified T : Serializable> Intent?.serializableExtra(key: String): T? {
        return when {
            this == null -> null
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                getSerializableExtra(key, T::class.java)
            }
            else -> getSerializableExtra(key) as? T
        }
    }

    /**
     * The POS_ values are pager indices shared by the bar listener, syncBottomBarSelection and
     * checkQuote, so all three must stay in step with them.
     */
    companion object {
        private const val TAG = "ActMain"
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
        const val POS_HOME = 0
        const val POS_TIMELINE = 1
        const val POS_SCORE = 2
        const val POS_QUOTES = 3
        const val POS_MORE = 4
        const val EXTRA_QUOTE = "quote"
        const val EXTRA_TIP = "tip"
        const val EXTRA_LAUNCH_UPDATE_ACTIVITY = "launch_update_activity"
    }
}
