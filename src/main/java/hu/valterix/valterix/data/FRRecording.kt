/*
 * Turns one recording's JSON into a Serializable object, collapsing each list of {name: ...}
 * objects into a single comma-separated string, and formats the result for screens and share
 * links. parse is the entry point, and getRecordings runs it over every object in an array. Most
 * string fields and the performer and collector vectors are filled only by parse. The display
 * methods then write them into a LinearLayout through FRUtils.addTableRowIfValid, and
 * getLengthStirng and getShareLinkPart build derived strings on demand.
 */
package hu.valterix.valterix.data

import android.view.LayoutInflater
import android.widget.LinearLayout
import hu.valterix.valterix.R
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain
import java.io.Serializable
import java.util.Vector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FRRecording : Serializable {

  /**
   * parse stores -1 here when the JSON has no id; 0 only remains on an instance built directly.
   */
  var id: Int = 0
  var title: String? = null
  var slug: String? = null
  var description: String? = null
  var album: FRAlbum? = null
  var lyrics: Vector<FRLyric> = Vector()
  var expressions: String? = null
  var ethnicities: String? = null

  var generes: String? = null
  /**
   * getLengthStirng treats this as a count of seconds.
   */
  var length: Int = 0

  /**
   * These private members are written only by parse; performers and collectors are exposed only
   * through the joined strings below.
   */
  private val performers = Vector<String>()
  private var recording_date: String? = null
  private var recording_place: String? = null
  private var region: String? = null
  private var settlement: String? = null
  private val collectors = Vector<String>()


  /**
   * Adds one labelled row per field, in this fixed order, and leaves it to addTableRowIfValid
   * whether each row appears; existing children of tl are not cleared here.
   */
  fun displayDeatilsInTableLayout(context: ValterixMain?, tl: LinearLayout) {
    FRUtils.addTableRowIfValid(tl, context, R.string.title, title)
    FRUtils.addTableRowIfValid(tl, context, R.string.performer, performersString)
    FRUtils.addTableRowIfValid(tl, context, R.string.expressions, expressions)
    FRUtils.addTableRowIfValid(tl, context, R.string.settlement, settlement)
    FRUtils.addTableRowIfValid(tl, context, R.string.region, region)
    FRUtils.addTableRowIfValid(tl, context, R.string.genere, generes)
    FRUtils.addTableRowIfValid(tl, context, R.string.ethnicities, ethnicities)
    FRUtils.addTableRowIfValid(tl, context, R.string.collector, getCollectorsString())
    FRUtils.addTableRowIfValid(tl, context, R.string.place, recording_place)
    FRUtils.addTableRowIfValid(tl, context, R.string.timeAndDate, recording_date)
    FRUtils.addTableRowIfValid(tl, context, R.string.description, description)
  }

  /**
   * Clearing first keeps repeated calls from stacking rows; a separator precedes every lyric but
   * the first, so 3 lyrics give 3 rows and 2 separators, each lyric trimmed.
   */
  fun displayLyricsInTableLayout(context: ValterixMain?, tl: LinearLayout) {
    tl.removeAllViews()

    for (i in 0..(this.lyrics.size - 1)) {
      if (i > 0) {
        val separatorLine = LayoutInflater.from(context).inflate(R.layout.separator_view, null, false)
        tl.addView(separatorLine)
      }
      FRUtils.addTableRowIfValid(tl, context, -1, lyrics?.get(i)?.lyric?.trim())
    }
  }

  /**
   * Joins performers with ", ", for example ["A", "B"] gives "A, B" and an empty vector gives "".
   */
  val performersString: String get() {
    var str = ""
    if (performers != null)
      for (i in 0..(performers.size - 1)) {
        if (str.length > 0)
          str += ", "

        str += performers[i]
      }
    return str
  }

  private fun getCollectorsString(): String {
    var str = ""
    if (collectors != null)
      for (i in 0..(collectors.size - 1)) {
        if (str.length > 0)
          str += ", "

        str += collectors[i]
      }
    return str
  }

  /**
   * Either part may be missing, and the ", " is added only when both are present: settlement "X"
   * with an empty region gives "X".
   */
  val settlementAndRegion: String get() {
    var str = ""
    if (FRUtils.checkString(settlement))
      str += settlement

    if (FRUtils.checkString(region)) {
      if (str.length > 0)
        str += ", "
      str += region
    }

    return str
  }

  /**
   * Pads each unit to two digits, and the hours part appears only from 3600 seconds: 3725 gives 62
   * minutes and 5 seconds, then 1 hour and 2 minutes, so "01:02:05". 75 gives "01:15", and 7 gives
   * "00:07".
   */
  fun getLengthStirng(): String {
    var ret = ""
    if (length > 59) {
      var minutes = length / 60
      val seconds = length % 60
      if (minutes > 59) {
        var hours = minutes / 60
        minutes = minutes % 60
        ret += if (hours < 10) "0" + hours else hours
        ret += ":" + if (minutes < 10) "0" + minutes else minutes
        ret += ":" + if (seconds < 10) "0" + seconds else seconds
      } else {
        ret += if (minutes < 10) "0" + minutes else minutes
        ret += ":" + if (seconds < 10) "0" + seconds else seconds
      }
    } else {
      ret = "00:" + if (length < 10) "0" + length else length
    }
    return ret
  }

  /**
   * Builds a relative path from id and slug, so id 12 with slug "abc" gives
   * "/mediatar/felvetelek/12/abc".
   */
  fun getShareLinkPart() : String {
    var link = "/mediatar/felvetelek/"
    link += id
    link += "/"
    link += slug

    return link
  }

  companion object {
    /*
    * JSON CONSTANTS
    * */
    private val JI_ID = "id"
    private val JI_TITLE = "title"
    private val JI_SLUG = "slug"
    private val JI_DESCRIPTION = "description"
    private val JI_ALBUM = "album"
    private val JI_LYRICS = "lyrics"
    private val JI_EXPRESSIONS = "expressions"
    private val JI_ETHNICITIES = "ethnicities"
    private val JI_GENERES = "genres"
    private val JI_LENGTH = "length"

    private val JI_PERFORMERS = "performers"
    /**
     * Unlike the other keys, these two are public constants, so other code can refer to them.
     */
    const val JI_RECORDING_DATE = "recording_date"
    const val JI_RECORDING_PLACE = "recording_place"
    private val JI_REGIONS = "regions"
    private val JI_SETTLEMENTS = "settlements"
    private val JI_COLLECTORS = "collectors"
    private val JI_NAME = "name"



    @Throws(JSONException::class)
    fun parse(song: JSONObject): FRRecording {
      val tempSong = FRRecording()
      tempSong.id = song.optInt(JI_ID, -1)
      tempSong.title = song.optString(JI_TITLE)
      tempSong.slug = song.optString(JI_SLUG)
      tempSong.length = song.optInt(JI_LENGTH)

      tempSong.description = song.optString(JI_DESCRIPTION)
      tempSong.recording_date = song.optString(JI_RECORDING_DATE)
      tempSong.recording_place = song.optString(JI_RECORDING_PLACE)

      val lyricsArray = song.optJSONArray(JI_LYRICS)
      // Lyrics keep the array order, and each element is parsed by FRLyric.parseJsonLyric.
      if (lyricsArray != null && lyricsArray.length() > 0) {

        for (i in 0 until lyricsArray.length()) {
          val jLyric = lyricsArray.optJSONObject(i)
          tempSong.lyrics.add(FRLyric.parseJsonLyric(jLyric))
        }
      }

      val performersArray = song.optJSONArray(JI_PERFORMERS)
      if (performersArray != null && performersArray.length() > 0) {
        for (i in 0 until performersArray.length()) {
          val jPerformer = performersArray.optJSONObject(i)
          val performerName = jPerformer.optString(JI_NAME)

          // A name starting with "azonos" is kept only when it would be the first performer; later
          // ones are dropped, while other names are always added.
          if (performerName.startsWith("azonos"))
            if (tempSong.performers.size != 0) // már van performer
              continue

          tempSong.performers.add(performerName)
        }
      }

      // Collector names are added as they are, without the checkString filter used for the lists
      // below.
      val collectorsArray = song.optJSONArray(JI_COLLECTORS)
      if (collectorsArray != null && collectorsArray.length() > 0) {
        for (i in 0..(collectorsArray.length() - 1)) {
          val collector = collectorsArray.optJSONObject(i).optString(JI_NAME)
          tempSong.collectors.add(collector)
        }
      }

      // Settlements, regions, expressions, ethnicities and genres all follow this pattern: names
      // rejected by FRUtils.checkString are dropped and the rest are joined with ", ". An array
      // whose names are all rejected still stores an empty string.
      val settlementsArray = song.optJSONArray(JI_SETTLEMENTS)
      if (settlementsArray != null && settlementsArray.length() > 0) {
        var settlements = ""
        for (i in 0..(settlementsArray.length() - 1)) {
          val settlement = settlementsArray.optJSONObject(i).optString(JI_NAME)
          if (FRUtils.checkString(settlement)) {
            if (settlements.length > 0)
              settlements += ", "

            settlements += settlement
          }
        }
        tempSong.settlement = settlements
      }

      val regionsArray = song.optJSONArray(JI_REGIONS)
      if (regionsArray != null && regionsArray.length() > 0) {
        var regions = ""
        for (i in 0..(regionsArray.length() - 1)) {
          val region = regionsArray.optJSONObject(i).optString(JI_NAME)
          if (FRUtils.checkString(region)) {
            if (regions.length > 0)
              regions += ", "

            regions += region
          }
        }
        tempSong.region = regions
      }

      val expressionsArray = song.optJSONArray(JI_EXPRESSIONS)
      if (expressionsArray != null && expressionsArray.length() > 0) {
        var expressions = ""
        for (i in 0..(expressionsArray.length() - 1)) {
          val expression = expressionsArray.optJSONObject(i).optString(JI_NAME)
          if (FRUtils.checkString(expression)) {
            if (expressions.length > 0)
              expressions += ", "
            expressions += expression
          }
        }
        tempSong.expressions = expressions
      }
      val ethnicitiesArray = song.optJSONArray(JI_ETHNICITIES)
      if (ethnicitiesArray != null && ethnicitiesArray.length() > 0) {
        var ethnicities = ""
        for (i in 0..(ethnicitiesArray.length() - 1)) {
          val ethnicity = ethnicitiesArray.optJSONObject(i).optString(JI_NAME)
          if (FRUtils.checkString(ethnicity)) {
            if (ethnicities.length > 0)
              ethnicities += ", "
            ethnicities += ethnicity
          }
        }
        tempSong.ethnicities = ethnicities
      }
      val genresArray = song.optJSONArray(JI_GENERES)
      if (genresArray != null && genresArray.length() > 0) {
        var genres = ""
        for (i in 0..genresArray.length() - 1) {
          val genere = genresArray.optJSONObject(i).optString(JI_NAME)
          if (FRUtils.checkString(genere)) {
            if (genres.length > 0)
              genres += ", "
            genres += genere
          }
        }
        tempSong.generes = genres
      }

      // The album is parsed only when the key holds an object; otherwise it stays null.
      val jAlbum = song.optJSONObject(JI_ALBUM)
      if (jAlbum != null) {
        tempSong.album = FRAlbum.parseJsonAlbum(jAlbum)
      }

      return tempSong
    }


    @Throws(JSONException::class)
    fun getRecordings(jArray: JSONArray?): Vector<FRRecording>? {
      var tempSongList: Vector<FRRecording>? = null

      if (jArray != null && jArray.length() > 0) {
        tempSongList = Vector<FRRecording>(jArray.length())

        for (i in 0..(jArray.length() - 1)) {
          val tempJSongListObject = jArray.optJSONObject(i)

          if (tempJSongListObject != null)
            tempSongList.add(parse(tempJSongListObject))
        }
      }

      return tempSongList
    }


  }
}
