/*
 * Builds a ZIP dossier from the user's pinned items. Each pin is looked up as an event, an apnea
 * pause or a triage record. If the pin's audio clip file still exists, it is copied into the
 * clipes folder, and a summary table row is added. After the loop, resumo.md is written with the
 * disclaimer, counts and table, then eventos.csv with every event of the nights those pins
 * touched. The nights set is only filled during the pin loop, so both files must be written after
 * it.
 */
package cytenex.app.data

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import cytenex.app.db.CytenexDb
import cytenex.core.SoundTaxonomy

/**
 * Gera o "dossiê para o médico": um ZIP com um resumo em Markdown, todos os
 * eventos das noites envolvidas em CSV, e os áudios dos trechos marcados.
 *
 * O resumo traz o aviso de que isto NÃO é um diagnóstico.
 */
object DossierExporter {

    const val AVISO_MEDICO =
        "AVISO: Isto não é um diagnóstico. Um microfone de celular não mede " +
        "oxigenação no sangue, que é o que define apneia clinicamente. Estes " +
        "registros servem para uma conversa com um profissional de saúde e para " +
        "decidir se vale fazer uma polissonografia."

    /**
     * tsFmt uses only dashes and underscores so its output can go into a ZIP entry name, while fmt
     * is for the human-readable table and the generation time.
     */
    private val tsFmt = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
    private val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())

    suspend fun export(
        db: CytenexDb,
        taxonomy: SoundTaxonomy,
        out: OutputStream,
        deviceModel: String
    ) {
        // Sorting by creation time sets both the table row order and the order nights are first
        // added to the set.
        val marcados = db.pinned().allOnce().sortedBy { it.criadoEm }
        // noites dos trechos marcados que ainda existem, na ordem em que aparecem
        val noites = LinkedHashSet<Long>()

        // Closing the ZipOutputStream at the end of use also closes the caller's out stream.
        ZipOutputStream(out).use { zip ->
            // ---- áudios + linhas para o resumo ----
            val linhas = StringBuilder()

            // Pins whose target was deleted or whose alvoTipo is unknown resolve to null and are
            // skipped, but they still count in the marked-items total, which uses marcados.size.
            marcados.forEach { p ->
                val info = when (p.alvoTipo) {
                    "EVENT" -> db.events().byId(p.alvoId)?.let {
                        noites.add(it.nightId)
                        Row(it.tsInicio, taxonomy.type(it.tipoId).label,
                            (it.tsFim - it.tsInicio) / 1000, it.descricao, it.clipPath)
                    }
                    "APNEA" -> db.apnea().byId(p.alvoId)?.let {
                        noites.add(it.nightId)
                        // Integer division truncates, so 4500 ms shows as 4 s; apnea rows have no
                        // clip and never add an audio entry.
                        Row(it.tsInicio, "Pausa respiratória", it.duracaoMs / 1000,
                            "Pausa de ${it.duracaoMs / 1000} s" +
                                if (it.terminadoComOfego) ", terminada com ofego" else "", null)
                    }
                    "TRIAGE" -> db.triage().byId(p.alvoId)?.let {
                        noites.add(it.nightId)
                        // Triage rows get a fixed 30-second duration instead of one computed from
                        // timestamps.
                        Row(it.ts, "Não identificado", 30, "Som não identificado", it.clipPath)
                    }
                    else -> null
                } ?: return@forEach

                val clip = info.clip
                var clipNome = "—"
                // A missing or deleted clip file leaves the dash in the Audio column instead of
                // failing the export.
                if (clip != null && File(clip).exists()) {
                    // The pin id keeps two pins of one clip (or of one second) from sharing an entry.
                    clipNome = "clipes/" + tsFmt.format(Date(info.ts)) + "_" + p.id + ".ogg"
                    zip.putNextEntry(ZipEntry(clipNome))
                    // use closes only the file input; the zip entry stays open until closeEntry.
                    FileInputStream(File(clip)).use { it.copyTo(zip) }
                    zip.closeEntry()
                }

                linhas.append(
                    "| ${fmt.format(Date(info.ts))} | ${info.tipo} | ${info.durSec}s | " +
                    "${info.desc} | ${p.nota.ifBlank { "—" }} | $clipNome |\n"
                )
            }

            // ---- resumo.md ----
            val md = StringBuilder()
            md.appendLine("# Dossiê — Cytenex")
            md.appendLine()
            md.appendLine("**$AVISO_MEDICO**")
            md.appendLine()
            md.appendLine("- Aparelho: $deviceModel")
            md.appendLine("- Noites envolvidas: ${noites.size}")
            md.appendLine("- Trechos marcados: ${marcados.size}")
            md.appendLine("- Gerado em: ${fmt.format(Date())}")
            md.appendLine()
            md.appendLine("| Data/hora | Tipo | Duração | Descrição | Anotação | Áudio |")
            md.appendLine("|---|---|---|---|---|---|")
            md.append(linhas)
            zip.putNextEntry(ZipEntry("resumo.md"))
            // Kotlin's toByteArray encodes UTF-8 by default, which keeps the accented Portuguese
            // text intact.
            zip.write(md.toString().toByteArray())
            zip.closeEntry()

            // ---- eventos.csv com TODOS os eventos das noites marcadas ----
            val csv = StringBuilder()
            csv.appendLine("nightId,tsInicio,tsFim,tipo,confianca,picoDb,descricao,origem")
            // This pulls all events of each involved night, not only the pinned ones, so the CSV
            // can be much longer than the summary table.
            noites.forEach { n ->
                db.events().byNightOnce(n).forEach { e ->
                    csv.appendLine(
                        "${e.nightId},${e.tsInicio},${e.tsFim},${e.tipoId}," +
                        "${e.confianca},${e.picoDb},\"${e.descricao}\",${e.origem}"
                    )
                }
            }
            zip.putNextEntry(ZipEntry("eventos.csv"))
            zip.write(csv.toString().toByteArray())
            zip.closeEntry()
        }
    }

    /**
     * Puts the three pin target kinds into one shape, so the clip and table code handles them the
     * same way.
     */
    private data class Row(val ts: Long, val tipo: String, val durSec: Long, val desc: String, val clip: String?)
}
