package cytenex.core

/** What the engine decides to do with a finished window. */
enum class WindowAction {
    /** Interesting event: keep the audio clip. */
    SAVE,

    /** Ambiguous but too loud to discard: leave it for the triage/diary. */
    TRIAGE,

    /** Uninteresting: drop the audio. */
    DISCARD,
}
