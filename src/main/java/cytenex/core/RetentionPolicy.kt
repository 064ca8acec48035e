package cytenex.core

/** Política pura de retenção por idade. */
object RetentionPolicy {
    /** Clipes ficam até a janela de retenção, exceto se o usuário os prendeu (ficam sempre) ou se
     *  a noite está fechada (somem). */
    fun shouldKeepClip(pinned: Boolean, nightClosed: Boolean, ageDays: Int, thresholds: Thresholds): Boolean =
        pinned || (!nightClosed && ageDays <= thresholds.clipRetentionDays)

    /** Estatísticas somem após a janela longa. */
    fun shouldKeepStats(ageDays: Int, thresholds: Thresholds): Boolean = ageDays <= thresholds.statsRetentionDays
}
