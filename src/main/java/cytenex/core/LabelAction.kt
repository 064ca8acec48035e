package cytenex.core

/**
 * There are only two actions, and discarding always bans.
 */
enum class LabelAction {
    MARK,            /* vira impressão digital para o casador pessoal */
    DISCARD_ALWAYS,  /* descartado e banido dali em diante (negativo forte) */
}
