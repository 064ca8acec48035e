package cytenex.app.audio

import android.content.Context

/**
 * Nomes de classe AudioSet do YAMNet, lidos do CSV de classes do modelo.
 */
object ClassNames {
    fun load(context: Context): List<String> =
        context.assets.open("yamnet_class_map.csv").bufferedReader().useLines { lines ->
            lines.drop(1) // cabeçalho
                .filter { it.isNotBlank() }
                .map { line ->
                    // index,mid,"nome" ou "nome, com vírgula" — o nome é tudo após
                    // a segunda vírgula (o nome pode conter vírgula).
                    val i1 = line.indexOf(',')
                    // The name is everything after the second comma, so a quoted name with commas
                    // stays whole: `1,m,"a, b"` gives `a, b`.
                    val i2 = line.indexOf(',', i1 + 1)
                    line.substring(i2 + 1).trim().removeSurrounding("\"")
                }
                .toList()
        }
}
