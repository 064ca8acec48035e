package cytenex.core

/** The state of one assigned type (Monitor, Discard, or Neutral). */
enum class TypeState { MONITOR, DISCARD, NEUTRAL }
