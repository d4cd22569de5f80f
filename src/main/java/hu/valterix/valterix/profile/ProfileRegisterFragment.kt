/*
 * Collects the registration form, checks its fields one rule at a time, and posts the details as
 * JSON through ValterixMain.valterixMain.StartDownload. Only the first failing rule shows a
 * warning, and nothing is sent unless every check passes. The request is handed off, and its
 * outcome is not handled inside the click path. The public successfulRegistration and
 * registrationFailed methods present a result to the user. The companion's self field points at
 * the attached instance, so they can be reached without holding a reference to the fragment.
 */
package hu.valterix.valterix.profile

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders

import hu.valterix.valterix.R
import hu.valterix.valterix.helpers.Dialogs
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData
import hu.valterix.valterix.viewmodel.ValterixViewModel

import org.json.JSONException
import org.json.JSONObject

class ProfileRegisterFragment : Fragment(), View.OnClickListener {
    private var act: FragmentActivity? = null
    private var viewModel: ValterixViewModel? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host is not a FragmentActivity. The view model is scoped to that
        // activity, so other fragments of the same activity get the same ValterixViewModel.
        act = context as FragmentActivity
        viewModel = ViewModelProviders.of(act!!).get(ValterixViewModel::class.java)
        self = this
    }

    override fun onDetach() {
        super.onDetach()
        // The identity check keeps self pointing at a newer instance that attached after this one,
        // instead of wiping it out.
        if (self === this) self = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.profile_register_fragment, container, false)

        // adding click listeners
        view.findViewById<View>(R.id.btn_register_register).setOnClickListener(this)

        return view
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btn_register_register) {
            registerUserButtonClick()
        }
    }

    private fun registerUserButtonClick() {
        val view = requireView()
        val name = view.findViewById<EditText>(R.id.editTextName)
        val email = view.findViewById<EditText>(R.id.editTextEmail)
        val pass1 = view.findViewById<EditText>(R.id.editTextPassword)
        val pass2 = view.findViewById<EditText>(R.id.editTextPasswordAgain)
        val termsAccepted = view.findViewById<SwitchCompat>(R.id.sw_accept_terms_cons)
        // Each later check also needs noError, so the user sees one warning per tap. For example,
        // an empty name with a malformed email shows only nameMustNotBeEmpty.
        var noError = true

        if (name.text.toString().isEmpty()) {
            Dialogs.showWarning(context, R.string.nameMustNotBeEmpty)
            noError = false
        }

        if (noError && (email.text.toString().isEmpty()
                || !Patterns.EMAIL_ADDRESS.matcher(email.text).matches())) {
            Dialogs.showWarning(context, R.string.wrongEmailFormat)
            noError = false
        }

        // The password must be at least 8 characters: 7 characters triggers passwordTooShort, and
        // 8 passes.
        if (noError && (pass1.text.toString().isEmpty()
                || pass1.text.length < 8)) {
            Dialogs.showWarning(context, R.string.passwordTooShort)
            noError = false
        }

        // This is an exact, case-sensitive string comparison of the two password fields.
        if (noError && (pass2.text.toString().isEmpty()
                || pass1.text.toString() != pass2.text.toString())) {
            Dialogs.showWarning(context, R.string.passwordsDoNotMatch)
            noError = false
        }

        if (noError && !termsAccepted.isChecked) {
            Dialogs.showWarning(context, R.string.termsAndConsMustBeAccepted)
            noError = false
        }

        if (noError) {
            // The terms flag is always true here, because the checks above stop the method when
            // the switch is off. The four mailing-list and newsletter opt-ins are always sent as
            // false.
            val jsonObject = JSONObject()
            try {
                jsonObject
                    .put("name", name.text.toString())
                    .put("email", email.text)
                    .put("password", pass1.text)
                    .put("password_confirmation", pass2.text)
                    .put("terms", termsAccepted.isChecked)
                    .put("maillist", false)
                    .put("newsletter_programs", false)
                    .put("newsletter_news", false)
                    .put("newsletter_gallery", false)
                // The method ends after this hand-off and gets no response back. A JSONException
                // while building the body means no request is started.
                val httpsRequestData = HTTPSRequestData()
                httpsRequestData.requestType = HTTPSRequestData.RequestType.RT_REGISTER_USER
                httpsRequestData.method = HTTPMethod.POST
                httpsRequestData.url = "https://backend.example/registration"
                httpsRequestData.body = jsonObject
                // Throws if ValterixMain.valterixMain is null when the button is tapped.
                ValterixMain.valterixMain!!.StartDownload(httpsRequestData)
            } catch (e: JSONException) {
            }
        }
    }

    /**
     * This pops the back stack immediately, leaving the registration screen. act is set in
     * onAttach and never cleared, so it is non-null once the fragment has attached.
     */
    fun successfulRegistration() {
        Toast.makeText(context, R.string.successfulRegistration, Toast.LENGTH_LONG).show()
        act!!.supportFragmentManager.popBackStackImmediate()
    }

    fun registrationFailed(responseData: HTTPSResponseData) {
        try {
            // The body is expected to hold a "details" object, such as
            // {"details":{"email":"taken","name":"missing"}}. That example becomes "email: taken
            // name: missing ", one pair per key, each followed by a space.
            val jsonObject = JSONObject(responseData.responseBody).getJSONObject("details")
            var text = ""
            for (detail in jsonObject.keys()) {
                val detailName = detail.toString()
                val detailText = jsonObject.getString(detail)
                text += "$detailName: $detailText "
            }
            // An empty details object produces no pairs, so the generic serverError text is shown
            // instead.
            if (text.isEmpty()) {
                text = getString(R.string.serverError)
            }
            Dialogs.showWarning(context, text)
        } catch (e: JSONException) {
            // If the body is not JSON or has no "details" object, the raw response body is shown
            // as the warning.
            Dialogs.showWarning(context, responseData.responseBody)
            e.printStackTrace()
        }
    }

    companion object {
        var TAG = "ProfileRegisterFragment"
        /**
         * Set in onAttach and cleared in onDetach; null while no registration screen is attached.
         */
        var self: ProfileRegisterFragment? = null
        fun newInstance(): ProfileRegisterFragment {
            val args = Bundle()
            val fragment = ProfileRegisterFragment()
            // The arguments bundle is empty, and this fragment reads no arguments.
            fragment.arguments = args
            return fragment
        }
    }
}
