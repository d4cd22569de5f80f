package hu.valterix.valterix.aboutpage

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import hu.valterix.valterix.BuildConfig
import hu.valterix.valterix.FRAnalyticsApplication
import hu.valterix.valterix.R
import hu.valterix.valterix.main.ValterixMain

class AboutPage : Fragment(), View.OnLongClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Google analytics
        try {
            // A null tracker makes !! throw a NullPointerException here. The catch below logs the
            // stack trace, so the fragment still opens without the screen view being sent.
            val t: Tracker = (requireActivity().application as FRAnalyticsApplication).getDefaultTracker()!!
            Log.i(TAG, "Setting screen name: " + TAG)
            t.setScreenName("Image~$TAG")
            t.send(HitBuilders.ScreenViewBuilder().build())
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // ValterixMain.valterixMain must already be set when this view is created, or this line
        // throws.
        ValterixMain.valterixMain!!.setTitleText(R.string.about)

        val view: View = inflater.inflate(
            R.layout.about_page,
            container, false
        )

        val tv: TextView = view.findViewById(R.id.aboutPageCopyrightText)
        // Wraps the text taken from the layout in <u> tags so the line looks like a link. The same
        // treatment is applied to the e-mail line below.
        tv.text = Html.fromHtml("<u>" + tv.getText() + "</u>")
        tv.setOnClickListener {
            // The ?. means a tap does nothing if no main instance is set at that moment.
            ValterixMain.valterixMain?.openInBrowser(resources.getString(R.string.valterix_hu_webpage))
        }
        val mailToTV: TextView = view.findViewById(R.id.aboutPageMailTo)
        mailToTV.text = Html.fromHtml("<u>" + mailToTV.getText() + "</u>")
        mailToTV.setOnClickListener {
            // ACTION_SENDTO with a mailto: URI offers only apps that handle e-mail. The message is
            // addressed to the infoemail string resource.
            val emailIntent: Intent = Intent(Intent.ACTION_SENDTO)
            emailIntent.setData(Uri.parse("mailto:" + resources.getString(R.string.infoemail)))
            try {
                startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
                // No mail application is installed
                e.printStackTrace()
            }
        }

        // Add version name to hidden long click button
        val versionTV: TextView = view.findViewById(R.id.tv_about_page_app_version)
        // For example, a version name of 1.2 gives "v. 1.2".
        val versionString: String =
            String.format("v. %s", BuildConfig.VERSION_NAME)
        versionTV.text = versionString
        versionTV.setOnLongClickListener(this)

        return view
    }

    /**
     * Only the version view shows the dialog. The method returns false in every case, so the long
     * click is never reported as consumed.
     */
    override fun onLongClick(v: View): Boolean {
        if (v.id == R.id.tv_about_page_app_version) {
            val context = context
            if (context != null) {
                // Prepare info
                val builder = AlertDialog.Builder(context)

                val downloadStart = ValterixMain.valterixMain!!.downloadStart
                val downloadFinish = ValterixMain.valterixMain!!.downloadFinish
                val downloadProcessingFinish = ValterixMain.valterixMain!!.downloadProcessingFinish
                var dataStr: String
                // A timestamp of 0 or less means no download has been recorded, and the dialog
                // says "No data". trimIndent drops the empty first and last lines of each raw
                // string, and the remaining whitespace line becomes the newline before each value.
                // Example: start 1000 and finish 1350 give "Download time: 350ms". A processing
                // finish of 1400 then adds "Process time: 50ms".
                if (downloadStart > 0 && downloadFinish > 0) {
                    dataStr = "ResponseCode: ${ValterixMain.valterixMain!!.downloadResponseCode}" + """
                        
                        Download time: ${downloadFinish - downloadStart}ms
                        """.trimIndent()
                    if (downloadProcessingFinish > 0) {
                        dataStr += """
                            
                            Process time: ${downloadProcessingFinish - downloadFinish}ms
                            """.trimIndent()
                    }
                } else {
                    dataStr = "No data"
                }

                builder.setMessage(dataStr)
                    .setTitle("Server response times")
                // The button's listener is empty; the dialog closes when the button is tapped.
                builder.setPositiveButton("OK",
                    DialogInterface.OnClickListener { _, _ -> })

                val dialog = builder.create()

                dialog.show()
            }
        }
        return false
    }

    companion object {
        const val TAG = "AboutPage"
    }
}
