/*
 * Builds the main Compose screen, which starts and stops MonitorService and links to the recorded
 * nights. HomeScreen reads four readiness facts: microphone permission, notification permission,
 * battery-optimization exemption and whether a charger is plugged in. It caches each one under a
 * shared counter, `refresh`, so incrementing the counter makes all four be read again. Permission
 * and exemption launchers, resolve taps and the start button all increment that counter. The
 * session flag from MonitorService decides whether the checklist and start flow or only the stop
 * button appear. The private Check row draws each readiness item and offers a resolve action only
 * when the item is unmet.
 */
package cytenex.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cytenex.app.data.SettingsStore
import cytenex.app.db.NightEntity
import cytenex.app.service.MonitorService

// Le o broadcast "sticky" da bateria sem registrar receiver de verdade.
private fun isCharging(context: Context): Boolean {
    // Passing a null receiver registers nothing and only returns the last sticky battery intent,
    // which can be null, so the result is nullable.
    val status: Intent? = context.registerReceiver(
        null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    )
    // EXTRA_PLUGGED is 0 when running on battery and non-zero for any power source, so a missing
    // intent or extra counts as not charging.
    val plugged = status?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
    return plugged != 0
}

/**
 * Tela principal: titulo, estado do gravador ("gravando"/"parado"), e,
 * enquanto nao grava, a checagem de permissoes, bateria e carregador, cada
 * uma resolvivel por um toque, seguida do botao grande INICIAR. Durante a
 * gravacao aparece o botao PARAR. Depois vem a ultima noite, os atalhos e o
 * historico.
 */
@Composable
fun HomeScreen(
    lastNight: NightEntity?,
    lastNightSummary: String,
    allNights: List<NightRow>,
    onOpenNight: (Long) -> Unit,
    onOpenSounds: () -> Unit,
    onOpenTriage: () -> Unit,
    onOpenSpecialist: () -> Unit,
    onOpenDebug: () -> Unit,
    onToggleRed: () -> Unit,
) {
    val context = LocalContext.current
    val store = remember { SettingsStore(context) }
    val sessionActive by MonitorService.sessionActive.collectAsState()

    // Estado das permissoes, re-lido sempre que `refresh` muda (apos o
    // dialogo de permissao ou de isencao fechar e apos os toques de "Resolver").
    val refresh = remember { mutableIntStateOf(0) }
    // Keying remember on the counter re-runs the permission check only when the counter changes,
    // not on every recomposition.
    val micGranted = remember(refresh.intValue) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }
    val notificationsGranted = remember(refresh.intValue) {
        // Before API 33 posting notifications needs no runtime grant, so the check is treated as
        // passed and its resolve button never shows.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }
    // True only when the system already exempts this package from battery optimizations.
    val batteryIgnored = remember(refresh.intValue) {
        val pm = context.getSystemService(PowerManager::class.java)
        pm.isIgnoringBatteryOptimizations(context.packageName)
    }
    // This is a snapshot, so plugging in a charger is not noticed until something increments the
    // counter.
    val charging = remember(refresh.intValue) { isCharging(context) }

    // The result map is ignored; any answer, including a denial, just triggers a fresh read of all
    // checks.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // For example, going from 3 to 4 invalidates every remember keyed on the counter, so all
        // four checks are read again.
        refresh.intValue += 1
    }
    // The exemption is answered in a system dialog, so the checks are read again when it returns.
    val exemption = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refresh.intValue += 1 }

    // Aviso: sem carregador, 8 h de microfone continuo
    // podem esgotar a bateria e derrubar a gravacao no meio da noite.
    var showWarning by remember { mutableStateOf(false) }

    // Scrolling keeps the history reachable when the checklist, warning and up to 14 past nights
    // exceed the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Cytenex", style = MaterialTheme.typography.headlineMedium)

        // --- Estado do gravador (sempre anunciado; regiao viva) ---
        Text(
            text = if (sessionActive) "gravando" else "parado",
            style = MaterialTheme.typography.titleLarge,
            modifier =
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )

        // --- Bloco de checagem de permissoes/bateria: so ANTES de gravar ---
        if (!sessionActive) {
            // Requests only the microphone permission; the launcher callback then re-reads every
            // check.
            Check(
                label = "Microfone",
                granted = micGranted,
                onResolve = { launcher.launch(arrayOf(Manifest.permission.RECORD_AUDIO)) },
            )
            // The version guard matches notificationsGranted, which is always true below API 33,
            // so this path only runs on API 33 and above.
            Check(
                label = "Notificações",
                granted = notificationsGranted,
                onResolve = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        launcher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                    }
                },
            )
            // The system dialog's outcome is read back through the exemption launcher's refresh,
            // not from its result code.
            Check(
                label = "Ignorar otimização de bateria",
                granted = batteryIgnored,
                onResolve = {
                    // Abre direto o pedido de isencao do sistema para este app.
                    exemption.launch(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:${context.packageName}"))
                    )
                },
            )
            // Nothing can be requested for a charger, so resolving just re-reads the battery state
            // after the user plugs in.
            Check(
                label = "Carregador plugado",
                granted = charging,
                onResolve = { refresh.intValue += 1 },
            )
        }

        // --- Botao INICIAR / PARAR gigante (ou o aviso de carregador) ---
        if (!sessionActive) {
            // While the warning is shown it replaces the INICIAR button, so the user must pick
            // continue or cancel first.
            if (showWarning) {
                Text(
                    text =
                        "Sem carregador, 8 h de microfone podem esgotar a bateria e a " +
                            "gravação morre no meio da noite. Continuar assim mesmo?",
                    color = MaterialTheme.colorScheme.error,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clearing the flag before starting leaves no stale warning behind if the
                    // session later stops.
                    Button(onClick = {
                        showWarning = false
                        MonitorService.start(context)
                    }) { Text("Continuar assim mesmo") }
                    // Cancelling only hides the warning and brings back INICIAR; nothing is
                    // started.
                    OutlinedButton(onClick = { showWarning = false }) {
                        Text("Cancelar")
                    }
                }
            } else {
                // Starting checks the battery directly instead of using the cached `charging`, so
                // a charger plugged in since the last refresh still counts. Only the microphone
                // and notification checks gate the button. For example, with the microphone
                // granted but notifications denied on API 34, the button stays disabled.
                Button(
                    onClick = {
                        refresh.intValue += 1
                        if (isCharging(context)) {
                            MonitorService.start(context)
                        } else {
                            showWarning = true
                        }
                    },
                    enabled = micGranted && notificationsGranted,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(64.dp),
                ) { Text("INICIAR") }
            }
        } else {
            // Stopping is offered regardless of the checklist, which is hidden for the whole
            // session.
            Button(
                onClick = { MonitorService.stop(context) },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(64.dp),
            ) { Text("PARAR") }
        }

        // --- Ultima noite (só quando existir) ---
        if (lastNight != null) {
            // Shown only when a last night exists, together with the summary text supplied by the
            // caller.
            Text("Última noite", style = MaterialTheme.typography.titleMedium)
            Text(lastNightSummary)
            // `lastNight` is non-null inside this block, so its id can be read directly.
            TextButton(onClick = { onOpenNight(lastNight.id) }) { Text("Ver detalhes") }
        }

        // --- Atalhos secundarios ---
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These shortcuts only forward to the caller's navigation lambdas and always appear,
            // recording or not.
            OutlinedButton(onClick = onOpenSounds) { Text("Sons dessa semana") }
            OutlinedButton(onClick = onOpenTriage) { Text("Triagem") }
            OutlinedButton(onClick = onOpenSpecialist) { Text("Diagnóstico") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Toggling the red mode is left entirely to the caller; this screen keeps no state for
            // it.
            TextButton(onClick = onOpenDebug) { Text("Ferramentas de desenvolvimento") }
            TextButton(onClick = onToggleRed) { Text("Ativar modo vermelho") }
        }

        // --- Historico compacto (depois da ultima noite) ---
        if (allNights.size > 1) {
            Text("Noites anteriores", style = MaterialTheme.typography.titleMedium)
            // The first row is skipped and at most 14 follow. With 20 rows, indices 1 through 14
            // are listed; with 0 or 1 row, the whole section, heading included, is hidden by the
            // size check.
            allNights.drop(1).take(14).forEach { row ->
                TextButton(onClick = { onOpenNight(row.night.id) }) {
                    // Each entry shows the caller's precomputed summary and opens that night by
                    // its id.
                    Text(row.summary)
                }
            }
        }
    }
}

/**
 * One readiness row: a check or cross mark followed by the label, and a resolve button only while
 * the item is unmet.
 */
@Composable
private fun Check(label: String, granted: Boolean, onResolve: () -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The mark is part of the text itself, so screen readers announce the state together with
        // the label.
        Text((if (granted) "✓ " else "✗ ") + label)
        if (!granted) {
            // Putting the label in the button text gives each resolve button a distinct spoken
            // name, for example "Resolver Microfone".
            TextButton(onClick = onResolve) { Text("Resolver $label") }
        }
    }
}
