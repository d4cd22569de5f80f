/*
 * Turns FRRecordings into playlist rows, starting from its own empty list. Each row shows the
 * title, length and performers, and a lyrics icon only when lyrics exist. The recording that
 * MediaplayerContentFragment reports as playing gets a gradient background and orange accents; all
 * other rows get plain colours. getPositionOf finds a recording's row by id, and
 * FRPlaylistFragment uses it to scroll.
 */
package hu.valterix.valterix.mediaplayer

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRRecording
import hu.valterix.valterix.main.ValterixMain

class FRPlaylistItemsArrayAdapter(context: Context) : ArrayAdapter<FRRecording>(context, R.layout.mediaplayer_playlist_item_layout, ArrayList<FRRecording>())
{
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows keep their old settings, so each branch below sets visibility, colours and
        // tint both ways.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.mediaplayer_playlist_item_layout, parent, false)

        val metadata = getItem(position)
        if (metadata != null) {
            val titleTV = view.findViewById<TextView>(R.id.tv_pl_title)
            val durationTV = view.findViewById<TextView>(R.id.tv_pl_duration)
            val performersTV = view.findViewById<TextView>(R.id.tv_pl_performers)
            titleTV.text = metadata.title
            durationTV.text = metadata.getLengthStirng()
            performersTV.text = metadata.performersString

            val lyricsIcon = view.findViewById<ImageView>(R.id.iv_pl_haslyrics)
            if (metadata.lyrics.isEmpty()) {
                lyricsIcon.visibility = View.GONE
            }
            else {
                lyricsIcon.visibility = View.VISIBLE
            }

            val resources = ValterixMain.valterixMain!!.resources
            val llBG = view.findViewById<LinearLayout>(R.id.ll_pl_item_bg)
            // The playing recording is read each time a row is drawn, so the highlight changes
            // only when rows are redrawn.
            val current = MediaplayerContentFragment.self!!.nowPlaying.current
            if (current != null && metadata.id == current.id) {
                llBG.background= ResourcesCompat.getDrawable(resources, R.drawable.mediaplayer_red_darkred_gradient_background, null)
                titleTV.setTextColor(resources.getColor(R.color.colorWhite))
                performersTV.setTextColor(resources.getColor(R.color.colorValterixOrange))
                durationTV.setTextColor(resources.getColor(R.color.colorWhite))

                val updatedLyricsIcon: Drawable = lyricsIcon.drawable
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other drawables loaded from the same resource.
                updatedLyricsIcon.mutate()
                DrawableCompat.setTint(updatedLyricsIcon, resources.getColor(R.color.colorValterixOrange))
                lyricsIcon.setImageDrawable(updatedLyricsIcon)
            }
            else {
                llBG.setBackgroundColor(resources.getColor(R.color.colorFooldalIconBg))
                titleTV.setTextColor(resources.getColor(R.color.colorTextOnBackground))
                performersTV.setTextColor(context.resources.getColor(R.color.colorDarkerGray))
                durationTV.setTextColor(resources.getColor(R.color.colorRedOrangeTint))

                val updatedLyricsIcon: Drawable = lyricsIcon.drawable
                updatedLyricsIcon.mutate()
                DrawableCompat.setTint(updatedLyricsIcon, resources.getColor(R.color.colorRedOrangeTint))
                lyricsIcon.setImageDrawable(updatedLyricsIcon)
            }
        }

        return view
    }

    /**
     * Scans every row in order and compares ids only, returning the first match or -1. For row ids
     * 3, 7, 7 and a song with id 7, it returns 1.
     */
    fun getPositionOf(song: FRRecording): Int {
        for (index in 0 until this.count) {
            val item = this.getItem(index)
            if ((item != null) && (song.id == item.id))
                return index
        }
        return -1
    }
}
