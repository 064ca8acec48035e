package cytenex.app

import android.net.Uri

/**
 * Grava os eventos de uma noite como CSV (cabeçalho e uma linha por evento), em UTF-8.
 *
 * `contentResolver.openOutputStream` pode retornar null; nesse caso nada é gravado.
 */
internal suspend fun MainActivity.writeEventsCsv(uri: Uri, id: Long) {
    val os = contentResolver.openOutputStream(uri) ?: return
    // use closes the writer, and with it the stream, even if a read or write throws.
    os.bufferedWriter().use { w ->
        w.append("tsInicio,tsFim,tipo,confianca,picoDb,descricao,origem").appendLine()
        // A null descricao is written as the quoted text null.
        db.events().byNightOnce(id).forEach { e ->
            // Aspas na descrição são duplicadas para não quebrar o campo entre aspas
            w.append("${e.tsInicio},${e.tsFim},${e.tipoId},${e.confianca},${e.picoDb},\"${e.descricao?.replace("\"", "\"\"")}\",${e.origem}").appendLine()
        }
    }
}
