package cytenex.app.ui

import cytenex.app.db.NightEntity

/** Linha da tabela de noites: a [NightEntity] persistida + sumário em texto. */
data class NightRow(val night: NightEntity, val summary: String)
