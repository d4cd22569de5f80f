/*
 * Lets the user pick any mix of beginner, intermediate and advanced levels and choose whether
 * media questions are allowed, then starts TudasprobaQuestionAnswerFragment with those choices.
 * onCreate restores the choices from the default SharedPreferences, and onDestroy writes them
 * back. The media switch is also saved on every change. setButtonColorsBasedOnBools is the one
 * place that recolors the buttons and recomputes isLetsGoButtonEnabled, so every level toggle
 * calls it. The start button only acts once at least one level is selected.
 */
package hu.valterix.valterix.tudasproba

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import hu.valterix.valterix.R
import hu.valterix.valterix.main.ValterixMain

class TudasprobaMainFragment : Fragment() {

    companion object {
        const val TAG = "TudasprobaMainFragment"
    }

    /**
     * These hold the current selection. onCreateView reads them, so a recreated view shows the
     * same choices.
     */
    var isBeginner = false
    var isIntermediate = false
    var isAdvanced = false
    /**
     * This flag is derived: setButtonColorsBasedOnBools sets it to true when any level flag is
     * true, and the start click checks it.
     */
    var isLetsGoButtonEnabled = false
    var tudasprobaQAFragment: TudasprobaQuestionAnswerFragment? = null

    /**
     * These are the SharedPreferences keys, read in onCreate and written in onDestroy.
     */
    val KEY_BEGINNER = "KEY_BEGINNER"
    val KEY_INTERMEDIATE = "KEY_INTERMEDIATE"
    val KEY_ADVANCED = "KEY_ADVANCED"
    val KEY_MEDIA_ON = "KEY_MEDIA_OFF"

    /**
     * The default is true. onCreate ANDs it with the stored value, which is also taken as true
     * when no value has been stored.
     */
    var mediaQuestionsAllowed = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The preferences are opened through the ValterixMain instance, and the !! throws if
        // ValterixMain.valterixMain is null.
        val prefs = PreferenceManager.getDefaultSharedPreferences(ValterixMain.valterixMain!!)
        // The OR keeps a flag that is already true in memory. Otherwise the stored value is used,
        // which is false on the first run.
        isBeginner = isBeginner || prefs.getBoolean(KEY_BEGINNER, false)
        isIntermediate = isIntermediate || prefs.getBoolean(KEY_INTERMEDIATE, false)
        isAdvanced = isAdvanced || prefs.getBoolean(KEY_ADVANCED, false)
        mediaQuestionsAllowed = mediaQuestionsAllowed && prefs.getBoolean(KEY_MEDIA_ON, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.tudasproba_main_fragment, container, false)

        ValterixMain.valterixMain?.setTitleText(R.string.tudasproba)

        var btn = view.findViewById<View>(R.id.tudasproba_start_btn)
        var textView = btn.findViewById<TextView>(R.id.button_text_view)
        textView.setText(R.string.letsgo)

        // On a fresh instance isLetsGoButtonEnabled is false, so this branch is skipped. The
        // setButtonColorsBasedOnBools call further down then sets the real state.
        if (isLetsGoButtonEnabled) {
            textView.setBackgroundResource(R.drawable.orange_gradient_bg)
            TextViewCompat.setTextAppearance(textView, R.style.TextColorsourceserifpro20Style)
        }

        // Taps are ignored while no level is selected. The new fragment receives the four flags
        // when it is created, so later changes on this screen do not reach it. Adding to the back
        // stack lets Back return here.
        textView.setOnClickListener {
            if (isLetsGoButtonEnabled) {
                tudasprobaQAFragment = TudasprobaQuestionAnswerFragment(
                    isBeginner, isIntermediate, isAdvanced, mediaQuestionsAllowed
                )
                ValterixMain.valterixMain!!.supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.main_fragment_container,
                        tudasprobaQAFragment!!,
                        "TudasprobaQuestionAnswerFragment"
                    )
                    .addToBackStack("display_tudasproba_qa")
                    .commit()
            }
        }


        btn = view.findViewById(R.id.tudasproba_beginner_btn)
        textView = btn.findViewById(R.id.button_text_view)
        textView.setText(R.string.beginner)
        TextViewCompat.setTextAppearance(textView, R.style.TextColorSourceSansPro16Style)

        // Each level button toggles only its own flag, so several levels can be selected at once.
        // After every toggle the colors and the start-button state are recomputed from all three
        // flags.
        textView.setOnClickListener {
            isBeginner = !isBeginner
            setButtonColorsBasedOnBools(view)
        }


        btn = view.findViewById(R.id.tudasproba_intermediate_btn)
        textView = btn.findViewById(R.id.button_text_view)
        textView.setText(R.string.intermediate)
        TextViewCompat.setTextAppearance(textView, R.style.TextColorSourceSansPro16Style)

        textView.setOnClickListener {
            isIntermediate = !isIntermediate
            setButtonColorsBasedOnBools(view)
        }

        btn = view.findViewById(R.id.tudasproba_advanced_btn)
        textView = btn.findViewById(R.id.button_text_view)
        textView.setText(R.string.advanced)
        TextViewCompat.setTextAppearance(textView, R.style.TextColorSourceSansPro16Style)

        textView.setOnClickListener {
            isAdvanced = !isAdvanced
            setButtonColorsBasedOnBools(view)
        }

        // Applies the restored flags to the buttons and sets isLetsGoButtonEnabled before the user
        // can tap anything.
        setButtonColorsBasedOnBools(view)

        val mediaOffSwitch = view.findViewById<SwitchCompat>(R.id.tudasproba_media_off_switch)
        // The listener is attached after this line, so setting the initial state here writes
        // nothing to preferences.
        mediaOffSwitch.isChecked = mediaQuestionsAllowed

        val mediaOffTextView = view.findViewById<TextView>(R.id.tudasproba_media_off_text)
        if (mediaOffSwitch.isChecked)
            mediaOffTextView.setText(R.string.media_questions_on)
        else
            mediaOffTextView.setText(R.string.media_questions_off)

        // The media choice is written at once with apply, which saves in the background. The level
        // flags are only written in onDestroy.
        mediaOffSwitch.setOnCheckedChangeListener { _, isChecked ->
            mediaQuestionsAllowed = isChecked
            val editor = PreferenceManager.getDefaultSharedPreferences(ValterixMain.valterixMain!!).edit()
            editor.putBoolean(KEY_MEDIA_ON, isChecked)
            editor.apply()
            if (isChecked)
                mediaOffTextView.setText(R.string.media_questions_on)
            else
                mediaOffTextView.setText(R.string.media_questions_off)

        }

        return view
    }

    /**
     * Does nothing while the fragment has no view, which is before onCreateView and after the view
     * is destroyed.
     */
    private fun setButtonColorsBasedOnBools() {
        view?.let { setButtonColorsBasedOnBools(it) }
    }

    /**
     * Each level button gets the chosen background with dark text, or the not-chosen background
     * with the normal text color. For example, with only isAdvanced true, the advanced button
     * shows as chosen and the start button gets the orange gradient and becomes enabled. With all
     * three false, the start button is drawn in the inactive color with the black style and is
     * disabled.
     */
    private fun setButtonColorsBasedOnBools(v: View) {
        var btn = v.findViewById<View>(R.id.tudasproba_beginner_btn)
        var textView = btn.findViewById<TextView>(R.id.button_text_view)
        if (isBeginner) {
            textView.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgChosen))
            textView.setTextColor(resources.getColor(R.color.colorDarkerGrey2))
        } else {
            textView.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgNotChosen))
            textView.setTextColor(resources.getColor(R.color.colorTextOnBackground))
        }

        btn = v.findViewById<View>(R.id.tudasproba_intermediate_btn)
        textView = btn.findViewById(R.id.button_text_view)
        if (isIntermediate) {
            textView.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgChosen))
            textView.setTextColor(resources.getColor(R.color.colorDarkerGrey2))
        } else {
            textView.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgNotChosen))
            textView.setTextColor(resources.getColor(R.color.colorTextOnBackground))
        }

        btn = v.findViewById(R.id.tudasproba_advanced_btn)
        textView = btn.findViewById(R.id.button_text_view)
        if (isAdvanced) {
            textView.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgChosen))
            textView.setTextColor(resources.getColor(R.color.colorDarkerGrey2))
        } else {
            textView.setBackgroundColor(resources.getColor(R.color.tudasprobaButtonBgNotChosen))
            textView.setTextColor(resources.getColor(R.color.colorTextOnBackground))
        }

        btn = v.findViewById(R.id.tudasproba_start_btn)
        textView = btn.findViewById(R.id.button_text_view)
        if (isBeginner || isIntermediate || isAdvanced) {
            isLetsGoButtonEnabled = true
            textView.setBackgroundResource(R.drawable.orange_gradient_bg)
            TextViewCompat.setTextAppearance(textView, R.style.TextColorsourceserifpro20Style)
        } else {
            isLetsGoButtonEnabled = false
            textView.setBackgroundColor(resources.getColor(R.color.colorInactive))
            TextViewCompat.setTextAppearance(textView, R.style.BlackSourceSerifPro20Style)
        }
    }

    /**
     * Saves all four choices with commit, a synchronous write that finishes before the method
     * returns. The !! throws if ValterixMain.valterixMain is null at this point.
     */
    override fun onDestroy() {
        super.onDestroy()
        val editor = PreferenceManager.getDefaultSharedPreferences(ValterixMain.valterixMain!!).edit()
        editor.putBoolean(KEY_BEGINNER, isBeginner)
        editor.putBoolean(KEY_INTERMEDIATE, isIntermediate)
        editor.putBoolean(KEY_ADVANCED, isAdvanced)
        editor.putBoolean(KEY_MEDIA_ON, mediaQuestionsAllowed)
        editor.commit()
    }
}
