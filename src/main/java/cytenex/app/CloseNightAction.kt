package cytenex.app

/**
 * "Encerrar noite": fecha a noite e faz a limpeza no repositório.
 */
internal suspend fun MainActivity.closeNight(id: Long) {
    // Closing and purging both go through one repository call.
    repo.closeNightAndPurge(id)
}
