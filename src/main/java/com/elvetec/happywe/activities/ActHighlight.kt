/*
 * Shows a full-screen highlight for one of three events chosen by the type extra: a special
 * moment, a happy score or a streak. All the intent extras are read once in onCreate. The special
 * and score types record in preferences that they have been shown. The streak type picks its image
 * and animated background by whether the score is 4. Any other type value finishes the screen at
 * once. The button closes the screen, first opening the users list with a special-update request
 * when the type is special and advanceToList is set.
 */
package com.elvetec.happywe.activities

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvetec.happywe.AppPreferences
import nl.talvarix.happywe.R

class ActHighlight : Activity() {

    private var type = 0
    private var advanceToList = false
    private var happyScore = 0
    private var numberOfDaysInStreak = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_highlight)

        // If the type extra is missing, the screen falls back to TYPE_SPECIAL and marks it as
        // shown.
        type = intent.getIntExtra(EXTRA_TYPE, TYPE_SPECIAL)
        advanceToList = intent.getBooleanExtra(EXTRA_ADVANCE_TO_LIST, false)
        happyScore = intent.getIntExtra(EXTRA_HAPPY_SCORE, 0)
        numberOfDaysInStreak = intent.getIntExtra(EXTRA_STREAK_DAYS, 0)

        val imageView = findViewById<ImageView>(R.id.image)
        val messageView = findViewById<TextView>(R.id.message)
        val layout = findViewById<LinearLayout>(R.id.linear_layout)

        when (type) {
            TYPE_SPECIAL -> {
                imageView.setImageResource(R.drawable.highlight_special)
                messageView.setText(R.string.highlight_special)
                AppPreferences(this).edit().highlightSpecialShown().put(true).apply()
            }
            TYPE_HAPPYSCORE -> {
                imageView.setImageResource(R.drawable.highlight_happyscore)
                messageView.setText(R.string.highlight_happyscore)
                AppPreferences(this).edit().highlightScoreShown().put(true).apply()
            }
            TYPE_STREAK -> {
                // Any score other than 4 gets the 5 artwork, including 0 when the score extra is
                // absent.
                if (happyScore == 4) {
                    imageView.setImageResource(R.drawable.highlight_streak_4)
                } else {
                    imageView.setImageResource(R.drawable.highlight_streak_5)
                }
                // The day count is passed to the format string as text, so 7 shows as "7".
                messageView.text = getString(R.string.highlight_streak, numberOfDaysInStreak.toString())
                if (happyScore == 4) {
                    layout.setBackgroundResource(R.drawable.highlight_streak_background_4)
                } else {
                    layout.setBackgroundResource(R.drawable.highlight_streak_background_5)
                }
                (layout.background as? AnimationDrawable)?.start()
            }
            else -> finish()
        }

        findViewById<View>(R.id.button).setOnClickListener {
            // advanceToList only matters for the special type; the other types just close.
            if (type == TYPE_SPECIAL && advanceToList) {
                val usersIntent = Intent(this, ActUsersList::class.java)
                usersIntent.putExtra(ActUsersList.EXTRA_REQUEST_SPECIAL_UPDATE, true)
                startActivity(usersIntent)
            }
            finish()
        }
    }

    companion object {
        const val EXTRA_TYPE = "type"
        const val TYPE_SPECIAL = 0
        const val TYPE_HAPPYSCORE = 1
        const val TYPE_STREAK = 2
        const val EXTRA_ADVANCE_TO_LIST = "advanceToList"
        const val EXTRA_STREAK_DAYS = "numberOfDaysInStreak"
        const val EXTRA_HAPPY_SCORE = "happyScore"
    }

}
