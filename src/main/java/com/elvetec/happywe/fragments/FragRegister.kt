/*
 * Collects registration details from six text fields, checks them locally, then posts a new user
 * to the backend and, when that succeeds, logs in at once with the same email and password. A
 * successful login writes the user profile and session token to preferences, passes the token to
 * Backend, saves each returned group, posts a login event, opens ActMain and finishes the hosting
 * activity. Both calls go through one Volley queue that is created per view, with each request
 * tagged with this fragment. While a call is pending, the submit button is disabled and a progress
 * dialog is shown; each failure callback re-enables the button and dismisses the dialog.
 */
package com.elvetec.happywe.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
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
import com.elvetec.happywe.backend.models.ApiUser
import com.elvetec.happywe.events.EventLogin
import com.elvetec.happywe.models.Group
import com.elvetec.happywe.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import de.greenrobot.event.EventBus

import nl.talvarix.happywe.R

class FragRegister : Fragment(R.layout.frag_register) {
    private lateinit var firstName: EditText
    private lateinit var lastName: EditText
    private lateinit var email: EditText
    private lateinit var emailRepeat: EditText
    private lateinit var password: EditText
    private lateinit var passwordRepeat: EditText
    /**
     * Nullable so that hideProgressDialog can run more than once, for example from a callback and
     * again from onDestroyView, without dismissing twice.
     */
    private var progressDialog: AlertDialog? = null
    private lateinit var utils: Utils
    /**
     * Set to null on view teardown, so any later add through the safe call is skipped instead of
     * reaching a stopped queue.
     */
    private var requestQueue: RequestQueue? = null
    private lateinit var submit: Button
    private lateinit var preferences: AppPreferences

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferences = AppPreferences(requireContext())
        utils = Utils(requireContext())

        this.firstName = view.findViewById(R.id.eFirstName)
        this.lastName = view.findViewById(R.id.eLastName)
        this.email = view.findViewById(R.id.eEmail)
        this.emailRepeat = view.findViewById(R.id.eEmail2)
        this.password = view.findViewById(R.id.ePassword)
        this.passwordRepeat = view.findViewById(R.id.ePassword2)
        this.submit = view.findViewById(R.id.bSubmit)

        requestQueue = Volley.newRequestQueue(requireContext())

        submit.setOnClickListener {
            submitRegistration()
        }
    }

    override fun onDestroyView() {
        // Cancels every request tagged with this fragment (set before each add), so Volley
        // delivers none of their callbacks against a destroyed view.
        this.requestQueue?.cancelAll(this)
        // Stops the queue's dispatcher threads; the next view starts a queue of its own.
        this.requestQueue?.stop()
        this.requestQueue = null
        hideProgressDialog()
        super.onDestroyView()
    }

    private fun submitRegistration() {
        val firstName = this.firstName.text.toString()
        val lastName = this.lastName.text.toString()
        val email = this.email.text.toString()
        val emailRepeat = this.emailRepeat.text.toString()
        val password = this.password.text.toString()
        val passwordRepeat = this.passwordRepeat.text.toString()

        // Only the first failing check is reported. For example, a valid, matching email with the
        // password "abc12" and a matching repeat gives error_password_too_short. The name fields
        // are not checked, so empty names are sent.
        val error = when {
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> R.string.error_invalid_email
            email != emailRepeat -> R.string.error_email_repeat_no_match
            password.length < 6 -> R.string.error_password_too_short
            password != passwordRepeat -> R.string.error_password_repeat_no_match
            else -> null
        }
        if (error != null) {
            this.showError(error)
            return
        }

        showProgressDialog()
        // Stops a second registration from being queued while the first is pending.
        submit.isEnabled = false
        val request = GsonRequest(
            ApiCall.ADD_USER.method, ApiCall.ADD_USER.url, ApiUser::class.java, {
                login(email, password)
            }, object : GsonErrorListener {
                override fun onErrorResponse(response: ApiErrorResponse) {
                    utils.showErrorResponse(response)
                    submit.isEnabled = true
                    hideProgressDialog()
                }
            }, {
                utils.showToast(R.string.error_message)
                Log.e(TAG, it.toString())
                submit.isEnabled = true
                hideProgressDialog()
            }
        )
        // Registration fields are sent under bracketed user[...] keys, while the login call sends
        // flat email and password keys.
        request.addParam("user[first_name]", firstName)
        request.addParam("user[last_name]", lastName)
        request.addParam("user[email]", email)
        request.addParam("user[password]", password)
        request.tag = this
        requestQueue?.add(request)

        // Recorded as soon as the request is queued, whatever the outcome.
        utils.trackEvent("Account", "Register")
    }

    private fun login(registerEmail: String, registerPassword: String) {
        val request = GsonRequest(
            ApiCall.LOGIN, ApiLoginResponse::class.java, {
                // Store preferences (user) data.
                submit.isEnabled = true
                preferences.userId().put(it.user.id)
                preferences.email().put(registerEmail)
                preferences.name().put(it.user.firstName)
                preferences.lastname().put(it.user.lastName)
                preferences.sessionToken().put(it.token)
                preferences.phone().put(it.user.phone)
                preferences.zipcode().put(it.user.zipcode)
                preferences.birthdate().put(it.user.birthdate)
                preferences.sex().put(it.user.sex)

                // Store groups.
                Backend.setToken(it.token)
                // Each group from the login response is stored locally through Group.save.
                for (group in it.groups) {
                    Group(group).save()
                }

                EventBus.getDefault().post(EventLogin())
                startActivityForResult(Intent(requireContext(), ActMain::class.java), 0)
                // Finishing the host activity takes the registration screen off the back stack, so
                // back from ActMain does not return here.
                activity?.finish()

                hideProgressDialog()
            }, object : GsonErrorListener {
                override fun onErrorResponse(response: ApiErrorResponse) {
                    // Shows only the first error message; with no errors or no message, nothing is
                    // shown and the button is simply re-enabled.
                    response.errors?.firstOrNull()?.message?.let { utils.showToast(it) }

                    submit.isEnabled = true
                    hideProgressDialog()
                }
            }, {
                utils.showToast("request error")
                submit.isEnabled = true
                hideProgressDialog()
            }
        )
        request.addParam("email", registerEmail)
        request.addParam("password", registerPassword)
        request.tag = this
        submit.isEnabled = false
        requestQueue?.add(request)

        utils.trackEvent("Account", "Login")
        // The email field only serves as the view whose window the keyboard is hidden from.
        utils.hideKeyboard(email)
    }

    /**
     * Takes a string resource id; the neutral button has no listener and just closes the dialog.
     */
    private fun showError(message: Int) {
        android.app.AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setNeutralButton(R.string.frag_register_error_ok, null)
            .show()
    }

    private fun showProgressDialog() {
        this.progressDialog = MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.loading_register_)
            .setView(ProgressBar(requireContext()))
            .setCancelable(false).show()
    }

    /**
     * Does nothing when no dialog is showing; clearing the field makes repeated calls harmless.
     */
    private fun hideProgressDialog() {
        this.progressDialog?.dismiss()
        this.progressDialog = null
    }

    companion object {
        /**
         * Log tag for the unexpected-failure branch of the registration request.
         */
        private const val TAG = "FragRegister"
    }
}
