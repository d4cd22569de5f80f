/*
 * Shows the profile screen, which either offers a login form or, when the shared view model holds
 * a user, the logged-in actions, and routes button presses to fragment replacements or to login
 * and logout requests. A login runs in stages: login(email, pass) queues a POST, successfulLogin
 * stores the returned tokens in a new user and sends a user query, and successfulUserQuery fills
 * in the profile fields and reloads this fragment so the logged-in panel appears. loginFailed
 * clears the user and shows the server's details. The manualLogin flag, the waiting panel and the
 * default shared preferences are the state these stages share.
 */
package hu.valterix.valterix.profile

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRGallery
import hu.valterix.valterix.data.ValterixUser
import hu.valterix.valterix.folknaptar.FolknaptarAddEventFragment
import hu.valterix.valterix.gallery.GalleryAddGalleryFragment
import hu.valterix.valterix.helpers.Constants
import hu.valterix.valterix.helpers.Dialogs
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData
import hu.valterix.valterix.viewmodel.ValterixViewModel
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class ProfileMainFragment : Fragment(), View.OnClickListener
{
    private var act: FragmentActivity? = null
    private var viewModel: ValterixViewModel? = null
    // Set once this fragment has started a login request; successfulUserQuery reads it to decide
    // whether to reload the screen, and a newly created instance starts with it false.
    private var manualLogin: Boolean = false

    override fun onAttach(context: Context)
    {
        super.onAttach(context)

        act = context as FragmentActivity
        // The provider is keyed to the activity, so this view model, and the user it holds, is
        // shared with other fragments of the same activity.
        viewModel = ViewModelProvider(context).get(ValterixViewModel::class.java)

        // Keeps the latest attached instance in the companion so code outside the fragment can
        // reach it.
        self = this
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        val act = ValterixMain.valterixMain!!
        act.setTitleText(R.string.myProfile)

        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.profile_fragment, container, false)
        view.findViewById<View>(R.id.btn_login_login).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_login_forgot_password).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_login_register).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_profile_logout).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_profile_my_events).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_profile_add_event).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_profile_add_gallery).setOnClickListener(this)
        // Which panel is shown is decided once, here, when the view is created; later user changes
        // show up only after the fragment is replaced.
        val user: ValterixUser? = viewModel?.getUser()?.value

        if (user==null)
        {
            view.findViewById<View>(R.id.ll_profile_login).visibility = View.VISIBLE
            view.findViewById<View>(R.id.ll_profile_logged_in).visibility = View.GONE

            // Retrieving the last login email / password
            // And put them into the login fields
            val act = ValterixMain.valterixMain!!
            val sp = PreferenceManager.getDefaultSharedPreferences(act)
            val email = sp.getString(KEY_LASTLOGIN_EMAIL, null)
            email?.let { view.findViewById<TextView>(R.id.editTextLoginEmail).text = email }
            // The password field is filled only if a value is still stored under this key; login()
            // removes it.
            val pss = sp.getString(KEY_LASTLOGIN_PSS, null)
            pss?.let { view.findViewById<TextView>(R.id.editTextLoginPassword).text = pss }
        }
        else
        {
            view.findViewById<View>(R.id.ll_profile_login).visibility = View.GONE
            view.findViewById<View>(R.id.ll_profile_logged_in).visibility = View.VISIBLE

            // Query the user data again if a user is still present
            viewModel?.getUser()?.value?.sendUserQuery()
        }
        return view
    }

    override fun onResume()
    {
        super.onResume()

        ValterixMain.setActiveFragment(Constants.FragmentFlag.FRAGMENT_PROFILE)
    }

    override fun onClick(view: View)
    {
        // The keyboard is hidden before any action, using the clicked view's window token.
        val inputManager = act!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        when (view.id)
        {
            R.id.btn_login_login ->
            {
                login()
            }
            // Each navigation replaces this fragment and adds the transaction to the back stack,
            // so Back returns to the profile screen.
            R.id.btn_login_forgot_password ->
            {
                act!!.supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.main_fragment_container,
                        ProfileForgotPasswordFragment.newInstance(),
                        ProfileForgotPasswordFragment.TAG
                    )
                    .addToBackStack("profile_login")
                    .commit()
            }
            R.id.btn_login_register ->
            {
                act!!.supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.main_fragment_container,
                        ProfileRegisterFragment.newInstance(),
                        ProfileRegisterFragment.TAG
                    )
                    .addToBackStack("profile_login")
                    .commit()
            }
            R.id.btn_profile_logout ->
            {
                logout()
            }
            R.id.btn_profile_my_events ->
            {
                showMyEvents()
            }
            R.id.btn_profile_add_event ->
            {
                showAddEvent()
            }
            R.id.btn_profile_add_gallery ->
            {
                showAddGallery()
            }
        }
    }

    private fun showMyEvents()
    {
        act!!.supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.main_fragment_container,
                ProfileMyEventsFragment.newInstance(),
                ProfileMyEventsFragment.TAG
            )
            .addToBackStack("show_my_events")
            .commit()
    }

    private fun showAddEvent()
    {
        act!!.supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.main_fragment_container,
                FolknaptarAddEventFragment(),
                FolknaptarAddEventFragment.TAG
            )
            .addToBackStack("add_event")
            .commit()
    }

    // With no argument the gallery form is opened empty; the only caller here passes nothing.
    private fun showAddGallery(originalGallery: FRGallery? = null)
    {
        act!!.supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.main_fragment_container,
                GalleryAddGalleryFragment(originalGallery),
                GalleryAddGalleryFragment.TAG
            )
            .addToBackStack("add_gallery")
            .commit()
    }

    private fun login()
    {
        val v = view
        if (v != null)
        {
            // Validate fields
            var isNotValid = false
            val email = v.findViewById<EditText>(R.id.editTextLoginEmail)
            val pss = v.findViewById<EditText>(R.id.editTextLoginPassword)
            // An email that is empty or fails the platform's email pattern, e.g. "name@", stops
            // the login with a warning.
            if (email.text.toString().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email.text)
                    .matches()
            )
            {
                isNotValid = true
                Dialogs.showWarning(context, R.string.wrongEmailFormat)
            }
            // The password is checked only if the email passed, so at most one warning appears; a
            // 5-character password fails, 6 passes, and empty fails as well.
            if (!isNotValid &&
                (pss.text.toString().isEmpty() || pss.text.length < 6)
            )
            {
                isNotValid = true
                Dialogs.showWarning(context, R.string.passwordTooShort)
            }

            if (!isNotValid)
            {
                // Round up the input datas
                val emailTxt = email.text.toString()
                val psswordTxt = pss.text.toString()
                // The request is only queued here; its outcome arrives later through
                // successfulLogin or loginFailed.
                login(emailTxt, psswordTxt)

                // Store the email for later refill; the password is not kept (the stored tokens
                // keep the user logged in), and one stored earlier is removed
                val act = ValterixMain.valterixMain
                // The email is saved as soon as the request is sent, before the server answers, so
                // it is refilled even after a failed login.
                val sp = act?.let { PreferenceManager.getDefaultSharedPreferences(it) }
                val editor = sp?.edit()
                editor?.putString(KEY_LASTLOGIN_EMAIL, emailTxt)
                editor?.remove(KEY_LASTLOGIN_PSS)
                editor?.apply()
            }
        }
    }

    fun successfulLogin(response: HTTPSResponseData)
    {
        // A fresh user object replaces any previous one, so fields from an earlier session are not
        // carried over.
        val user = ValterixUser()
        stopWaitingCircle()
        try
        {
            val jo = JSONObject(response!!.responseBody)
            // The email comes from the body of the request that was sent rather than from the
            // response, and the trim drops leading and trailing characters up to and including the
            // space.
            user.email = response.requestData.body!!.getString("email").trim { it <= ' ' }
            user.accessToken = jo.getString("access_token").trim { it <= ' ' }
            user.refreshToken = jo.getString("refresh_token").trim { it <= ' ' }

            // The user must be in the view model before the query is sent, since
            // successfulUserQuery updates the user it finds there; if parsing fails above, no user
            // is stored.
            viewModel!!.setUser(user)
            user.sendUserQuery()
        }
        catch (e: JSONException)
        {
            Dialogs.showWarning(context, R.string.serverError)
            e.printStackTrace()
        }
    }

    private fun login(email: String, pass: String)
    {
        val jo = JSONObject()
        startWaitingCircle()
        try
        {
            // put returns the same object, so both fields are added in one chain.
            jo.put("email", email).put("password", pass)
            val hsrd = HTTPSRequestData()
            hsrd.requestType = HTTPSRequestData.RequestType.RT_LOGIN
            hsrd.method = HTTPMethod.POST
            hsrd.url = "https://backend.valterix.hu/auth/login"
            hsrd.body = jo

            val act = ValterixMain.valterixMain
            act!!.StartDownload(hsrd)

            // The flag is set only after the request has been handed over; if building the body
            // throws, it stays unchanged.
            manualLogin = true
        }
        catch (e: JSONException)
        {
            e.printStackTrace()
        }
    }

    fun successfulUserQuery(response: HTTPSResponseData)
    {
        try
        {
            stopWaitingCircle()
            val jo = JSONObject(response.responseBody)
            val data = jo.getJSONObject("data")
            val user = viewModel?.getUser()?.value
            if (user != null)
            {
                user.name = data.optString("name").trim { it <= ' ' }
                // id is read with getInt, so a missing or non-numeric id throws and leads to the
                // server-error dialog, while every other field falls back to a default.
                user.userId = data.getInt("id")
                user.maillist = data.optBoolean("maillist", false)
                user.newsletter_programs = data.optBoolean("newsletter_programs", false)
                user.newsletter_news = data.optBoolean("newsletter_news", false)
                user.newsletter_gallery = data.optBoolean("newsletter_gallery", false)
                user.terms = data.optBoolean("terms", false)
                user.setStatus(data.optString("status", ""))
                user.role = data.optString("role")
                user.createdAt = data.optString("created_at")

                viewModel!!.setUser(user)
                val act = ValterixMain.valterixMain
                val sp = PreferenceManager.getDefaultSharedPreferences(act!!)
                val editor = sp.edit()
                // Records in preferences that a user query has succeeded, written only when a user
                // was present in the view model.
                editor.putBoolean(KEY_LASTLOGIN_SUCCESS, true)
                editor.apply()
            }
            // After a manual login the screen is replaced by a new instance, whose onCreateView
            // now sees the user and shows the logged-in panel; that instance has manualLogin
            // false, so the query it sends does not trigger another replacement.
            if (manualLogin)
            {
                val act = ValterixMain.valterixMain
                val fragmentManager = act!!.supportFragmentManager
                fragmentManager.beginTransaction()
                    .replace(R.id.main_fragment_container, newInstance(), TAG)
                    .commit()
            }
        }
        catch (e: JSONException)
        {
            val act = ValterixMain.valterixMain
            Dialogs.showWarning(act, R.string.serverError)
            e.printStackTrace()
        }
    }

    fun loginFailed(responseData: HTTPSResponseData)
    {
        try
        {
            stopWaitingCircle()
            // The user is cleared before parsing, so it stays cleared even when the error body
            // cannot be read.
            viewModel!!.setUser(null)
            val jo = JSONObject(responseData.responseBody)
            val details = jo.getJSONObject("details")
            var detailsString = ""
            val keysIterator: Iterator<*> = details.keys()
            while (keysIterator.hasNext())
            {
                val fieldName = keysIterator.next()
                val fieldString = fieldName.toString()
                val fieldValue = details.getString(fieldName as String?)
                // Each entry of the details object becomes "field: value " in one string, e.g.
                // {"email":"taken"} gives "email: taken ".
                detailsString += "$fieldString: $fieldValue "
            }
            // An empty details object would give an empty message, so the generic server-error
            // text is used instead.
            if (detailsString.isEmpty()) detailsString = getString(R.string.serverError)
            Dialogs.showWarning(context, detailsString)
        }
        catch (e: JSONException)
        {
            // When the body is not JSON or has no details object, the raw body text is shown as
            // the warning.
            Dialogs.showWarning(context, responseData.responseBody)
            e.printStackTrace()
        }
    }

    private fun logout()
    {
        val user = viewModel?.getUser()?.value
        if (user != null)
        {
            val hsrd = HTTPSRequestData()
            hsrd.headers = HashMap()
            // The access token goes in a Bearer header, since the logout call is made for the
            // logged-in user.
            hsrd.headers!!["Authorization"] = "Bearer " + user.accessToken
            hsrd.requestType = HTTPSRequestData.RequestType.RT_LOGOUT
            hsrd.method = HTTPMethod.DELETE
            hsrd.url = "https://backend.valterix.hu/auth/logout"
            val act = ValterixMain.valterixMain
            act!!.StartDownload(hsrd)

            // The user is cleared right after the request is queued, without waiting for the
            // server's answer.
            viewModel!!.setUser(null)
        }
        // Runs whether or not a user was present, so the panel is hidden in both cases.
        stopWaitingCircle()
        // Replacing with a new instance, without a back-stack entry, makes onCreateView see no
        // user and show the login panel.
        ValterixMain.valterixMain!!.supportFragmentManager.beginTransaction()
            .replace(R.id.main_fragment_container, newInstance(), TAG)
            .commit()
    }

    private fun startWaitingCircle()
    {
        // Shown directly on the current thread; if the view is already gone, nothing happens.
        val v: View? = view
        if (v != null)
        {
            v.findViewById<View>(R.id.loadingPanel).visibility = View.VISIBLE
            // This button id may not exist in the profile layout, so the lookup is nullable and
            // skipped when absent.
            val saveBtn: View? = v.findViewById(R.id.ae_save_btn)
            saveBtn?.isEnabled = false
        }
    }

    fun stopWaitingCircle()
    {
        val v: View? = view
        // Posting to the view moves the work onto the UI thread whatever thread the caller is on,
        // and it runs after any already queued view updates.
        v?.post {
            v.findViewById<View>(R.id.loadingPanel).visibility = View.GONE
            val saveBtn: View? = v.findViewById(R.id.ae_save_btn)
            saveBtn?.isEnabled = true
        }
    }

    companion object
    {
        // Keys under which the default shared preferences hold the last login's email, password
        // and success flag.
        const val KEY_LASTLOGIN_EMAIL = "lastloggedin_email"
        const val KEY_LASTLOGIN_PSS = "lastloggedin_pss"
        const val KEY_LASTLOGIN_SUCCESS = "lastloggedin_success"
        // Holds the most recently attached instance, set in onAttach and never cleared here.
        var self: ProfileMainFragment? = null
        var TAG = "ProfileMainFragment"
        // Each instance gets an empty arguments bundle; callers in this class use it to rebuild
        // the profile screen after login or logout.
        private fun newInstance(): ProfileMainFragment
        {
            val args = Bundle()
            val fragment = ProfileMainFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
