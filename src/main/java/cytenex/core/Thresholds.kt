package cytenex.core

/**
 * Every user-configurable threshold in one place. Engine decisions read from here either directly
 * or via a derived quantity.
 */
data class Thresholds(
    /** SAVE if any Monitor-type activation is >= this. */
    val monitor: Float = 0.30f,
    /** DISCARD if every Discard-type activation is >= this, paired with the low-loudness test. */
    val discard: Float = 0.50f,
    /** Low-loudness test: a window counts as "real sound" only if its loudest reading is at least
     *  this many dB above the noise floor. */
    val realSoundDbAboveFloor: Float = 6.0f,
    /** Cross-factor: if no interesting sound is confident, a window this loud stays for the
     *  triage/diary backstop rather than being silently discarded. */
    val loudDb: Float = 60.0f,
    /** Personal-AI cosine-similarity acceptance, as a signed cosine in [-1, 1]: a clip matches
     *  a saved example when its best cosine against the example bank is >= this. */
    val personalMatch: Float = 0.85f,
    /** Triage grouping gate: cosine similarity needed to join a group. */
    val triageGroup: Float = 0.90f,
    /** Keep only the first N groups from a backlog; the rest expire unseen. */
    val triageGroupCap: Int = 40,
    /** Apnea state machine. */
    val apneaMinPauseSec: Int = 10,
    val apneaGaspWindowSec: Int = 5,
    val apneaContextMinutes: Int = 5,
    /** Storage retention. */
    val clipRetentionDays: Int = 14,
    val statsRetentionDays: Int = 365,
    /** Added to the on-device dBFS estimate to express it in dB. */
    val dbCalibrationOffset: Float = 90f,
)
