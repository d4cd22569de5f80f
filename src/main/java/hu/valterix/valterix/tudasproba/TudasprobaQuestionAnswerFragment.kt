/*
 * Runs a knowledge quiz one question at a time: downloadOneQuestion hands a request to the main
 * activity, and gotQuestion parses the reply and either accepts the question or asks for another.
 * setUpQuestion fills the view with the question text, an image or a playable clip, and one button
 * per answer, and the answer buttons build up selectedAnswers. The go button then calls
 * setUpAnswer, which scores the pick through checkAnswers, updates the running totals, shows links
 * and rewires the same button to fetch the next question. The fields player, duration and
 * durationSet are shared by the play button, onPlayerStateChanged and resetMediaPlayer, and the
 * player is released when the fragment stops.
 */
package hu.valterix.valterix.tudasproba

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRKnowledgeTestAnswer
import hu.valterix.valterix.data.FRKnowledgeTestQuestion
import hu.valterix.valterix.helpers.DropOldestQueue
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData
import java.util.EventListener
import java.util.Locale
import java.util.Vector
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements Player.Listener so it can register itself on the player it creates;
 * java.util.EventListener is only a marker interface with no methods.
 */
class TudasprobaQuestionAnswerFragment : Fragment, EventListener, Player.Listener {
    /**
     * Used when the system recreates the fragment: all three level flags stay false, so the URL
     * carries no level filter, and media questions stay allowed.
     */
    constructor() {}
    constructor(isBeginner: Boolean, isIntermediate: Boolean, isAdvanced: Boolean, mediaQuestions: Boolean) {
        this.isBeginner = isBeginner
        this.isIntermediate = isIntermediate
        this.isAdvanced = isAdvanced
        this.mediaQuestionsAllowed = mediaQuestions
    }

    /**
     * Doubles, so getStatPercentage divides as floating point; both totals grow for the life of
     * this instance and are never reset.
     */
    private var numOfQuestions = 0.0
    /**
     * Count of right answers in the current question, recomputed in setUpQuestion; a value of 1
     * makes the answer buttons act as single choice.
     */
    var numOfCorrectAnswers = 0
    private var numOfSuccessfulReplies = 0.0

    private lateinit var question: FRKnowledgeTestQuestion
    /**
     * Ids of accepted questions; gotQuestion rejects any downloaded question whose id is still
     * contained here.
     */
    private val lastTenQuestions = DropOldestQueue<Int>(10)
    /**
     * Answers the user has toggled on for the current question; checkAnswers removes each one it
     * matches.
     */
    private val selectedAnswers = Vector<FRKnowledgeTestAnswer>()
    /**
     * Filled by checkAnswers: right answers that were selected, wrong answers that were selected,
     * and right answers that were missed.
     */
    private val correctAnswers = Vector<FRKnowledgeTestAnswer>()
    private val falsePositiveAnswers = Vector<FRKnowledgeTestAnswer>()
    private val falseNegativeAnswers = Vector<FRKnowledgeTestAnswer>()

    private var player: ExoPlayer? = null
    /**
     * Clip length in milliseconds, read when the player first reports ready; durationSet keeps
     * that read and the polling loop to once per playback until resetMediaPlayer clears it.
     */
    private var duration: Long = 0
    private var durationString = ""
    private var durationSet = false
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null

    /**
     * Set only by the second constructor; each flag that is true adds a level filter to the
     * request URL.
     */
    private var isBeginner = false
    private var isIntermediate = false
    private var isAdvanced = false
    /**
     * When false, gotQuestion rejects questions whose first media item is playable.
     */
    private var mediaQuestionsAllowed = true


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.tudasproba_question_answer_fragment, container, false)
        // Hidden until a question arrives; setUpQuestion makes it visible.
        view.findViewById<View>(R.id.tudasproba_main_view).visibility = View.GONE
        //Setting up GO button

        val buttonLayout = view.findViewById<View>(R.id.tudasproba_go_btn)
        val buttonText = buttonLayout.findViewById<TextView>(R.id.button_text_view)
        buttonText.setBackgroundResource(R.drawable.orange_gradient_bg)
        TextViewCompat.setTextAppearance(buttonText, R.style.TextColorSourceSerifProSemiBold20Style)

        progressBar = view.findViewById(R.id.tudasproba_media_progressbar)
        progressText = view.findViewById(R.id.tudasproba_media_time)

        // The request is only started here; nothing in this method waits for the reply.
        downloadOneQuestion(view)

        return view
    }

    override fun onStop() {
        super.onStop()
        resetMediaPlayer()
    }

    /**
     * Only called when the flag is true, so every level filter in the URL ends up with the value
     * "1".
     */
    fun b2ints(b: Boolean): String {
        return if(b) "1" else "0"
    }
    /**
     * v is null on the retry from gotQuestion, so the loading panel is left as it already is,
     * still visible from the first call.
     */
    private fun downloadOneQuestion(v: View?) {

        if (v != null) {
            v.findViewById<View>(R.id.loadingPanel).visibility = View.VISIBLE
        }

        val builder = HTTPSRequestData()
        builder.requestType =
            HTTPSRequestData.RequestType.RT_DOWNLOAD_QUESTION
        // Example: beginner and advanced set gives
        // "...?limit=1&sort=random&filter[level1]=1&filter[level3]=1"; with no flag set, only the
        // limit and sort parameters are sent.
        val url = "https://api.example/knowledge/questions" +
                "?limit=1" +
                "&sort=random" +
                (if (isBeginner) "&filter[level1]=" + b2ints(isBeginner) else "") +
                (if (isIntermediate) "&filter[level2]=" + b2ints(isIntermediate) else "") +
                (if (isAdvanced) "&filter[level3]=" + b2ints(isAdvanced) else "")
        builder.url = url
        builder.method = HTTPMethod.GET
        val main = ValterixMain.valterixMain
        // The !! throws if the main activity reference is null.
        main!!.StartDownload(builder)
    }

    /**
     * Parses the reply body, takes the first element of the "data" array, and either shows it or
     * requests another question.
     */
    fun gotQuestion(responseData: HTTPSResponseData) {
        try {
            // A null body changes nothing, so the loading panel stays visible.
            if (responseData.responseBody != null) {
                val json = JSONObject(responseData.responseBody)
                val array = json.optJSONArray("data")
                var jsonObject: JSONObject? = null
                // Only the first element is used. An empty array makes getJSONObject throw, and
                // the catch below reports that no question came.
                if (array != null) jsonObject = array.getJSONObject(0)

                if (jsonObject != null) {
                    val question = FRKnowledgeTestQuestion.parse(jsonObject)
                    val main = ValterixMain.valterixMain
                    var isRadioPlaying = false
                    val mediaplayerFragment = main?.mediaplayerFragment
                    if (mediaplayerFragment != null)
                        isRadioPlaying = mediaplayerFragment.isPlaying
                    // The question is accepted only if its id is not recent and either media
                    // questions are allowed with no radio playing, or its first media item is not
                    // playable. Example: radio playing and media[0].isMedia is true, so the
                    // question is rejected and another download starts.
                    if (((mediaQuestionsAllowed && !isRadioPlaying) || (question.media==null || question.media!!.isEmpty() || !question.media!![0].isMedia))
                        && !lastTenQuestions.contains(question.id)) {
                        lastTenQuestions.add(question.id)
                        this.question = question
                        setUpQuestion(isRadioPlaying)
                    } else {
                        // With no more matching questions than the ten remembered, every pick is a
                        // recent one, so the memory starts again.
                        if (json.has("total") && json.getInt("total") <= 10) lastTenQuestions.clear()
                        // Each rejection costs one more request, and nothing here limits how many
                        // retries happen in a row.
                        downloadOneQuestion(null)
                    }
                } else {
                    // Reached when the reply has no "data" array.
                    Toast.makeText(context, "No question found in serverreply", Toast.LENGTH_SHORT).show()
                    this.view?.findViewById<View>(R.id.loadingPanel)?.visibility = View.GONE
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            Toast.makeText(context, "No question found in serverreply", Toast.LENGTH_SHORT).show()
            this.view?.findViewById<View>(R.id.loadingPanel)?.visibility = View.GONE
        }
    }

    /**
     * Shows the notice only while the radio plays, the case in which gotQuestion turns away
     * questions with playable media.
     */
    private fun showWarning(v: View, isRadioPlaying: Boolean) {
        val warning = v.findViewById<TextView>(R.id.tudasproba_warning_text)
        if(isRadioPlaying) {
            warning.visibility = View.VISIBLE
            warning.setText(R.string.mediaplaying_switched_off_radio)
        } else
            warning.visibility = View.GONE
    }

    /**
     * Needs question to be set first; does nothing if the fragment has no view.
     */
    private fun setUpQuestion(isRadioPlaying: Boolean) {
        val v = view
        if (v != null) {
            showWarning(v, isRadioPlaying)

            // Per-question state is reset so picks from the last question don't carry over.
            numOfCorrectAnswers = 0
            selectedAnswers.clear()
            val select = v.findViewById<TextView>(R.id.tudasproba_select_all_or_one)
            // Example: two right answers give the choose-all prompt and multi-select buttons; one
            // gives the choose-one prompt.
            for (answer in question.answeres) if (answer.right) this.numOfCorrectAnswers++
            if (this.numOfCorrectAnswers == 1) select.setText(R.string.choose_one_correct) else select.setText(
                R.string.choose_all_correct
            )

            v.findViewById<View>(R.id.loadingPanel).visibility = View.GONE
            v.findViewById<View>(R.id.tudasproba_main_view).visibility = View.VISIBLE

            //Media or picture, whichever, or none
            v.findViewById<View>(R.id.tudasproba_media_layout).visibility = View.GONE
            v.findViewById<View>(R.id.tudasproba_image_layout).visibility = View.GONE
            if (question.media != null && !question.media!!.isEmpty())
                question.media!![0]?.let { media ->
                    if (media.isMedia) {
                        // Resets the progress display to 00:00/00:00 before any playback.
                        duration = 0
                        durationString = longTomsString(duration)
                        updateProgressBar(duration)

                        v.findViewById<View>(R.id.tudasproba_media_layout).visibility = View.VISIBLE
                        // Setting up play/stop button
                        val button = v.findViewById<AppCompatImageButton>(R.id.tudasproba_media_play_pause_button)
                        button.setImageResource(R.drawable.ic_mediaplayer_play)
                        button.setOnClickListener {

                            // While playing, a tap releases the player and resets the icon and
                            // progress bar.
                            if (player != null && player!!.isPlaying) {
                                    resetMediaPlayer()
                                    button.setImageResource(R.drawable.ic_mediaplayer_play)
                                    updateProgressBar(0)
                            } else {
                                // A player that exists but is not playing is released, so every
                                // start builds a fresh player.
                                if(player != null)
                                    resetMediaPlayer()
                                initMediaPlayer()
                                // The !! throws if the media item has no url.
                                setPlayerMedia(media.url!!)
                                player!!.addListener(this)
                                player!!.playWhenReady = true
                                button.setImageResource(R.drawable.ic_lejarszo_ikon_stop)
                            }
                        }
                    } else {
                            // The nextgen address is used when it is non-empty; otherwise url is
                            // used.
                            val imageURL: String?
                            if(media.nextgen != null && !media.nextgen!!.isEmpty()){
                                imageURL = media.nextgen!!
                            } else {
                                imageURL = media.url
                            }
                        val image = v.findViewById<ImageView>(R.id.tudasproba_image)
                        Glide
                            .with(image.rootView)
                            .load(imageURL)
                            .fitCenter()
                            .into(image)
                        v.findViewById<View>(R.id.tudasproba_image_layout).visibility = View.VISIBLE
                    }
                }

            // Hides the result text and source left from the previous answer.
            v.findViewById<View>(R.id.tudasproba_source_layout).visibility = View.GONE
            v.findViewById<View>(R.id.tudasproba_right_or_wrong_text).visibility = View.GONE
            val text = v.findViewById<TextView>(R.id.tudasproba_question)
            text?.text = question.question
            addAnswerButtons()

            val goButton = v.findViewById<View>(R.id.tudasproba_go_btn)
            val goButtonText = goButton.findViewById<TextView>(R.id.button_text_view)
            goButtonText.setText(R.string.see_answer)
            // Until answered, the go button submits; setUpAnswer replaces this listener, so a
            // second tap cannot score the same question twice.
            goButtonText.setOnClickListener { view: View? -> setUpAnswer(goButtonText, v) }
            v.findViewById<View>(R.id.tudasproba_statistics_layout).visibility = View.GONE
            v.findViewById<View>(R.id.tudasproba_more_info_layout).visibility = View.GONE
        }
    }

    /**
     * On the first READY after a reset, reads the duration and starts a main-thread loop that
     * updates progress every second; the loop ends the first time it finds the player null or not
     * playing.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if(playbackState == Player.STATE_READY && !durationSet) {
            duration = player!!.duration
            durationString = longTomsString(duration)
            durationSet = true
            // Progress views are updated on the main thread.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(object : Runnable {
                override fun run() {
                    val p = player
                    if (p != null) {
                        if (p.isPlaying()) {
                            updateProgressBar(p.currentPosition)
                            mainHandler.postDelayed(this, 1000)
                        }
                    }
                }
            })
        }
    }

    /**
     * Formats as minutes and seconds with hours dropped: 125000 ms gives "02:05", and 3725000 ms
     * (62 min 5 s) also gives "02:05".
     */
    private fun longTomsString(l: Long): String {
        return String.format(
            Locale.getDefault(), "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(l) % TimeUnit.HOURS.toMinutes(1),
            TimeUnit.MILLISECONDS.toSeconds(l) % TimeUnit.MINUTES.toSeconds(1)
        )
    }

    /**
     * Multiplies before dividing in Long arithmetic: position 30000 of 120000 gives
     * 100*30000/120000 = 25. A duration of zero or less shows 0 and avoids dividing by zero.
     */
    fun updateProgressBar(currentPos: Long) {
        val pbar = progressBar
        if(pbar != null) {
            if(duration > 0)
                pbar.progress = (100 * currentPos / duration).toInt()
            else pbar.progress = 0
        }
        val pt = progressText
        if(pt != null) {
            pt.text = longTomsString(currentPos) + "/" + durationString
        }
    }
    /**
     * Stops any clip, scores the answer, updates the totals and the links, and turns the go button
     * into a next-question button.
     */
    private fun setUpAnswer(goButtonText: TextView, v: View) {
        resetMediaPlayer()
        //checking answers
        numOfQuestions++
        val rightOrWrongAnswer = checkAnswers()
        val rightOrWrong = v.findViewById<TextView>(R.id.tudasproba_right_or_wrong_text)
        rightOrWrong.visibility = View.VISIBLE
        if (rightOrWrongAnswer) {
            rightOrWrong.setText(R.string.correct_answer)
            rightOrWrong.setTextColor(resources.getColor(R.color.green2))
        } else {
            rightOrWrong.setText(R.string.incorrect_answer)
            rightOrWrong.setTextColor(resources.getColor(R.color.colorRedOrangeTint))
        }

        //Configuring GO button to show new question
        goButtonText.setText(R.string.new_question)
        goButtonText.setOnClickListener { view: View? -> downloadOneQuestion(v) }

        //Configuring statistics layout
        val statisticsLayout = v.findViewById<View>(R.id.tudasproba_statistics_layout)
        statisticsLayout.visibility = View.VISIBLE
        val statisticsText = statisticsLayout.findViewById<TextView>(R.id.tudasproba_stats_outof)
        // Example: 3 successes in 4 questions show as 3 out of 4.
        statisticsText.text = resources.getString(
            R.string.correct_num_outof_num,
            numOfSuccessfulReplies.toInt(), numOfQuestions.toInt()
        )
        val percentage = statisticsLayout.findViewById<TextView>(R.id.tudasproba_stats_percentage)
        percentage.text = getStatPercentage().toString() + "%"

        //Configuring more info part
        val links = question.links
        val linkLayout = v.findViewById<LinearLayout>(R.id.tudasproba_more_info_links)
        val moreInfoLayout = v.findViewById<View>(R.id.tudasproba_more_info_layout)
        // The link list is rebuilt on each answer; with no links the section stays hidden.
        if (links.size > 0) {
            linkLayout.removeAllViews()
            moreInfoLayout.visibility = View.VISIBLE

            var i = 0
            val size = links.size
            while (i < size) {
                val txt = TextView(ValterixMain.Companion.valterixMain)
                val layout = LinearLayout(ValterixMain.Companion.valterixMain)
                txt.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                val linearLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Each link row gets a 15 px top margin, and only the last one gets a 15 px bottom
                // margin as well.
                linearLayoutParams.setMargins(7, 15, 0, if (i == (links.size - 1)) 15 else 0)
                layout.layoutParams = linearLayoutParams
                // The !! throws if a list element is null.
                val link = links[i]!!
                // The name is placed in HTML to underline it, so any markup in the name is
                // interpreted too.
                txt.text = Html.fromHtml("<u>" + link.name + "</u>")
                // setTextAppearance(int) needs API 23; on older devices the link keeps its default
                // style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    txt.setTextAppearance(R.style.LinkTextStyle)
                }
                val url = links[i]!!.url
                txt.setOnClickListener { ValterixMain.valterixMain!!.openInBrowser(url) }
                layout.addView(txt)
                linkLayout.addView(layout)
                i++
            }
        } else {
            moreInfoLayout.visibility = View.GONE
        }
    }

    /**
     * Sorts every answer of the question into the three lists; success means no wrong answer
     * picked and no right answer missed. Example: right {A, C}, picked {A, B}: A is correct, B is
     * a false positive, C is missed, so the result is false and A and C turn green.
     */
    private fun checkAnswers(): Boolean {
        correctAnswers.clear()
        falsePositiveAnswers.clear()
        falseNegativeAnswers.clear()

        for (answer in question.answeres) {
            if (answer.right) {
                if (selectedAnswers.contains(answer)) {
                    correctAnswers.add(answer)
                    // Matched selections are taken out of the list; setUpQuestion clears whatever
                    // remains.
                    selectedAnswers.remove(answer)
                } else {
                    falseNegativeAnswers.add(answer)
                }
            } else {
                if (selectedAnswers.contains(answer)) {
                    falsePositiveAnswers.addElement(answer)
                    selectedAnswers.remove(answer)
                }
            }
        }

        val success = (falsePositiveAnswers.isEmpty() && falseNegativeAnswers.isEmpty())

        // Right answers that were picked turn green whatever the result.
        for (answer in correctAnswers) {
            val view = answer.relatedView
            if (view != null) {
                view.setBackgroundColor(resources.getColor(R.color.correctGreenButton))
                view.setTextColor(resources.getColor(R.color.colorDarkerGrey2))
            }
        }

        if (!success) {
            for (answer in falseNegativeAnswers) {
                val view = answer.relatedView
                if (view != null) {
                    view.setBackgroundColor(resources.getColor(R.color.correctGreenButton))
                    view.setTextColor(resources.getColor(R.color.colorDarkerGrey2))
                }
            }
        } else numOfSuccessfulReplies++


        return success
    }

    /**
     * requireActivity throws if the fragment is not attached.
     */
    private fun initMediaPlayer() {
        player = ExoPlayer.Builder(requireActivity()).build()
        player!!.playWhenReady = true
        player!!.addListener(this)
    }

    /**
     * Plays the url as one progressive stream fetched over HTTP.
     */
    private fun setPlayerMedia(uri: String) {
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        val mediaItem = MediaItem.fromUri(uri)
        val mediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        player?.setMediaSource(mediaSource)
        player?.prepare()
    }

    /**
     * Clearing durationSet lets the next READY state read the duration again and start a new
     * progress loop; this runs on stop, on submit and before each new start.
     */
    private fun resetMediaPlayer() {
        durationSet = false
        val p = player
        if(p != null) {
            if(p.isPlaying())
                p.stop()
            p.release()
        }
    }
    /**
     * Shows the response message and hides the spinner; no retry is made.
     */
    fun tudasprobaGetQuestionError(responseData: HTTPSResponseData) {
        Toast.makeText(context, responseData.responseMessage, Toast.LENGTH_SHORT).show()
        view?.findViewById<View>(R.id.loadingPanel)?.visibility = View.GONE
    }


    /**
     * Returns 0 until at least one question and one success are counted; otherwise rounds the
     * ratio, so 2 of 3 gives 66.67, which becomes 67.
     */
    private fun getStatPercentage(): Int {
        return if (numOfQuestions.roundToInt() == 0 || numOfSuccessfulReplies.roundToInt() == 0) {
            0
        } else {
            ((numOfSuccessfulReplies / numOfQuestions) * 100).roundToInt()
        }
    }

    /**
     * Builds one button per answer and stores its text view in relatedView, which checkAnswers
     * later colors.
     */
    private fun addAnswerButtons() {
        val v = view
        if (v != null) {
            val answerLayout = v.findViewById<LinearLayout>(R.id.tudasproba_answers_layout)
            answerLayout.removeAllViews()
            for (answer in question.answeres) {
                val button: View = createAnswerButton(answer.answer,
                    { view: View ->
                        view.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgChosen))
                        if (selectedAnswers.contains(answer)) {
                            selectedAnswers.remove(answer)
                            view.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgNotChosen))
                        } else {
                            // With a single correct answer only one choice may stay selected
                            if (numOfCorrectAnswers == 1) {
                                for (a in selectedAnswers) {
                                    val button = a.relatedView
                                    if (button != null) {
                                        button.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgNotChosen))
                                    }
                                }
                                selectedAnswers.clear()
                            }
                            selectedAnswers.addElement(answer)
                            view.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgChosen))
                        }
                    })!!
                // relatedView is the same text view the click handler receives.
                answer.relatedView = button.findViewById(R.id.button_text_view)
                answerLayout.addView(button)
            }
        }
    }

    /**
     * Returns null when the main activity reference is null, and the caller's !! then throws.
     */
    private fun createAnswerButton(text: String?, click: (View) -> Unit): View? {
        val main = ValterixMain.Companion.valterixMain
        if (main != null) {
            val v =
                LayoutInflater.from(main).inflate(R.layout.button_layout, null, false)
            val txtv = v.findViewById<TextView>(R.id.button_text_view)
            if (txtv != null) {
                txtv.text = text
                txtv.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgNotChosen))
                txtv.setOnClickListener { click(it) }
                val lparams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val metrics: DisplayMetrics = resources.getDisplayMetrics()
                // Uses a 5 dp margin, converted to pixels, on every side.
                val margin = FRUtils.dpToPx(5, metrics)
                lparams.setMargins(margin, margin, margin, margin)
                v.layoutParams = lparams
            }
            return v
        }
        return null
    }
    companion object{
        const val TAG = "TudasprobaQuestionAnswerFragment"
    }
}
