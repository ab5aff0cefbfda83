/*
 * Runs the agent's single screen, which switches between an activation form and an active panel,
 * with both backed by AgentPrefs. Activation posts a code, made of PREFIX and DIGIT_COUNT digits,
 * together with a locally kept token to AgentApi. It then saves the returned link and opens
 * SetupWizardActivity, whose result brings back the active panel. The active panel shows a status
 * chip derived from prefs and permission state, and it saves the monitoring mode and interval.
 * Location sends run on IO coroutines whose results come back to the main thread. Permission
 * requests are chained, notification before location, through a pending flag and
 * onRequestPermissionsResult, and several paths end by asking AgentServiceStarter to start the
 * service.
 */
package br.com.sybenor.agent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SybenorAgent"
        /**
         * These request codes are passed to requestPermissions, and onRequestPermissionsResult
         * branches on them next to SetupWizardActivity.REQ_BACKGROUND, so the three values must
         * stay distinct.
         */
        private const val REQ_POST_NOTIFICATIONS = 1002
        private const val REQ_LOCATION_PERMISSIONS = 1003
    }

    // ── Telas ────────────────────────────────────────────────────────────────
    private lateinit var configContainer: View
    private lateinit var activeContainer: View

    // ── Tela de configuração ─────────────────────────────────────────────────
    private lateinit var etCodigoAtivacao: TextInputEditText
    private lateinit var btnAtivarAgent: MaterialButton
    /**
     * Set while code rewrites the field, so the TextWatcher ignores the change it causes itself
     * instead of filtering and toggling the button again.
     */
    private var isUpdatingCodeField = false

    // ── Tela de agent ativo ──────────────────────────────────────────────────
    private lateinit var tvApelidoAtivo: TextView
    private lateinit var tvStatusConexao: TextView
    private lateinit var tvTokenMascarado: TextView
    private lateinit var tvVersaoResumo: TextView
    private lateinit var tvIntervalLabel: TextView
    private lateinit var rgMonitoringMode: RadioGroup
    private lateinit var rbOnDemand: RadioButton
    private lateinit var rbInterval: RadioButton
    private lateinit var spLocationInterval: Spinner
    private lateinit var btnSalvarMonitoramento: MaterialButton
    private lateinit var btnEnviarLocalizacaoAgora: MaterialButton
    private lateinit var btnEnviarTesteAgora: Button
    private lateinit var btnConfigurarFrota: MaterialButton
    private lateinit var btnMinimizar: MaterialButton

    private lateinit var agentPrefs: AgentPrefs
    /**
     * Main-thread scope for UI work. Network and GPS calls inside it switch to Dispatchers.IO and
     * return here before touching views, and cancelling its Job in onDestroy ends every coroutine
     * launched from it.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Filled from the same option list as intervalLabels, so a spinner position indexes both:
     * position i shows intervalLabels[i] and saves intervalValues[i].
     */
    private var intervalValues = listOf<Long>()
    private var intervalLabels = listOf<String>()
    /**
     * Lets runBootstrapSequenceIfNeeded return at once when a first-location send is already
     * running, so two triggers never send twice.
     */
    private var bootstrapInProgress = false
    /**
     * Set while a permission dialog is open, so onResume under it asks nothing more: a second
     * request is answered at once as denied.
     */
    private var permissionRequestPending = false

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires. For any result code, the wizard flag is refreshed and the
     * active panel is shown whenever an agent is configured, even if the wizard was left
     * unfinished.
     */
    private val setupWizardLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        SetupChecklistHelper.refreshWizardCompleteFlag(this)
        if (agentPrefs.hasAgentConfigured()) showActiveScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        agentPrefs = AgentPrefs(this)
        AgentApi.init(this)

        // Views must be bound first: the setup calls below read the lateinit view fields and would
        // throw UninitializedPropertyAccessException otherwise.
        bindViews()
        setupActivationCodeField()
        setupIntervalSpinner()
        setupListeners()
        updateVersionSummary()

        // There are three starts. A configured agent with an unfinished wizard goes straight to
        // the wizard, whose result shows the panel. A configured agent with the wizard done shows
        // the panel. An unconfigured agent gets an empty form.
        if (agentPrefs.hasAgentConfigured()) {
            if (!SetupChecklistHelper.isWizardComplete(this)) {
                launchSetupWizard()
            } else {
                showActiveScreen()
            }
        } else {
            showConfigScreen(prefillCurrentCode = false)
        }
    }

    private fun bindViews() {
        configContainer = findViewById(R.id.configContainer)
        activeContainer = findViewById(R.id.activeContainer)
        etCodigoAtivacao = findViewById(R.id.etCodigoAtivacao)
        btnAtivarAgent = findViewById(R.id.btnAtivarAgent)
        tvApelidoAtivo = findViewById(R.id.tvApelidoAtivo)
        tvStatusConexao = findViewById(R.id.tvStatusConexao)
        tvTokenMascarado = findViewById(R.id.tvTokenMascarado)
        tvVersaoResumo = findViewById(R.id.tvVersaoResumo)
        tvIntervalLabel = findViewById(R.id.tvIntervalLabel)
        rgMonitoringMode = findViewById(R.id.rgMonitoringMode)
        rbOnDemand = findViewById(R.id.rbOnDemand)
        rbInterval = findViewById(R.id.rbInterval)
        spLocationInterval = findViewById(R.id.spLocationInterval)
        btnSalvarMonitoramento = findViewById(R.id.btnSalvarMonitoramento)
        btnEnviarLocalizacaoAgora = findViewById(R.id.btnEnviarLocalizacaoAgora)
        btnEnviarTesteAgora = findViewById(R.id.btnEnviarTesteAgora)
        btnConfigurarFrota = findViewById(R.id.btnConfigurarFrota)
        btnMinimizar = findViewById(R.id.btnMinimizar)
    }

    /** Formato CV-123456: prefixo CV- fixo + 6 dígitos digitados no campo. */
    private fun setupActivationCodeField() {
        etCodigoAtivacao.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (isUpdatingCodeField) return
                // Example: pasting "CV-123456" keeps only "123456", cut to DIGIT_COUNT characters.
                // Because that differs from the typed text, the field is rewritten and the cursor
                // is moved to its end.
                val digits = s?.toString().orEmpty().filter { it.isDigit() }.take(ActivationCodeHelper.DIGIT_COUNT)
                if (digits != s?.toString()) {
                    // setText fires this watcher again, and the flag makes that nested call return
                    // before it filters or touches the button.
                    isUpdatingCodeField = true
                    etCodigoAtivacao.setText(digits)
                    etCodigoAtivacao.setSelection(digits.length)
                    isUpdatingCodeField = false
                }
                // The activate button is enabled only while exactly DIGIT_COUNT digits are
                // present.
                btnAtivarAgent.isEnabled = digits.length == ActivationCodeHelper.DIGIT_COUNT
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setupIntervalSpinner() {
        // LOCATION_INTERVAL_OPTIONS holds value and label pairs. Splitting them keeps both lists
        // in the same order, which loadMonitoringSettingsIntoUi and saveMonitoringSettings rely
        // on.
        intervalValues = AgentPrefs.LOCATION_INTERVAL_OPTIONS.map { it.first }
        intervalLabels = AgentPrefs.LOCATION_INTERVAL_OPTIONS.map { it.second }
        spLocationInterval.adapter = ArrayAdapter(this, R.layout.spinner_item, intervalLabels)
    }

    private fun setupListeners() {
        btnAtivarAgent.setOnClickListener { activateAgent() }
        findViewById<MaterialButton>(R.id.btnReconfigurar).setOnClickListener { confirmReconfigure() }
        btnSalvarMonitoramento.setOnClickListener { saveMonitoringSettings() }
        btnEnviarLocalizacaoAgora.setOnClickListener { sendLocationNow() }
        // Until the wizard is complete, this button reopens the wizard, and only afterwards does
        // it show the fleet setup dialog.
        btnConfigurarFrota.setOnClickListener {
            if (!SetupChecklistHelper.isWizardComplete(this)) {
                launchSetupWizard()
            } else {
                FleetSetupHelper.showFleetSetupDialog(this)
            }
        }
        btnMinimizar.setOnClickListener { minimizeToBackground() }
        // Switching the radio buttons only changes which controls are visible, and nothing is
        // stored until the save button is pressed.
        rgMonitoringMode.setOnCheckedChangeListener { _, _ -> updateMonitoringUiState() }
    }

    /**
     * Rebuilds the full code as PREFIX plus the field's digits, so digits "123456" give PREFIX
     * followed by "123456", and an empty field yields PREFIX alone.
     */
    private fun getActivationCode(): String {
        val digits = etCodigoAtivacao.text?.toString().orEmpty().filter { it.isDigit() }
        return ActivationCodeHelper.PREFIX + digits
    }

    /**
     * Writes the field without triggering the watcher, so the button state is set here directly. A
     * saved full code goes through ActivationCodeHelper.digitsOnly first, because the field holds
     * digits only.
     */
    private fun setActivationCodeDigits(code: String) {
        val digits = ActivationCodeHelper.digitsOnly(code)
        isUpdatingCodeField = true
        etCodigoAtivacao.setText(digits)
        etCodigoAtivacao.setSelection(digits.length)
        isUpdatingCodeField = false
        btnAtivarAgent.isEnabled = digits.length == ActivationCodeHelper.DIGIT_COUNT
    }

    private fun activateAgent() {
        val codigo = getActivationCode()
        if (!ActivationCodeHelper.isComplete(codigo)) {
            toast(getString(R.string.code_incomplete))
            return
        }
        // An existing token is reused. A new UUID is generated only when none is stored, and it is
        // persisted before the request is sent.
        var token = agentPrefs.getAgentToken()
        if (token.isBlank()) {
            token = UUID.randomUUID().toString()
            agentPrefs.saveAgentToken(token)
        }

        val originalText = btnAtivarAgent.text.toString()
        // Disabling and relabelling the button while the request runs blocks a second tap.
        btnAtivarAgent.isEnabled = false
        btnAtivarAgent.text = getString(R.string.btn_activating)
        uiScope.launch {
            val resultado = withContext(Dispatchers.IO) { AgentApi.postVincularAgent(codigo, token) }
            btnAtivarAgent.text = originalText
            // Re-enabled from the field's current content rather than simply set to true, since
            // the code may have been edited while waiting.
            btnAtivarAgent.isEnabled = ActivationCodeHelper.isComplete(getActivationCode())

            // Only a success value equal to false stops here, and any other value goes on to save
            // the link.
            if (resultado.success == false) {
                toast("Erro: ${resultado.message}")
                return@launch
            }

            // A token returned by the server replaces the local one, and a blank reply keeps the
            // token that was just sent.
            val finalToken = resultado.agentToken.ifBlank { token }
            agentPrefs.saveAgentToken(finalToken)

            // The display name falls back from the phone nickname to the operator name to
            // "Operador". For example, a blank nickname with a non-blank operator name gives the
            // operator name.
            val apelido = resultado.apelidoCelular.ifBlank { resultado.nomeOperador }.ifBlank { "Operador" }
            agentPrefs.saveVinculoOperador(
                resultado.usuarioId,
                resultado.empresaId,
                apelido,
                codigo
            )
            // The wizard's launcher callback, not this coroutine, is what switches to the active
            // panel.
            launchSetupWizard()
            toast("Celular ativado: $apelido")
        }
    }

    private fun launchSetupWizard() {
        setupWizardLauncher.launch(Intent(this, SetupWizardActivity::class.java))
    }

    /**
     * Minimizing is refused until the critical setup items are done, and the user is sent to the
     * wizard instead. Otherwise the service is started and an app-minimized alert is sent before
     * moveTaskToBack, which leaves the activity unfinished.
     */
    private fun minimizeToBackground() {
        if (!SetupChecklistHelper.isCriticalComplete(this)) {
            toast(getString(R.string.minimize_blocked))
            launchSetupWizard()
            return
        }
        AgentServiceStarter.startIfConfigured(this)
        AgentAlertReporter.sendAlert(this, AgentAlertReporter.STATUS_APP_MINIMIZED, true)
        toast(getString(R.string.minimize_toast))
        moveTaskToBack(true)
    }

    private fun confirmReconfigure() {
        // The saved link is not cleared here. Choosing "Sim" only shows the form prefilled with
        // the current code, and the link changes only when a new activation succeeds.
        AlertDialog.Builder(this)
            .setTitle("Reconfigurar código")
            .setMessage("Deseja informar um novo código de ativação? O vínculo atual será substituído.")
            .setPositiveButton("Sim") { _, _ -> showConfigScreen(prefillCurrentCode = true) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * The watcher is bypassed through setActivationCodeDigits, so the activate button starts
     * enabled only when the prefilled code already has DIGIT_COUNT digits.
     */
    private fun showConfigScreen(prefillCurrentCode: Boolean) {
        configContainer.visibility = View.VISIBLE
        activeContainer.visibility = View.GONE
        if (prefillCurrentCode) {
            setActivationCodeDigits(agentPrefs.getCodigoAtivacao())
        } else {
            setActivationCodeDigits("")
        }
        etCodigoAtivacao.requestFocus()
    }

    /**
     * Fills the panel from prefs, then runs permission requests and one-time prompts. With
     * location permission, the first-location bootstrap runs and starts the service itself;
     * without it, the service is started directly.
     */
    private fun showActiveScreen() {
        configContainer.visibility = View.GONE
        activeContainer.visibility = View.VISIBLE

        tvApelidoAtivo.text = getString(R.string.operator_label, agentPrefs.getApelidoCelular())
        tvTokenMascarado.text = "Token: ${maskToken(agentPrefs.getAgentToken())}"
        loadMonitoringSettingsIntoUi()
        updateVersionSummary()
        updateConnectionStatus()
        updateMinimizeButtonState()

        requestPermissionsIfNeeded()
        maybeRequestBatteryOptimizationOnce()
        // Runs after requestPermissionsIfNeeded, which may already have shown this dialog and set
        // the shared shown flag, so the two together show it at most once.
        maybePromptBackgroundLocationOnce()

        if (LocationSender.hasLocationPermission(this)) {
            runBootstrapSequenceIfNeeded()
        } else {
            AgentServiceStarter.startIfConfigured(this)
        }
    }

    /**
     * Uses the same critical-setup check as minimizeToBackground, and the button is drawn at half
     * opacity while blocked.
     */
    private fun updateMinimizeButtonState() {
        val canMinimize = SetupChecklistHelper.isCriticalComplete(this)
        btnMinimizar.isEnabled = canMinimize
        btnMinimizar.alpha = if (canMinimize) 1f else 0.5f
    }

    /**
     * Checks run in order and the first match wins. For example, interval mode with foreground but
     * no background permission shows the background-needed chip even after the initial sync.
     * "Connected" needs a configured agent, foreground permission, background permission when in
     * interval mode, and a completed initial sync.
     */
    private fun updateConnectionStatus() {
        when {
            !agentPrefs.hasAgentConfigured() -> setStatusChip(
                getString(R.string.status_not_configured),
                R.color.cv_status_warn,
                R.color.cv_status_warn_bg
            )
            !LocationPermissionHelper.hasForegroundPermission(this) -> setStatusChip(
                getString(R.string.status_no_permission),
                R.color.cv_status_warn,
                R.color.cv_status_warn_bg
            )
            agentPrefs.getMonitoringMode() == MonitoringMode.INTERVAL &&
                !LocationPermissionHelper.hasBackgroundPermission(this) -> setStatusChip(
                getString(R.string.status_bg_location_needed),
                R.color.cv_status_warn,
                R.color.cv_status_warn_bg
            )
            agentPrefs.isInitialSyncDone() -> setStatusChip(
                getString(R.string.status_connected),
                R.color.cv_status_ok,
                R.color.cv_status_ok_bg
            )
            else -> setStatusChip(
                getString(R.string.status_waiting_gps),
                R.color.cv_status_warn,
                R.color.cv_status_warn_bg
            )
        }
    }

    private fun setStatusChip(text: String, textColorRes: Int, bgColorRes: Int) {
        tvStatusConexao.text = text
        tvStatusConexao.setTextColor(ContextCompat.getColor(this, textColorRes))
        // mutate gives this view its own drawable state, so tinting the chip does not recolour
        // other views sharing the same background. A view without a background only gets its text
        // colour.
        tvStatusConexao.background?.mutate()?.setTint(ContextCompat.getColor(this, bgColorRes))
    }

    override fun onResume() {
        super.onResume()
        // Skipped while the activation form is showing or no agent is configured. Otherwise wizard
        // and permission state are read again on every return to the foreground.
        if (activeContainer.visibility != View.VISIBLE || !agentPrefs.hasAgentConfigured()) return
        SetupChecklistHelper.refreshWizardCompleteFlag(this)
        updateMinimizeButtonState()
        updateConnectionStatus()
        AgentAlertReporter.checkAndReportSecurityState(this)
        requestPermissionsIfNeeded()
        AgentServiceStarter.startIfConfigured(this)
    }

    override fun onDestroy() {
        // A reply that arrives after the screen is gone is dropped with its coroutine; a retried
        // activation sends the same saved token.
        uiScope.cancel()
        super.onDestroy()
    }

    /**
     * The dialog is shown once at most, only when the helper says a prompt is due and the mode is
     * interval, and the flag is saved before the dialog appears.
     */
    private fun maybePromptBackgroundLocationOnce() {
        if (agentPrefs.wasBackgroundLocationPromptShown()) return
        if (!LocationPermissionHelper.shouldPromptBackgroundPermission(this)) return
        if (agentPrefs.getMonitoringMode() != MonitoringMode.INTERVAL) return
        agentPrefs.markBackgroundLocationPromptShown()
        FleetSetupHelper.showBackgroundLocationDialog(this)
    }

    /**
     * The request is made at most once: it is skipped when the app is already exempt or the flag
     * is set, and the flag is written before the request.
     */
    private fun maybeRequestBatteryOptimizationOnce() {
        if (BatteryOptimizationHelper.isIgnoringOptimizations(this)) return
        if (agentPrefs.wasBatteryOptimizationPromptShown()) return
        agentPrefs.markBatteryOptimizationPromptShown()
        BatteryOptimizationHelper.requestIgnoreIfNeeded(this)
    }

    /** Notificação primeiro; depois localização e, no modo intervalo, localização em 2º plano. */
    private fun requestPermissionsIfNeeded() {
        // Each call asks for one thing at most. Later steps are reached through
        // onRequestPermissionsResult or a later call of this method.
        if (permissionRequestPending) return
        // True only when a notification request was just sent. The location request then waits for
        // that answer, and the result handler makes it.
        if (requestNotificationPermissionIfNeeded()) return
        if (!LocationPermissionHelper.hasForegroundPermission(this)) {
            requestLocationPermissionIfNeeded()
            return
        }
        if (LocationPermissionHelper.shouldPromptBackgroundPermission(this) &&
            agentPrefs.getMonitoringMode() == MonitoringMode.INTERVAL &&
            !agentPrefs.wasBackgroundLocationPromptShown()
        ) {
            agentPrefs.markBackgroundLocationPromptShown()
            FleetSetupHelper.showBackgroundLocationDialog(this)
        }
    }

    private fun loadMonitoringSettingsIntoUi() {
        when (agentPrefs.getMonitoringMode()) {
            MonitoringMode.ON_DEMAND -> rbOnDemand.isChecked = true
            MonitoringMode.INTERVAL -> rbInterval.isChecked = true
        }
        // indexOf gives -1 for an interval not among the options, which becomes 0, so the first
        // option is shown. Saving without touching the spinner then stores that first value.
        val position = intervalValues.indexOf(agentPrefs.getLocationIntervalMs()).coerceAtLeast(0)
        spLocationInterval.setSelection(position)
        updateMonitoringUiState()
    }

    private fun updateMonitoringUiState() {
        val isInterval = rbInterval.isChecked
        tvIntervalLabel.visibility = if (isInterval) View.VISIBLE else View.GONE
        spLocationInterval.visibility = if (isInterval) View.VISIBLE else View.GONE
        // Interval mode shows the interval picker and hides the send-now button, and on-demand
        // mode does the opposite.
        btnEnviarLocalizacaoAgora.visibility = if (isInterval) View.GONE else View.VISIBLE
    }

    private fun saveMonitoringSettings() {
        val mode = if (rbInterval.isChecked) MonitoringMode.INTERVAL else MonitoringMode.ON_DEMAND
        // A missing foreground permission blocks saving interval mode, while a missing background
        // permission below only warns and the save goes on.
        if (mode == MonitoringMode.INTERVAL && !LocationPermissionHelper.hasForegroundPermission(this)) {
            toast("Conceda permissão de localização antes do monitoramento por intervalo")
            requestLocationPermissionIfNeeded()
            return
        }
        if (mode == MonitoringMode.INTERVAL && !LocationPermissionHelper.hasBackgroundPermission(this)) {
            FleetSetupHelper.showBackgroundLocationDialog(this)
            toast("Configure localização: Permitir o tempo todo")
        }
        // A position of -1 (nothing selected) becomes 0; the default applies only when there are
        // no options.
        val selectedPosition = spLocationInterval.selectedItemPosition.coerceAtLeast(0)
        val intervalMs = intervalValues.getOrElse(selectedPosition) {
            AgentPrefs.DEFAULT_LOCATION_INTERVAL_MS
        }

        // Mode and interval are written to prefs before the service start and the heartbeat that
        // follow.
        agentPrefs.saveMonitoringMode(mode)
        agentPrefs.saveLocationIntervalMs(intervalMs)
        AgentServiceStarter.startIfConfigured(this, true)
        enviarHeartbeatModoAtualizado()

        toast("Configuração salva: ${mode.label.lowercase()}")
        // Only interval mode triggers the first-location send and reopens an unfinished wizard.
        if (mode == MonitoringMode.INTERVAL) {
            runBootstrapSequenceIfNeeded()
            if (!SetupChecklistHelper.isWizardComplete(this)) launchSetupWizard()
        }
        updateConnectionStatus()
    }

    /**
     * Primeira localização imediata quando GPS estiver disponível; depois o Service continua o intervalo.
     */
    private fun runBootstrapSequenceIfNeeded() {
        if (!agentPrefs.hasAgentConfigured()) return
        // After a completed sync, the method only refreshes the chip and starts the service.
        if (agentPrefs.isInitialSyncDone()) {
            updateConnectionStatus()
            AgentServiceStarter.startIfConfigured(this, true)
            return
        }
        if (bootstrapInProgress) return
        if (!LocationSender.hasLocationPermission(this)) return

        val token = agentPrefs.getAgentToken()
        val apelido = agentPrefs.getApelidoCelular()
        // A blank token or nickname means no send and no change to the in-progress flag.
        if (token.isBlank() || apelido.isBlank()) return

        bootstrapInProgress = true
        uiScope.launch {
            withContext(Dispatchers.IO) {
                LocationSender.sendLocationWithResult(this@MainActivity, token, apelido)
            }.also { result ->
                bootstrapInProgress = false
                // A failure leaves the initial-sync flag unset. A later call from the permission
                // result, a save or the active panel then tries again.
                if (result.success) {
                    agentPrefs.markInitialSyncDone()
                    toast("Conectado: localização inicial enviada")
                    Log.d(TAG, "Bootstrap: localização inicial enviada com sucesso")
                } else {
                    Log.d(TAG, "Bootstrap: aguardando GPS (${result.message})")
                }
                updateConnectionStatus()
                // The service is started after the attempt whether it succeeded or not.
                AgentServiceStarter.startIfConfigured(this@MainActivity, true)
            }
        }
    }

    /**
     * The heartbeat is fire-and-forget: its result is never read, and nothing is sent without a
     * token and a nickname.
     */
    private fun enviarHeartbeatModoAtualizado() {
        val token = agentPrefs.getAgentToken()
        val apelido = agentPrefs.getApelidoCelular()
        if (token.isBlank() || apelido.isBlank()) return
        uiScope.launch {
            withContext(Dispatchers.IO) { AgentApi.postHeartbeat(this@MainActivity, token, apelido) }
        }
    }

    /** Obtém GPS na hora e envia a localização (modo sob demanda). */
    private fun sendLocationNow() {
        val token = agentPrefs.getAgentToken()
        val apelido = agentPrefs.getApelidoCelular()
        if (token.isBlank() || apelido.isBlank()) {
            toast("Agent ainda não configurado")
            return
        }
        if (!LocationSender.hasLocationPermission(this)) {
            requestLocationPermissionIfNeeded()
            toast("Conceda a permissão de localização")
            return
        }

        val originalText = btnEnviarLocalizacaoAgora.text.toString()
        // Disabled during the GPS fix and send to block repeat taps, and restored after both
        // success and failure.
        btnEnviarLocalizacaoAgora.isEnabled = false
        btnEnviarLocalizacaoAgora.text = "Obtendo GPS..."

        uiScope.launch {
            val resultado = withContext(Dispatchers.IO) {
                LocationSender.sendLocationWithResult(this@MainActivity, token, apelido)
            }
            btnEnviarLocalizacaoAgora.isEnabled = true
            btnEnviarLocalizacaoAgora.text = originalText

            if (resultado.success) {
                // A manual success also counts as the initial sync, so the chip turns connected
                // and later bootstrap calls skip the send.
                agentPrefs.markInitialSyncDone()
                updateConnectionStatus()
                toast("Localização enviada com sucesso")
            } else {
                toast("Erro: ${resultado.message}")
            }
        }
    }

    private fun updateVersionSummary() {
        val info = packageManager.getPackageInfo(packageName, 0)
        // versionName can be null, and it is then shown as "-".
        val versionName = info.versionName ?: "-"
        // longVersionCode exists from API 28 (P), so older devices use the deprecated int
        // versionCode widened to Long.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        tvVersaoResumo.text = getString(R.string.version_footer, versionName, versionCode)
    }

    private fun maskToken(token: String): String {
        // A 36-character UUID is shown as its first 6 and last 4 characters around "...", 13
        // characters in all. Tokens of 12 characters or fewer are shown whole.
        if (token.length <= 12) return token
        return "${token.take(6)}...${token.takeLast(4)}"
    }

    private fun startAgentForegroundServiceIfConfigured() {
        AgentServiceStarter.startIfConfigured(this)
    }

    private fun requestNotificationPermissionIfNeeded(): Boolean {
        // Below Android 13 (TIRAMISU) this permission is not requested at runtime, so the method
        // returns false and the chain moves on to location.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return false
        permissionRequestPending = true
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQ_POST_NOTIFICATIONS
        )
        return true
    }

    private fun requestLocationPermissionIfNeeded() {
        val fineGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either precise or approximate location is enough, and both are asked together so the
        // user can grant either one.
        if (fineGranted || coarseGranted) return

        permissionRequestPending = true
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            REQ_LOCATION_PERMISSIONS
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Cleared first so that the follow-up request made inside this handler is not blocked by
        // the flag.
        permissionRequestPending = false
        when (requestCode) {
            REQ_POST_NOTIFICATIONS -> {
                // Whatever the notification answer, the chain continues to the location request.
                requestLocationPermissionIfNeeded()
            }
            REQ_LOCATION_PERMISSIONS -> {
                updateConnectionStatus()
                if (!LocationPermissionHelper.hasForegroundPermission(this)) {
                    // A denial sends the GPS-permission alert, and the chip stays on the
                    // no-permission state.
                    AgentAlertReporter.sendAlert(this, AgentAlertReporter.STATUS_GPS_PERMISSION, true)
                    toast("Permissão de localização necessária para o monitoramento")
                } else {
                    if (agentPrefs.getMonitoringMode() == MonitoringMode.INTERVAL &&
                        LocationPermissionHelper.shouldPromptBackgroundPermission(this)
                    ) {
                        FleetSetupHelper.showBackgroundLocationDialog(this)
                    }
                    runBootstrapSequenceIfNeeded()
                }
            }
            // Handles a background request made from this activity with SetupWizardActivity's
            // request code.
            SetupWizardActivity.REQ_BACKGROUND -> {
                updateConnectionStatus()
                if (LocationPermissionHelper.hasBackgroundPermission(this)) {
                    toast("Localização em 2º plano ativada")
                    runBootstrapSequenceIfNeeded()
                }
            }
        }
        // After a location answer with no initial sync yet, the service start is left to
        // runBootstrapSequenceIfNeeded, which starts it after its send. If permission was denied
        // or that method returned early, no start happens here.
        if (requestCode == REQ_LOCATION_PERMISSIONS && !agentPrefs.isInitialSyncDone()) return
        startAgentForegroundServiceIfConfigured()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
