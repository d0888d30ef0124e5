/*
 * Hosts the app in one activity pinned to the US locale and builds its Compose root.
 * LorvaDorRootApp reads one view model's state, shows the screen of the chosen tab, turns status
 * banners into snackbars, and raises the update and support dialogs. Sensitive work goes through
 * requestSensitive, which stores an action and a callback; the owner dialog then shows, and the
 * callback runs only after a passed PIN or biometric check. While the vault is locked and nothing
 * waits, the same dialog asks to unlock and cannot be dismissed.
 */
package com.lorvador.app

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import android.view.WindowManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.ui.components.CapitalAiSupportDialog
import com.lorvador.app.ui.components.FloatingAiSupportPill
import com.lorvador.app.ui.components.OwnerSecurityPinDialog
import com.lorvador.app.ui.screens.AgentFleetScreen
import com.lorvador.app.ui.screens.CommandHudScreen
import com.lorvador.app.ui.screens.SignalBroadcastScreen
import com.lorvador.app.ui.screens.TreasurySecurityScreen
import com.lorvador.app.ui.screens.WorkPipelineScreen
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel
import com.lorvador.app.ui.theme.LorvaDorHudTheme
import java.util.Locale

/**
 * Extends FragmentActivity because BiometricPrompt needs a FragmentActivity host.
 */
class MainActivity : FragmentActivity() {
    /**
     * Wraps the base context in a copy of its configuration set to US, so resources resolve in
     * that locale whatever the device uses; the JVM default changes too, which affects formatting
     * across the process.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = Locale.US
        Locale.setDefault(locale)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set again before super.onCreate so anything formatted during creation also uses US.
        Locale.setDefault(Locale.US)
        super.onCreate(savedInstanceState)

        // Light styles keep the system bar icons dark; the status bar is see-through over content
        // while the navigation bar gets a white scrim.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.WHITE,
                darkScrim = android.graphics.Color.WHITE
            )
        )

        // The activity itself is passed in, as the root needs it for window flags and for hosting
        // BiometricPrompt.
        setContent {
            LorvaDorHudTheme {
                LorvaDorRootApp(this)
            }
        }
    }
}

/**
 * The app's root: the four HUD tabs over one view model, the status banner as a snackbar, the
 * floating AI support pill, the update prompt, and the owner gate in front of the vault and of
 * every sensitive action.
 */
@Composable
fun LorvaDorRootApp(activity: FragmentActivity) {
    // viewModel() is scoped to this activity, so the same instance survives configuration changes.
    val viewModel: LorvaDorViewModel = viewModel()
    val state by viewModel.uiState.collectAsState()
    // Held with remember only, so the tab goes back to HUD when the activity is recreated.
    var selectedTab by remember { mutableStateOf(HudTab.HUD) }
    var showSupport by remember { mutableStateOf(false) }
    // The action waiting behind the owner gate, and what runs once the owner is verified.
    var gateAction by remember { mutableStateOf(SensitiveAction.NONE) }
    // An empty lambda means nothing is waiting to run.
    var gateRun by remember { mutableStateOf<() -> Unit>({}) }
    // Null shows no error in the owner dialog.
    var gateError by remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val security = state.securityState

    // Nothing runs here: setting gateAction away from NONE makes the owner dialog below appear. A
    // second request before the gate is passed replaces the first action and callback, and any old
    // error is cleared.
    val requestSensitive: (SensitiveAction, () -> Unit) -> Unit = { action, run ->
        gateError = null
        gateAction = action
        gateRun = run
    }

    // Restarts whenever the banner text changes; showSnackbar suspends until the snackbar goes
    // away, and only then is the banner cleared. A new banner cancels this run, which dismisses
    // the current snackbar without clearing it.
    LaunchedEffect(state.statusBanner) {
        val message = state.statusBanner ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.clearBanner()
    }

    // The screen-capture shield keeps the window out of screenshots and the recents thumbnail.
    LaunchedEffect(security.screenCaptureShieldEnabled) {
        // Runs on first composition and on each change of the setting, so the window flag tracks
        // it.
        if (security.screenCaptureShieldEnabled) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner so the observer is moved if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.checkIdleLockOnResume()
                // Pausing records owner activity before the next resume runs the idle-lock check.
                Lifecycle.Event.ON_PAUSE -> viewModel.recordOwnerActivity()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The last expression is the effect's disposal result, built from the owner and the
        // observer.
        ObserverDisposer(lifecycleOwner, observer)
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = hudSnackbarContent) },
        bottomBar = {
            NavigationBar {
                // Each tap records owner activity before switching tabs.
                HudTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = {
                            viewModel.recordOwnerActivity()
                            selectedTab = tab
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Only the chosen screen is composed; switching away drops its remembered state.
            when (selectedTab) {
                // This screen gets requestSensitive so it can send actions through the owner gate.
                HudTab.HUD -> CommandHudScreen(
                    uiState = state,
                    onToggleAutoPilot = viewModel::toggleAutoPilot,
                    onRunSingleCycle = RunSinglePaperCycleNow(viewModel),
                    onSwitchMode = viewModel::switchExecutionMode,
                    onResetPaper = { viewModel.resetPaperSimulation() },
                    onRequestAuthGate = requestSensitive,
                    onShowStatusNotice = viewModel::showStatusNotice
                )
                HudTab.AGENTS -> AgentFleetScreen(
                    uiState = state,
                    onRecruitNextFreeAgent = RecruitNextFreeAgent(viewModel),
                    onCreateCustomAgent = CreateCustomAgentRef(viewModel),
                    onToggleAgentPause = ToggleAgentPause(viewModel),
                    onGetExternalAiKey = GetExternalAiKey(viewModel),
                    onSaveExternalAiKey = SaveExternalAiKey(viewModel),
                    onConsultAiCouncil = ConsultMultiAiCouncilNow(viewModel)
                )
                // The live swap is the only handler here wrapped in requestSensitive: id and
                // amount are captured, and executeLiveOnChainSwap runs only once the gate is
                // passed. The broadcaster screen is handed in as a slot.
                HudTab.INCOME -> WorkPipelineScreen(
                    uiState = state,
                    onSelectDivision = SetDivisionFilter(viewModel),
                    onSearchQueryChange = SetOpportunitySearchQuery(viewModel),
                    onRefreshWeb = { viewModel.scanAllWebOpportunities() },
                    onSelectOpportunity = SelectOpportunityDetail(viewModel),
                    onRunPaperOpportunity = ExecuteOpportunityInPaper(viewModel),
                    onExecuteLiveSwap = { id, usd ->
                        requestSensitive(SensitiveAction.EXECUTE_LIVE_SWAP) { viewModel.executeLiveOnChainSwap(id, usd) }
                    },
                    signalBroadcaster = {
                        SignalBroadcastScreen(
                            uiState = state,
                            onSaveConfig = viewModel::saveBroadcastConfig,
                            onSendTestPost = { viewModel.sendBroadcastTestPostNow(it) },
                            onRescanSignals = { viewModel.scanBroadcastSignalsNow() },
                            onPublishCandidate = viewModel::publishSignalCandidateNow,
                            onToggleAutoBroadcast = viewModel::toggleAutonomousBroadcast,
                            onRunBroadcastCycleNow = viewModel::runOneAutonomousBroadcastCycleNow,
                            onCopiedNotice = viewModel::showStatusNotice,
                            onSaveOwnerMonitorTargets = viewModel::saveOwnerMonitorTargets,
                            onRefreshOwnerMonitor = { viewModel.refreshOwnerNetworkMonitorNow() }
                        )
                    }
                )
                // No handler here is wrapped in requestSensitive; the screen receives
                // requestSensitive itself as onRequestAuthGate, along with the update progress
                // values.
                HudTab.VAULT -> TreasurySecurityScreen(
                    state = state,
                    onRefreshBalance = { viewModel.refreshWalletBalance() },
                    onReclaimEmptyRent = viewModel::reclaimEmptyAccountRentNow,
                    onGenerateFreshWallet = GenerateFreshSolanaWallet(viewModel),
                    onImportWallet = ImportSolanaWallet(viewModel),
                    onSendSol = SendSolFromTreasury(viewModel),
                    onConvertAssetToSol = ConvertHeldAssetToSol(viewModel),
                    onSweepAllToSol = ConvertAllHeldAssetsToSol(viewModel),
                    onRevealSecrets = RevealWalletSecrets(viewModel),
                    onHideSecrets = HideWalletSecrets(viewModel),
                    onSetOwnerPin = SetOwnerPin(viewModel),
                    onToggleBiometric = SetBiometricEnabled(viewModel),
                    onToggleScreenShield = SetScreenCaptureShield(viewModel),
                    onLockNow = LockVaultNow(viewModel),
                    onUpdateFirewall = UpdateFirewallConfig(viewModel),
                    onRequestAuthGate = requestSensitive,
                    isInstallingUpdate = state.isInstallingUpdate,
                    updateProgressPct = state.updateProgressPct,
                    updateStatusMessage = state.updateStatusMessage,
                    onInstallInternalUpdate = viewModel::installInternalUpdate,
                    onOpenAiSupport = { showSupport = true }
                )
            }
            // Drawn after the tab screen in the same Box, so it sits above it at the bottom end.
            FloatingAiSupportPill(
                onClick = { showSupport = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)
            )
        }
    }

    // Shown over everything until dismissed; opened from the pill or from the vault screen.
    if (showSupport) {
        CapitalAiSupportDialog(
            messages = state.supportMessages,
            isThinking = state.isSupportThinking,
            onAskQuestion = viewModel::askAiSupportBot,
            onDismiss = { showSupport = false }
        )
    }

    // The update prompt: "Later" is offered only where the update is not mandatory.
    LaunchedEffect(Unit) { viewModel.checkForAppUpdate() }
    // checkForAppUpdate runs once when this composable enters composition; whatever it puts in
    // availableUpdate raises the dialog below.
    val update = state.availableUpdate
    // Hidden while an install is in progress.
    if (update != null && !state.isInstallingUpdate) {
        // For a mandatory update, back presses and outside taps do nothing and no Later button is
        // given, so only INSTALL UPDATE remains.
        AlertDialog(
            onDismissRequest = { if (!update.mandatory) viewModel.dismissAppUpdate() },
            title = { Text("LorvaDor ${update.latestTag} is available") },
            text = { Text(update.releaseNotes) },
            confirmButton = { TextButton(onClick = viewModel::installInternalUpdate) { Text("INSTALL UPDATE") } },
            dismissButton = if (update.mandatory) null else {
                { TextButton(onClick = viewModel::dismissAppUpdate, content = laterButtonContent) }
            }
        )
    }

    val locked = security.isLocked
    // The owner dialog shows when the vault is locked or an action is waiting.
    if (locked || gateAction != SensitiveAction.NONE) {
        // A waiting action wins over unlocking: locked with EXECUTE_LIVE_SWAP waiting shows the
        // swap, while locked with NONE shows UNLOCK_VAULT.
        val action = if (locked && gateAction == SensitiveAction.NONE) SensitiveAction.UNLOCK_VAULT else gateAction
        // The callback is copied out and the gate cleared before it runs, so a callback that
        // requests another action keeps that new request. For a plain unlock the stored callback
        // is the empty one and nothing runs.
        val passGate = {
            val run = gateRun
            gateAction = SensitiveAction.NONE
            gateRun = {}
            gateError = null
            run()
        }
        // Remembered inside the if, so the hardware check is made again each time this block
        // re-enters composition.
        val canUseBiometrics = remember {
            BiometricManager.from(activity)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        }
        OwnerSecurityPinDialog(
            action = action,
            securityState = security,
            errorMessage = gateError,
            canUseBiometrics = canUseBiometrics,
            onVerifyPin = { pin ->
                if (viewModel.verifyPin(pin)) {
                    passGate()
                } else {
                    // Reads the view model's current state, not the state of this composition,
                    // which may not yet hold what verifyPin just recorded; the first audit entry's
                    // message becomes the error, or null if the log is empty.
                    gateError = viewModel.uiState.value.securityState.auditLog.firstOrNull()?.message
                }
            },
            onRequestBiometric = {
                val prompt = BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(activity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            // A biometric pass calls unlockViaBiometric before running the waiting
                            // callback, for an action as well as for an unlock.
                            viewModel.unlockViaBiometric()
                            passGate()
                        }

                        // Tapping Use PIN also arrives here as an error, so its text shows in the
                        // dialog; a failed match is not handled and leaves the error as it was.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            gateError = errString.toString()
                        }
                    }
                )
                prompt.authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle(action.title)
                        .setSubtitle(action.detail)
                        .setNegativeButtonText("Use PIN")
                        .build()
                )
            },
            // The vault unlock cannot be dismissed; a sensitive action can be cancelled.
            onDismiss = if (action == SensitiveAction.UNLOCK_VAULT) null else {
                {
                    // Cancelling drops the action and callback; the error stays until the next
                    // request clears it.
                    gateAction = SensitiveAction.NONE
                    gateRun = {}
                }
            }
        )
    }
}
