/*
 * Shows the about screen: renders the HTML about text with tappable links, records a view of it,
 * fades the background in and closes on the close button.
 */
package com.elvetec.happywe.activities

import android.app.Activity
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.elvetec.happywe.MyConstants
import com.elvetec.happywe.utils.Utils
import nl.talvarix.happywe.R

class ActAbout : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_about)

        val mainText = findViewById<TextView>(R.id.main_text)
        // Without this movement method the links in the HTML text would not respond to taps.
        mainText.movementMethod = LinkMovementMethod.getInstance()
        mainText.text = Html.fromHtml(getString(R.string.about), Html.FROM_HTML_MODE_LEGACY)

        Utils(this).trackView("About")

        // The wrapper's background has to be a TransitionDrawable or this cast throws; it fades
        // from its first layer to its second over the ANIMATION_FAST time.
        val container = findViewById<View>(R.id.wrapper)
        (container.background as TransitionDrawable).startTransition(MyConstants.ANIMATION_FAST)
        findViewById<View>(R.id.button_close).setOnClickListener { finish() }
    }
}
