package cytenex.core

import kotlin.math.roundToInt

object EventDescriber {

    /** Frase em linguagem natural de um evento. */
    fun describe(
        hour: Int,
        minute: Int,
        typeLabel: String,          /* nome a mostrar */
        confidence: Float,
        activeSeconds: Int,
        peakDb: Float,
        loudDb: Float,              /* acima de onde o som é descrito como "alto" */
        precededByPauseSec: Int?,   /* pausa respiratória anterior, se houver */
    ): String {
        // Zero-padded to two digits: hour 7, minute 5 becomes "07:05".
        val hh = "%02d".format(hour)
        val mm = "%02d".format(minute)
        // This is only tested for emptiness, and the literal " alto" is appended.
        val loud = if (peakDb >= loudDb) "alto" else ""
        // A confidence of 0.874 becomes 87.
        val pct = (confidence * 100).roundToInt()
        val head = "$hh:$mm — $typeLabel${if (loud.isEmpty()) "" else " alto"} ($pct%), $activeSeconds s contínuos, pico ${peakDb.roundToInt()} dB."
        // A pause of 0 seconds still adds the sentence; only null omits it.
        val tail = if (precededByPauseSec != null) " Precedido de pausa respiratória de $precededByPauseSec s." else ""
        return head + tail
    }
}
