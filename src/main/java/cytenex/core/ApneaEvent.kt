package cytenex.core

/** Uma pausa respiratória com curso completo (começou, durou, terminou) e seu desfecho. */
class ApneaEvent(
    val durationFrames: Int,
    val framesSincePauseStart: Int,   /* duração inteira da pausa, do início até o fim */
    val endedWithGasp: Boolean,       /* termina com carga de oxigênio (engasgo) */
    val confidence: Float,
)
