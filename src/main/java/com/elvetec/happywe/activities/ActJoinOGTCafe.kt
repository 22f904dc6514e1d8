/*
 * Offers to turn on the cafe feature through one onboarding page hosted in a fragment. The popup
 * is marked seen as soon as the screen is created, whatever the user then does. The page's button
 * calls enableCafe, which sends UPDATE_USER with the cafe flag set; on success the flag is also
 * stored locally, connections are refreshed and the screen closes, and on any failure a short
 * toast is shown and the screen stays open.
 */
package com.elvetec.happywe.activities

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.VolleyError
import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.MyApplication
import com.elvetec.happywe.RefreshHelper
import com.elvetec.happywe.backend.ApiCall
import com.elvetec.happywe.backend.GsonAuthRequest
import com.elvetec.happywe.backend.GsonErrorListener
import com.elvetec.happywe.backend.models.ApiErrorResponse
import com.elvetec.happywe.backend.models.ApiOkResponse
import com.elvetec.happywe.fragments.FragOnBoarding
import com.elvetec.happywe.models.OnboardingPage

import nl.talvarix.happywe.R

class ActJoinOGTCafe : AppCompatActivity() {
    private lateinit var preferences: AppPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_join_ogtcafe)
        preferences = AppPreferences(this)
        // Marked on open, so the popup counts as seen even if the user leaves without joining.
        preferences.edit().seenJoinOgtCafePopup().put(true).apply()
        // The page carries the click listener, so the onboarding button is what triggers
        // enableCafe.
        val onboardingPage = OnboardingPage.getPageOGT(this, object : OnboardingPage.OnButtonClickListener {
            override fun onClick() {
                enableCafe()
            }
        })
        val fragView = FragOnBoarding()
        val args = Bundle()
        // The page reaches the fragment through its arguments as a Serializable value.
        args.putSerializable(FragOnBoarding.ARG_PAGE, onboardingPage)
        fragView.arguments = args
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameLayout, fragView).commit()
    }

    /**
     * No progress dialog is shown and no tag is set on this request.
     */
    private fun enableCafe() {
        val request = GsonAuthRequest(
            this,
            ApiCall.UPDATE_USER,
            ApiOkResponse::class.java,
            { success: ApiOkResponse ->
                preferences.isOgtCafeEnabled().put(true)
                RefreshHelper.refreshConnections(this@ActJoinOGTCafe)
                finish()
            },
            object : GsonErrorListener {
                override fun onErrorResponse(error: ApiErrorResponse) {
                    showRequestError()
                }
            }) { error: VolleyError? ->
            showRequestError()
        }
        // The flag is sent as 1, meaning enabled.
        request.addParam("user[is_one_good_thing_cafe_enabled]", 1)
        MyApplication.requestQueue.add(request)
    }

    private fun showRequestError() {
        // Both error paths show the same toast; the screen stays open so the button can be tapped
        // again.
        Toast.makeText(this, R.string.error_message, Toast.LENGTH_SHORT).show()
    }
}
