package de.blinkt.openvpn.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import autolaunch.ActivityFunction;
import autolaunch.ActivityTask;
import autolaunch.AssetProfile;
import autolaunch.ButtonClickListener;
import autolaunch.CheckboxKeyListener;
import autolaunch.CompatResult;
import autolaunch.CountdownTask;
import autolaunch.CredentialsPromptTask;
import autolaunch.EditorDoneListener;
import autolaunch.FailureCategory;
import autolaunch.InitialFetchCallback;
import autolaunch.ParamRunnable;
import autolaunch.PausedFocusListener;
import autolaunch.PresetCheckListener;
import autolaunch.ProfileSelection;
import autolaunch.ProfileSource;
import autolaunch.ResultHandler;
import autolaunch.ServerClickListener;
import autolaunch.ServerLongClickListener;
import autolaunch.UserServer;
import autolaunch.VpnGateCallback;
import autolaunch.VpnGateFetchTask;
import autolaunch.VpnGateServer;

import common.DispatchTask;
import common.StatusTask;

import core.ByteCountListener;
import core.ConfigParseException;
import core.LogEntry;
import core.LogListener;
import core.StateListener;
import core.VpnLauncherUtil;
import core.VpnStatusHub;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import sorting.IndexedComparator;

import ui.ApiCompat;

import vpn.IVpnService;
import vpn.VpnServiceConnection;

/**
 * Activity con UI simple y flujo de auto-lanzamiento de la VPN.
 */
public final class AutoLaunchActivity extends BaseActivity implements StateListener, LogListener, ByteCountListener {
    /**
     * Subdirectory of getFilesDir() that holds the numbered user_server_N.ovpn files and the
     * single VPNGate profile; getUserProfilesDir creates it on demand.
     */
    private static final String USER_PROFILES_DIR_NAME = "user_profiles";
    /**
     * Each applied VPNGate server overwrites this one file, and many checks compare the selected
     * file name against it to treat the VPNGate profile apart from numbered user servers; the name
     * does not match userServerPattern, so listUserServers leaves it out.
     */
    private static final String VPNGATE_FILENAME = "vpngate_current.ovpn";
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms; fetchVpnGateList reuses the cached JSON while its
     * age is below this value.
     */
    private static final long VPNGATE_CACHE_DURATION_MS = 2L * 24L * 60L * 60L * 1000L; // 48 horas

    /**
     * Static, so the counter keeps growing across activity instances in the same process;
     * startVpnProfile increments it under runLock and copies the result into currentRunId, giving
     * each start a larger id than the one before.
     */
    public static volatile long runCounter;
    /**
     * Process-wide id of the newest started run, 0 when none; isCurrentRunId and
     * clearRunIdIfCurrent read and write it under runLock, so an older instance cannot clear a
     * newer run.
     */
    public static volatile long currentRunId;

    public static final String[] targetPackages =
            {"com.android.mgstv", "com.android.mgstw", "com.google.android.youtube.tvx1x", "com.global.latinotv", "com.global.latinomob"};

    /**
     * Matches the whole file name with group 1 holding the decimal index, e.g.
     * "user_server_12.ovpn" gives "12"; the match is case-sensitive, so "USER_SERVER_1.OVPN" is
     * rejected.
     */
    public static final Regex userServerPattern = new Regex("^user_server_(\\d+)\\.ovpn$");
    public static final Set ovpnExtensions = SetsKt.setOf(new String[]{"ovpn", "aspx"});

    /**
     * parseVpnGateLine drops every row whose upper-cased short country code, read from column 6,
     * is not in this set.
     */
    public static final Set allowedCountryCodes = SetsKt.setOf(new String[]{"JP", "MX", "CL", "PE", "CO"});

    /**
     * Although called prefixes, these are tested with contains on the upper-cased text after
     * "OpenVPN:", and a hit makes logMessage drop the line before any error marker is checked.
     */
    public static final String[] nonFatalLogPrefixes =
            {"P:WARNING: LINKER: WARNING:", "LIBOVPNEXEC.SO\" IS NOT A DIRECTORY", "MANAGEMENT: TCP SEND ERROR: BROKEN PIPE"};

    /**
     * Upper-case substrings; classifyErrorLine maps a hit to AUTH only after no certificate marker
     * matched, and broad entries such as "TOKEN" or "CREDENTIAL" also hit lines that merely
     * mention those words.
     */
    public static final String[] authErrorMarkers =
            {"AUTH_FAILED", "AUTHENTICATION FAILED", "BAD USERNAME/PASSWORD", "USERNAME/PASSWORD", "CREDENTIAL", "TOKEN"};

    /**
     * Checked first by classifyErrorLine, so a line containing both a certificate and a network
     * marker counts as CERTIFICATE.
     */
    public static final String[] certErrorMarkers =
            {"VERIFY ERROR", "X509", "CERTIFICATE EXPIRED", "SELF SIGNED CERTIFICATE", "UNABLE TO GET LOCAL ISSUER CERTIFICATE", "PEER CERTIFICATE"};

    /**
     * Checked last before GENERAL; the short entry "DNS" matches any line that contains those
     * three letters in a row.
     */
    public static final String[] networkErrorMarkers =
            {"TLS ERROR", "HANDSHAKE FAILED", "FAILED TO NEGOTIATE CIPHER", "OPTIONS ERROR", "DATA-CIPHERS", 
             "NETWORK IS UNREACHABLE", "CONNECTION RESET", "INACTIVITY TIMEOUT", "RESOLVE ERROR", "NO ROUTE TO HOST",
             "HOST UNREACHABLE", "CONNECTION TIMED OUT", "TEMPORARY FAILURE IN NAME RESOLUTION", "NAME OR SERVICE NOT KNOWN",
             "TLS KEY NEGOTIATION FAILED", "DNS"};

    /**
     * Union used by logMessage for "OpenVPN:" lines: auth, certificate and network markers in that
     * order, then "FATAL" and " ERROR:", the latter needing a space before ERROR: to match.
     */
    public static final String[] allErrorMarkers;
    static {
        // Segments are copied in array order into one list; an empty segment is skipped and
        // ensureCapacity grows the list once per segment before Collections.addAll copies it.
        String[][] segments = new String[][]{authErrorMarkers, certErrorMarkers, networkErrorMarkers, new String[]{"FATAL", " ERROR:"}};
        ArrayList acc = new ArrayList(5);
        for (String[] segment : segments) {
            int len = segment.length;
            if (len > 0) {
                acc.ensureCapacity(acc.size() + len);
                Collections.addAll(acc, segment);
            }
        }
        allErrorMarkers = (String[]) acc.toArray(new String[acc.size()]);
    }

    /**
     * logMessage shows any message that starts with one of these entries; "Servidor VPN: " acts as
     * a prefix, so "Servidor VPN: host:port" lines pass while other status text is filtered out.
     */
    public static final String[] stageMessages =
            {"Esperando permisos VPN", "Lanzando VPN", "Preparando perfil VPN", "Resolviendo servidor VPN", "Contactando servidor VPN", 
             "Esperando respuesta del servidor VPN", "Autenticando con servidor VPN", "Recibiendo configuracion del servidor VPN", "Asignando IP VPN",
             "Reintentando conexion VPN", "VPN conectada", "Servidor VPN: ", "Detectando estabilidad", "Estabilidad garantizada, lanzando app...",
             "VPN detenida por pausa", "Sin respuesta del servidor VPN", "Error DNS al resolver el servidor VPN", "Red no disponible para alcanzar el servidor VPN",
             "Proceso pausado", "Proceso reanudado", "Puliendo configuración...", "INFO: Estabilidad garantizada, lanzando app en 3s", "INFO: Lanzando app", "INFO: VPN desconectada"};
    /**
     * Time stamp for each shown log line in 24-hour HH:mm:ss; Locale.US keeps the digits ASCII
     * whatever the device locale is.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * Lock object for runCounter and currentRunId; every read and write of those two fields in
     * this class happens inside a synchronized block on it.
     */
    public static final Object runLock = new Object();

    /**
     * Set by loadProfileFromReader after each successful parse; startVpnIfProfileValid refuses to
     * start while it is null.
     */
    public VpnProfile currentProfile;
    public Button timerPreset30Button;
    /**
     * When non-null, resetFlowState and stopVpn first call its stopVpn(false); if it is null,
     * returns false or throws RemoteException, they send DISCONNECT_VPN as an intent instead.
     */
    public IVpnService vpnServiceBinder;
    public Button saveTimerButton;
    /**
     * Holds the result of bindService in onCreate, so onDestroy calls unbindService only after a
     * successful bind.
     */
    public boolean serviceBound;
    public Button retryButton;
    /**
     * While true, updateByteCount, checkStabilityAndLaunch and launchTargetApp do nothing, and a
     * drop to NOTCONNECTED is no longer reported as a failed connection; every reset sets it back
     * to false.
     */
    public boolean targetLaunched;
    public TextView tutorialText;
    /**
     * True once the auto-disconnect is armed; disconnectAtMs then holds its deadline on the
     * SystemClock.elapsedRealtime clock, and both are saved in the instance state bundle.
     */
    public boolean disconnectScheduled;
    public Button tutorialButton;
    /**
     * updateState ignores every level while this is false; startVpnProfile sets it, and the resets
     * and a requested stop clear it.
     */
    public boolean vpnStartRequested;
    /**
     * Set by stopVpn; in the NOTCONNECTED branch of updateState it separates a requested stop,
     * which resets everything and finishes, from an unexpected drop.
     */
    public boolean stopRequested;
    /**
     * Set on CONNECTED and on every intermediate connecting level, so a NOTCONNECTED after any
     * progress but before the target launch is reported as a failure.
     */
    public boolean vpnConnected;
    /**
     * stabilityChecking means the 4 s / 12 s check is running, stabilityScheduled keeps repeated
     * CONNECTED callbacks from restarting it, and trafficDetected records any byte delta seen
     * during the check.
     */
    public boolean stabilityChecking;
    public boolean stabilityScheduled;
    public boolean trafficDetected;
    /**
     * Throttles the "Esperando estabilidad VPN" line to one per 2000 ms; the value 0 makes the
     * first check log immediately.
     */
    public long lastStatusLogMs;
    /**
     * Run id owned by this instance, 0 when none; it is compared with currentRunId before
     * clearing, so a newer run started elsewhere is left alone.
     */
    public long activeRunId;
    /**
     * enterRecoveryMode sets recoveryMode together with flowPaused; flowPaused on its own already
     * blocks every start path and enterFailureMode.
     */
    public boolean recoveryMode;
    public String pendingText;
    /**
     * Limits the "Conexión fallida: <category>" line to one per session; resetSessionState clears
     * it.
     */
    public boolean failureReported;
    public boolean flowPaused;
    public boolean simpleConfigVisible;
    public boolean resumeStabilityAfterPause;
    public String lastStateText;
    /**
     * Once onResume or restartIfPreviousSession sets it, both skip their restart checks, so a
     * restart already in progress is not started a second time.
     */
    public boolean resumeRestartPending;
    /**
     * True while the first-run VPNGate download is pending; onResume skips its restart check
     * meanwhile and continueAfterInitialFetch clears it.
     */
    public boolean initialFetchPending;
    /**
     * Count of automatic VPNGate retries; enterFailureMode allows five and then goes to recovery
     * mode. resetVpnGateAttempts and a requested stop set it back to 0, while resetSessionState
     * leaves it alone, so the count survives the restarts the retries trigger.
     */
    public int failedAttempts;
    /**
     * True only while restorePausedControls sets the checkbox from the saved preference.
     */
    public boolean suppressPresetListener;
    /**
     * resetFlowState sets it; it is read only in the stopRequested branch of updateState, where a
     * true value is consumed and both the disconnect notice and the notification are skipped.
     */
    public boolean ignoreNextDisconnect;
    /**
     * Posts the "VPN conectada" status line once per session even though CONNECTED can arrive
     * several times.
     */
    public boolean connectedNotified;
    public TextView manualGuideText;
    public TextView logView;
    public ScrollView logScroll;
    public View logContainer;
    public Button pauseButton;
    public ScrollView pausedPanel;
    public EditText pausedTimerSecondsInput;
    public CheckBox pausedXuperPresetCheckbox;
    public Button pausedPickOvpnButton;
    public TextView pausedSelectedProfileText;
    public Button pausedSelectPreloadedButton;
    public Button pausedManageServersButton;
    public Button resumeButton;
    public LinearLayout recoveryPanel;
    public Button pickOvpnButton;
    public TextView recoveryTimerLabel;
    public EditText timerSecondsInput;
    public Button timerPreset10Button;
    public AlertDialog dialog;
    public Button timerPreset20Button;
    /**
     * -1 means no deadline; otherwise an elapsedRealtime value, e.g. a 30 s timer armed at 100,000
     * ms gives 130,000.
     */
    public long disconnectAtMs = -1L;
    /**
     * elapsedRealtime at which the stability check began, -1 when no check is running.
     */
    public long stabilityStartMs = -1L;
    /**
     * Only raised by priority, through classifyErrorLine and the AUTH_FAILED branch, and set back
     * to GENERAL for each session.
     */
    public FailureCategory failureCategory = FailureCategory.GENERAL;
    /**
     * Last level reported to updateState, stored even when no start is requested; launchTargetApp
     * requires LEVEL_CONNECTED here.
     */
    public ConnectionStatus vpnLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    /**
     * IPs of VPNGate servers already used or marked broken in the current retry sequence;
     * parseVpnGateLine skips them and insertion order is kept.
     */
    public final LinkedHashSet vpnGateTriedHosts = new LinkedHashSet<>();
    /**
     * Countdown Runnables posted on uiHandler; cancelScheduledLaunches removes each one from the
     * handler and then empties the list.
     */
    public final ArrayList scheduledLaunchTasks = new ArrayList<>();
    /**
     * Evaluated once on first use; when true, onCreate enlarges text, keeps focus out of the log
     * and updateFocusOrder sets up D-pad focus chains.
     */
    public final Lazy tvMode;
    /**
     * Bound to the main looper, so every delayed task in this class runs on the UI thread
     * whichever thread posted it.
     */
    public final Handler uiHandler;
    public final ActivityTask disconnectRunnable;
    public final ActivityTask connectTimeoutRunnable;
    public final ActivityTask authTimeoutRunnable;
    public final ActivityTask startRunnable;
    public final ActivityTask retryRunnable;
    public final ActivityTask stabilityRunnable;
    public final ActivityTask pendingTimerRunnable;
    public final VpnServiceConnection serviceConnection;
    public final ActivityResultLauncher vpnPermissionLauncher;
    public final ActivityResultLauncher notificationPermissionLauncher;
    public final ActivityResultLauncher<String[]> ovpnPickerLauncher;

    /**
     * Each ActivityTask is created once and kept in a final field because Handler.removeCallbacks
     * matches by instance, and a fresh object could not cancel one already posted. The three
     * result launchers are registered here because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    public AutoLaunchActivity() {
        tvMode = LazyKt.lazy(new ActivityFunction(this, 2));
        uiHandler = new Handler(Looper.getMainLooper());
        disconnectRunnable = new ActivityTask(this, 0);
        connectTimeoutRunnable = new ActivityTask(this, 1);
        authTimeoutRunnable = new ActivityTask(this, 2);
        startRunnable = new ActivityTask(this, 3);
        retryRunnable = new ActivityTask(this, 4);
        stabilityRunnable = new ActivityTask(this, 5);
        pendingTimerRunnable = new ActivityTask(this, 6);
        serviceConnection = new VpnServiceConnection(this, 2);
        vpnPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(this, 0));
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ResultHandler(this, 1));
        ovpnPickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ResultHandler(this, 2));
    }

    // Completa el perfil con los ajustes de cifrado y remote-cert-tls que falten
    public static CompatResult applyCompatFixes(String rawConfig) {
        // StringsKt.lines splits on \n, \r\n and \r, and the output is joined with \n, so CRLF
        // input comes back with LF endings even when no directive is added.
        List lines = StringsKt.lines(rawConfig);
        ArrayList fixed = new ArrayList(lines);
        boolean hasCertTlsCheck = false;
        boolean hasFallback = false;
        String selectedCipher = null;
        String selectedDataCiphersEntry = null;
        int dataCiphersIndex = -1;
        String activeInlineTag = null;
        // Lines between an opening tag such as <ca> and its closing tag, matched
        // case-insensitively, are skipped, so embedded certificate or key text is never read as a
        // directive.
        Regex inlineTagPattern = new Regex("^<([a-zA-Z0-9_-]+)>$");
        int size = fixed.size();
        for (int i = 0; i < size; i++) {
            String rawLine = StringsKt.trim((String) fixed.get(i)).toString();
            // Blank lines and lines starting with # or ; are not directives.
            if (rawLine.length() != 0 && !rawLine.startsWith("#") && !rawLine.startsWith(";")) {
                if (activeInlineTag != null) {
                    if (rawLine.equalsIgnoreCase("</" + activeInlineTag + ">")) {
                        activeInlineTag = null;
                    }
                } else {
                    MatchResult inlineTagMatch = inlineTagPattern.matchEntire(rawLine);
                    if (inlineTagMatch != null) {
                        activeInlineTag = inlineTagMatch.getGroupValues().get(1);
                    } else {
                        // The limit of 2 keeps everything after the first whitespace run as one
                        // value, e.g. "data-ciphers AES-256-GCM:AES-128-GCM" gives the name
                        // "data-ciphers" and the value "AES-256-GCM:AES-128-GCM".
                        List args = new Regex("\\s+").split(rawLine, 2);
                        String k = (String) args.get(0);
                        String tag = k.toLowerCase(Locale.US);
                        String directiveValue = args.size() > 1 ? StringsKt.trim((String) args.get(1)).toString() : "";
                        // When a directive repeats, the last occurrence wins for cipher and
                        // data-ciphers, and dataCiphersIndex points at that last line.
                        switch (tag) {
                            // verify-x509-name, remote-cert-tls and ns-cert-type all count as an
                            // existing server certificate check, so any one of them prevents the
                            // added remote-cert-tls line.
                            case "verify-x509-name":
                                hasCertTlsCheck = true;
                                break;
                            case "data-ciphers-fallback":
                                hasFallback = true;
                                break;
                            case "cipher":
                                selectedCipher = directiveValue;
                                break;
                            case "data-ciphers":
                                dataCiphersIndex = i;
                                selectedDataCiphersEntry = directiveValue;
                                break;
                            case "remote-cert-tls":
                            case "ns-cert-type":
                                hasCertTlsCheck = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        ArrayList notes = new ArrayList();
        String cipherName = null;
        if (selectedCipher != null) {
            // Only the first space-separated word of the cipher value is kept; a blank result
            // disables every cipher addition below.
            cipherName = StringsKt.trim(StringsKt.substringBefore(selectedCipher, ' ', selectedCipher)).toString();
            if (cipherName.length() <= 0) {
                cipherName = null;
            }
        }
        if (cipherName != null) {
            if (dataCiphersIndex >= 0) {
                // Worked example: cipher AES-256-CBC with "data-ciphers AES-256-GCM:AES-128-GCM"
                // splits into two blocks, finds no case-insensitive match, and rewrites that line
                // as "data-ciphers AES-256-GCM:AES-128-GCM:AES-256-CBC"; empty blocks such as the
                // one in "A::B" disappear only when the line is rewritten.
                Iterable blocks = StringsKt.split(selectedDataCiphersEntry == null ? "" : selectedDataCiphersEntry, new char[]{':'}, false, 0);
                ArrayList trimmedBlocks = new ArrayList(CollectionsKt.collectionSizeOrDefault(blocks, 10));
                for (String p : (Iterable<String>) blocks) {
                    trimmedBlocks.add(StringsKt.trim(p).toString());
                }
                ArrayList nonEmptyBlocks = new ArrayList();
                Iterator it = trimmedBlocks.iterator();
                while (it.hasNext()) {
                    Object block = it.next();
                    if (((String) block).length() > 0) {
                        nonEmptyBlocks.add(block);
                    }
                }
                List candidates = new ArrayList(nonEmptyBlocks);
                boolean needsAppend = true;
                for (Object next : candidates) {
                    if (StringsKt.equals((String) next, cipherName, true)) {
                        needsAppend = false;
                        break;
                    }
                }
                // When the cipher is already listed, the original data-ciphers line is left
                // exactly as written and no note is added.
                if (needsAppend) {
                    candidates.add(cipherName);
                    fixed.set(dataCiphersIndex, "data-ciphers " + CollectionsKt.joinToString(candidates, ":", "", "", -1, "...", null));
                    notes.add("data-ciphers+" + cipherName);
                }
            } else {
                // Without any data-ciphers line the new directive is appended at the very end,
                // after any inline blocks, e.g. "data-ciphers DEFAULT:AES-256-CBC".
                fixed.add("data-ciphers DEFAULT:" + cipherName);
                notes.add("data-ciphers-default+" + cipherName);
            }
            // The fallback is added only when the config has no data-ciphers-fallback of its own.
            if (!hasFallback) {
                fixed.add("data-ciphers-fallback " + cipherName);
                notes.add("data-ciphers-fallback=" + cipherName);
            }
        }
        // Appended last when none of the three certificate-check directives appeared outside
        // inline blocks.
        if (!hasCertTlsCheck) {
            fixed.add("remote-cert-tls server");
            notes.add("remote-cert-tls=server");
        }
        // An empty notes list means no directive was added; loadProfileFromReader uses a non-empty
        // list just to log that compatibility changes were made.
        return new CompatResult(CollectionsKt.joinToString(fixed, "\n", "", "", -1, "...", null), notes);
    }

    /**
     * Builds a key "component|action|package|categories" with the categories sorted and
     * comma-joined, so intents differing only in category order count as one, e.g.
     * "a/.B|android.intent.action.MAIN|a|android.intent.category.LAUNCHER". A null intent is
     * ignored, and for a new key a copy is stored, so later changes to the argument do not reach
     * the list.
     */
    public static final void addUniqueIntent(AutoLaunchActivity activity, HashSet seenKeys, ArrayList intents, Intent intent) {
        if (intent != null) {
            ComponentName component = intent.getComponent();
            String categoriesKey = "";
            String componentKey;
            if (component == null || (componentKey = component.flattenToShortString()) == null) {
                componentKey = "";
            }
            String action = intent.getAction();
            if (action == null) {
                action = "";
            }
            String packageName = intent.getPackage();
            if (packageName == null) {
                packageName = "";
            }
            Collection categories = intent.getCategories();
            if (categories != null) {
                List sortedCategories;
                if (categories.size() <= 1) {
                    sortedCategories = CollectionsKt.toList(categories);
                } else {
                    Comparable[] comparables = (Comparable[]) categories.toArray(new Comparable[0]);
                    if (comparables.length > 1) {
                        Arrays.sort(comparables);
                    }
                    sortedCategories = Arrays.asList(comparables);
                }
                categoriesKey = CollectionsKt.joinToString(sortedCategories, ",", "", "", -1, "...", null);
            }
            if (seenKeys.add(componentKey + "|" + action + "|" + packageName + "|" + categoriesKey)) {
                intents.add(new Intent(intent));
            }
        }
    }

    // Hosts de las directivas "remote" fuera de los bloques en línea
    public static LinkedHashSet parseRemoteHosts(String config) {
        // The LinkedHashSet removes repeated hosts while keeping the order in which they first
        // appear.
        LinkedHashSet hosts = new LinkedHashSet<>();
        Regex inlineTagPattern = new Regex("^<([A-Za-z0-9-]+)>$");
        Iterator lines = StringsKt.lineSequence(config).iterator();
        Object openTag = null;
        while (lines.hasNext()) {
            String line = StringsKt.trim((String) lines.next()).toString();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            // Inside an inline block every line is skipped until the matching closing tag.
            if (openTag != null) {
                if (line.equalsIgnoreCase("</" + openTag + ">")) {
                    openTag = null;
                }
                continue;
            }
            MatchResult tagMatch = inlineTagPattern.matchEntire(line);
            if (tagMatch != null) {
                openTag = tagMatch.getGroupValues().get(1);
                continue;
            }
            // A trailing comment starting with # or ; is cut off before splitting, e.g. "remote
            // HOST 1194 # main" becomes "remote HOST 1194".
            String beforeHash = StringsKt.substringBefore(line, '#', line);
            String content = StringsKt.trim(StringsKt.substringBefore(beforeHash, ';', beforeHash)).toString();
            if (content.length() == 0) {
                continue;
            }
            List parts = new Regex("\\s+").split(content, 0);
            // The directive name is matched case-insensitively and needs at least a host token
            // after it; port and protocol tokens are ignored.
            if (parts.size() < 2 || !StringsKt.equals((String) parts.get(0), "remote", true)) {
                continue;
            }
            String host = StringsKt.trim((String) parts.get(1)).toString();
            int start = 0;
            int end = host.length() - 1;
            // Quotes are stripped from both ends, then one leading [ and one trailing ] are
            // removed and the rest lower-cased, e.g. "'[ABC]'" becomes "abc"; a token made only of
            // quotes ends up empty and is skipped.
            while (start <= end && (host.charAt(start) == '"' || host.charAt(start) == '\'')) {
                start++;
            }
            while (end >= start && (host.charAt(end) == '"' || host.charAt(end) == '\'')) {
                end--;
            }
            String unbracketed = StringsKt.removeSuffix(StringsKt.removePrefix(host.substring(start, end + 1), "["), "]");
            String normalized = unbracketed.toLowerCase(Locale.US);
            if (normalized.length() > 0) {
                hosts.add(normalized);
            }
        }
        return hosts;
    }

    /**
     * Splits one CSV row on plain commas, with no quoted-field handling, and returns null for
     * lines starting with * or #, the "HostName" header, rows under 15 columns, countries outside
     * allowedCountryCodes, an empty config in column 14, and IPs equal to excludedIp or already in
     * vpnGateTriedHosts. Columns read: 0 host name, 1 IP, 2 score, 3 uptime, 4 speed, 5 long
     * country, 6 short country, 9 total users; unparsable numbers become 0.
     */
    public static final VpnGateServer parseVpnGateLine(String excludedIp, AutoLaunchActivity activity, String line) {
        if (StringsKt.startsWith(line, "*", false) || line.startsWith("#")) return null;
        List parts = StringsKt.split(line, new String[]{","}, false, 0);
        if (parts.size() < 15 || Objects.equals(parts.get(0), "HostName")) return null;
        
        String countryShort = StringsKt.trim((String) parts.get(6)).toString().toUpperCase(Locale.US);
        if (!allowedCountryCodes.contains(countryShort)) return null;
        
        String configB64 = StringsKt.trim((String) parts.get(14)).toString();
        if (configB64.length() == 0) return null;

        String ip = StringsKt.trim((String) parts.get(1)).toString();
        if (Objects.equals(ip, excludedIp) || activity.vpnGateTriedHosts.contains(ip)) return null;

        Long totalUsers = StringsKt.toLongOrNull(StringsKt.trim((String) parts.get(9)).toString());
        Long uptime = StringsKt.toLongOrNull(StringsKt.trim((String) parts.get(3)).toString());
        Long score = StringsKt.toLongOrNull(StringsKt.trim((String) parts.get(2)).toString());
        Long speed = StringsKt.toLongOrNull(StringsKt.trim((String) parts.get(4)).toString());
        return new VpnGateServer(
            StringsKt.trim((String) parts.get(0)).toString(), 
            ip, 
            score != null ? score.longValue() : 0L, 
            uptime != null ? uptime.longValue() : 0L, 
            speed != null ? speed.longValue() : 0L, 
            StringsKt.trim((String) parts.get(5)).toString(), 
            countryShort, 
            totalUsers != null ? totalUsers.longValue() : 0L, 
            configB64
        );
    }

    /**
     * e.g. (3, "Casa") gives "Servidor 3 - Casa", while (3, " ") gives "Servidor 3".
     */
    public static String formatServerLabel(int index, String name) {
        if (StringsKt.isBlank(name)) {
            return "Servidor " + index;
        }
        return "Servidor " + index + " - " + name;
    }

    /**
     * Ids of 0 or below are never current, so the "no run" value 0 does not match even while
     * currentRunId is also 0.
     */
    public static boolean isCurrentRunId(long runId) {
        boolean current = false;
        if (runId <= 0L) {
            return false;
        }
        synchronized (runLock) {
            if (currentRunId == runId) {
                current = true;
            }
        }
        return current;
    }

    /**
     * Accepts 5 to 180 inclusive: 4 and 181 fail, 5 and 180 pass.
     */
    public static boolean isValidTimerSeconds(long seconds) {
        return 5L <= seconds && seconds < 181L;
    }

    /**
     * Trace: "  dir/My   Server.v2.txt " is trimmed, keeps the part after the last / or \,
     * collapses whitespace to "My Server.v2.txt", is cut at the first dot to "My Server" and
     * returns "My Server.ovpn". A name starting with a dot is not cut, and a blank name gives
     * "servidor_agregado_<index>.ovpn".
     */
    public static String buildCustomFileName(int index, String displayName) {
        String trimmedName = StringsKt.trim(displayName).toString();
        String lastSegment = StringsKt.substringAfterLast(trimmedName, '/', trimmedName);
        String strippedPath = StringsKt.substringAfterLast(lastSegment, '\\', lastSegment);
        Pattern compiled = Pattern.compile("\\s+");
        String normalizedWhitespace = compiled.matcher(strippedPath).replaceAll(" ");
        String clean = StringsKt.trim(normalizedWhitespace).toString();
        if (clean.length() != 0) {
            int dotIndex = StringsKt.indexOf(clean, '.', 0, false);
            if (dotIndex > 0) {
                clean = clean.substring(0, dotIndex);
            }
            if (clean.length() == 0) {
                clean = "servidor_agregado_" + index;
            }
        } else {
            clean = "servidor_agregado_" + index;
        }
        return clean.concat(".ovpn");
    }

    /**
     * e.g. "user_server_12.ovpn" gives 12; any other name, or digits too large for an Int, give
     * null.
     */
    public static Integer parseServerIndex(String fileName) {
        MatchResult match = userServerPattern.matchEntire(fileName);
        if (match != null) {
            String indexText = CollectionsKt.getOrNull(match.getGroupValues(), 1);
            if (indexText != null) {
                return StringsKt.toIntOrNull(indexText);
            }
        }
        return null;
    }

    /**
     * On a JSON error the entries parsed before it are still returned, so a partly broken cache
     * yields a partial list; missing keys become "" or 0 through optString and optLong.
     */
    public static ArrayList parseVpnGateCache(String jsonString) {
        ArrayList list = new ArrayList();
        try {
            JSONArray arr = new JSONArray(jsonString);
            int length = arr.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = arr.getJSONObject(i);
                list.add(new VpnGateServer(
                    Objects.requireNonNull(obj.optString("hostName")),
                    Objects.requireNonNull(obj.optString("ip")),
                    obj.optLong("score"),
                    obj.optLong("uptime"),
                    obj.optLong("speed"),
                    Objects.requireNonNull(obj.optString("countryLong")),
                    Objects.requireNonNull(obj.optString("countryShort")),
                    obj.optLong("totalUsers"),
                    Objects.requireNonNull(obj.optString("configBase64"))
                ));
            }
            return list;
        } catch (Exception e) {
            Log.e("AutoLaunchActivity", "Error parsing VPNGate cache", e);
            return list;
        }
    }

    /**
     * Writes the same nine keys that parseVpnGateCache reads, so a list survives the round trip
     * through the cache.
     */
    public static String toVpnGateJson(List configs) {
        try {
            JSONArray arr = new JSONArray();
            for (VpnGateServer c : (List<VpnGateServer>) configs) {
                JSONObject obj = new JSONObject();
                obj.put("hostName", c.hostName);
                obj.put("ip", c.ip);
                obj.put("score", c.score);
                obj.put("uptime", c.uptime);
                obj.put("speed", c.speed);
                obj.put("countryLong", c.countryLong);
                obj.put("countryShort", c.countryShort);
                obj.put("totalUsers", c.totalUsers);
                obj.put("configBase64", c.configBase64);
                arr.put(obj);
            }
            return arr.toString();
        } catch (Throwable undeclared) {
            // rethrow throws the caught Throwable unchanged, letting a checked JSONException leave
            // this method without a throws clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * A stored asset name is returned only while listAssetProfiles still lists it; otherwise,
     * including a null preference, the default "config.ovpn" is returned.
     */
    public final String selectedAssetProfile() {
        String selected = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).getString("selected_asset_profile", "config.ovpn");
        if (selected == null) {
            selected = "";
        }
        ArrayList allAssets = listAssetProfiles();
        ArrayList assetNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(allAssets, 10));
        for (Object asset : allAssets) {
            assetNames.add(((AssetProfile) asset).path);
        }
        Set availableAssets = CollectionsKt.toSet(assetNames);
        return availableAssets.contains(selected) ? selected : "config.ovpn";
    }

    /**
     * Returns true at the first remote host of config that also appears in a user-server file or
     * an asset profile, checking user servers first; an empty host set returns false without
     * reading any file.
     */
    public final boolean hasMatchingRemoteSource(String config) {
        Set remoteHosts = parseRemoteHosts(config);
        if (!remoteHosts.isEmpty()) {
            List servers = listUserServers();
            ArrayList customSources = new ArrayList(CollectionsKt.collectionSizeOrDefault(servers, 10));
            for (UserServer server : (Iterable<UserServer>) servers) {
                customSources.add(new ProfileSelection(ProfileSource.CUSTOM, null, server.file));
            }
            ArrayList assets = listAssetProfiles();
            ArrayList assetSources = new ArrayList(CollectionsKt.collectionSizeOrDefault(assets, 10));
            for (Object asset : assets) {
                assetSources.add(new ProfileSelection(ProfileSource.ASSET, ((AssetProfile) asset).path, null));
            }
            List candidates = CollectionsKt.plus(customSources, assetSources);
            for (Object candidate : candidates) {
                ProfileSelection selection = (ProfileSelection) candidate;
                String text;
                try {
                    ProfileSource source = selection.source;
                    if (source != ProfileSource.ASSET) {
                        if (source != ProfileSource.CUSTOM) {
                            throw new NoWhenBranchMatchedException();
                        }
                        File file = selection.file;
                        if (file == null || !file.exists() || !file.isFile()) {
                            text = null;
                        } else {
                            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8)) {
                                text = TextStreamsKt.readText(reader);
                            }
                        }
                    } else {
                        String assetName = selection.assetName;
                        if (assetName == null) {
                            text = null;
                        } else {
                            try (InputStream stream = getAssets().open(assetName)) {
                                text = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(stream)));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A candidate that cannot be read counts as having no hosts and is skipped.
                    text = null;
                }
                if (text == null) {
                    continue;
                }
                LinkedHashSet candidateHosts = parseRemoteHosts(text);
                if (candidateHosts.isEmpty()) {
                    continue;
                }
                for (Object host : candidateHosts) {
                    if (remoteHosts.contains((String) host)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void saveAssetProfile(String profileName) {
        getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).edit().putString("profile_source_type", "asset").putString("selected_asset_profile", profileName).apply();
    }

    /**
     * Order of the result: "config.ovpn" first even if that asset is absent, then the other root
     * .ovpn assets sorted by IndexedComparator(2), then the files of preloaded_profiles/ with that
     * prefix; the LinkedHashSet keeps the first copy of any repeated name.
     */
    public final ArrayList listAssetProfiles() {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        names.add("config.ovpn");
        // An IOException from either list() call ends the scan but keeps the names gathered before
        // it.
        try {
            String[] assetRoot = getAssets().list("");
            if (assetRoot == null) {
                assetRoot = new String[0];
            }
            ArrayList assetRootList = new ArrayList();
            for (String s : assetRoot) {
                if (StringsKt.endsWith(s, ".ovpn", true)) {
                    assetRootList.add(s);
                }
            }
            ArrayList filteredList = new ArrayList();
            for (Object s : assetRootList) {
                // The default is filtered out here, ignoring case, so it does not appear twice.
                if (!StringsKt.equals((String) s, "config.ovpn", true)) {
                    filteredList.add(s);
                }
            }
            for (Object sorted : CollectionsKt.sortedWith(filteredList, new IndexedComparator(2))) {
                names.add((String) sorted);
            }
            String[] preloadedRoot = getAssets().list("preloaded_profiles");
            if (preloadedRoot == null) {
                preloadedRoot = new String[0];
            }
            ArrayList preloadedRootList = new ArrayList();
            for (String s : preloadedRoot) {
                if (StringsKt.endsWith(s, ".ovpn", true)) {
                    preloadedRootList.add(s);
                }
            }
            for (Object sorted : CollectionsKt.sortedWith(preloadedRootList, new IndexedComparator(3))) {
                names.add("preloaded_profiles/" + sorted);
            }
        } catch (IOException ignored) {
        }
        ArrayList assetList = new ArrayList(CollectionsKt.collectionSizeOrDefault(names, 10));
        for (String cleanName : names) {
            // The default gets the label "Predeterminado (config.ovpn)"; any other path is
            // labelled by its part after the last /.
            assetList.add(new AssetProfile(cleanName, Objects.equals(cleanName, "config.ovpn") ? "Predeterminado (config.ovpn)" : StringsKt.substringAfterLast(cleanName, '/', cleanName)));
        }
        return assetList;
    }

    public final void saveCustomProfile(String fileName) {
        getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).edit().putString("profile_source_type", "custom").putString("selected_custom_profile_file", fileName).apply();
    }

    public final File getUserProfilesDir() {
        // The result of mkdirs is not checked; a directory that could not be created shows up
        // later as listFiles returning null, which listUserServers treats as an empty directory.
        File dir = new File(getFilesDir(), USER_PROFILES_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The global id is zeroed only if it still equals runId, so a newer run is untouched;
     * activeRunId belongs to this instance and is compared and zeroed outside the lock.
     */
    public final void clearRunIdIfCurrent(long runId) {
        synchronized (runLock) {
            if (currentRunId == runId) {
                currentRunId = 0L;
            }
        }
        if (activeRunId == runId) {
            activeRunId = 0L;
        }
    }

    /**
     * A file becomes a server only when it is a regular file, its name ends with .ovpn ignoring
     * case, and the whole name matches userServerPattern; "vpngate_current.ovpn" passes the first
     * two tests but not the pattern.
     */
    public final List listUserServers() {
        File[] dirFiles = getUserProfilesDir().listFiles();
        if (dirFiles == null) {
            dirFiles = new File[0];
        }
        ArrayList userFiles = new ArrayList();
        for (File file : dirFiles) {
            if (file.isFile()) {
                String name = file.getName();
                if (StringsKt.endsWith(name, ".ovpn", true)) {
                    userFiles.add(file);
                }
            }
        }
        ArrayList items = new ArrayList();
        for (Object entry : userFiles) {
            File file = (File) entry;
            Integer index = parseServerIndex(file.getName());
            UserServer server = null;
            if (index != null) {
                server = new UserServer(index, file, serverDisplayName(index, file.getName()));
            }
            if (server != null) {
                items.add(server);
            }
        }
        // The order comes from IndexedComparator(4); resolveActiveProfile takes the first element
        // as its fallback server.
        return CollectionsKt.sortedWith(items, new IndexedComparator(4));
    }

    /**
     * Returns the largest existing index plus one, e.g. {1, 4} gives 5; gaps are not reused and an
     * empty list gives 1.
     */
    public final int nextServerIndex() {
        Iterator iterator = listUserServers().iterator();
        Object selectedItem = null;
        if (iterator.hasNext()) {
            selectedItem = iterator.next();
            int selectedId = ((UserServer) selectedItem).index;
            while (iterator.hasNext()) {
                Object item = iterator.next();
                int itemId = ((UserServer) item).index;
                if (selectedId < itemId) {
                    selectedId = itemId;
                    selectedItem = item;
                }
            }
        }
        Integer index = selectedItem != null ? ((UserServer) selectedItem).index : 0;
        return index + 1;
    }

    /**
     * The cache is used when the JSON is non-empty, younger than 48 hours and parses to at least
     * one server; onComplete then runs on the UI thread with that list. Otherwise a new thread
     * runs VpnGateFetchTask with the preferences and the same now value.
     */
    public final void fetchVpnGateList(Function1 onComplete) {
        SharedPreferences prefs = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE);
        String cachedJson = prefs.getString("vpngate_cache_json", null);
        long cacheTimestamp = prefs.getLong("vpngate_cache_timestamp", 0L);
        long now = System.currentTimeMillis();

        // If the clock was moved back, now minus cacheTimestamp is negative and the cache still
        // counts as fresh.
        if (cachedJson != null && cachedJson.length() != 0 && (now - cacheTimestamp < VPNGATE_CACHE_DURATION_MS)) {
            ArrayList cachedList = parseVpnGateCache(cachedJson);
            if (!cachedList.isEmpty()) {
                logMessage("VPNGate: Utilizando servidores en caché (" + cachedList.size() + ")");
                runOnUiThread(new DispatchTask(6, onComplete, cachedList));
                return;
            }
        }

        new Thread(new VpnGateFetchTask(this, prefs, now, onComplete)).start();
    }

    /**
     * Calls onResult synchronously, once per matching activity, with a new explicit MAIN intent
     * carrying the given category, the resolved component and its package; results whose
     * activityInfo is null are skipped.
     */
    public final void queryLaunchableActivities(String pkg, String category, Function1 onResult) {
        Intent probe = new Intent(Intent.ACTION_MAIN);
        probe.addCategory(category);
        probe.setPackage(pkg);
        List<ResolveInfo> results = getPackageManager().queryIntentActivities(probe, 0);
        for (ResolveInfo info : results) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null) continue;
            Intent launch = new Intent(Intent.ACTION_MAIN);
            launch.addCategory(category);
            launch.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
            launch.setPackage(activityInfo.packageName);
            onResult.invoke(launch);
        }
    }

    /**
     * With the preset enabled the input shows 120 whatever timer is saved; the value is only
     * displayed here, not stored.
     */
    public final void restorePausedControls() {
        boolean enabled = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).getBoolean("xuper_preset_enabled", false);
        suppressPresetListener = true;
        pausedXuperPresetCheckbox.setChecked(enabled);
        suppressPresetListener = false;
        pausedTimerSecondsInput.setText(enabled ? "120" : String.valueOf(getDisconnectSeconds()));
    }

    /**
     * The decoded text overwrites the single VPNGate file, which is then selected as the custom
     * profile and labelled; when the flow is paused the current session is stopped and the new
     * profile loaded, but not started.
     */
    public final void applyVpnGateServer(VpnGateServer vpnConfig) {
        try {
            // Bad base64 throws and is reported by the catch below.
            byte[] decoded = Base64.decode(vpnConfig.configBase64, Base64.DEFAULT);
            String string = new String(Objects.requireNonNull(decoded), Charsets.UTF_8);
            File outputFile = new File(getUserProfilesDir(), VPNGATE_FILENAME);
            FilesKt.writeText(outputFile, string, Charsets.UTF_8);

            // enterFailureMode later reads the IP back out of this display name with the pattern
            // \(([\d.]+)\), so the IP has to stay inside the parentheses.
            String prettyName = "Servidor - " + vpnConfig.countryLong + " (" + vpnConfig.ip + ")";
            saveCustomProfileName(VPNGATE_FILENAME, prettyName);
            saveCustomProfile(VPNGATE_FILENAME);
            updateProfileLabel();

            logMessage("Servidor VPNGate aplicado: " + prettyName);

            // While the flow runs, only the file and the selection change here; enterFailureMode
            // does its own loading and starting after this call.
            if (flowPaused) {
                resetFlowState();
                if (loadActiveProfile()) {
                    logMessage("Servidor VPNGate listo, reanuda para continuar");
                }
            }
        } catch (Exception ex) {
            logMessage("Error aplicando servidor VPNGate: " + ex.getLocalizedMessage());
            reportError("Error al aplicar servidor: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Row 0 of the list is a header naming the active profile and the servers follow in
     * listUserServers order; the same server list is handed to both the click and the long-click
     * listener.
     */
    public final void showServerPicker() {
        List servers = listUserServers();

        ProfileSelection activeConfig = resolveActiveProfile(false);
        File activeFile = activeConfig.file;
        String headerTitle;

        // A numbered user server is named by its display name, a custom file outside the list by
        // its name without the last extension, the VPNGate file by its stored label, and an asset
        // selection by fixed text.
        if (activeConfig.source == ProfileSource.CUSTOM && activeFile != null) {
            String activeFileName = activeFile.getName();
            if (!Objects.equals(activeFileName, VPNGATE_FILENAME)) {
                UserServer matched = null;
                for (Object entry : servers) {
                    if (Objects.equals(((UserServer) entry).file.getName(), activeFileName)) {
                        matched = (UserServer) entry;
                        break;
                    }
                }
                String profileName;
                if (matched != null) {
                    profileName = matched.displayName;
                } else {
                    String rawName = activeFile.getName();
                    int dotPos = rawName.lastIndexOf(".", rawName.length() - 1);
                    profileName = dotPos == -1 ? rawName : rawName.substring(0, dotPos);
                }
                headerTitle = "▶ Conectado: " + profileName;
            } else {
                String stored = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).getString("custom_profile_name_vpngate_current.ovpn", "VPNGate");
                headerTitle = "▶ Conectado: " + (stored == null ? "" : stored);
            }
        } else {
            headerTitle = "▶ Conectado: Default / Automático";
        }

        // With no servers the dialog still opens when a custom profile is active, so the VPNGate
        // header can appear on its own.
        if (servers.isEmpty() && activeConfig.source != ProfileSource.CUSTOM) {
            reportInfo("No hay servidores agregados");
            return;
        }

        ArrayList choices = new ArrayList();
        choices.add(headerTitle);

        for (Object obj : servers) {
            UserServer s = (UserServer) obj;
            choices.add(formatServerLabel(s.index, s.displayName));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, de.blinkt.openvpn.R.style.Theme_AppCompat_Dialog_Alert);
        ArrayAdapter adapter = new ArrayAdapter<>(builder.getContext(), android.R.layout.simple_list_item_1, choices);
        builder.setTitle("Servidores agregados");
        ServerClickListener clickListener = new ServerClickListener(this, servers);
        builder.setAdapter(adapter, clickListener);
        builder.setPositiveButton("Cerrar", null);
        AlertDialog alertDialog = builder.create();
        
        alertDialog.getListView().setOnItemLongClickListener(new ServerLongClickListener(servers, this, alertDialog));

        alertDialog.show();
    }

    public final long getDisconnectSeconds() {
        return getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).getLong("disconnect_seconds", 30L);
    }

    /**
     * A stored label is passed through buildCustomFileName, so "Casa Norte.txt" for index 2 yields
     * "Casa Norte.ovpn"; without a stored label the result is "servidor_agregado_2.ovpn".
     */
    public final String serverDisplayName(int index, String fileName) {
        String defaultName = "servidor_agregado_" + index + ".ovpn";
        String stored = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).getString("custom_profile_name_" + fileName, "");
        String trimmed = StringsKt.trim(stored != null ? stored : "").toString();
        if (trimmed.length() > 0) {
            return buildCustomFileName(index, trimmed);
        }
        return defaultName;
    }

    public final void saveDisconnectSeconds(long seconds) {
        getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).edit().putLong("disconnect_seconds", seconds).apply();
        logMessage("Auto-desconexión guardada en " + seconds + "s");
    }

    /**
     * The result is the suffix of the auth_username_ and auth_password_ preference keys, so saved
     * credentials belong to one asset path or one user file name; a missing asset name gives
     * "default" and a missing file "unknown".
     */
    public final String currentProfileName() {
        ProfileSelection config = resolveActiveProfile(false);
        ProfileSource source = config.source;
        if (source == ProfileSource.ASSET) {
            String rawName = config.assetName;
            return rawName == null ? "default" : rawName;
        }
        if (source != ProfileSource.CUSTOM) {
            throw new NoWhenBranchMatchedException();
        }
        File serverFile = config.file;
        if (serverFile != null) {
            String name = serverFile.getName();
            if (name != null) {
                return name;
            }
        }
        return "unknown";
    }

    /**
     * For a "custom" selection it returns the VPNGate file when selected and present, else the
     * user server with the matching file name, else the first listed server, whose name is then
     * saved as the selection, and with no servers the asset profile. Any other source type goes
     * straight to the asset profile. The flag only adds a warning line, and callers that just
     * build labels can still rewrite the saved selection.
     */
    public final ProfileSelection resolveActiveProfile(boolean fallbackToPreloaded) {
        SharedPreferences prefs = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE);
        String sourceSafe = prefs.getString("profile_source_type", "asset");
        if (sourceSafe == null) sourceSafe = "";
        
        if (sourceSafe.equals("custom")) {
            String selectedFile = prefs.getString("selected_custom_profile_file", "");
            selectedFile = selectedFile != null ? selectedFile : "";
            
            // A selected VPNGate file that no longer exists falls through to the user-server
            // search.
            if (selectedFile.equals(VPNGATE_FILENAME)) {
                File vpnGateFile = new File(getUserProfilesDir(), VPNGATE_FILENAME);
                if (vpnGateFile.exists() && vpnGateFile.isFile()) {
                    return new ProfileSelection(ProfileSource.CUSTOM, null, vpnGateFile);
                }
            }
            
            List customServers = listUserServers();
            UserServer targetServer = null;
            
            for (Object entry : customServers) {
                UserServer server = (UserServer) entry;
                if (Objects.equals(server.file.getName(), selectedFile)) {
                    targetServer = server;
                    break;
                }
            }
            
            if (targetServer == null && !customServers.isEmpty()) {
                targetServer = (UserServer) customServers.get(0);
            }
            
            if (targetServer != null) {
                File targetFile = targetServer.file;
                if (!Objects.equals(targetFile.getName(), selectedFile)) {
                    saveCustomProfile(targetFile.getName());
                }
                return new ProfileSelection(ProfileSource.CUSTOM, null, targetFile);
            }
            
            if (fallbackToPreloaded) {
                logMessage("WARN: Servidor agregado no encontrado, usando perfil precargado");
            }
        }
        return new ProfileSelection(ProfileSource.ASSET, selectedAssetProfile(), null);
    }

    /**
     * Prefers the provider's DISPLAY_NAME when it is non-blank; otherwise uses the URI's last path
     * segment after its final /, trimmed, and returns null when both are empty. try-with-resources
     * closes the cursor on every path.
     */
    public final String queryDisplayName(Uri uri) throws IOException {
        String[] projection = new String[]{OpenableColumns.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        
        if (cursor != null) {
            try (Cursor openCursor = cursor) {
                int nameIndex = openCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0 && openCursor.moveToFirst()) {
                    String rawName = openCursor.getString(nameIndex);
                    String cleanName = rawName != null ? StringsKt.trim(rawName).toString() : null;
                    String resolved = cleanName == null ? "" : cleanName;
                    
                    if (resolved.length() > 0) {
                        return resolved;
                    }
                }
            }
        }
        
        String segment = uri.getLastPathSegment();
        String cleanSegment = null;
        if (segment != null) {
            String noPath = StringsKt.substringAfterLast(segment, '/', segment);
            cleanSegment = StringsKt.trim(noPath).toString();
        }
        
        String finalSegment = cleanSegment == null ? "" : cleanSegment;
        return finalSegment.length() == 0 ? null : finalSegment;
    }

    public final void saveCustomProfileName(String fileName, String displayName) {
        getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).edit().putString("custom_profile_name_" + fileName, displayName).apply();
    }

    /**
     * restartIfPreviousSession reads this flag, and resetSessionState and the restart paths write
     * false to it.
     */
    public final void setRestartAfterUiClose(boolean enabled) {
        getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).edit().putBoolean("restart_after_ui_close", enabled).apply();
    }

    /**
     * Ignored outside recovery mode; e.g. 20 is written to the input and saved, while 200 only
     * reports the range error.
     */
    public final void applyTimerSeconds(long seconds) {
        if (!recoveryMode) return;
        if (!isValidTimerSeconds(seconds)) {
            reportError("Los segundos deben estar entre 5 y 180.");
            return;
        }

        timerSecondsInput.setText(String.valueOf(seconds));

        saveDisconnectSeconds(seconds);
        logMessage("Tiempo de auto-desconexión: " + seconds + "s");
    }

    /**
     * Parses the trimmed input as a Long: "abc" or "" report an invalid number, "4" reports the
     * range, and "90" is saved and returns true, so the caller can tell whether anything was
     * stored.
     */
    public final boolean saveTimerInput() {
        String cleanText = null;
        Editable editable = timerSecondsInput.getText();
        if (editable != null) {
            String rawText = editable.toString();
            if (rawText != null) {
                cleanText = StringsKt.trim(rawText).toString();
            }
        }
        Long secondsVal = StringsKt.toLongOrNull(cleanText == null ? "" : cleanText);
        if (secondsVal == null) {
            reportError("Ingresa un número válido de segundos.");
            return false;
        }
        if (!isValidTimerSeconds(secondsVal)) {
            reportError("Los segundos deben estar entre 5 y 180.");
            return false;
        }
        saveDisconnectSeconds(secondsVal);
        logMessage("Tiempo de auto-desconexión actualizado");
        return true;
    }

    /**
     * Same checks and messages as saveTimerInput, reading the paused panel's input instead.
     */
    public final boolean savePausedTimerInput() {
        String cleanText = null;
        Editable editable = pausedTimerSecondsInput.getText();
        if (editable != null) {
            String rawText = editable.toString();
            if (rawText != null) {
                cleanText = StringsKt.trim(rawText).toString();
            }
        }
        Long secondsVal = StringsKt.toLongOrNull(cleanText == null ? "" : cleanText);
        if (secondsVal == null) {
            reportError("Ingresa un número válido de segundos.");
            return false;
        }
        if (!isValidTimerSeconds(secondsVal)) {
            reportError("Los segundos deben estar entre 5 y 180.");
            return false;
        }
        saveDisconnectSeconds(secondsVal);
        logMessage("Tiempo de auto-desconexión actualizado");
        return true;
    }

    public final void showSimpleConfigView() {
        runOnUiThread(new ActivityTask(this, 20));
    }

    /**
     * Acts only in TV mode. In the paused configuration view the up/down links form one ring:
     * input, checkbox, resume, preloaded, pick file, manage servers, tutorial and back to the
     * input; otherwise up and down on the pause button lead back to itself.
     */
    public final void updateFocusOrder(boolean allowAutoFocus) {
        if ((Boolean) tvMode.getValue()) {
            if (flowPaused && simpleConfigVisible) {
                pausedTimerSecondsInput.setNextFocusUpId(de.blinkt.openvpn.R.id.autoLaunchTutorialButton);
                pausedTimerSecondsInput.setNextFocusDownId(de.blinkt.openvpn.R.id.autoLaunchPausedXuperPresetCheckbox);

                pausedXuperPresetCheckbox.setNextFocusUpId(de.blinkt.openvpn.R.id.autoLaunchPausedTimerSecondsInput);
                pausedXuperPresetCheckbox.setNextFocusDownId(de.blinkt.openvpn.R.id.autoLaunchResumeButton);

                resumeButton.setNextFocusUpId(de.blinkt.openvpn.R.id.autoLaunchPausedXuperPresetCheckbox);
                resumeButton.setNextFocusDownId(de.blinkt.openvpn.R.id.autoLaunchPausedSelectPreloadedButton);

                pausedSelectPreloadedButton.setNextFocusUpId(de.blinkt.openvpn.R.id.autoLaunchResumeButton);
                pausedSelectPreloadedButton.setNextFocusDownId(de.blinkt.openvpn.R.id.autoLaunchPausedPickOvpnButton);

                pausedPickOvpnButton.setNextFocusUpId(de.blinkt.openvpn.R.id.autoLaunchPausedSelectPreloadedButton);
                pausedPickOvpnButton.setNextFocusDownId(de.blinkt.openvpn.R.id.autoLaunchPausedManageServersButton);

                pausedManageServersButton.setNextFocusUpId(de.blinkt.openvpn.R.id.autoLaunchPausedPickOvpnButton);
                pausedManageServersButton.setNextFocusDownId(de.blinkt.openvpn.R.id.autoLaunchTutorialButton);

                tutorialButton.setNextFocusUpId(de.blinkt.openvpn.R.id.autoLaunchPausedManageServersButton);
                tutorialButton.setNextFocusDownId(de.blinkt.openvpn.R.id.autoLaunchPausedTimerSecondsInput);

                // With allowAutoFocus false, focus already inside the panel stays where it is;
                // otherwise the input gets focus with the caret after its last character.
                if (!allowAutoFocus) {
                    if (pausedTimerSecondsInput.isFocused()) return;
                    if (pausedPanel.hasFocus()) return;
                }

                pausedTimerSecondsInput.requestFocus();

                EditText activeInput = pausedTimerSecondsInput;
                CharSequence currentText = activeInput.getText();
                int textLen = (currentText != null) ? currentText.length() : 0;
                activeInput.setSelection(textLen);
                return;
            }

            pauseButton.setNextFocusUpId(de.blinkt.openvpn.R.id.autoLaunchPauseButton);
            pauseButton.setNextFocusDownId(de.blinkt.openvpn.R.id.autoLaunchPauseButton);
            if (!allowAutoFocus) {
                if (pauseButton.isFocused()) return;
            }
            pauseButton.requestFocus();
        }
    }

    /**
     * A custom file that cannot be opened or parsed switches the saved selection to the asset
     * profile and loads that instead; false can only come from loadAssetProfile failing.
     */
    public final boolean loadActiveProfile() {
        ProfileSelection profileConfig = resolveActiveProfile(true);
        ProfileSource source = profileConfig.source;

        if (source != ProfileSource.ASSET) {
            if (source != ProfileSource.CUSTOM) {
                throw new NoWhenBranchMatchedException();
            }
            File custom = profileConfig.file;
            try (FileInputStream customStream = new FileInputStream(custom);
                 InputStreamReader customReader = new InputStreamReader(customStream)) {
                Integer serverIdx = parseServerIndex(custom.getName());
                // The origin text carries the parsed index, or 0 for a file outside the numbering
                // such as the VPNGate file.
                loadProfileFromReader(customReader, "almacenamiento interno (Servidor agregado " + (serverIdx != null ? serverIdx.intValue() : 0) + ")");
                return true;
            } catch (Exception ex) {
                String fallback = selectedAssetProfile();
                logMessage("WARN: Servidor agregado inválido (" + ex.getLocalizedMessage() + "), usando assets/" + fallback);
                saveAssetProfile(fallback);
                updateProfileLabel();
                return loadAssetProfile(fallback);
            }
        }
        String assetName = profileConfig.assetName;
        return loadAssetProfile(assetName);
    }

    /**
     * At most two levels deep: a broken non-default asset saves "config.ovpn" as the selection and
     * retries with it once, while a broken config.ovpn reports the error, enters failure mode and
     * returns false.
     */
    public final boolean loadAssetProfile(String assetName) {
        try {
            try (InputStream assetStream = getAssets().open(assetName);
                 InputStreamReader streamReader = new InputStreamReader(assetStream)) {
                loadProfileFromReader(streamReader, "assets/" + assetName);
            }
            return true;
        } catch (IOException assetException) {
            if (!Objects.equals(assetName, "config.ovpn")) {
                logMessage("WARN: No se pudo leer assets/" + assetName + ", usando assets/config.ovpn");
                saveAssetProfile("config.ovpn");
                updateProfileLabel();
                return loadAssetProfile("config.ovpn");
            }
            reportError("Error leyendo " + assetName + ": " + assetException.getLocalizedMessage());
            enterFailureMode("Error leyendo perfil .ovpn");
            return false;
        } catch (ConfigParseException parseException) {
            if (!Objects.equals(assetName, "config.ovpn")) {
                logMessage("WARN: Perfil assets/" + assetName + " inválido, usando assets/config.ovpn");
                saveAssetProfile("config.ovpn");
                updateProfileLabel();
                return loadAssetProfile("config.ovpn");
            }
            reportError("Error parseando " + assetName + ": " + parseException.getLocalizedMessage());
            enterFailureMode("Error parseando perfil .ovpn");
            return false;
        }
    }

    /**
     * Reads the whole text, adds the compatibility directives, parses the result with ConfigParser
     * and stores the profile under the fixed name "AutoProfile", which restartIfPreviousSession
     * looks for. IOException and ConfigParseException propagate to the loaders, which choose the
     * fallback.
     */
    public final void loadProfileFromReader(Reader sourceReader, String origin) throws IOException, ConfigParseException {
        String rawContent = TextStreamsKt.readText(sourceReader);
        CompatResult compatResult = applyCompatFixes(rawContent);
        
        ConfigParser cfgBuilder = new ConfigParser();
        cfgBuilder.parseConfig(new StringReader(compatResult.config));
        VpnProfile newProfile = cfgBuilder.convertProfile();
        
        newProfile.name = "AutoProfile";
        ProfileManager profileManager = ProfileManager.getInstance(this);
        profileManager.addProfile(newProfile);
        profileManager.saveProfiles(this);
        ProfileManager.saveProfile(this, newProfile);
        
        currentProfile = newProfile;
        
        // Stored credentials fill the profile only when both user name and password are saved and
        // non-empty under currentProfileName(); otherwise the fields stay blank and
        // startVpnIfProfileValid asks for them.
        if (newProfile.needsUserPassword()) {
            String tempUser = newProfile.username;
            String tempPass = newProfile.password;
            boolean missingUser = (tempUser == null || tempUser.length() == 0);
            boolean missingPass = (tempPass == null || tempPass.length() == 0);
            
            if (missingUser || missingPass) {
                String currentProfileName = currentProfileName();
                SharedPreferences authPrefs = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE);
                
                String storedUser = authPrefs.getString("auth_username_" + currentProfileName, null);
                String storedPass = authPrefs.getString("auth_password_" + currentProfileName, null);
                
                boolean hasStoredUser = (storedUser != null && storedUser.length() != 0);
                boolean hasStoredPass = (storedPass != null && storedPass.length() != 0);
                
                if (hasStoredUser && hasStoredPass) {
                    newProfile.username = storedUser;
                    newProfile.password = storedPass;
                    ProfileManager.saveProfile(this, newProfile);
                    logMessage("Credenciales cargadas automáticamente para este perfil");
                }
            }
        }
        
        // The engine preference is only reported here, never changed.
        boolean useOvpn3 = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ovpn3", false);
        logMessage("Perfil cargado desde " + origin);
        String engineName = useOvpn3 ? "OpenVPN3" : "OpenVPN2";
        logMessage("Motor seleccionado: " + engineName);
        
        if (!compatResult.notes.isEmpty()) {
            logMessage("Compatibilidad OVPN aplicada automáticamente");
        }
        logMessage("Configuración cargada y validada");
    }

    /**
     * VpnService.prepare returns null when the app already holds VPN consent; otherwise the
     * returned intent opens the system consent screen and its result goes to the
     * vpnPermissionLauncher handler.
     */
    public final void startVpnIfPrepared() {
        if (flowPaused) {
            logMessage("Flujo en pausa, esperando reanudación");
            return;
        }

        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent == null) {
            logMessage("Lanzando VPN");
            startVpnIfProfileValid();
            return;
        }
        
        logMessage("Esperando permisos VPN");
        vpnPermissionLauncher.launch(vpnIntent);
    }

    /**
     * Checks run in order and stop at the first problem: paused flow, no loaded profile, missing
     * credentials (a prompt on the UI thread, not a failure), then VpnProfile.checkProfile, which
     * must return the no_error_found string id.
     */
    public final void startVpnIfProfileValid() {
        if (flowPaused) {
            logMessage("Inicio VPN bloqueado: flujo en pausa");
            return;
        }
        
        VpnProfile profile = currentProfile;
        if (profile == null) {
            reportError("No se pudo iniciar VPN: perfil no disponible.");
            enterFailureMode("Perfil no disponible");
            return;
        }

        if (profile.needsUserPassword()) {
            String currentUser = profile.username;
            boolean lacksUser = currentUser == null || currentUser.length() == 0;
            String currentPass = profile.password;
            boolean lacksPass = currentPass == null || currentPass.length() == 0;

            if (lacksUser || lacksPass) {
                logMessage("Perfil requiere auth-user-pass — solicitando credenciales al usuario");
                runOnUiThread(new CredentialsPromptTask(this, false, profile));
                return;
            }
        }

        int validationErr = profile.checkProfile(this);

        if (validationErr != de.blinkt.openvpn.R.string.no_error_found) {
            reportError("Perfil inválido: " + getString(validationErr));
            enterFailureMode("Perfil inválido");
            return;
        }

        startVpnProfile(profile);
    }

    /**
     * Cancels every pending callback, the disconnect alarm and the previous run id before
     * resetSessionState, so nothing from an earlier attempt fires into the new one;
     * resetSessionState also clears flowPaused and recoveryMode.
     */
    public final void startVpnProfile(VpnProfile profile) {
        uiHandler.removeCallbacks(disconnectRunnable);
        cancelConnectTimeouts();
        resetStabilityState();
        cancelFailureCallbacks();
        cancelDisconnectAlarm();

        if (isCurrentRunId(activeRunId)) {
            clearRunIdIfCurrent(activeRunId);
        }

        resetSessionState();
        ignoreNextDisconnect = false;
        
        logMessage("Lanzando VPN");
        logMessage("startOpenVpn(profile=" + profile.name + ", reason=AutoLaunch, replace=true)");

        long newRunId;

        // Incrementing and publishing under the lock keeps two starts from sharing an id, e.g. a
        // counter of 4 gives run id 5 in both fields.
        synchronized (runLock) {
            AutoLaunchActivity.runCounter += 1L;
            AutoLaunchActivity.currentRunId = AutoLaunchActivity.runCounter;
            newRunId = AutoLaunchActivity.currentRunId;
        }

        activeRunId = newRunId;
        logMessage("Run id activo: " + newRunId);
        vpnStartRequested = true;

        cancelConnectTimeouts();

        SharedPreferences prefs = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE);
        // The first attempt ever on this install gets 15000 ms and sets a persisted flag; every
        // later attempt gets 12000 ms.
        boolean isFirstRun = !prefs.getBoolean("first_connection_attempted", false);
        long timeoutMs = 12000L;

        if (isFirstRun) {
            prefs.edit().putBoolean("first_connection_attempted", true).apply();
            timeoutMs = 15000L;
        }

        uiHandler.postDelayed(connectTimeoutRunnable, timeoutMs);
        logMessage("Timeout de conexión: " + (timeoutMs / 1000) + "s");

        ProfileSelection activeProfile = resolveActiveProfile(false);
        // The 10 s authentication timeout is armed only for user-added custom profiles that need
        // credentials; the VPNGate file and asset profiles rely on the connect timeout alone.
        if (activeProfile.source == ProfileSource.CUSTOM) {
            File customFile = activeProfile.file;
            String customName = (customFile != null) ? customFile.getName() : null;
            if (!Objects.equals(customName, VPNGATE_FILENAME)) {
                VpnProfile loaded = currentProfile;
                if (loaded != null && loaded.needsUserPassword()) {
                    uiHandler.postDelayed(authTimeoutRunnable, 10000L);
                    logMessage("Francotirador de Autenticación armado (10s)");
                }
            }
        }

        // Removed first so repeated starts leave a single pending instance; updateState removes it
        // again as soon as any connecting level arrives.
        uiHandler.removeCallbacks(startRunnable);
        uiHandler.postDelayed(startRunnable, 10000L);

        VpnLauncherUtil.startVpn(profile, getApplicationContext(), "AutoLaunch", true);
    }

    /**
     * Leaves targetLaunched, the disconnect deadline and disconnectRunnable alone, so an
     * auto-disconnect already armed still runs.
     */
    public final void resetStabilityState() {
        stabilityChecking = false;
        stabilityScheduled = false;
        stabilityStartMs = -1L;
        trafficDetected = false;
        lastStatusLogMs = 0L;
        uiHandler.removeCallbacks(stabilityRunnable);
        uiHandler.removeCallbacks(pendingTimerRunnable);
    }

    /**
     * This removes the connect and auth timeouts.
     */
    public final void cancelConnectTimeouts() {
        uiHandler.removeCallbacks(connectTimeoutRunnable);
        uiHandler.removeCallbacks(authTimeoutRunnable);
    }

    public final void cancelFailureCallbacks() {
        uiHandler.removeCallbacks(pendingTimerRunnable);
    }

    /**
     * Full stop used by the pause, failure and restart paths: cancels callbacks, alarm and
     * countdown, clears the per-session flags, stops the VPN without the disconnect toast and
     * releases the run id. Unlike resetSessionState it leaves flowPaused, recoveryMode and the
     * failure fields as they are.
     */
    public final void resetFlowState() {
        cancelConnectTimeouts();
        resetStabilityState();
        cancelFailureCallbacks();

        uiHandler.removeCallbacks(disconnectRunnable);
        cancelDisconnectAlarm();
        cancelScheduledLaunches();

        // vpnStartRequested is cleared below, so updateState ignores the NOTCONNECTED this stop
        // causes until the next start is requested.
        ignoreNextDisconnect = true;
        disconnectScheduled = false;
        disconnectAtMs = -1L;
        targetLaunched = false;
        stabilityChecking = false;
        stabilityScheduled = false;
        stabilityStartMs = -1L;
        trafficDetected = false;
        vpnConnected = false;
        vpnStartRequested = false;
        stopRequested = false;
        vpnLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        resumeStabilityAfterPause = false;
        connectedNotified = false;

        boolean stoppedByBinder = false;
        // A RemoteException or a false result leaves stoppedByBinder false, so the intent is sent
        // as the fallback.
        try {
            ProfileManager.markDisconnected(this);
            IVpnService binder = vpnServiceBinder;
            if (binder != null && binder.stopVpn(false)) {
                stoppedByBinder = true;
            }
        } catch (RemoteException e) {
        }
        if (!stoppedByBinder) {
            sendDisconnectCommand(false);
        }

        if (isCurrentRunId(activeRunId)) {
            clearRunIdIfCurrent(activeRunId);
        }
        activeRunId = 0L;
    }

    /**
     * On API 26 and later the command goes through startForegroundService, earlier through
     * startService; any Throwable is logged as a warning instead of propagating.
     */
    public final void sendDisconnectCommand(boolean showToast) {
        Intent disconnectIntent = new Intent(this, OpenVPNService.class);
        disconnectIntent.setAction(OpenVPNService.DISCONNECT_VPN);
        disconnectIntent.putExtra(OpenVPNService.EXTRA_SHOW_DISCONNECT_TOAST, showToast);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(disconnectIntent);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(disconnectIntent);
            }
            logMessage("Comando DISCONNECT_VPN enviado al servicio");
        } catch (Throwable error) {
            logMessage("WARN: no se pudo enviar DISCONNECT_VPN: " + error.getLocalizedMessage());
        }
    }

    /**
     * FLAG_NO_CREATE returns a PendingIntent only if a matching one exists; request code 40271 and
     * the DISCONNECT_VPN intent must equal those in scheduleDisconnectAlarm for the alarm to be
     * found, and then both the alarm and the PendingIntent are cancelled.
     */
    public final void cancelDisconnectAlarm() {
        Object alarmObj = getSystemService(Context.ALARM_SERVICE);
        AlarmManager alarm = alarmObj instanceof AlarmManager ? (AlarmManager) alarmObj : null;
        
        if (alarm == null) return;

        Intent disconnectIntent = new Intent(this, OpenVPNService.class);
        disconnectIntent.setAction(OpenVPNService.DISCONNECT_VPN);

        PendingIntent pending = PendingIntent.getService(this, 40271, disconnectIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            alarm.cancel(pending);
            pending.cancel();
        }
    }

    public final void cancelScheduledLaunches() {
        Iterator iterator = scheduledLaunchTasks.iterator();
        while (iterator.hasNext()) {
            uiHandler.removeCallbacks((Runnable) iterator.next());
        }
        scheduledLaunchTasks.clear();
    }

    public final void resetVpnGateAttempts() {
        failedAttempts = 0;
        vpnGateTriedHosts.clear();
        logMessage("INFO: Intentos de VPNGate reiniciados");
    }

    /**
     * Does nothing while paused. Below five attempts it counts one more, stops the session, drops
     * the failed VPNGate host, picks the best remaining cached server and starts it at once; with
     * no cached server left, after five attempts, or when loading fails, it ends in recovery mode.
     */
    public final void enterFailureMode(String reason) {
        if (flowPaused) {
            logMessage("enterFailureMode ignorado: flujo en pausa (" + reason + ")");
            return;
        }
        
        int attempts = failedAttempts;
        if (attempts < 5) {
            int nextAttempt = attempts + 1;
            failedAttempts = nextAttempt;

            String recoveryMsg = "INFO: Fallo en conexión (" + reason + "). Reintento auto con VPNGate (" + nextAttempt + "/5)...";
            logMessage(recoveryMsg);

            SharedPreferences prefs = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE);
            String sourceTypeSafe = prefs.getString("profile_source_type", "asset");
            if (sourceTypeSafe == null) sourceTypeSafe = "";
            
            String customFileSafe = prefs.getString("selected_custom_profile_file", "");
            if (customFileSafe == null) customFileSafe = "";

            Ref.ObjectRef<String> brokenHostBox = new Ref.ObjectRef<>();
            brokenHostBox.element = "";
            VpnGateServer bestServer = null;
            
            // The failed host is known only when the active profile is the VPNGate file; its IP is
            // the digits-and-dots text inside parentheses in the display name stored by
            // applyVpnGateServer.
            if (sourceTypeSafe.equals("custom") && customFileSafe.equals(VPNGATE_FILENAME)) {
                String stored = prefs.getString("custom_profile_name_vpngate_current.ovpn", "");
                String storedStr = stored != null ? stored : "";
                Regex regex = new Regex("\\(([\\d.]+)\\)");
                MatchResult ipMatch = regex.find(storedStr, 0);
                if (ipMatch != null) {
                    brokenHostBox.element = ipMatch.getGroupValues().get(1);
                }
            }

            if (brokenHostBox.element.length() > 0) {
                vpnGateTriedHosts.add(brokenHostBox.element);
            }

            // The current attempt is stopped before the cache is read, so no callback of the old
            // run fires during the switch.
            resetFlowState();

            String jsonCache = prefs.getString("vpngate_cache_json", null);
            if (jsonCache != null && jsonCache.length() != 0) {
                ArrayList cachedList = parseVpnGateCache(jsonCache);
                ArrayList remainingCache = new ArrayList(cachedList);
                // VpnGateCallback with code 0 decides which cached entries are removed; the
                // reduced list is written back below, so a removed server is not offered again
                // from the cache.
                CollectionsKt.removeAll(remainingCache, new VpnGateCallback(brokenHostBox, this, 0));
                
                if (!remainingCache.isEmpty()) {
                    // Picks the highest score; ties keep the earlier entry because the comparison
                    // is strict, e.g. scores 5, 9, 9 pick the first 9.
                    Object bestServerObj = null;
                    Iterator iterator = remainingCache.iterator();
                    if (iterator.hasNext()) {
                        bestServerObj = iterator.next();
                        if (iterator.hasNext()) {
                            long bestScore = ((VpnGateServer) bestServerObj).score;
                            do {
                                Object obj = iterator.next();
                                long currentScore = ((VpnGateServer) obj).score;
                                if (bestScore < currentScore) {
                                    bestServerObj = obj;
                                    bestScore = currentScore;
                                }
                            } while (iterator.hasNext());
                        }
                    }
                    bestServer = (VpnGateServer) bestServerObj;
                    if (bestServer == null) {
                        bestServer = (VpnGateServer) CollectionsKt.first(remainingCache);
                    }
                    prefs.edit().putString("vpngate_cache_json", toVpnGateJson(remainingCache)).apply();
                    logMessage("INFO: Servidor dañado (" + brokenHostBox.element + ") removido. Reintento instantáneo con caché local.");
                }
            }

            // With a known broken host, ParamRunnable runs on a new thread with
            // VpnGateCallback(prefs, this, 1), independent of the instant retry below.
            if (brokenHostBox.element.length() > 0) {
                String brokenHost = brokenHostBox.element;
                VpnGateCallback onComplete = new VpnGateCallback(prefs, this, 1);
                new Thread(new ParamRunnable(this, onComplete, brokenHost)).start();
            }

            // The chosen IP joins vpnGateTriedHosts before it is applied, so parseVpnGateLine
            // skips it in later lists.
            if (bestServer != null) {
                vpnGateTriedHosts.add(bestServer.ip);
                applyVpnGateServer(bestServer);
                
                reportInfo("Reintentando conexión (" + failedAttempts + "/5)");
                
                if (loadActiveProfile()) {
                    logMessage("INFO: Iniciando reconexión instantánea (" + bestServer.ip + ")...");
                    startVpnIfPrepared();
                    return;
                }
                enterRecoveryMode(reason);
                return;
            }
            logMessage("INFO: Auto-retry falló: sin servidores sanos en caché para reemplazo instantáneo.");
            enterRecoveryMode(reason);
            return;
        }
        enterRecoveryMode(reason);
    }

    /**
     * Stops automatic progress by setting paused, recovery and configuration-visible together,
     * cancels the retry task and posts the UI switch; the reason text is classified as well, and
     * the category line is logged once per session.
     */
    public final void enterRecoveryMode(String reason) {
        recoveryMode = true;
        flowPaused = true;
        simpleConfigVisible = true;
        uiHandler.removeCallbacks(retryRunnable);
        runOnUiThread(new ActivityTask(this, 16));
        if (!failureReported) {
            classifyErrorLine(reason);
            FailureCategory category = failureCategory;
            String categoryLabel;
            if (category == FailureCategory.GENERAL) {
                categoryLabel = "general";
            } else if (category == FailureCategory.NETWORK) {
                categoryLabel = "red";
            } else if (category == FailureCategory.CERTIFICATE) {
                categoryLabel = "certificado";
            } else if (category == FailureCategory.AUTH) {
                categoryLabel = "autenticación";
            } else {
                throw new NoWhenBranchMatchedException();
            }
            logMessage("Conexión fallida: ".concat(categoryLabel));
            failureReported = true;
        }
        logMessage("Modo recuperación habilitado: ".concat(reason));
    }

    /**
     * Runs the end of onCreate that was skipped while the first VPNGate download was pending: load
     * the profile, do nothing more if a previous-session restart took over, otherwise start and
     * re-arm a saved disconnect deadline.
     */
    public final void continueAfterInitialFetch() {
        initialFetchPending = false;
        if (loadActiveProfile() && !restartIfPreviousSession()) {
            if (!flowPaused) {
                startVpnIfPrepared();
            }
            if (disconnectScheduled && !flowPaused) {
                logMessage("Reprogramando auto-desconexión pendiente");
                rescheduleDisconnect();
            }
        }
    }

    /**
     * Per-attempt reset called from startVpnProfile and the restart paths. It also clears pause
     * and recovery state but keeps failedAttempts and vpnGateTriedHosts, so the VPNGate retry
     * count survives the restarts that the retries cause.
     */
    public final void resetSessionState() {
        targetLaunched = false;
        disconnectScheduled = false;
        disconnectAtMs = -1L;
        vpnStartRequested = false;
        stopRequested = false;
        vpnConnected = false;
        stabilityChecking = false;
        stabilityScheduled = false;
        stabilityStartMs = -1L;
        trafficDetected = false;
        lastStatusLogMs = 0L;
        recoveryMode = false;
        flowPaused = false;
        simpleConfigVisible = false;
        resumeStabilityAfterPause = false;
        vpnLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        failureReported = false;
        failureCategory = FailureCategory.GENERAL;
        ignoreNextDisconnect = false;
        connectedNotified = false;
        cancelScheduledLaunches();
        setRestartAfterUiClose(false);
    }

    /**
     * Re-arms from the saved deadline, e.g. a deadline 30,000 ms after stability with the screen
     * reopened 12,000 ms later posts the task with 18,000 ms left; a deadline already passed stops
     * the VPN at once.
     */
    public final void rescheduleDisconnect() {
        if (disconnectScheduled && disconnectAtMs > 0L) {
            long remainingMs = disconnectAtMs - SystemClock.elapsedRealtime();
            
            if (remainingMs <= 0L) {
                stopVpn();
            } else {
                logMessage("Reprogramando desconexión en " + remainingMs + "ms");
                uiHandler.removeCallbacks(disconnectRunnable);
                uiHandler.postDelayed(disconnectRunnable, remainingMs);
                scheduleDisconnectAlarm(disconnectAtMs);
            }
        }
    }

    public final void finishIfNotRecovering(String reason) {
        if (recoveryMode) {
            logMessage("Modo recuperación activo, pantalla permanece abierta (" + reason + ")");
            return;
        }
        finish();
    }

    // Conserva la categoría de fallo de mayor prioridad detectada en la línea
    public final void classifyErrorLine(String line) {
        // Null or blank text leaves the category unchanged. Markers are tested in the order
        // certificate, authentication, network, so "TLS ERROR ... VERIFY ERROR" counts as
        // CERTIFICATE; no hit gives GENERAL, which is kept only if its priority beats the current
        // one.
        if (line == null || StringsKt.isBlank(line)) return;
        
        String upperLine = line.toUpperCase(Locale.US);
        FailureCategory category = null;
        
        for (String marker : certErrorMarkers) {
            if (StringsKt.contains(upperLine, marker, false)) {
                category = FailureCategory.CERTIFICATE;
                break;
            }
        }
        if (category == null) {
            for (String marker : authErrorMarkers) {
                if (StringsKt.contains(upperLine, marker, false)) {
                    category = FailureCategory.AUTH;
                    break;
                }
            }
        }
        if (category == null) {
            for (String marker : networkErrorMarkers) {
                if (StringsKt.contains(upperLine, marker, false)) {
                    category = FailureCategory.NETWORK;
                    break;
                }
            }
        }
        if (category == null) {
            category = FailureCategory.GENERAL;
        }
        
        if (category.priority > failureCategory.priority) {
            failureCategory = category;
        }
    }

    /**
     * Besides classifying and writing to Logcat, the text goes to logMessage with an "ERROR: "
     * prefix, which shows it only if it contains a known marker or FATAL; the status line through
     * postLogLine is posted in every case.
     */
    public final void reportError(String message) {
        classifyErrorLine(message);
        Log.e("AutoLaunchActivity", message);
        logMessage("ERROR: " + message);
        postLogLine(1, message);
    }

    /**
     * logMessage discards "INFO: " lines unless they start with one of the INFO entries of
     * stageMessages; postLogLine is called regardless.
     */
    public final void reportInfo(String message) {
        logMessage("INFO: " + message);
        postLogLine(0, message);
    }

    /**
     * Posts on uiHandler, so it can be called from any thread; the callers in this class pass 0
     * for information and 1 for errors.
     */
    public final void postLogLine(int level, String message) {
        uiHandler.post(new StatusTask(this, message, level));
    }

    /**
     * Label rules: an asset shows its name after the last / or "Predeterminado (config.ovpn)", the
     * VPNGate file its stored label or "VPNGate", and a numbered user server "Servidor N - name".
     * A custom file outside the list uses the index parsed from its name, or 1. The text is
     * applied on the UI thread.
     */
    public final void updateProfileLabel() {
        String labelStr;
        ProfileSelection activeConfig = resolveActiveProfile(false);
        ProfileSource source = activeConfig.source;
        if (source == ProfileSource.ASSET) {
            String rawLabel = activeConfig.assetName;
            labelStr = (rawLabel != null) ? rawLabel : "config.ovpn";
            if (Objects.equals(labelStr, "config.ovpn")) {
                labelStr = "Predeterminado (config.ovpn)";
            } else {
                labelStr = StringsKt.substringAfterLast(labelStr, '/', labelStr);
            }
        } else if (source != ProfileSource.CUSTOM) {
            throw new NoWhenBranchMatchedException();
        } else {
            File customFile = activeConfig.file;
            String fileName = customFile != null ? customFile.getName() : null;
            if (fileName == null) fileName = "";
            
            if (fileName.equals(VPNGATE_FILENAME)) {
                String storedName = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).getString("custom_profile_name_vpngate_current.ovpn", "");
                storedName = (storedName != null) ? storedName : "";
                String trimmed = StringsKt.trim(storedName).toString();
                labelStr = (trimmed.length() > 0) ? trimmed : "VPNGate";
            } else {
                UserServer matchedServer = null;
                for (Object entry : listUserServers()) {
                    if (Objects.equals(((UserServer) entry).file.getName(), fileName)) {
                        matchedServer = (UserServer) entry;
                        break;
                    }
                }
                if (matchedServer != null) {
                    labelStr = formatServerLabel(matchedServer.index, matchedServer.displayName);
                } else {
                    Integer parsedId = parseServerIndex(fileName);
                    int resolvedId = parsedId != null ? parsedId : 1;
                    String displayName = serverDisplayName(resolvedId, fileName);
                    labelStr = formatServerLabel(resolvedId, displayName);
                }
            }
        }
        
        runOnUiThread(new DispatchTask(4, this, labelStr));
    }

    /**
     * Runs every second from stabilityRunnable and at once from updateByteCount on traffic.
     * Success needs at least 4000 ms since CONNECTED plus some traffic; reaching 12000 ms without
     * both stops the session and enters failure mode; anything in between logs progress and checks
     * again after 1000 ms.
     */
    public final void checkStabilityAndLaunch() {
        if (!flowPaused && stabilityChecking && !targetLaunched) {
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - stabilityStartMs;
            // Clamped so a start time later than the current clock reading counts as 0 ms.
            if (elapsed < 0L) {
                elapsed = 0L;
            }
            boolean stableLongEnough = elapsed >= 4000L;
            boolean timedOut = elapsed >= 12000L;
            Handler handler = uiHandler;
            if (stableLongEnough && trafficDetected) {
                stabilityScheduled = false;
                stabilityChecking = false;
                boolean alreadyScheduled = disconnectScheduled;
                // The deadline is armed once per session: delay = seconds × 1000, e.g. 30 s gives
                // 30,000 ms, posted on the handler and mirrored by a system alarm at the same
                // elapsedRealtime deadline.
                if (!flowPaused && !alreadyScheduled) {
                    long delayMs = getDisconnectSeconds() * 1000L;
                    long seconds = delayMs / 1000L;
                    long shownSeconds = seconds < 0L ? 0L : seconds;
                    disconnectScheduled = true;
                    disconnectAtMs = SystemClock.elapsedRealtime() + delayMs;
                    logMessage("Auto-desconexión programada en " + shownSeconds + "s");
                    handler.removeCallbacks(disconnectRunnable);
                    handler.postDelayed(disconnectRunnable, delayMs);
                    scheduleDisconnectAlarm(disconnectAtMs);
                }
                // The countdown starts only when this call armed the deadline; the first
                // CountdownTask gets the full seconds, and totals below 1 are raised to 1.
                if (!alreadyScheduled) {
                    if (disconnectScheduled && disconnectAtMs > 0L) {
                        long totalSeconds = getDisconnectSeconds();
                        if (totalSeconds < 1L) {
                            totalSeconds = 1L;
                        }
                        cancelScheduledLaunches();
                        long runId = activeRunId;
                        CountdownTask countdown = new CountdownTask(this, runId, totalSeconds);
                        scheduledLaunchTasks.add(countdown);
                        handler.post(countdown);
                        // Avisos intermedios a los dos tercios y al tercio del tiempo restante
                        if (totalSeconds >= 30L) {
                            // Worked example: 90 s gives marks ceil(60.0) = 60 and (90 + 2) / 3 =
                            // 30, posted about 30,000 and 60,000 ms from now; 45 s gives only (45
                            // + 2) / 3 = 15, about 30,000 ms from now; below 30 s there are no
                            // reminders.
                            Set marks = new LinkedHashSet<>();
                            if (totalSeconds >= 60L) {
                                long twoThirds = (long) Math.ceil(totalSeconds * 0.6666666666666666);
                                marks.add(twoThirds < 1L ? 1L : twoThirds);
                            }
                            long oneThird = (totalSeconds + 2L) / 3L;
                            marks.add(oneThird >= 1L ? oneThird : 1L);
                            for (Number mark : (List<Number>) CollectionsKt.sortedWith(marks, ComparisonsKt.naturalOrder())) {
                                long remainingSeconds = mark.longValue();
                                // A mark already due gives a negative delay, which is clamped to 0
                                // and posted at once.
                                long delay = disconnectAtMs - remainingSeconds * 1000L - SystemClock.elapsedRealtime();
                                if (delay < 0L) {
                                    delay = 0L;
                                }
                                CountdownTask reminder = new CountdownTask(this, runId, remainingSeconds);
                                scheduledLaunchTasks.add(reminder);
                                if (delay <= 0L) {
                                    handler.post(reminder);
                                    continue;
                                }
                                handler.postDelayed(reminder, delay);
                            }
                        }
                    }
                }
                logMessage("Estabilidad garantizada, lanzando app...");
                launchTargetApp();
                return;
            }
            // Reached when 12000 ms have passed without both conditions holding, for example a
            // connection that carried no traffic at all.
            if (timedOut) {
                stabilityScheduled = false;
                stabilityChecking = false;
                reportError("No se pudo validar estabilidad VPN, se apagara la conexion.");
                resetFlowState();
                enterFailureMode("Estabilidad no validada");
                return;
            }
            // lastStatusLogMs starts at 0, so the first pass logs its progress line.
            if (now - lastStatusLogMs >= 2000L) {
                lastStatusLogMs = now;
                logMessage("Esperando estabilidad VPN: " + elapsed + "ms ("
                        + (trafficDetected ? "tráfico detectado" : "sin tráfico aún") + ")");
            }
            stabilityScheduled = true;
            handler.removeCallbacks(stabilityRunnable);
            handler.postDelayed(stabilityRunnable, 1000L);
        }
    }

    /**
     * Proceeds only when the status hub reports an active VPN and the last level is CONNECTED;
     * otherwise the drop counts as a failure, which may start a VPNGate retry.
     */
    public final void launchTargetApp() {
        if (!flowPaused && !targetLaunched && !recoveryMode) {
            if (VpnStatusHub.isVpnActive() && vpnLevel == ConnectionStatus.LEVEL_CONNECTED) {
                runOnUiThread(new ActivityTask(this, 7));
                return;
            }
            reportError("La VPN perdió estabilidad antes de abrir la app.");
            enterFailureMode("Conexión perdida antes de lanzar app");
        }
    }

    /**
     * Skipped during configuration changes, finishing, pause, recovery or a pending restart. It
     * fires when restart_after_ui_close is set, or when a VPN is active and the last connected
     * profile is named "AutoProfile" in any case; it then resets everything, posts two UI tasks,
     * the second 600 ms later, and returns true so callers start nothing else.
     */
    public final boolean restartIfPreviousSession() {
        if (!resumeRestartPending && !isChangingConfigurations() && !isFinishing() && !isDestroyed() && !flowPaused && !recoveryMode) {
            boolean restartRequested = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).getBoolean("restart_after_ui_close", false);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            VpnProfile lastProfile = null;
            String lastProfileName = preferences.getString("lastConnectedProfile", null);
            if (lastProfileName != null) {
                lastProfile = ProfileManager.getProfile(this, lastProfileName);
            }
            String name;
            boolean autoProfileActive = VpnStatusHub.isVpnActive() && lastProfile != null
                    && (name = lastProfile.name) != null && name.equalsIgnoreCase("AutoProfile");
            if (restartRequested || autoProfileActive) {
                setRestartAfterUiClose(false);
                resumeRestartPending = true;
                logMessage("Sesión previa detectada, reiniciando flujo desde cero");
                resetFlowState();
                resetSessionState();
                runOnUiThread(new ActivityTask(this, 8));
                uiHandler.postDelayed(new ActivityTask(this, 9), 600L);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike resetFlowState it sets stopRequested and keeps the session flags, so a following
     * NOTCONNECTED, while a start is requested, runs the full reset in updateState; the fallback
     * intent here asks for the disconnect toast.
     */
    public final void stopVpn() {
        stopRequested = true;
        cancelConnectTimeouts();
        resetStabilityState();
        cancelFailureCallbacks();

        uiHandler.removeCallbacks(disconnectRunnable);
        cancelDisconnectAlarm();

        logMessage("Deteniendo VPN");

        boolean stoppedByBinder = false;
        try {
            ProfileManager.markDisconnected(this);
            IVpnService binder = vpnServiceBinder;
            if (binder != null && binder.stopVpn(false)) {
                stoppedByBinder = true;
            }
        } catch (RemoteException remoteError) {
            Log.e("AutoLaunchActivity", "Error al detener VPN", remoteError);
            logMessage("Error stopVPN: " + remoteError.getLocalizedMessage());
        }
        if (!stoppedByBinder) {
            sendDisconnectCommand(true);
        }

        if (isCurrentRunId(activeRunId)) {
            clearRunIdIfCurrent(activeRunId);
        }
    }

    // Registra solo mensajes de etapa, errores/avisos relevantes y líneas críticas de OpenVPN
    public final void logMessage(String message) {
        // Rules, in order: "Conexión fallida: " lines pass; stage prefixes pass; ERROR:/WARN:
        // lines in any case pass only with a certificate, auth or network marker or FATAL;
        // "OpenVPN:" lines are dropped on a non-fatal marker and otherwise need one of
        // allErrorMarkers; anything else, such as "Run id activo: 3", is dropped.
        if (!message.startsWith("Conexión fallida: ")) {
            boolean shouldShow = false;
            for (String filter : stageMessages) {
                if (message.startsWith(filter)) {
                    shouldShow = true;
                    break;
                }
            }

            if (!shouldShow) {
                String upperMessage = message.toUpperCase(Locale.US);
                if (upperMessage.startsWith("ERROR:") || upperMessage.startsWith("WARN:")) {
                    for (String certMarker : certErrorMarkers) {
                        if (StringsKt.contains(upperMessage, certMarker, false)) {
                            shouldShow = true;
                            break;
                        }
                    }
                    if (!shouldShow) {
                        for (String authMarker : authErrorMarkers) {
                            if (StringsKt.contains(upperMessage, authMarker, false)) {
                                shouldShow = true;
                                break;
                            }
                        }
                    }
                    if (!shouldShow) {
                        for (String netMarker : networkErrorMarkers) {
                            if (StringsKt.contains(upperMessage, netMarker, false)) {
                                shouldShow = true;
                                break;
                            }
                        }
                    }
                    if (!shouldShow && StringsKt.contains(upperMessage, "FATAL", false)) {
                        shouldShow = true;
                    }
                    if (!shouldShow) {
                        return;
                    }
                } else if (message.startsWith("OpenVPN:")) {
                    String openVpnText = StringsKt.trim(StringsKt.removePrefix(message, "OpenVPN:")).toString().toUpperCase(Locale.US);
                    for (String badPrefix : nonFatalLogPrefixes) {
                        if (StringsKt.contains(openVpnText, badPrefix, false)) {
                            return;
                        }
                    }
                    for (String key : allErrorMarkers) {
                        if (StringsKt.contains(openVpnText, key, false)) {
                            shouldShow = true;
                            break;
                        }
                    }
                    if (!shouldShow) {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
        // The time is taken when logMessage is called, not when the UI task runs, so shown times
        // follow the callers.
        String time = timeFormat.format(new Date());
        runOnUiThread(new ParamRunnable(message, this, time));
    }

    /**
     * Uses the same request code 40271 and intent as cancelDisconnectAlarm, and with
     * FLAG_UPDATE_CURRENT a new call replaces the earlier alarm rather than adding a second one.
     */
    public final void scheduleDisconnectAlarm(long triggerAtMs) {
        Object alarmObj = getSystemService(Context.ALARM_SERVICE);
        AlarmManager alarm = alarmObj instanceof AlarmManager ? (AlarmManager) alarmObj : null;
        if (alarm == null) {
            return;
        }
        Intent disconnectIntent = new Intent(this, OpenVPNService.class);
        disconnectIntent.setAction(OpenVPNService.DISCONNECT_VPN);
        PendingIntent pending = PendingIntent.getService(this, 40271, disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            // API 31 and later with exact-alarm access get an exact alarm that also fires while
            // idle; API 23 to 30, or 31 and later without that access, get setAndAllowWhileIdle,
            // which may be delayed; older versions use set.
            if (sdkInt >= Build.VERSION_CODES.S && alarm.canScheduleExactAlarms()) {
                alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, pending);
            } else if (sdkInt >= Build.VERSION_CODES.M) {
                alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, pending);
            } else {
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, pending);
            }
            logMessage("Auto-desconexión respaldada por alarma del sistema");
        } catch (SecurityException securityError) {
            logMessage("WARN: no se pudo programar alarma exacta (" + securityError.getLocalizedMessage() + ")");
            // ELAPSED_REALTIME_WAKEUP matches the elapsedRealtime base of triggerAtMs.
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, pending);
        }
    }

    /**
     * Hides status and navigation bars and lets a swipe show them briefly; onResume and
     * onWindowFocusChanged call it again after the bars have come back.
     */
    public final void setupSystemBars() {
        Window visualWindow = getWindow();
        View windowDecorView = getWindow().getDecorView();
        WindowInsetsControllerCompat barsController = WindowCompat.getInsetsController(visualWindow, windowDecorView);
        barsController.hide(WindowInsetsCompat.Type.systemBars());
        barsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public final void updateByteCount(long totalIn, long totalOut, long diffIn, long diffOut) {
        // Any non-zero delta during the stability check counts as traffic; the first one is
        // logged, and each such call re-runs checkStabilityAndLaunch at once instead of waiting
        // for the next 1 s tick.
        if (stabilityChecking && !targetLaunched && (diffIn > 0L || diffOut > 0L)) {
            if (!trafficDetected) {
                trafficDetected = true;
                logMessage("Tráfico VPN detectado (diffIn=" + diffIn + ", diffOut=" + diffOut + ")");
            }
            checkStabilityAndLaunch();
        }
    }

    @Override
    public final void newLog(LogEntry entry) {
        String text = entry.getText(this);
        // Lines starting with two spaces are skipped entirely; the rest go on only when they look
        // like a warning or an error.
        if (!text.startsWith("  ")) {
            String trimmed = StringsKt.trim(text).toString();
            if (trimmed.length() != 0) {
                String upperString = trimmed.toUpperCase(Locale.US);
                boolean isWarning = upperString.startsWith("WARNING:") || upperString.startsWith("P:WARNING:")
                        || StringsKt.contains(upperString, " WARNING:", false);
                boolean isError = upperString.startsWith("ERROR:") || StringsKt.contains(upperString, " ERROR:", false)
                        || StringsKt.contains(upperString, "FATAL", false) || StringsKt.contains(upperString, "AUTH_FAILED", false)
                        || StringsKt.contains(upperString, "VERIFY ERROR", false);
                if (isWarning || isError) {
                    classifyErrorLine(text);
                    String preliminaryUpper = text.toUpperCase(Locale.US);
                    String classificationTag;
                    // Timeouts, name-resolution failures and unreachable networks get a stage
                    // message that passes the logMessage filter; the raw line then follows with an
                    // "OpenVPN: " prefix, where the non-fatal and error markers decide whether it
                    // appears.
                    if (StringsKt.contains(preliminaryUpper, "TLS KEY NEGOTIATION FAILED", false)
                            || StringsKt.contains(preliminaryUpper, "CONNECTION TIMED OUT", false)
                            || StringsKt.contains(preliminaryUpper, "INACTIVITY TIMEOUT", false)) {
                        classificationTag = "Sin respuesta del servidor VPN";
                    } else if (StringsKt.contains(preliminaryUpper, "RESOLVE ERROR", false)
                            || StringsKt.contains(preliminaryUpper, "TEMPORARY FAILURE IN NAME RESOLUTION", false)
                            || StringsKt.contains(preliminaryUpper, "NAME OR SERVICE NOT KNOWN", false)
                            || StringsKt.contains(preliminaryUpper, "DNS", false)) {
                        classificationTag = "Error DNS al resolver el servidor VPN";
                    } else if (StringsKt.contains(preliminaryUpper, "NETWORK IS UNREACHABLE", false)
                            || StringsKt.contains(preliminaryUpper, "NO ROUTE TO HOST", false)
                            || StringsKt.contains(preliminaryUpper, "HOST UNREACHABLE", false)) {
                        classificationTag = "Red no disponible para alcanzar el servidor VPN";
                    } else {
                        classificationTag = null;
                    }
                    if (classificationTag != null) {
                        logMessage(classificationTag);
                    }
                    logMessage("OpenVPN: ".concat(text));
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back behaves normally unless the paused or recovery configuration view is visible; then
        // it only hides that view.
        if (!flowPaused && !recoveryMode || !simpleConfigVisible) {
            super.onBackPressed();
            return;
        }
        simpleConfigVisible = false;
        showSimpleConfigView();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Content is drawn behind the system bars, which are made transparent and then hidden.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            actionBar.hide();
        }
        setContentView(de.blinkt.openvpn.R.layout.activity_auto_launch_debug);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        setupSystemBars();
        manualGuideText = (TextView) findViewById(de.blinkt.openvpn.R.id.autoLaunchManualText);
        logView = (TextView) findViewById(de.blinkt.openvpn.R.id.autoLaunchLog);
        logScroll = (ScrollView) findViewById(de.blinkt.openvpn.R.id.autoLaunchLogScroll);
        logContainer = findViewById(de.blinkt.openvpn.R.id.autoLaunchLogContainer);
        pauseButton = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchPauseButton);
        pausedPanel = (ScrollView) findViewById(de.blinkt.openvpn.R.id.autoLaunchPausedPanel);
        pausedTimerSecondsInput = (EditText) findViewById(de.blinkt.openvpn.R.id.autoLaunchPausedTimerSecondsInput);
        pausedXuperPresetCheckbox = (CheckBox) findViewById(de.blinkt.openvpn.R.id.autoLaunchPausedXuperPresetCheckbox);
        pausedPickOvpnButton = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchPausedPickOvpnButton);
        pausedSelectedProfileText = (TextView) findViewById(de.blinkt.openvpn.R.id.autoLaunchPausedSelectedProfileText);
        pausedSelectPreloadedButton = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchPausedSelectPreloadedButton);
        pausedManageServersButton = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchPausedManageServersButton);
        resumeButton = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchResumeButton);
        recoveryPanel = (LinearLayout) findViewById(de.blinkt.openvpn.R.id.autoLaunchRecoveryPanel);
        pickOvpnButton = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchPickOvpnButton);
        recoveryTimerLabel = (TextView) findViewById(de.blinkt.openvpn.R.id.autoLaunchTimerLabel);
        timerSecondsInput = (EditText) findViewById(de.blinkt.openvpn.R.id.autoLaunchTimerSecondsInput);
        timerPreset10Button = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchTimerPreset10);
        timerPreset20Button = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchTimerPreset20);
        timerPreset30Button = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchTimerPreset30);
        saveTimerButton = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchSaveTimerButton);
        retryButton = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchRetryButton);
        tutorialText = (TextView) findViewById(de.blinkt.openvpn.R.id.autoLaunchTutorialText);
        tutorialButton = (Button) findViewById(de.blinkt.openvpn.R.id.autoLaunchTutorialButton);

        // Each keyword is highlighted at every occurrence, the search resuming after the end of
        // each match; keywords are scanned independently, so a shorter keyword inside a longer one
        // gets a second, overlapping span.
        String guideText = "Guía:\n\nSi XUPER te pide actualizar instala la version CLON con este CODIGO: 2587082\n\nSi al entrar a XUPER te pide INGRESAR CUENTA aumenta los segundos de auto-apagado para que tengas tiempo de poner tu cuenta\n\nSi la VPN NO CONECTA o CONECTA pero el BLOQUEO en XUPER persiste, cambia el servidor desde la opcion CAMBIAR SERVIDOR.";
        SpannableString guideSpannable = new SpannableString(guideText);
        for (String keyword : ArraysKt.asList(new String[]{"XUPER", "CLON", "CODIGO", "INGRESAR CUENTA",
                "VPN NO CONECTA", "CONECTA", "BLOQUEO", "CAMBIAR SERVIDOR"})) {
            int searchFrom = 0;
            while (true) {
                int start = StringsKt.indexOf(guideText, keyword, searchFrom, false);
                if (start < 0) {
                    break;
                }
                searchFrom = keyword.length() + start;
                guideSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#84E6FF")), start, searchFrom, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                guideSpannable.setSpan(new StyleSpan(Typeface.BOLD), start, searchFrom, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        manualGuideText.setText(guideSpannable);

        SpannableString tutorialSpannable = new SpannableString("Si quieres agregar un servidor manualmente pero no sabes como mira este TUTORIAL:");
        // The spans are set only if "TUTORIAL" is found in the sentence.
        int tutorialStart = StringsKt.indexOf("Si quieres agregar un servidor manualmente pero no sabes como mira este TUTORIAL:", "TUTORIAL",
                0, false);
        if (tutorialStart >= 0) {
            int tutorialEnd = tutorialStart + "TUTORIAL".length();
            tutorialSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#84E6FF")), tutorialStart, tutorialEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tutorialSpannable.setSpan(new StyleSpan(Typeface.BOLD), tutorialStart, tutorialEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tutorialText.setText(tutorialSpannable);

        // The listener saves on the done key.
        pausedTimerSecondsInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pausedTimerSecondsInput.setSingleLine(true);
        pausedTimerSecondsInput.setOnEditorActionListener(new EditorDoneListener(new ActivityFunction(this, 0), this));

        timerSecondsInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        timerSecondsInput.setSingleLine(true);
        timerSecondsInput.setOnEditorActionListener(new EditorDoneListener(new ActivityFunction(this, 1), this));

        pausedPanel.setVisibility(View.GONE);
        pausedTimerSecondsInput.setText(String.valueOf(getDisconnectSeconds()));
        // Runs right after the input is filled and may replace that value with 120 when the preset
        // is enabled.
        restorePausedControls();
        updateProfileLabel();
        pausedXuperPresetCheckbox.setOnCheckedChangeListener(new PresetCheckListener(0, this));
        pauseButton.setOnClickListener(new ButtonClickListener(this, 7));
        pausedPickOvpnButton.setOnClickListener(new ButtonClickListener(this, 8));
        pausedSelectPreloadedButton.setOnClickListener(new ButtonClickListener(this, 9));
        pausedManageServersButton.setOnClickListener(new ButtonClickListener(this, 10));
        tutorialButton.setOnClickListener(new ButtonClickListener(this, 11));
        resumeButton.setOnClickListener(new ButtonClickListener(this, 12));

        // The same focus listener class is attached to each control of the paused panel.
        Iterator focusIterator = ArraysKt.asList(new TextView[]{pausedTimerSecondsInput, pausedXuperPresetCheckbox,
                pausedSelectPreloadedButton, pausedPickOvpnButton, pausedManageServersButton, tutorialButton, resumeButton}).iterator();
        while (focusIterator.hasNext()) {
            ((TextView) focusIterator.next()).setOnFocusChangeListener(new PausedFocusListener(this));
        }

        recoveryPanel.setVisibility(View.GONE);
        timerSecondsInput.setText(String.valueOf(getDisconnectSeconds()));
        pickOvpnButton.setOnClickListener(new ButtonClickListener(this, 0));
        saveTimerButton.setOnClickListener(new ButtonClickListener(this, 1));
        timerPreset10Button.setOnClickListener(new ButtonClickListener(this, 2));
        timerPreset10Button.setOnClickListener(new ButtonClickListener(this, 3));
        timerPreset20Button.setOnClickListener(new ButtonClickListener(this, 4));
        timerPreset30Button.setOnClickListener(new ButtonClickListener(this, 5));
        retryButton.setOnClickListener(new ButtonClickListener(this, 6));

        if ((Boolean) tvMode.getValue()) {
            manualGuideText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            tutorialText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            pausedXuperPresetCheckbox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
            pausedSelectedProfileText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            recoveryTimerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        }
        if ((Boolean) tvMode.getValue()) {
            logScroll.setFocusable(false);
            logScroll.setFocusableInTouchMode(false);
            // D-pad focus never enters the log.
            logScroll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            logView.setFocusable(false);
            logView.setFocusableInTouchMode(false);
            logView.setTextIsSelectable(false);
            // The checkbox stays focusable for D-pad use but not in touch mode, and a key listener
            // is added to it.
            pausedXuperPresetCheckbox.setFocusable(true);
            pausedXuperPresetCheckbox.setFocusableInTouchMode(false);
            pausedXuperPresetCheckbox.setClickable(true);
            pausedXuperPresetCheckbox.setOnKeyListener(new CheckboxKeyListener(0, this));
            // allowAutoFocus true moves focus to the first control of the active layout right
            // away.
            updateFocusOrder(true);
        }

        // Restores the flags that onSaveInstanceState writes under the same keys; without a bundle
        // they start false or -1, and simpleConfigVisible defaults to paused-or-recovery when its
        // key is missing.
        targetLaunched = bundle != null ? bundle.getBoolean("state_target_launched", false) : false;
        disconnectScheduled = bundle != null ? bundle.getBoolean("state_disconnect_scheduled", false) : false;
        disconnectAtMs = bundle != null ? bundle.getLong("state_disconnect_at", -1L) : -1L;
        vpnStartRequested = bundle != null ? bundle.getBoolean("state_vpn_start_requested", false) : false;
        recoveryMode = bundle != null ? bundle.getBoolean("state_vpn_failure_mode", false) : false;
        boolean restoredPaused;
        if (bundle != null) {
            restoredPaused = bundle.getBoolean("state_flow_paused", false);
        } else {
            restoredPaused = false;
        }
        flowPaused = restoredPaused;
        simpleConfigVisible = bundle != null ? bundle.getBoolean("state_simple_config_visible", restoredPaused || recoveryMode) : restoredPaused || recoveryMode;
        resumeStabilityAfterPause = bundle != null ? bundle.getBoolean("state_resume_stability_after_pause", false) : false;
        if (bundle != null) {
            String savedLog = bundle.getString("state_log_text");
            if (savedLog != null) {
                logView.setText(savedLog);
            }
        }

        showSimpleConfigView();
        logMessage("AutoLaunch inicializado");
        logMessage("Packages destino: ".concat(ArraysKt.joinToString(targetPackages, ", ", "", "", -1, "...", null)));
        Intent serviceIntent = new Intent(this, OpenVPNService.class);
        serviceIntent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if it is not running; the bind result is both
        // logged and stored in serviceBound.
        logMessage("Bind OpenVPNService solicitado: " + (serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)));
        // The three listeners are removed again in onDestroy.
        VpnStatusHub.addStateListener(this);
        VpnStatusHub.addLogListener(this);
        VpnStatusHub.addByteCountListener(this);
        // On API 33 and later notifications need this runtime grant, which the disconnect
        // notification in updateState checks again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Migra el perfil de la versión anterior a la lista de servidores agregados
        File legacyFile = new File(getFilesDir(), "override_config.ovpn");
        if (legacyFile.exists()) {
            // With user servers present the old file is just deleted; otherwise it becomes the
            // next numbered server and is selected. copyTo with overwrite false throws if the
            // target exists, and the catch logs that and keeps the old file.
            if (!listUserServers().isEmpty()) {
                legacyFile.delete();
            } else {
                try {
                    int newIndex = nextServerIndex();
                    File migratedFile = new File(getUserProfilesDir(), "user_server_" + newIndex + ".ovpn");
                    FilesKt.copyTo(legacyFile, migratedFile, false, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    legacyFile.delete();
                    saveCustomProfileName(migratedFile.getName(), "servidor_agregado_" + newIndex + ".ovpn");
                    saveCustomProfile(migratedFile.getName());
                    logMessage("Migrado perfil anterior a ".concat(formatServerLabel(newIndex, serverDisplayName(newIndex, migratedFile.getName()))));
                } catch (Exception migrationError) {
                    logMessage("WARN: No se pudo migrar perfil anterior (" + migrationError.getLocalizedMessage() + ")");
                }
            }
        }

        SharedPreferences prefs = getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE);
        // First run only: an existing VPNGate file or any user server marks the initial fetch as
        // done; otherwise the VPNGate list is fetched and onCreate returns early, skipping the
        // profile load and start below.
        if (!prefs.getBoolean("initial_server_fetched", false)) {
            if (new File(getUserProfilesDir(), VPNGATE_FILENAME).exists()) {
                prefs.edit().putBoolean("initial_server_fetched", true).apply();
            } else {
                if (listUserServers().isEmpty()) {
                    initialFetchPending = true;
                    logMessage("Puliendo configuración...");
                    logMessage("Primera ejecución: descargando servidor VPNGate...");
                    runOnUiThread(new ActivityTask(this, 15));
                    fetchVpnGateList(new InitialFetchCallback(this, 0));
                    return;
                }
                prefs.edit().putBoolean("initial_server_fetched", true).apply();
            }
        }

        // Starts only when the profile loaded and no previous-session restart took over; a
        // disconnect deadline restored from the bundle is re-armed with its remaining time.
        if (loadActiveProfile() && !restartIfPreviousSession()) {
            if (!flowPaused) {
                startVpnIfPrepared();
            }
            if (disconnectScheduled && !flowPaused) {
                logMessage("Reprogramando auto-desconexión pendiente");
                rescheduleDisconnect();
            }
        }
    }

    /**
     * The disconnect alarm is not cancelled here, so an armed auto-disconnect still reaches the
     * service after the activity is destroyed; countdown tasks stay posted only while a future
     * deadline exists and the VPN is active.
     */
    @Override
    public final void onDestroy() {
        cancelConnectTimeouts();
        Handler handler = uiHandler;
        handler.removeCallbacks(disconnectRunnable);
        handler.removeCallbacks(stabilityRunnable);
        handler.removeCallbacks(pendingTimerRunnable);
        handler.removeCallbacks(retryRunnable);
        if (!disconnectScheduled || disconnectAtMs <= SystemClock.elapsedRealtime() || !VpnStatusHub.isVpnActive()) {
            cancelScheduledLaunches();
        }
        VpnStatusHub.removeStateListener(this);
        VpnStatusHub.removeLogListener(this);
        VpnStatusHub.removeByteCountListener(this);
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    /**
     * Reopening the screen after the target launch or after the disconnect was armed restarts the
     * whole flow: flags reset, the VPN stopped, and two UI tasks posted, the second 600 ms later.
     * The guards exclude configuration changes, finishing, pause, recovery, the first-run fetch
     * and a restart already pending.
     */
    @Override
    public final void onResume() {
        super.onResume();
        setupSystemBars();
        if (!initialFetchPending && !resumeRestartPending && !isChangingConfigurations() && !isFinishing() && !isDestroyed()
                && !flowPaused && !recoveryMode && (targetLaunched || disconnectScheduled)) {
            setRestartAfterUiClose(false);
            resumeRestartPending = true;
            logMessage("Reapertura detectada: reiniciando flujo desde cero");
            resetFlowState();
            resetSessionState();
            runOnUiThread(new ActivityTask(this, 17));
            uiHandler.postDelayed(new ActivityTask(this, 19), 600L);
        }
    }

    /**
     * Keys mirror those read in onCreate; the log is saved as plain text.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("state_target_launched", targetLaunched);
        bundle.putBoolean("state_disconnect_scheduled", disconnectScheduled);
        bundle.putLong("state_disconnect_at", disconnectAtMs);
        bundle.putBoolean("state_vpn_start_requested", vpnStartRequested);
        bundle.putBoolean("state_vpn_failure_mode", recoveryMode);
        bundle.putBoolean("state_flow_paused", flowPaused);
        bundle.putBoolean("state_simple_config_visible", simpleConfigVisible);
        bundle.putBoolean("state_resume_stability_after_pause", resumeStabilityAfterPause);
        bundle.putString("state_log_text", logView.getText().toString());
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setupSystemBars();
        }
    }

    @Override
    public final void setConnectedVPN(String uuid) {
        // logMessage discards this line, since it matches no stage prefix and has no ERROR:, WARN:
        // or OpenVPN: prefix; the same holds for the STATE line in updateState.
        logMessage("ConnectedVPN UUID: ".concat(uuid == null ? "(null)" : uuid));
    }

    @Override
    public final void updateState(String state, String message, int resId, ConnectionStatus level, Intent intent) {
        // Stored before the vpnStartRequested check, so launchTargetApp sees the latest level even
        // while no start is requested.
        vpnLevel = level;
        String port = "";
        String safeMessage = message == null ? "" : message;
        logMessage("STATE level=" + level + " state=" + state + " msg=" + safeMessage);
        // Every level is ignored until startVpnProfile has requested a start.
        if (vpnStartRequested) {
            Handler handler = uiHandler;
            switch (level) {
                case LEVEL_CONNECTED:
                    vpnConnected = true;
                    cancelConnectTimeouts();
                    logMessage("VPN conectada");
                    if (message != null) {
                        // The message is split on commas and fields 2 and 3, counting from 0, are
                        // taken as host and port, e.g. "a,b,H,1194" logs "Servidor VPN: H:1194"; a
                        // blank port logs the host alone and a blank host logs nothing.
                        Iterable parts = StringsKt.split(message, new char[]{','}, false, 0);
                        ArrayList trimmedParts = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
                        for (String part : (Iterable<String>) parts) {
                            trimmedParts.add(StringsKt.trim(part).toString());
                        }
                        String host = (String) CollectionsKt.getOrNull(trimmedParts, 2);
                        if (host == null) {
                            host = "";
                        }
                        String portPart = (String) CollectionsKt.getOrNull(trimmedParts, 3);
                        if (portPart != null) {
                            port = portPart;
                        }
                        if (!StringsKt.isBlank(host)) {
                            logMessage("Servidor VPN: ".concat(!StringsKt.isBlank(port) ? host + ":" + port : host));
                        }
                    }
                    if (!connectedNotified) {
                        postLogLine(0, "VPN conectada");
                        connectedNotified = true;
                    }
                    // Starts the stability check once per connection; stabilityScheduled keeps
                    // later CONNECTED callbacks from resetting its start time.
                    if (!flowPaused && !targetLaunched && !stabilityScheduled) {
                        stabilityChecking = true;
                        stabilityScheduled = true;
                        stabilityStartMs = SystemClock.elapsedRealtime();
                        trafficDetected = false;
                        lastStatusLogMs = 0L;
                        logMessage("Detectando estabilidad");
                        handler.removeCallbacks(stabilityRunnable);
                        handler.postDelayed(stabilityRunnable, 1000L);
                    }
                    break;
                case LEVEL_VPNPAUSED:
                case LEVEL_CONNECTING_SERVER_REPLIED:
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                case LEVEL_NONETWORK:
                case LEVEL_START:
                    {
                        // Any connecting level cancels the 10 s startRunnable and sets
                        // vpnConnected, so a later NOTCONNECTED before the target launch is
                        // treated as a failure; known state names map to a stage message and
                        // others add nothing.
                        handler.removeCallbacks(startRunnable);
                        vpnConnected = true;
                        String upperState = state != null ? state.toUpperCase(Locale.US) : null;
                        String stageMessage = null;
                        if (upperState != null) {
                            switch (upperState) {
                                case "VPN_GENERATE_CONFIG":
                                    stageMessage = "Preparando perfil VPN";
                                    break;
                                case "GET_CONFIG":
                                    stageMessage = "Recibiendo configuracion del servidor VPN";
                                    break;
                                case "ASSIGN_IP":
                                    stageMessage = "Asignando IP VPN";
                                    break;
                                case "CONNECTRETRY":
                                    stageMessage = "Reintentando conexion VPN";
                                    break;
                                case "AUTH":
                                    stageMessage = "Autenticando con servidor VPN";
                                    break;
                                case "WAIT":
                                    stageMessage = "Esperando respuesta del servidor VPN";
                                    break;
                                case "TCP_CONNECT":
                                    stageMessage = "Contactando servidor VPN";
                                    break;
                                case "RESOLVE":
                                    stageMessage = "Resolviendo servidor VPN";
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (stageMessage != null) {
                            logMessage(stageMessage);
                            return;
                        }
                        break;
                    }
                case LEVEL_NOTCONNECTED:
                    resetStabilityState();
                    cancelFailureCallbacks();
                    // A requested stop runs the full session reset, also clearing the VPNGate
                    // retry count and the tried hosts, and then calls finishIfNotRecovering.
                    if (stopRequested) {
                        if (ignoreNextDisconnect) {
                            ignoreNextDisconnect = false;
                        } else {
                            logMessage("INFO: VPN desconectada");
                            if (!flowPaused && !recoveryMode) {
                                postLogLine(1, "VPN desconectada");
                                // The notification is posted only while the activity is below
                                // STARTED, i.e. not in the foreground. On API 33 and later it also
                                // needs the POST_NOTIFICATIONS grant.
                                if (getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) < 0) {
                                    int sdkInt = Build.VERSION.SDK_INT;
                                    if (sdkInt < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                                        Object systemService = getSystemService(Context.NOTIFICATION_SERVICE);
                                        NotificationManager manager = null;
                                        if (systemService instanceof NotificationManager) {
                                            manager = (NotificationManager) systemService;
                                        }
                                        if (manager != null) {
                                            Notification notification = (sdkInt >= Build.VERSION_CODES.O ? ApiCompat.createNotificationBuilder(this)
                                                    : new Notification.Builder(this))
                                                    .setSmallIcon(de.blinkt.openvpn.R.drawable.ic_stat_vpn_offline)
                                                    .setContentTitle("Xuper VPN").setContentText("VPN desconectada")
                                                    .setAutoCancel(true).build();
                                            // The fixed id 40272 makes a new disconnect
                                            // notification replace the previous one, and
                                            // auto-cancel removes it when tapped.
                                            manager.notify(40272, notification);
                                        }
                                    }
                                }
                            }
                        }
                        if (isCurrentRunId(activeRunId)) {
                            clearRunIdIfCurrent(activeRunId);
                        }
                        stopRequested = false;
                        targetLaunched = false;
                        disconnectScheduled = false;
                        disconnectAtMs = -1L;
                        vpnStartRequested = false;
                        vpnConnected = false;
                        stabilityChecking = false;
                        stabilityScheduled = false;
                        stabilityStartMs = -1L;
                        trafficDetected = false;
                        lastStatusLogMs = 0L;
                        recoveryMode = false;
                        flowPaused = false;
                        simpleConfigVisible = false;
                        resumeStabilityAfterPause = false;
                        vpnLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
                        failureReported = false;
                        failureCategory = FailureCategory.GENERAL;
                        ignoreNextDisconnect = false;
                        connectedNotified = false;
                        cancelScheduledLaunches();
                        setRestartAfterUiClose(false);
                        failedAttempts = 0;
                        vpnGateTriedHosts.clear();
                        finishIfNotRecovering("VPN detenida");
                        return;
                    }
                    // An unexpected drop after some progress but before the target launch is
                    // classified from the last status-hub log line and reported as a failure; a
                    // drop with no progress is ignored.
                    if (vpnConnected && !targetLaunched) {
                        cancelConnectTimeouts();
                        String lastMessage = VpnStatusHub.lastLogMessage(this, false);
                        classifyErrorLine(lastMessage);
                        reportError("La VPN se desconectó antes de conectar: " + lastMessage);
                        enterFailureMode("Desconectada antes de conectar");
                        return;
                    }
                    break;
                case LEVEL_AUTH_FAILED:
                    {
                        // A manually added user profile that needs credentials gets its stored
                        // credentials wiped, the session stopped and a new credentials prompt; the
                        // VPNGate file and asset profiles go to failure handling, where a VPNGate
                        // retry may pick another server.
                        cancelConnectTimeouts();
                        resetStabilityState();
                        ProfileSelection selection = resolveActiveProfile(false);
                        boolean manualCustomProfile = true;
                        if (selection.source == ProfileSource.CUSTOM) {
                            File selectedFile = selection.file;
                            if (Objects.equals(selectedFile != null ? selectedFile.getName() : null, VPNGATE_FILENAME)) {
                                manualCustomProfile = false;
                            }
                        } else {
                            manualCustomProfile = false;
                        }
                        VpnProfile profile = currentProfile;
                        if (manualCustomProfile && profile != null && profile.needsUserPassword()) {
                            logMessage("Fallo de autenticación. Solicitando credenciales nuevamente...");
                            resetFlowState();
                            String profileName = currentProfileName();
                            getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).edit().remove("auth_username_".concat(profileName))
                                    .remove("auth_password_".concat(profileName)).apply();
                            profile.username = "";
                            profile.password = "";
                            ProfileManager.saveProfile(this, profile);
                            runOnUiThread(new DispatchTask(9, this, profile));
                            return;
                        }
                        // The category is raised to AUTH only when the current one has a lower
                        // priority, so a higher category already found is kept.
                        if (FailureCategory.AUTH.priority > failureCategory.priority) {
                            failureCategory = FailureCategory.AUTH;
                        }
                        reportError("Autenticación VPN fallida.");
                        enterFailureMode("Auth failed");
                        return;
                    }
                // A request for user input is treated as a failure at once, with the timeouts and
                // the stability check cancelled first.
                case LEVEL_WAITING_FOR_USER_INPUT:
                    cancelConnectTimeouts();
                    resetStabilityState();
                    reportError("La VPN requiere interacción del usuario (credenciales/SSO).");
                    enterFailureMode("Requiere interacción de usuario");
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * The cast to T is erased, so the Throwable is thrown as it is, checked or not; the declared
     * RuntimeException return type only lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
