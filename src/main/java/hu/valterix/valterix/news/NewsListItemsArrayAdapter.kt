/*
 * Binds news items to list rows. getView reuses a recycled row when one is given, otherwise
 * inflates news_item_layout, and fills the row's text fields from the item at that position. The
 * adapter also carries the paging data that NewsListFragment sets after each response.
 */
package hu.valterix.valterix.news

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRGleaner
import hu.valterix.valterix.data.ScrollToLoadMoreData
import hu.valterix.valterix.helpers.FRUtils

class NewsListItemsArrayAdapter(context: Context, resource: Int // layout erteke az ArrayAdapter konstruktornak
                                , parent: NewsListFragment) : ArrayAdapter<FRGleaner>(context, resource)
{
    /**
     * Set by NewsListFragment.gotNews when the response names a next page, and null when it does
     * not.
     */
    var scrollToLoadMoreData: ScrollToLoadMoreData? = null
    var parent: NewsListFragment

    init
    {
        this.parent = parent
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        var cv = convertView
        // A recycled row is reused as is, so every field that may be hidden must be set again
        // below.
        if (cv == null)
        {
            cv = LayoutInflater.from(context).inflate(R.layout.news_item_layout, parent, false)
        }

        val gleaner = getItem(position)

        // For a null item the row is returned unchanged, keeping whatever a recycled view showed
        // before.
        if (gleaner != null)
        {
            val sourceNameTV : TextView = cv!!.findViewById(R.id.tv_news_source_text)
            sourceNameTV.text = gleaner.sourceName

            val publishedTV : TextView = cv.findViewById(R.id.news_item_publishedAt)
            publishedTV.text = gleaner.getPublished()

            val uptitleTV : TextView = cv.findViewById(R.id.news_item_uptitle)

            if(FRUtils.checkString(gleaner.uptitle))
            {
                uptitleTV.text = gleaner.uptitle
                // Visibility is set back to VISIBLE because a recycled row may have been hidden
                // for an earlier item.
                uptitleTV.visibility = View.VISIBLE
            }
            else
            {
                uptitleTV.visibility = View.GONE
            }

            val titleTV : TextView = cv.findViewById(R.id.news_item_title)
            titleTV.text = gleaner.title

            val subtitleTV : TextView = cv.findViewById(R.id.news_item_subtitle)
            if(FRUtils.checkString(gleaner.subtitle))
            {
                subtitleTV.text = gleaner.subtitle
                subtitleTV.visibility = View.VISIBLE
            }
            else
            {
                subtitleTV.visibility = View.GONE
            }

            val descriptionTV : TextView = cv.findViewById(R.id.news_item_description)
            descriptionTV.text = gleaner.description

        }
        return cv!!
    }
}
