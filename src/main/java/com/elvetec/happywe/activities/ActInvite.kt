/*
 * Lets the user invite someone to the group whose id arrives in the launching intent, by SMS or
 * share sheet, by a typed email address, or by an email taken from a picked contact. Every path
 * goes through createInviteMessage, which shows a blocking progress dialog, posts the invite to
 * the backend inside lifecycleScope, and then builds the invite text from the stored first and
 * last name and the upper-cased token. The message is then handed to a callback that opens the SMS
 * or mail app. Picking a contact only fills the email field and asks for confirmation before
 * running the same email path. The progressDialog field is state shared by all requests: at most
 * one is shown at a time, and it is cleared again in onDestroy.
 */
package com.elvetec.happywe.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.MyConstants
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import nl.talvarix.happywe.R

class ActInvite : AppCompatActivity() {

    private lateinit var utils: Utils
    private lateinit var buttonLayout: View
    private lateinit var submit: ImageButton
    private lateinit var email: EditText
    private lateinit var emailLayout: View
    private lateinit var preferences: AppPreferences
    private var progressDialog: AlertDialog? = null
    var groupId: Int = 0

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. If the
     * picker is cancelled there is no result data, so nothing happens.
     */
    private val contactPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        if (data != null && data.data != null) {
            loadContactEmail(data.data!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_invite)
        utils = Utils(this)
        preferences = AppPreferences(this)

        // Stays 0 when the extra is missing, and that 0 is what postInvite then receives.
        groupId = intent.getIntExtra(EXTRA_GROUP_ID, 0)

        // The animation runs only when the layout background really is a TransitionDrawable; any
        // other background is left alone.
        val transitionDrawable = findViewById<View>(R.id.wrapper).background
        if (transitionDrawable is TransitionDrawable) {
            transitionDrawable.startTransition(MyConstants.ANIMATION_FAST)
        }

        buttonLayout = findViewById(R.id.invite_buttons_layout)
        emailLayout = findViewById(R.id.invite_email_layout)
        email = findViewById(R.id.invite_email)
        submit = findViewById(R.id.do_invite)

        // Only swaps the button row for the email form. No request is made until submit is
        // pressed.
        findViewById<View>(R.id.do_email_invite).setOnClickListener {
            buttonLayout.visibility = View.GONE
            emailLayout.visibility = View.VISIBLE
        }

        findViewById<View>(R.id.do_contact_invite).setOnClickListener {
            try {
                // Picking from the Email content URI means the returned Uri points at an email
                // data row, which loadContactEmail reads directly.
                contactPicker.launch(
                    Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI)
                )
            } catch (e: ActivityNotFoundException) {
                utils.showToast(R.string.error_message)
            }
        }

        findViewById<View>(R.id.do_sms_invite).setOnClickListener { sendSmsInvite() }

        submit.setOnClickListener {
            sendEmailInvite()
        }
    }

    private fun sendSmsInvite() {
        // Each tap posts a fresh invite to the backend before the message exists. The "smsto:" URI
        // has no number, so the user chooses the recipient in the SMS app.
        createInviteMessage { message ->
            val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                .putExtra("sms_body", message)
            try {
                startActivity(smsIntent)
            } catch (e: ActivityNotFoundException) {
                // No SMS app available: fall back to a generic share sheet
                val sendIntent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message)
                try {
                    startActivity(Intent.createChooser(sendIntent, null))
                } catch (ignored: ActivityNotFoundException) {
                    utils.showToast(R.string.invite_sms_not_found)
                }
            }
        }
    }

    private fun sendEmailInvite() {
        val recipient = email.text.toString().trim()
        // The empty check runs before the pattern check, so a blank field gets its own message
        // instead of the invalid-email one.
        when {
            TextUtils.isEmpty(recipient) -> {
                Toast.makeText(this, R.string.invite_email_cannot_be_empty, Toast.LENGTH_LONG).show()
                return
            }
            !Patterns.EMAIL_ADDRESS.matcher(recipient).matches() -> {
                utils.showToast(R.string.error_invalid_email)
                return
            }
        }
        // Disabled to stop repeated requests. It is re-enabled on backend failure or when no mail
        // app exists. On success the activity finishes, so it stays disabled.
        submit.isEnabled = false
        createInviteMessage(onFailure = { submit.isEnabled = true }) { message ->
            val firstName = preferences.name().get() ?: ""
            val lastName = preferences.lastname().get() ?: ""
            val subject = getString(R.string.invite_email_subject, firstName, lastName)
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, message)
            try {
                startActivity(emailIntent)
                // The event is tracked only after startActivity returned without throwing.
                utils.trackEvent("Connection", "Invite")
                finish()
            } catch (e: ActivityNotFoundException) {
                submit.isEnabled = true
                utils.showToast(R.string.invite_email_app_not_found)
            }
        }
    }

    /**
     * Both callbacks run on the main thread, inside the lifecycleScope coroutine, so they can
     * touch views and start activities directly.
     */
    private fun createInviteMessage(onFailure: () -> Unit = {}, onReady: (String) -> Unit) {
        showProgressDialog()
        lifecycleScope.launch {
            try {
                val model = CoroutineBackend.execute(this@ActInvite) {
                    CoroutineBackend.getInstance(this@ActInvite).postInvite(groupId)
                }
                hideProgressDialog()
                val firstName = preferences.name().get() ?: ""
                val lastName = preferences.lastname().get() ?: ""
                // A null token becomes an empty code; for example, "ab12cd" is shown as "AB12CD".
                val inviteCode = model.token.orEmpty().uppercase()
                onReady(getString(R.string.invite_sms_message, firstName, lastName, inviteCode))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                hideProgressDialog()
                onFailure()
                utils.showToast(e.message ?: getString(R.string.error_message))
            }
        }
    }

    private fun loadContactEmail(contactUri: Uri) {
        // The projection holds only Email.DATA, so column 0 is the address. A SecurityException
        // counts as finding no address.
        val contactEmail = try {
            contentResolver.query(
                contactUri,
                arrayOf(ContactsContract.CommonDataKinds.Email.DATA),
                null,
                null,
                null
            )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } catch (e: SecurityException) {
            null
        }
        if (contactEmail.isNullOrBlank()) {
            utils.showToast("Geen e-mailadres gevonden bij deze contactpersoon")
            return
        }
        email.setText(contactEmail)
        buttonLayout.visibility = View.GONE
        emailLayout.visibility = View.VISIBLE
        // Confirming calls sendEmailInvite, which validates the text that was just put into the
        // field again.
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.confirm_invite_message, contactEmail))
            .setPositiveButton(R.string.yes) { _, _ -> sendEmailInvite() }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun showProgressDialog() {
        val pd = progressDialog
        // A second request started while the dialog is up reuses it instead of stacking a new one.
        if (pd != null && pd.isShowing) {
            return
        }
        progressDialog = MaterialAlertDialogBuilder(this)
            .setMessage(R.string.loading_uitnodigen_)
            .setView(ProgressBar(this))
            .setCancelable(false)
            .show()
    }

    private fun hideProgressDialog() {
        // Works when no dialog exists, which is why onDestroy can call it unconditionally.
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not stay attached to the destroyed
        // activity's window.
        hideProgressDialog()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_GROUP_ID = "group_id"
    }
}
