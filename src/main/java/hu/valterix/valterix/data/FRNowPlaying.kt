/*
 * Holds the previous, current and next recordings of playback, each optional.
 */
package hu.valterix.valterix.data

import java.io.Serializable

class FRNowPlaying: Serializable {
    var prev: FRRecording? = null
    var current: FRRecording? = null
    var next: FRRecording? = null

}
