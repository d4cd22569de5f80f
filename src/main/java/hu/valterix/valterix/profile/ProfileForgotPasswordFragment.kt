/*
 * Shows a forgot-password screen with an email field and a button. A click checks the text against
 * Android's email pattern, wraps it in a JSON body and hands a POST password-reset request to the
 * shared ValterixMain downloader. successfulEmailSending shows a toast and closes the screen by
 * popping the back stack. The companion's self holds the attached instance so other code can reach
 * that method, and it needs onAttach to have set act first.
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

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders

import hu.valterix.valterix.R
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.viewmodel.ValterixViewModel

import org.json.JSONException
import org.json.JSONObject

class ProfileForgotPasswordFragment : Fragment(), View.OnClickListener {

    private var act: FragmentActivity? = null
    private var viewModel: ValterixViewModel? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host isn't a FragmentActivity; scoping the
        // ViewModel to the activity lets its other fragments share it.
        act = context as FragmentActivity
        viewModel = ViewModelProviders.of(act!!).get(ValterixViewModel::class.java)

        // Keeps the most recently attached instance.
        self = this;
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(
            R.layout.profile_forgotpassword_fragment,
            container, false
        )

        val btnForgotPasswordGetNewPassword = view.findViewById<View>(R.id.btn_forgot_password_get_new_password)
        btnForgotPasswordGetNewPassword.setOnClickListener(this)

        return view
    }

    fun successfulEmailSending() {
        Toast.makeText(context, "Email sent successfully", Toast.LENGTH_LONG).show()
        // Closing the forgot password fragment
        val manager = act!!.supportFragmentManager
        // Runs the pop synchronously; if the back stack is empty it returns false and the fragment
        // stays shown.
        manager.popBackStackImmediate()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_forgot_password_get_new_password -> {
                // requireView throws IllegalStateException if the fragment has no view at this
                // point.
                val email = requireView().findViewById<EditText>(R.id.forgotPwEditTextEmail).text.toString()

                // An invalid address such as "user@" fails the match, and nothing is sent or
                // shown.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    val jsonRequest = JSONObject()
                    try {
                        // put can throw JSONException, which is caught below and only printed.
                        jsonRequest.put("email", email)

                        val httpsRequestData = HTTPSRequestData()
                        httpsRequestData.requestType = HTTPSRequestData.RequestType.RT_PASSWORD_RESET
                        httpsRequestData.method = HTTPMethod.POST
                        httpsRequestData.url = "https://backend.sample-station.example/password_resets"
                        httpsRequestData.body = jsonRequest
                        // The !! throws NullPointerException if getValterixMain returns null.
                        ValterixMain.getValterixMain()!!.StartDownload(httpsRequestData)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    companion object {
        var TAG = "ProfileForgotPasswordFragment"
        var self: ProfileForgotPasswordFragment? = null

        /**
         * Return a new instance of this fragment.
         */
        fun newInstance(): ProfileForgotPasswordFragment {
            val fragment = ProfileForgotPasswordFragment()
            val args = Bundle()
            // The Bundle stays empty, and this class reads no arguments.
            fragment.arguments = args
            return fragment
        }
    }
}
