/*
 * Shows one news item full-screen. The item arrives serialized in the fragment arguments and is
 * read back in onCreate. onCreateView then fills the header texts, renders the first content entry
 * as HTML in a WebView styled for day or night mode, and builds the source block and a list of
 * tappable links. Source and link taps go to the hosting ValterixMain's openInBrowser, and both
 * share buttons pass the same share part to FRUtils.share. onCreate must run before onCreateView,
 * since it sets both lateinit fields.
 */
package hu.valterix.valterix.news

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRGleaner
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain

class NewsDisplayFragment() : Fragment()
{
    companion object
    {
        // Used as the argument key under which the item is stored and read back.
        const val TAG: String = "NewsDisplayFragment"
    }

    private lateinit var valterixMain: ValterixMain
    private lateinit var gleaner: FRGleaner

    // The item is kept in the arguments, so the framework can recreate the fragment through the
    // no-argument constructor.
    constructor(gleaner: FRGleaner) : this()
    {
        arguments = Bundle().apply { putSerializable(TAG, gleaner) }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The host activity must be a ValterixMain; any other host makes this cast throw a
        // ClassCastException.
        valterixMain = requireActivity() as ValterixMain
        // Reads the item back from the key written by the secondary constructor, so the fragment
        // needs these arguments even after recreation.
        gleaner = requireArguments().getSerializable(TAG) as FRGleaner
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
    {
        // Without a container no view is built; the container is also what Glide is bound to
        // further down.
        if (container == null)
        {
            return null
        }
        val view = inflater.inflate(R.layout.news_display_fragment, container, false)

        // Check uptitle
        val uptitleTV = view.findViewById<TextView>(R.id.news_item_uptitle)

        // Optional header lines are hidden with GONE rather than left blank, so they take no space
        // when checkString rejects the value.
        if(FRUtils.checkString(gleaner.uptitle))
        {
            uptitleTV.text = gleaner.uptitle
        }
        else
        {
            uptitleTV.visibility = View.GONE
        }

        // Title
        val titleTV = view.findViewById<TextView>(R.id.news_item_title)
        titleTV.text = gleaner.title

        val subtitleTV = view.findViewById<TextView>(R.id.news_item_subtitle)
        if(FRUtils.checkString(gleaner.subtitle))
        {
            subtitleTV.text = gleaner.subtitle
        }
        else
    {
        subtitleTV.visibility = View.GONE
    }


        val webView : WebView = view.findViewById(R.id.news_display_text_wv)
        // JavaScript is switched on so scripts inside the item's HTML can run in the WebView.
        webView.settings.javaScriptEnabled = true
        // Masking keeps only the night-mode bits of uiMode, so the comparison below ignores the
        // other configuration bits packed into it.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        // Holds the body rule for the page: the dark variant adds white text on a dark grey
        // background, while the light one only sets font and line height.
        var htmlStyleStr = ""

        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_YES -> {
                // Night mode is active, we're using dark theme
                htmlStyleStr += "body{\n" +
                        "font-family: \"Source Sans Pro\", sans-serif;\n" +
                        "line-height: 1.3;\n" +
                        "color: white;\n"+
                        "background-color: #2B2B2B;\n"+
                        "}\n"
            }
            else -> {
                // Night mode is not active, we're using the light theme
                htmlStyleStr += "body{\n" +
                        "font-family: \"Source Sans Pro\", sans-serif;\n" +
                        "line-height: 1.3;\n" +
                        "}\n"
            }
        }

        // The style block is placed before the item's HTML so images and iframes shrink to the
        // screen width. Only the first entry of contents is shown, and the list must hold at least
        // one entry.
        val str = "<style>img{display: inline;height: auto;max-width: 100%;} iframe {\n" +
                "        display: block;\n" +
                "        max-width:100%;\n" +
                "        margin: 10px 0px 10px 0px;\n" +
                "        }" +
                htmlStyleStr + "</style>" +
                gleaner.contents.get(0).content


        // Empty base and history URLs are passed, so the HTML is loaded as given, with no page
        // address to resolve relative links against.
        webView.loadDataWithBaseURL(
            "",
            str,
            "text/html",
            "UTF-8",
            ""
        )

        // The whole source block is hidden only when there is no thumbnail and sourceName also
        // fails checkString; otherwise it is shown and each part is handled below.
        if(gleaner.sourceThumbnail == null && FRUtils.checkString(gleaner.sourceName) == false)
        {
            val llSourceInfo: LinearLayout = view.findViewById(R.id.ll_news_display_source)
            llSourceInfo.visibility = View.GONE
        }
        else
        {
            var ivSourceLogo: ImageView

            val llSourceLogoLayout: LinearLayout = view.findViewById(R.id.ll_news_display_source_logo_layout)
            // The logo area is hidden when the thumbnail is null or its url fails checkString;
            // only with a usable url is the image loaded and made tappable.
            if(gleaner.sourceThumbnail != null)
            {
                if(FRUtils.checkString(gleaner.sourceThumbnail?.url))
                {
                    ivSourceLogo = view.findViewById(R.id.iv_news_display_source_logo)
                    // Glide is tied to the container view, so the load follows that view's
                    // lifecycle.
                    Glide.with(container)
                        .load(gleaner.sourceThumbnail!!.url)
                        .fitCenter()
                        .into(ivSourceLogo)

                    ivSourceLogo.setOnClickListener()
                    {
                        // The tap does nothing when sourceUrl fails checkString.
                        if (FRUtils.checkString(gleaner.sourceUrl))
                        {
                            valterixMain.openInBrowser(gleaner.sourceUrl)
                        }
                    }
                }
                else
                {
                    llSourceLogoLayout.visibility = View.GONE
                }
            }
            else
            {
                llSourceLogoLayout.visibility = View.GONE
            }

            val sourceNameTV: TextView = view.findViewById(R.id.tv_news_display_source_name)

            // The label shows htmlSourceName, while the visibility test above looks at sourceName.
            sourceNameTV.text = gleaner.htmlSourceName
            sourceNameTV.setOnClickListener()
            {
                if (FRUtils.checkString(gleaner.sourceUrl))
                {
                    valterixMain.openInBrowser(gleaner.sourceUrl)
                }
            }

            val publishedTV: TextView = view.findViewById(R.id.tv_news_display_source_date)

            publishedTV.text = gleaner.getPublished()
        }

        val linksLL: LinearLayout = view.findViewById(R.id.ll_news_display_links)
        var linkTV: TextView
        var linkLL: LinearLayout
        var llLinkLayoutParams: LinearLayout.LayoutParams


        // One row is built per link; with a null or empty links list the whole links area is
        // hidden.
        if(gleaner.links != null && gleaner.links!!.size > 0)
        {
            val links = gleaner.links

            for(i in 0 until links!!.size)
            {
                linkTV = TextView(valterixMain)

                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                linkTV.layoutParams = layoutParams

                linkLL = LinearLayout(valterixMain)

                // Each link text sits in its own wrapping layout that carries the margins
                llLinkLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                // Only the last row gets a bottom margin: with three links the rows get 0, 0 and
                // 15. These margins are in pixels, not dp.
                val bottomMargin = if(i == links.size-1) 15 else 0
                llLinkLayoutParams.setMargins(7,
                    15,
                    0,
                    bottomMargin)
                linkLL.layoutParams = llLinkLayoutParams


                // The name is wrapped in an underline tag and parsed as HTML, so any markup inside
                // the name is interpreted as well.
                linkTV.text  = Html.fromHtml("<u>" + links[i].name + "</u>")
                // setTextAppearance with a single style argument exists only from API 23; on older
                // devices the link keeps the default text style.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    linkTV.setTextAppearance(R.style.LinkTextStyle)
                }

                // Copied into a local on each iteration, so each listener opens its own link.
                val url = links[i].url
                linkTV.setOnClickListener()
                {
                    valterixMain.openInBrowser(url)
                }

                linkLL.addView(linkTV)
                linksLL.addView(linkLL)
            }
        }
        else
        {
            linksLL.visibility = View.GONE
        }

        val shareBtn = view.findViewById<View>(R.id.btnShareNewsItem)
        // Both share buttons do the same thing: they pass shareLinkPart to FRUtils.share.
        shareBtn.setOnClickListener(
            View.OnClickListener
            {
                FRUtils.share(gleaner.shareLinkPart)
            }
        )

        val shareTextBtn = view.findViewById<View>(R.id.btnShareNewsItemText)
        shareTextBtn.setOnClickListener()
        {
            FRUtils.share(gleaner.shareLinkPart)
        }

        return view
    }

}
