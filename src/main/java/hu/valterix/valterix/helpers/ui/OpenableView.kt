/*
 * Builds a card with a header and a collapsible body. The two-argument constructor, which every
 * other constructor reaches, nests a vertical container inside a CardView. When attributes are
 * given, it adds the header from openable_view_header and, below it, the optional contentLayout
 * body, hidden. Tapping the header's arrow slides the body in or out and swaps the arrow icon,
 * with mOpened holding the state the next tap acts on; open() shows the body at once, and
 * getEditTextText reads fields from it. With null attrs the container stays empty.
 */
package hu.valterix.valterix.helpers.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat

import hu.valterix.valterix.R
import hu.valterix.valterix.helpers.FRUtils

class OpenableView constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int,
    defStyleRes: Int
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {
    // Both build through the two-argument constructor, which open() needs (defStyleAttr is not
    // used).
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs)
    /**
     * All setup lives in this body; the primary constructor only passes its values on to
     * LinearLayout.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0) {
        orientation = VERTICAL
        // One params object (full width, wrapped height) is shared by this view, the card, the
        // container, the header and the body, so a change to it reaches all of them.
        val layoutParams: ViewGroup.LayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        this.layoutParams = layoutParams
        this.setClipToPadding(false)
        mCardView = CardView(context)
        mCardView.layoutParams = layoutParams
        // Elevation of 10 dp and corner radius of 3 dp, converted using the screen's display
        // metrics.
        mCardView.cardElevation =
            FRUtils.dpToPx(10, this.resources.displayMetrics).toFloat()
        mCardView.radius =
            FRUtils.dpToPx(3, this.resources.displayMetrics).toFloat()
        addView(mCardView)

        mContainerView = LinearLayout(context, attrs)
        mContainerView.orientation = VERTICAL
        mContainerView.layoutParams = layoutParams
        mCardView.addView(mContainerView)

        // Inflating with a null root leaves the header without layout params, so they are set
        // before it is added.
        mHeaderView = LinearLayout.inflate(context, R.layout.openable_view_header, null) as LinearLayout

        if (attrs != null) {
        // Attributes are read by name from the app namespace; -1, the fallback for a missing
        // attribute, means not set.
        val ns = "http://schemas.android.com/apk/res-auto"
            mHeaderView?.let { mHeaderView ->
                val headerTextStringId = attrs.getAttributeResourceValue(ns, "headerText", -1)
                if (headerTextStringId != -1) {
                    val headerText = resources.getString(headerTextStringId)
                    mHeaderView.findViewById<TextView>(R.id.ov_header_text).text = headerText
                }
                mHeaderView.layoutParams = layoutParams
                // Raising the header lets the body, sliding up by its own height, pass beneath it.
                mHeaderView.z = 1f
                mContainerView.addView(mHeaderView)

                val contentLayoutResourceId = attrs.getAttributeResourceValue(ns, "contentLayout", -1)
                if (contentLayoutResourceId != -1) {
                    // The body layout must have a LinearLayout root, or this cast throws.
                    mContentView = LinearLayout.inflate(context, contentLayoutResourceId, null) as LinearLayout
                    mContentView?.let { layout ->
                        val arrow = mHeaderView.findViewById<ImageView>(R.id.ov_header_button)
                        // Closing slides the content up by its height, then hides it and shows the
                        // down arrow. Opening shows the content and animates it back to 0, so it
                        // slides in under the header.
                        arrow.setOnClickListener {
                            if (mOpened) {
                                layout.animate()
                                    .translationY(-layout.height.toFloat())
                                    .setDuration(500)
                                    .setListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                            super.onAnimationEnd(animation)
                                            layout.visibility = GONE
                                            arrow.setImageDrawable(
                                                ResourcesCompat.getDrawable(
                                                    resources, R.drawable.ic_mediaplayer_arrowdown, null
                                                )
                                            )
                                            ImageViewCompat.setImageTintList(
                                                arrow,
                                                ColorStateList.valueOf(
                                                    ContextCompat.getColor(
                                                        context,
                                                        R.color.colorRedWhiteTint
                                                    )
                                                )
                                            )
                                        } }) }
                            else {
                                // The body starts at translationY 0, so the first open simply
                                // shows it; it slides back only after a close has left it at minus
                                // its height.
                                layout.visibility = VISIBLE
                                layout.animate()
                                    .translationY(0f)
                                    .setDuration(500)
                                    .setListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                            super.onAnimationEnd(animation)
                                            layout.visibility = VISIBLE
                                            arrow.setImageDrawable(
                                                ResourcesCompat.getDrawable(
                                                    resources,
                                                    R.drawable.ic_mediaplayer_arrowup,
                                                    null
                                                )
                                            )
                                            ImageViewCompat.setImageTintList(
                                                arrow,
                                                ColorStateList.valueOf(
                                                    ContextCompat.getColor(
                                                        context,
                                                        R.color.colorRedWhiteTint
                                                    )
                                                )
                                            )
                                        } }) }
                            // The state flips at the tap, not when the animation ends, so a second
                            // tap during a slide takes the other branch.
                            mOpened = !mOpened
                        }
                        layout.layoutParams = layoutParams
                        mContainerView.addView(layout)
                        // Hidden to match mOpened starting false.
                        layout.visibility = GONE }
                } } }
    }

    /**
     * True when the next arrow tap should close the body.
     */
    private var mOpened = false

    private lateinit var mCardView: CardView
    private lateinit var mContainerView: LinearLayout
    private lateinit var mHeaderView: LinearLayout
    /**
     * Its null initializer runs before the constructor body, so the body inflated there is kept.
     * It stays null without a contentLayout attribute, which leaves the arrow without a click
     * handler and lets open() change only the icon.
     */
    private var mContentView: LinearLayout? = null

    /**
     * Shows the content and the up arrow without animating; the next arrow tap closes it.
     */
    fun open() {
        mContentView?.let { layout ->
            layout.visibility = VISIBLE }
        mOpened = true
        // The arrow is looked up in the header on each call rather than kept in a field.
        val arrow = mHeaderView.findViewById<ImageView>(R.id.ov_header_button)
        arrow.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources, R.drawable.ic_mediaplayer_arrowup, null
            )
        )
        ImageViewCompat.setImageTintList(
            arrow,
            ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.colorRedWhiteTint)))
    }

    /**
     * Looks up the EditText by id inside the body only. Returns null when there is no body or no
     * such view; otherwise returns its current text.
     */
    fun getEditTextText(editTextResId: Int): String? {
        mContentView?.let { parent ->
            parent.findViewById<EditText>(editTextResId)?.let { editText ->
                return editText.text?.toString()
            }
        }
        return null
    }
}
