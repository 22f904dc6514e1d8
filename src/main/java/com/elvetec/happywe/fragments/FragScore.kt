/*
 * Shows the user's total, this-week and last-week scores from AppPreferences, plus a worldwide
 * score fetched through CoroutineBackend. The views are looked up and filled once in
 * onViewCreated, and are filled again from preferences whenever a HappyScoreUpdatedEvent arrives
 * through BusHelper. The fragment is registered for events in onResume and unregistered in
 * onDestroyView. Tapping the total or any card shows a short toast explaining that number. When
 * activated as a pager page, it opens ActHighlight for the score unless the highlightScoreShown
 * preference is already true.
 */
package com.elvetec.happywe.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.activities.ActHighlight
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.events.HappyScoreUpdatedEvent
import com.elvetec.happywe.helper.BusHelper

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import nl.talvarix.happywe.R

class FragScore : PagerFragment() {
    companion object {
        private const val TAG = "FragScore"
    }

    private lateinit var preferences: AppPreferences
    private lateinit var totalScore: TextView
    private lateinit var thisWeek: TextView
    private lateinit var lastWeek: TextView
    private lateinit var worldwide: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_score, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferences = AppPreferences(requireContext())

        totalScore = view.findViewById(R.id.tv_total_score)
        thisWeek = view.findViewById(R.id.tv_this_week)
        lastWeek = view.findViewById(R.id.tv_last_week)
        worldwide = view.findViewById(R.id.tv_worldwide)
        bindScores()

        loadWorldWide()

        view.findViewById<View>(R.id.tv_total_score).setOnClickListener {
            showToast(R.string.msg_my_total)
        }

        view.findViewById<View>(R.id.card1).setOnClickListener {
            showToast(R.string.msg_my_total_this_week)
        }

        view.findViewById<View>(R.id.card2).setOnClickListener {
            showToast(R.string.msg_my_total_last_week)
        }

        view.findViewById<View>(R.id.card3).setOnClickListener {
            showToast(R.string.msg_worldwide_score)
        }
    }

    override fun onActivated() {
        // The page can be activated before its view has been created
        if (!::preferences.isInitialized || preferences.highlightScoreShown().get()) {
            return
        }
        startActivity(
            Intent(requireContext(), ActHighlight::class.java)
                .putExtra(ActHighlight.EXTRA_TYPE, ActHighlight.TYPE_HAPPYSCORE)
        )
    }

    private fun loadWorldWide() {
        // The coroutine runs in the view's lifecycle scope, so it is cancelled when the view is
        // destroyed and never writes to a stale worldwide view.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val happyScore = CoroutineBackend.execute(requireContext()) {
                    CoroutineBackend.getInstance(requireContext())
                            .getHappyScore()
                }
                worldwide.text = happyScore.worldwide.toString()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // On failure the worldwide view keeps whatever text the layout gives it.
                Log.w(TAG, "Unable to load score", exception)
            }
        }
    }

    override fun onResume() {
        // Events are received from the first resume until the view is destroyed.
        BusHelper.register(this)
        super.onResume()
    }

    override fun onDestroyView() {
        BusHelper.unregister(this)
        super.onDestroyView()
    }

    /**
     * The event's contents are not used, because the scores are always read again from
     * preferences.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onEvent(event: HappyScoreUpdatedEvent) {
        // This skips the rebind while the views have not been looked up yet, since touching an
        // uninitialised lateinit would throw.
        if (::totalScore.isInitialized) {
            bindScores()
        }
    }

    private fun bindScores() {
        // A score that has never been stored shows as 0.
        totalScore.text = preferences.scoreTotal().getOr(0).toString()
        thisWeek.text = preferences.scoreThisWeek().getOr(0).toString()
        lastWeek.text = preferences.scoreLastWeek().getOr(0).toString()
    }

    private fun showToast(messageRes: Int) {
        Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show()
    }
}
