package cytenex.app

import cytenex.app.db.NightEntity

/**
 * Texto-resumo de uma noite: quantidade de eventos, de pausas respiratórias e, se houver,
 * de buracos. Chamado em [HomeRoute] dentro de `Dispatchers.IO`.
 */
internal suspend fun MainActivity.nightSummaryText(night: NightEntity): String {
    // The three counts come from separate queries, each read on its own.
    val events = db.events().byNightOnce(night.id)
    val apnea = db.apnea().byNightOnce(night.id)
    val gaps = db.gaps().byNight(night.id)
    // The gaps part is left out when there are none, e.g. "3 eventos · 1 pausas respiratórias".
    return "${events.size} eventos · ${apnea.size} pausas respiratórias" +
        if (gaps.isNotEmpty()) " · ${gaps.size} buracos" else ""
}
