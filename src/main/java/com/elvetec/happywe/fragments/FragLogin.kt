/*
 * Runs the login screen: the user enters an email and password, or asks for a password reset, and
 * the fragment sends the matching request through a Volley queue. Both actions first check the
 * email with Android's Patterns.EMAIL_ADDRESS and show an error dialog when it fails, so no
 * request goes out for a malformed address. A successful login stores the result, sets the backend
 * token, opens ActMain and finishes the host activity. Every request is tagged with this fragment,
 * so onDestroyView can cancel the pending ones and stop the queue before the view goes away.
 */
package com.elvetec.happywe.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.activities.ActMain
import com.elvetec.happywe.backend.ApiCall
import com.elvetec.happywe.backend.Backend
import com.elvetec.happywe.backend.GsonErrorListener
import com.elvetec.happywe.backend.GsonRequest
import com.elvetec.happywe.backend.models.ApiErrorResponse
import com.elvetec.happywe.backend.models.ApiLoginResponse
import com.elvetec.happywe.backend.models.ApiOkResponse
import com.elvetec.happywe.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import nl.talvarix.happywe.R

class FragLogin : Fragment(R.layout.frag_login) {
    private lateinit var preferences : AppPreferences
    private lateinit var utils : Utils

    /**
     * Created in onViewCreated and nulled in onDestroyView; calls go through ?. so a request added
     * after teardown is simply dropped.
     */
    private var requestQueue: RequestQueue? = null

    private lateinit var email : EditText
    private lateinit var password : EditText
    private lateinit var submit : Button

    /**
     * Non-null only while the login progress dialog is showing; both hideProgressDialog and
     * onDestroyView dismiss it and clear it.
     */
    private var progressDialog : AlertDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        utils = Utils(requireContext())
        preferences = AppPreferences(requireContext())

        email = view.findViewById(R.id.eEmail)
        password = view.findViewById(R.id.ePassword)
        submit = view.findViewById(R.id.button_submit)

        requestQueue = Volley.newRequestQueue(requireContext())

        // Enter on the password field submits like the button; checking only ACTION_DOWN keeps the
        // matching key-up from submitting a second time, and returning true consumes the key.
        password.setOnKeyListener { _, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                submitLogin()
                true
            } else false
        }
        submit.setOnClickListener { submitLogin() }
        view.findViewById<View>(R.id.bForgotPassword).setOnClickListener { requestPasswordReset() }

    }

    override fun onDestroyView() {
        // Cancels every request whose tag is this fragment; Volley delivers no callbacks for
        // cancelled requests, so no listener runs against a destroyed view.
        requestQueue?.cancelAll(this)
        // Stops the queue's dispatcher threads; the next view starts a queue of its own.
        requestQueue?.stop()
        requestQueue = null

        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroyView()
    }

    private fun submitLogin() {
        val email = email.text.toString()
        val password = password.text.toString()

        if (!validateEmail(email))
            return

        // The button stays disabled and the dialog stays up until one of the three callbacks below
        // runs; each of them re-enables the button and hides the dialog.
        showProgressDialog()
        submit.isEnabled = false

        val request = GsonRequest(ApiCall.LOGIN,
            ApiLoginResponse::class.java,
            {response ->
                submit.isEnabled = true

                // The response goes to Utils.processLogin with the preferences and its token goes
                // to Backend before ActMain is started.
                Utils.processLogin(preferences, response)

                Backend.setToken(response.token)

                startActivityForResult(Intent(requireContext(), ActMain::class.java), 0)
                activity?.finish()

                hideProgressDialog()
            }, object : GsonErrorListener {
                override fun onErrorResponse(response: ApiErrorResponse) {
                    utils.showErrorResponse(response)
                    submit.isEnabled = true

                    hideProgressDialog()
                }
            }, {
                utils.showToast(R.string.error_message)
                submit.isEnabled = true

                hideProgressDialog()
            })
        request.addParam("email", email)
        request.addParam("password", password)
        // This tag is what cancelAll(this) in onDestroyView matches.
        request.tag = this
        requestQueue?.add(request)
        // The event is counted when the request is queued, whatever the outcome.
        utils.trackEvent("Account", "Login")

        utils.hideKeyboard(this.email)
    }

    /**
     * The typed email is validated, then the user confirms in a dialog before anything is sent;
     * the negative button only closes the dialog.
     */
    private fun requestPasswordReset() {
        val email = email.text.toString()

        if (!validateEmail(email))
            return

        android.app.AlertDialog.Builder(requireContext())
            .setMessage(R.string.act_login_forgot_password_confirm)
            .setPositiveButton(R.string.act_login_forgot_password_ok) { _: DialogInterface, _: Int ->
                sendPasswordReset(email)
            }
            .setNegativeButton(R.string.act_login_forgot_password_cancel, null)
            .show()
    }

    /**
     * Unlike login, the reset request shows no progress dialog and leaves the submit button
     * enabled.
     */
    private fun sendPasswordReset(email: String) {
        val request = GsonRequest(ApiCall.RESET_PASSWORD,
            ApiOkResponse::class.java,
            {
                // Not cancelable, so the user has to press OK to close the reset notice.
                android.app.AlertDialog.Builder(requireContext())
                    .setMessage(R.string.login_new_password_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.act_login_password_is_reset_ok, null)
                    .show()
            }, object : GsonErrorListener {
                override fun onErrorResponse(response: ApiErrorResponse) {
                    utils.showErrorResponse(response)
                }
            }, {
                utils.showToast(R.string.error_message)
            })
        request.addParam("email", email)
        request.tag = this
        requestQueue?.add(request)
        utils.trackEvent("Account", "Forgot password")
    }


    /**
     * On a failed match this shows the error dialog itself, so callers only need to return; an
     * empty string also fails the pattern.
     */
    private fun validateEmail(value: String): Boolean {
        if (Patterns.EMAIL_ADDRESS.matcher(value).matches())
            return true

        android.app.AlertDialog.Builder(requireContext())
            .setMessage(R.string.error_invalid_email)
            .setPositiveButton(R.string.act_login_error_ok, null)
            .show()

        return false
    }

    /**
     * Not cancelable, so it closes only through hideProgressDialog or onDestroyView.
     */
    private fun showProgressDialog() {
        progressDialog = MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.loading_inloggen_)
                .setView(ProgressBar(requireContext()))
                .setCancelable(false)
                .show()
    }

    private fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

}
