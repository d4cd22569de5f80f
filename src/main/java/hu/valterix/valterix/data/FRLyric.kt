/*
 * Holds one song lyric record: its text, several metadata strings and vectors of related entities,
 * all built from a JSON object by parseJsonLyric in the companion. Most of the get...String
 * helpers walk one vector and join a value from each item with ", ", so the UI can show a list as
 * a single line of text. displayDeatilsInTableLayout calls those helpers in a fixed order and
 * hands each label and value to FRUtils.addTableRowIfValid, so the rows appear in call order. The
 * class is Serializable, so every element type held in its vectors must also be Serializable for
 * an instance to be serialized.
 */
package hu.valterix.valterix.data

import android.widget.LinearLayout
import hu.valterix.valterix.R
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain
import java.io.Serializable
import java.util.Vector
import org.json.JSONException
import org.json.JSONObject

class FRLyric: Serializable {
    /**
     * Set from the JSON id, or -1 when that key is absent; it also forms part of the share path.
     */
    var id: Int = 0
    var title: String? = null
    var slug: String? = null
    var lyric: String? = null
    var lyricMeaning: String? = null

    var generes: Vector<FRGenere?>? = null
    var expressions: Vector<FRExpression>? = null
    var ethnicities: Vector<FREthnicity>? = null
    var collectors: Vector<FRCollector>? = null
    var settlements: Vector<FRSettlement>? = null
    var counties: Vector<FRCounty>? = null
    var regions: Vector<FRRegion?>? = null
    var recordings: Vector<FRRecording>? = null
    var performers: Vector<FRPerformer>? = null
    var sources: Vector<FRSource>? = null

    var cadency: String? = null
    var syllable: String? = null
    var archive_num: String? = null
    /**
     * These three are private: parseJsonLyric writes them and only the details table reads them.
     */
    private var melody_reminder: String? = null
    private var recording_date: String? = null
    private var recording_place: String? = null


    /**
     * Uses only the album of the first recording; the result is null if recordings, that album or
     * its thumbnail is null.
     */
    fun getThumbnail(): String? {
        return recordings?.get(0)?.album?.thumbnail
    }

    /**
     * Builds a relative path from id and slug; for example, id 12 with slug "a-b" gives
     * /mediatar/dalszovegek/12/a-b.
     */
    fun getShareLinkPart(): String {
        return "/mediatar/dalszovegek/" + id + "/" + slug
    }

    /**
     * Joins performer names in vector order, adding the separator only once ret is non-empty. For
     * example, names A and B give "A, B", and a null vector gives an empty string.
     */
    fun getPerformersString(): String {
        var ret = ""
        performers?.let {
            for (i in 0..it.size-1) {
                if (ret.length > 0) {
                    ret += ", "
                }
                ret += it[i].name
            }
        }
        return ret
    }

    fun getEthnicitiesString(): String {
        var ret = ""
        ethnicities?.let {
            for (i in 0..it.size-1) {
                if (ret.length > 0) {
                    ret += ", "
                }
                ret += it[i]?.name
            }
        }
        return ret
    }

    fun getSourceLongString(): String {
        var ret = ""
        sources?.let {
            if (it.isNotEmpty()) {
                for (i in 0..it.size-1) {
                    if (ret.length > 0) {
                        ret += ", "
                    }
                    ret += it[i].source
                }
            }
        }
        return ret
    }

    /**
     * Uses the first available choice: the joined source names, else the first recording's album
     * title, else the joined recording titles. The sources branch returns, so ret is still empty
     * when the later branches run. For example, with no sources and a first recording whose album
     * is "X", the result is "X" even if more recordings exist.
     */
    fun getSourceShortString(): String {
        var ret = ""
        sources?.let {
            if (it.isNotEmpty()) {
                for (i in 0..it.size-1) {
                    if (ret.length > 0) {
                        ret += ", "
                    }
                    ret += it[i].name
                }
                return ret
            }
        }
        if (recordings?.isNotEmpty() == true) {
            if (recordings?.get(0)?.album != null) {
                // Returns here whenever the first album exists, so recording titles are not used;
                // a null album title yields the still-empty ret.
                return recordings?.get(0)?.album?.title ?: ret
            }
        }
        recordings?.let {
            if (it.isNotEmpty()) {
                for (i in 0..it.size-1) {
                    if (ret.length > 0) {
                        ret += ", "
                    }
                    ret += it[i].title
                }
            }
        }
        return ret
    }

    private fun getAlbumsString(): String {
        var ret = ""
        recordings?.let {
            for (i in 0..it.size-1) {
                if (ret.length > 0) {
                    ret += ", "
                }
                ret += it[i].album?.title
            }
        }
        return ret
    }

    /**
     * Built from each recording's expressions value, in the string form that concatenation gives
     * it, not from this lyric's own expressions vector.
     */
    private fun getExpressionsString(): String {
        var ret = ""
        recordings?.let {
            for (i in 0..it.size-1) {
                if (ret.length > 0) {
                    ret += ", "
                }
                ret += it[i].expressions
            }
        }
        return ret
    }

    private fun getRecordingString(): String {
        var ret = ""
        recordings?.let {
            for (i in 0..it.size-1) {
                if (ret.length > 0) {
                    ret += ", "
                }
                ret += it[i]?.title
            }
        }
        return ret
    }

    private fun getCountyString(): String {
        var ret = ""
        counties?.let {
            for (i in 0..it.size-1) {
                if (ret.length > 0) {
                    ret += ", "
                }
                ret += it[i].name
            }
        }
        return ret
    }

    private fun getGeneresString(): String {
        var ret = ""
        generes?.let {
            for (i in 0..it.size-1) {
                if (ret.length > 0) {
                    ret += ", "
                }
                ret += it[i]?.name
            }
        }
        return ret
    }

    private fun getCollectorsString(): String {
        var ret = ""
        collectors?.let {
            for (i in 0..it.size-1) {
                if (ret.length > 0) {
                    ret += ", "
                }
                ret += it[i]?.name
            }
        }
        return ret
    }

    /**
     * Row order follows this call order. Settlement and region take only the first vector entry,
     * and the other list fields are passed as joined strings.
     */
    fun displayDeatilsInTableLayout(context: ValterixMain?, tl: LinearLayout) {
        FRUtils.addTableRowIfValid(tl, context, R.string.performer, getPerformersString())
        FRUtils.addTableRowIfValid(tl, context, R.string.expressions, getExpressionsString())
        FRUtils.addTableRowIfValid(tl, context, R.string.genere, getGeneresString())
        FRUtils.addTableRowIfValid(tl, context, R.string.ethnicities, getEthnicitiesString())
        settlements?.get(0)?.let { FRUtils.addTableRowIfValid(tl, context, R.string.settlement, it.name) }
        FRUtils.addTableRowIfValid(tl, context, R.string.county, getCountyString())
        FRUtils.addTableRowIfValid(tl, context, R.string.region, getRegionString(regions?.get(0),"",0))
        FRUtils.addTableRowIfValid(tl, context, R.string.cadency, cadency)
        FRUtils.addTableRowIfValid(tl, context, R.string.syllable, syllable)
        FRUtils.addTableRowIfValid(tl, context, R.string.melody_reminder, melody_reminder)
        FRUtils.addTableRowIfValid(tl, context, R.string.collector, getCollectorsString())
        FRUtils.addTableRowIfValid(tl, context, R.string.recording_place, recording_place)
        FRUtils.addTableRowIfValid(tl, context, R.string.recording_date, recording_date)
        FRUtils.addTableRowIfValid(tl, context, R.string.archive_num, archive_num)
        FRUtils.addTableRowIfValid(tl, context, R.string.recording, getRecordingString())
        FRUtils.addTableRowIfValid(tl, context, R.string.album, getAlbumsString())
        FRUtils.addTableRowIfValid(tl, context, R.string.source, getSourceLongString())
    }

    // Builds "Region (Parent, GrandParent)" by walking up the parent chain
    private fun getRegionString(region: FRRegion?, regionString: String, level: Int) : String {
        // At the end of the chain, a closing parenthesis is added only if level 1 opened one,
        // which is the case when at least one parent name was appended (level > 1).
        if (region == null) {
            return regionString + if (level>1) ")" else ""
        }
        var regionName = regionString
        if (level == 0) {
            // Level 0 is the region itself; a null name is replaced with a fixed placeholder text.
            regionName = region.name ?: "IsmeretlenRegio"
        }
        else {
            if (level == 1) {
                regionName += " ("
            }
            else if (level > 1) {
                regionName += ", "
            }
            regionName += region.name
        }
        // For example, A with parent B with parent C builds "A", then "A (B", then "A (B, C", and
        // at level 3 the null region returns "A (B, C)". A region with no parent gives just "A",
        // and a null first region gives an empty string.
        return getRegionString(region.parent, regionName, level +1)
    }

    companion object {
        /**
         * Reads scalar fields with the opt getters, so a missing string key becomes an empty
         * string rather than null and a missing id becomes -1. Each related list is built by its
         * type's factory from optJSONArray, which passes null when the key is absent or not an
         * array. Any JSONException raised comes from those factories.
         */
        @Throws(JSONException::class)
        fun parseJsonLyric(jLyric: JSONObject): FRLyric {
            val ret = FRLyric()
            ret.id = jLyric.optInt("id", -1)
            ret.title = jLyric.optString("title")
            ret.slug = jLyric.optString("slug")
            // Only the lyric text is trimmed of surrounding whitespace.
            ret.lyric = jLyric.optString("lyric").trim()
            ret.lyricMeaning = jLyric.optString("lyric_meaning")

            ret.cadency = jLyric.optString("cadency")
            ret.syllable = jLyric.optString("syllable")
            ret.archive_num = jLyric.optString("archive_num")
            ret.melody_reminder = jLyric.optString("melody_reminder")
            ret.recording_date = jLyric.optString("recording_date")
            ret.recording_place = jLyric.optString("recording_place")


            ret.settlements = FRSettlement.getSettlements(jLyric.optJSONArray("settlements"))
            ret.counties = FRCounty.getCounties(jLyric.optJSONArray("counties"))
            ret.generes = FRGenere.getGeneres(jLyric.optJSONArray("generes"))
            ret.expressions = FRExpression.getExpressions(jLyric.optJSONArray("expressions"))
            ret.ethnicities = FREthnicity.getEthnicities(jLyric.optJSONArray("ethnicities"))
            ret.collectors = FRCollector.getCollectors(jLyric.optJSONArray("collectors"))
            ret.regions = FRRegion.getRegions(jLyric.optJSONArray("regions"))
            ret.recordings = FRRecording.getRecordings(jLyric.optJSONArray("recordings"))
            ret.performers = FRPerformer.getPerformers(jLyric.optJSONArray("performers"))
            ret.sources = FRSource.getSources(jLyric.optJSONArray("sources"))

            return ret
        }
    }
}
