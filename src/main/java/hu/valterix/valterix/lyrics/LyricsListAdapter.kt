/*
 * Fills each lyrics list row with an item's title, performers and source. Items come from
 * ArrayAdapter's own list, which LyricsMainFragment fills with parsed lyrics.
 */
package hu.valterix.valterix.lyrics

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRLyric

class LyricsListAdapter(context: Context, resource: Int) :
    ArrayAdapter<FRLyric>(context, resource) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused and fully rebound; new rows always inflate lyrics_item_layout,
        // whatever resource was passed to the constructor.
        val view = convertView ?: LayoutInflater.from(context).inflate(
            R.layout.lyrics_item_layout, parent, false
        )
        val lyric = getItem(position)
        // The safe calls leave all three fields empty if an item is null.
        view.findViewById<TextView>(R.id.lyricsItemTitle).text = lyric?.title
        view.findViewById<TextView>(R.id.lyricsItemArtist).text = lyric?.getPerformersString()
        view.findViewById<TextView>(R.id.lyricsItemSource).text = lyric?.getSourceShortString()
        return view
    }
}
