/*
 * Holds a signed-in user's profile, tokens, consent and newsletter flags, and mirrors them into
 * the default SharedPreferences under fixed keys. saveToSharedPreferences writes every field,
 * loadFromSharedPreferences rebuilds a user from them, and removeFromSharedPreferences deletes
 * them. All three use ValterixMain.valterixMain as the Context and do nothing when it is null.
 * Status is stored as its lowercase string through statusString and read back through setStatus.
 * sendUserQuery builds a GET request for the current user, sends the access token as a bearer
 * header and hands the request to ValterixMain to download.
 */
package hu.valterix.valterix.data

import androidx.preference.PreferenceManager
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import java.io.Serializable
import java.util.HashMap

/**
 * Every field has a default, so ValterixUser() yields a blank user that the loader then fills in
 * field by field.
 */
class ValterixUser : Serializable {
    enum class Status {
        ACTIVE, INACTIVE, DELETED
    }


    var email: String? = null
    var name: String? = null
    /**
     * 0 also stands for an id that was never stored, because the loader reads it with 0 as its
     * default.
     */
    var userId = 0

    var accessToken: String? = null
    var refreshToken: String? = null

    var terms = false
    var maillist = false

    var newsletter_programs = false
    var newsletter_news = false
    var newsletter_gallery = false

    var status: Status? = null
    var role: String? = null
    var createdAt: String? = null

    /**
     * Inverse of setStatus. A null status yields null, and SharedPreferences treats putString with
     * null like remove, so a saved user with no status is reloaded as ACTIVE.
     */
    val statusString: String?
        get() = if (status == Status.ACTIVE) "active"
        else if (status == Status.INACTIVE) "inactive" else if (status == Status.DELETED) "deleted" else null

    // A missing status counts as active; unknown values leave the status unchanged
    fun setStatus(stat: String?) {
        when (stat) {
            null, "active" -> status = Status.ACTIVE
            "inactive" -> status = Status.INACTIVE
            "deleted" -> status = Status.DELETED
        }
    }

    /**
     * Does nothing while ValterixMain.valterixMain is null. apply() writes to disk in the
     * background.
     */
    fun saveToSharedPreferences() {
        val parent = ValterixMain.valterixMain
        if (parent == null)
            return

        // Every put goes into this single editor, so all fields are applied together by the one
        // apply call at the end.
        val editor = PreferenceManager.getDefaultSharedPreferences(parent).edit()

        editor.putString(KEY_EMAIL, email)
        editor.putString(KEY_NAME, name)
        editor.putInt(KEY_USERID, userId)

        editor.putString(KEY_ACCESS_TOKEN, accessToken)
        editor.putString(KEY_REFRESH_TOKEN, refreshToken)

        editor.putBoolean(KEY_TERMS, terms)
        editor.putBoolean(KEY_MAILLIST, maillist)

        editor.putBoolean(KEY_NEWSLETTER_PROGRAMS, newsletter_programs)
        editor.putBoolean(KEY_NEWSLETTER_NEWS, newsletter_news)
        editor.putBoolean(KEY_NEWSLETTER_GALERY, newsletter_gallery)

        editor.putString(KEY_STATUS, statusString)
        editor.putString(KEY_ROLE, role)
        editor.putString(KEY_CREATED_AT, createdAt)

        editor.apply()
    }

    fun sendUserQuery() {
        val requestData = HTTPSRequestData()
        requestData.headers = HashMap()
        // String concatenation turns a null accessToken into the literal text null after the
        // Bearer prefix.
        requestData.headers!!["Authorization"] = "Bearer " + accessToken
        // Tags the request as a current-user query; the response arrives through ValterixMain, not
        // through this method.
        requestData.requestType = HTTPSRequestData.RequestType.RT_GET_CURRENT_USER
        requestData.method = HTTPMethod.GET
        requestData.url = "https://backend.app.example/users/current"
        // Throws if ValterixMain.valterixMain is null, unlike the preference helpers, which
        // return quietly.
        ValterixMain.valterixMain!!.StartDownload(requestData)
    }

    companion object {
        /**
         * Email is the only public key and doubles as the marker that a user is stored at all.
         */
        const val KEY_EMAIL = "user_email"
        private const val KEY_NAME = "user_name"
        private const val KEY_USERID = "user_userId"

        private const val KEY_ACCESS_TOKEN = "user_accessToken"
        private const val KEY_REFRESH_TOKEN = "user_refreshToken"

        private const val KEY_TERMS = "user_terms"
        private const val KEY_MAILLIST = "user_maillist"

        private const val KEY_NEWSLETTER_PROGRAMS = "user_newsletter_programs"
        private const val KEY_NEWSLETTER_NEWS = "user_newsletter_news"
        private const val KEY_NEWSLETTER_GALERY = "user_newsletter_gallery"

        private const val KEY_STATUS = "user_status"
        private const val KEY_ROLE = "user_role"
        private const val KEY_CREATED_AT = "user_createdAt"


        /**
         * Returns null when there is no context or no stored email. Any other missing key falls
         * back to 0, false or null.
         */
        fun loadFromSharedPreferences(): ValterixUser? {
            val parent = ValterixMain.valterixMain
            if (parent == null)
                return null

            val pref = PreferenceManager.getDefaultSharedPreferences(parent)

            val email = pref.getString(KEY_EMAIL, null)
            // Without an email the remaining keys are ignored, even if they are present.
            if (email == null)
                return null

            val res = ValterixUser()
            res.email = email
            res.name = pref.getString(KEY_NAME, null)

            res.userId = pref.getInt(KEY_USERID, 0)
            res.accessToken = pref.getString(KEY_ACCESS_TOKEN, null)
            res.refreshToken = pref.getString(KEY_REFRESH_TOKEN, null)

            res.terms = pref.getBoolean(KEY_TERMS, false)
            res.maillist = pref.getBoolean(KEY_MAILLIST, false)

            res.newsletter_programs = pref.getBoolean(KEY_NEWSLETTER_PROGRAMS, false)
            res.newsletter_news = pref.getBoolean(KEY_NEWSLETTER_NEWS, false)
            res.newsletter_gallery = pref.getBoolean(KEY_NEWSLETTER_GALERY, false)

            // A missing status string becomes ACTIVE through setStatus.
            res.setStatus(pref.getString(KEY_STATUS, null))
            res.role = pref.getString(KEY_ROLE, null)
            res.createdAt = pref.getString(KEY_CREATED_AT, null)

            return res
        }

        /**
         * Removes exactly the keys that saveToSharedPreferences writes.
         */
        fun removeFromSharedPreferences() {
            val parent = ValterixMain.valterixMain
            if (parent == null) {
                return
            }

            val editor = PreferenceManager.getDefaultSharedPreferences(parent).edit()

            editor.remove(KEY_EMAIL)
            editor.remove(KEY_NAME)
            editor.remove(KEY_USERID)

            editor.remove(KEY_ACCESS_TOKEN)
            editor.remove(KEY_REFRESH_TOKEN)

            editor.remove(KEY_TERMS)
            editor.remove(KEY_MAILLIST)

            editor.remove(KEY_NEWSLETTER_PROGRAMS)
            editor.remove(KEY_NEWSLETTER_NEWS)
            editor.remove(KEY_NEWSLETTER_GALERY)

            editor.remove(KEY_STATUS)
            editor.remove(KEY_ROLE)
            editor.remove(KEY_CREATED_AT)

            // Unlike the apply in saveToSharedPreferences, commit writes synchronously. Its
            // boolean result is not checked.
            editor.commit()
        }
    }
}
