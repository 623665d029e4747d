/*
 * Runs the app's only screen: a WebView page bridged to native code, plus a LibVLC player drawn on
 * a TextureView above it. The page calls CinavoBridge, which hands each request to the main
 * handler (ui) or a fresh thread (worker); answers go back through postEvent, which runs
 * window.<name>(json) on the main thread. Playback goes through playUrl, then startPlayback, which
 * opens a loopback ServerSocket for a RelayTask and points VLC at it. The two generation counters,
 * bumped on each start and stop, let delayed timers and resolvers see that they are stale.
 * Channels and catalogs live as per-library JSON files in filesDir, and logos live in
 * cacheDir/logos.
 */
package net.ralbezo.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import app.relay.ActivityRegistry;
import app.relay.ActivityResources;
import app.relay.Endpoints;
import app.relay.RelayTask;
import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The app's only screen: a WebView showing the local page, with the native LibVLC player, its
 * overlay and the update overlay stacked above it in one root FrameLayout.
 */
public class MainActivity extends Activity {
    /**
     * Loaded by setupWebView and recoverWebView; DisparoSecurity.isLocalUrl accepts exactly this
     * host.
     */
    public static final String APP_URL = "https://app.example/";
    /**
     * Two-letter library codes. isSupportedLanguage compares only the first two characters of a
     * value against them, so "fr-CA" counts as "fr". storedChannel and notifyPlaybackStarted
     * search the files in this order, and the first match wins.
     */
    public static final String[] LIBRARIES = {"es", "fr", "ar", "en", "in", "tr", "pt", "la"};
    /**
     * Indexed by aspectIndex. The null entry leaves the ratio to VLC and is labelled "Auto"; index
     * 0 is what a new address starts from.
     */
    public static final String[] ASPECT_RATIO_VALUES = {null, "16:9", "4:3", "21:9"};
    /**
     * Indexed by rateIndex; index 0 is normal speed, which a new address starts from.
     */
    public static final float[] PLAYBACK_RATES = {1f, 1.25f, 1.5f, 2f, 0.75f};
    /**
     * Static, so every activity instance shares it. computeIfAbsent on a ConcurrentHashMap creates
     * one lock per library key atomically, so two threads asking for the same library get the same
     * lock.
     */
    private static final Map<String, ReentrantLock> LIBRARY_LOCKS = new ConcurrentHashMap<>();

    // Page and bridge
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public FrameLayout rootLayout;
    public WebView webView;
    public CinavoBridge cinavoBridge;
    public UpdateManager updateManager;
    public AlertDialog activationDialog;
    /**
     * Volatile because worker threads and the main thread read it without other locking.
     */
    public volatile String pendingStateVersion;
    /**
     * Cleared in setupWebView before each load; applyAccountStatus sends nothing to the page until
     * it is set again.
     */
    public volatile boolean pageLoaded;
    /**
     * released is set in onDestroy. From then on recoverWebView and checkActivationOverlay return
     * at once, so no WebView is built for a dying activity.
     */
    public boolean closing, pageFinishedOnce, companionPrompted, renderReady, resumed, resumedOnce, released;
    public volatile boolean stopped;
    /**
     * reloadContent starts a worker only when it flips reloadRunning from false to true, so two
     * reloads never run at once. loadChannels sets channelsLoading before it returns and clears it
     * in its finally block.
     */
    public final AtomicBoolean channelsLoading = new AtomicBoolean(), reloadRunning = new AtomicBoolean(), indexServed = new AtomicBoolean();
    /**
     * The second constructor argument is 16 << 20, which is 16,777,216.
     */
    public final LruCache catalogCache = new ResourceCache(this, 16 << 20, 1);
    public final Map<String, Object> catalogMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the same URL as logoCache; loadArtworkResponse fills both together, so a URL
     * present in one is normally present in the other.
     */
    public final Map<String, String> logoMimeTypes = new ConcurrentHashMap<>();
    /**
     * Budget of 8 << 20, which is 8,388,608. It holds the raw image bytes that loadArtworkResponse
     * and loadLogoInto read first.
     */
    public final ResourceCache logoCache = new ResourceCache(this, 8 << 20, 0);
    /**
     * Read by other classes through the static indexPageTask accessor; a FutureTask runs its
     * loader at most once.
     */
    public FutureTask indexPageTask = new FutureTask(new IndexPageLoader(this));
    /**
     * Read and cleared from other threads through getPendingBytes and clearPendingBytes, hence
     * volatile.
     */
    public volatile byte[] pendingBytes;
    public String theme = "";
    public String accountToken = "";
    public int renderGoneCount;
    public long renderGoneWindowStart;
    /**
     * A single instance, so the removeCallbacks in scheduleStatsSample finds and drops the post
     * that is already pending.
     */
    public final MainActivityAction statsSampleTask = new MainActivityAction(this, 3);
    /**
     * accountPoll is first posted 30 s after onCreate. progressPoll is posted by full-screen
     * starts and by buildPlayerOverlay, and stopPlayback removes it.
     */
    public final PollTask accountPoll = new PollTask(this, 1), progressPoll = new PollTask(this, 0);
    /**
     * Registered with AccountStatusCache in onCreate and removed in onDestroy; the same instance
     * must be used for both calls.
     */
    public ActivityHolder statusListener;

    // Player
    public final ExecutorService networkExecutor = Executors.newCachedThreadPool(new NamedThreadFactory(0));
    /**
     * Incremented by every playUrl and every stopPlayback. A resolver or GuardedRenderTask carries
     * the value it was created with, so a later start or stop makes its value out of date.
     */
    public final AtomicLong playbackGeneration = new AtomicLong();
    /**
     * Marked closed in onDestroy, before playback is stopped.
     */
    public NativeAccountManager playbackGate;
    public MediaPlayer mediaPlayer;
    public TextureView videoView;
    /**
     * Closed and cleared by releasePlayer; closing relaySocket ends the RelayTask that is
     * accepting on it.
     */
    public volatile ServerSocket relaySocket;
    public volatile Socket playbackSocket;
    /**
     * sessionId and streamToken form the path of the loopback address VLC reads. stopPlayback
     * empties streamToken and keeps sessionId.
     */
    public volatile String currentUrl, playbackUrl, directMediaUrl, sessionId = "";
    /** The address of the last start, kept through restarts of it (reconnect, decoder fallback); null after a stop. */
    String startedUrl;
    public volatile String streamToken = "";
    public volatile HashMap<String, String> playbackHeaders = new HashMap<>();
    /**
     * 0 means no frame has been seen yet; scheduleStatsSample then reports a frame age of -1.
     */
    public volatile long lastFrameTime;
    /**
     * playGeneration is a second, main-thread counter, raised by startPlayback and stopPlayback
     * and handed to the startup timeout, health check, failure task and LayoutRefreshTask.
     * lastProgressPosition and seekTarget use -1 for nothing yet.
     */
    public long playGeneration, playbackStartedAt, lastProgressPosition = -1L, lastProgressReportAt, seekTarget = -1L, seekStartTime, lastClickTime;
    public volatile boolean playing, paused, buffering, playbackActive;
    /**
     * controlsVisible starts true, so the first overlay shows its button row.
     */
    public boolean stopRequested, seeking, seekPending, pipActive, awaitingLayout, decoderFallback, isLive, vod, fullscreen,
            wantPlaying, gesturesLocked, controlsVisible = true, controlsLocked, transitioning, autoFallback, fallbackArmed, seekGesture, verticalGesture;
    /**
     * Both hold the pending post so that prepareRestart and stopPlayback can remove it from
     * mainHandler.
     */
    public Runnable reconnectTask, startupTimeout;
    /**
     * focusedButtonIndex is -1 when no control has focus; focusControl and clearPlayerOverlay set
     * it back to -1.
     */
    public int reconnectAttempts, aspectIndex, rateIndex, focusedButtonIndex = -1, maxVolume, startVolume;
    public float touchStartX, touchStartY, startBrightness;
    public StreamTimings timings;
    public GuardedRenderTask pendingRender;
    public View overlayLayout, progressContainer;
    public TextView osdText, positionText, timeLabelText;
    public SeekBar progressSeekBar;
    public HorizontalScrollView controlScroll;
    public final ArrayList<Button> controlButtons = new ArrayList<>();
    /**
     * One instance, so showOverlay can cancel the pending hide before posting a new one 3.5 s out.
     */
    public MainActivityAction overlayHideTask = new MainActivityAction(this, 13);
    public String channelId, libraryCode, playbackKind, overlayTitle, fallbackUrl, fallbackLabel, episodeList, currentEpisodeId, playingEpisodeId, seriesTitle;

    /**
     * The Diagnostics fields are filled first, so every later step, including the preload thread,
     * can record against this run and version.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Diagnostics.appContext = getApplicationContext();
        Diagnostics.runId = UUID.randomUUID().toString();
        Diagnostics.startTime = SystemClock.elapsedRealtime();
        Diagnostics.activityRef = new WeakReference<>(this);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            Diagnostics.versionCode = info.versionCode;
            Diagnostics.versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Short-edges cutout mode exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) DisplayCutoutHelper.setShortEdgesCutout(getWindow().getAttributes());
        rootLayout = new FrameLayout(this);
        // The same dark colour as the WebView background and foreground, so no light frame shows
        // between layers.
        rootLayout.setBackgroundColor(0xFF08090B);
        setContentView(rootLayout);
        // Created before the WebView, since the page may request playback as soon as it loads.
        playbackGate = new NativeAccountManager();
        updateManager = new UpdateManager(this, rootLayout);
        // Results of update checks (BooleanTask mode 1) go to this listener as JSON strings.
        updateManager.resultListener = new PlayerEventListener(this);
        new Thread(new MainActivityAction(this, 2), "devplayer-preload").start();
        // Called after setContentView, because setupWebView inserts the WebView at index 0 of
        // rootLayout.
        setupWebView();
        statusListener = new ActivityHolder(this);
        // Registered before the job and the poll are set up, so their results have a listener to
        // reach.
        AccountStatusCache.setListener(statusListener);
        scheduleAccountJob();
        mainHandler.postDelayed(accountPoll, 30000L);
        // A post rather than a direct call, so MainActivityAction 4 runs after onCreate has
        // returned.
        mainHandler.post(new MainActivityAction(this, 4));
    }

    /** Schedules the daily account-status job (AccountStatusJob45) under its JOB_ID. */
    public void scheduleAccountJob() {
        // Any failure, such as a missing scheduler service, is swallowed; the account job is then
        // simply absent. JobScheduler replaces an existing job that has the same JOB_ID.
        try {
            JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(AccountStatusJob45.JOB_ID, new ComponentName(this, AccountStatusJob45.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // AccountJobScheduler sets the period on the builder before build; this method sets
            // only the network requirement.
            AccountJobScheduler.configurePeriodic(builder);
            scheduler.schedule(builder.build());
        } catch (Exception ignored) {
        }
    }

    public void setupWebView() {
        // Stored in the field at once, so helpers reached from setupWebView already see the new
        // view.
        WebView view = new WebView(this);
        webView = view;
        // A foreground of the same dark colour covers the page content for as long as it stays
        // set.
        view.setForeground(new ColorDrawable(0xFF08090B));
        view.setBackgroundColor(0xFF08090B);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Lets the page start media without a tap, which matters on remote-driven devices.
        settings.setMediaPlaybackRequiresUserGesture(false);
        view.setWebViewClient(new LocalAssetWebClient(this));
        view.setWebChromeClient(new ConsoleErrorClient(this));
        // Each WebView gets its own bridge, and the cinavoBridge field is replaced on every
        // rebuild.
        cinavoBridge = new CinavoBridge(this, view);
        view.addJavascriptInterface(cinavoBridge, "CinavoBridge");
        // Index 0 keeps the page beneath the video, the overlays and the update screens.
        rootLayout.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pageLoaded = false;
        renderReady = true;
        view.loadUrl(APP_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is true between onResume and onPause; stopped stays false until onStop.
        resumed = true;
        stopped = false;
        // MainActivityAction 1 runs on the next loop pass, and MainActivityAction 0 runs 1.5 s
        // after the resume.
        mainHandler.post(new MainActivityAction(this, 1));
        mainHandler.postDelayed(new MainActivityAction(this, 0), 1500L);
        if (updateManager != null && updateManager.awaitingInstallPermission && !updateManager.busy) {
            // One resume per visit to the permission screen; the installer's own return must not start another.
            updateManager.awaitingInstallPermission = false;
            updateManager.busy = true;
            new Thread(new UpdateDialogTask(updateManager, 1), "devplayer-update-resume").start();
        }
        // Runs on every resume and acts only when the user wanted playback and VLC is not playing.
        restorePlayerIfNeeded();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so code running during the pause already sees the activity
        // as not resumed.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Set before playback stops; onPictureInPictureModeChanged reads it to tell a closed PiP
        // window from a still-visible one. While in PiP, the stream keeps playing.
        stopped = true;
        if (!pipActive) stopPlayback();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // closing and released are set first, so the recovery and probe paths return early while
        // teardown runs.
        closing = true;
        released = true;
        if (playbackGate != null) playbackGate.closed = true;
        // Stops the player and removes its own timers. The removeCallbacksAndMessages that follows
        // then drops every other pending post, including health checks and polls.
        stopPlayback();
        mainHandler.removeCallbacksAndMessages(null);
        AccountStatusCache.removeListener(statusListener);
        // Hands this activity's LibVLC to ActivityRegistry for release; the VLC player itself was
        // already handed off by stopPlayback.
        ActivityRegistry.releaseLibVlc(this);
        if (webView != null) {
            rootLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
        // shutdownNow also interrupts tasks that are still running.
        networkExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back in full-screen playback only stops the stream and stays on the page; otherwise the
        // activity handles Back as usual.
        if (playbackActive && fullscreen) {
            stopPlayback();
            return;
        }
        super.onBackPressed();
    }

    public String currentTheme() {
        return theme;
    }

    public String renderMode() {
        // "auto" when unset. startPlayback turns hardware decoding off when the value is
        // "software".
        return getSharedPreferences("devplayer", Context.MODE_PRIVATE).getString("video-render-mode", "auto");
    }

    /** Activated means the stored config is active and holds a token. */
    public boolean isActivated() {
        // Reads the encrypted config on each call, so the answer follows any change to the stored
        // token.
        JSONObject cfg = EncryptedConfigStore.readConfig(this);
        return cfg.optBoolean("active") && !cfg.optString("token").isEmpty();
    }

    /** Re-delivers the cached account summary to the page; the network check runs elsewhere. */
    public void refreshAccountStatus() {
        applyAccountStatus(AccountStatusCache.getStatusSummary(this));
    }

    public void applyAccountStatus(JSONObject summary) {
        // A blocked account ends active playback before anything else.
        if (summary.optBoolean("blocked") && playbackActive) stopPlayback();
        // An active account closes the activation dialog if it is open.
        if (summary.optBoolean("active") && activationDialog != null && activationDialog.isShowing()) activationDialog.dismiss();
        String token = EncryptedConfigStore.readConfig(this).optString("token", "");
        // Only a new non-empty token passes; comparing with accountToken stops repeated summaries
        // from sending the same request again.
        if (summary.optBoolean("active") && !token.isEmpty() && !token.equals(accountToken)) {
            // The native profile is made ready once per token (and again after a WebView rebuild).
            accountToken = token;
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            // RelayTask mode 4 runs on the executor with the Bearer header, off the main thread.
            networkExecutor.execute(new RelayTask(this, headers, 4));
        }
        // Skipped while the page has not loaded; the page gets the summary on a later delivery.
        if (cinavoBridge != null && pageLoaded) cinavoBridge.postEvent("receiveAccountStatus", summary.toString());
    }

    public void showActivationDialog(String reason) {
        // At most one dialog at a time, and none while the activity is finishing.
        if (isFinishing() || (activationDialog != null && activationDialog.isShowing())) return;
        Diagnostics.recordEvent("activation", "phase", "dialog", "reason", reason);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        EditText code = new EditText(this);
        code.setHint("DSPR-XXXXXXXXXXXX-XXXXXXXX");
        code.setSingleLine(true);
        TextView status = new TextView(this);
        box.addView(code);
        box.addView(status);
        // The buttons get null listeners here; DialogShowListener mode 1 takes them over once the
        // dialog shows.
        activationDialog = new AlertDialog.Builder(this)
                .setTitle("Activation")
                .setView(box)
                .setPositiveButton("Activate", null)
                .setNeutralButton("Check status", null)
                .setNegativeButton("Paste", null)
                .create();
        activationDialog.setOnShowListener(new DialogShowListener(this, code, status, 1));
        activationDialog.show();
        // getButton returns a button only after show(), so the Paste listener must be set after
        // the show call.
        Button paste = activationDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (paste != null) paste.setOnClickListener(new ButtonActionListener(this, code, 0));
    }

    /** Reloads the page, or rebuilds the WebView when there is none. */
    public void recoverWebView(String reason) {
        if (isFinishing() || released) return;
        // The event is recorded before either branch, so every recovery attempt appears in
        // diagnostics.
        Diagnostics.recordEvent("web_recover", "reason", reason);
        // A null WebView happens after checkActivationOverlay dropped a dead renderer; otherwise
        // the page is only reloaded.
        if (webView == null) setupWebView();
        else webView.loadUrl(APP_URL);
    }

    /** Takes a snapshot of the page and asks it whether it works; a broken page opens activation. */
    public void checkActivationOverlay(String reason) {
        if (isFinishing() || released) return;
        if ("render_gone_limit".equals(reason) && webView != null) {
            // Its renderer is gone, so this WebView can run no probe: drop it and rebuild once the 60 s window has passed.
            WebView gone = webView;
            webView = null;
            rootLayout.removeView(gone);
            gone.destroy();
            // MainActivityAction 19 runs 60 s later, and all the main handler posts go when
            // onDestroy runs.
            mainHandler.postDelayed(new MainActivityAction(this, 19), 60000L);
        }
        if (webView == null) {
            // Without a WebView there is no probe to run, so only a device that is not activated
            // gets the dialog.
            if (!isActivated()) showActivationDialog(reason);
            return;
        }
        // The snapshot runs first, and WebSnapshotParser receives its JSON string; a page without
        // cinavoSnapshot yields "{}".
        webView.evaluateJavascript("JSON.stringify(window.cinavoSnapshot?window.cinavoSnapshot():{})", new WebSnapshotParser());
        // JsResultCallback receives the probe result along with the reason; a page without
        // cinavoProbe answers 'missing'.
        webView.evaluateJavascript("window.cinavoProbe?window.cinavoProbe():'missing'", new JsResultCallback(this, reason));
    }

    public void releaseActivityState(String reason) {
        // Same path as checkActivationOverlay, reason included.
        checkActivationOverlay(reason);
    }

    // ---- Files and channels ----

    public static boolean isSupportedLanguage(String value) {
        // Example: "fr-CA" gives "fr", which is listed, so true; "f", "xx" and null give false.
        return value != null && value.length() >= 2 && Arrays.asList(LIBRARIES).contains(value.substring(0, 2));
    }

    public static String channelsFileName(String library) {
        // Example: "pt_BR" gives channels-pt.json; "xx" or null gives channels-tous.json.
        return isSupportedLanguage(library) ? "channels-" + library.substring(0, 2) + ".json" : "channels-tous.json";
    }

    public static String catalogFileName(String library) {
        // Unlike channelsFileName, an unsupported value falls back to French: null gives
        // catalog-fr.json.
        return "catalog-" + (isSupportedLanguage(library) ? library.substring(0, 2) : "fr") + ".json";
    }

    public static FutureTask indexPageTask(MainActivity activity) {
        return activity.indexPageTask;
    }

    public static AtomicBoolean indexServed(MainActivity activity) {
        return activity.indexServed;
    }

    public static byte[] getPendingBytes(MainActivity activity) {
        return activity.pendingBytes;
    }

    public static void clearPendingBytes(MainActivity activity) {
        activity.pendingBytes = null;
    }

    public static ReentrantLock getLibraryLock(MainActivity activity, String library) {
        // Every caller that passes the same library string shares one lock across all activities.
        return LIBRARY_LOCKS.computeIfAbsent(library, k -> new ReentrantLock());
    }

    /**
     * Reads to end of stream in 16 KiB chunks and leaves closing the stream to the caller.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Reads everything, failing once more than max bytes arrive (a cut manifest is never used). */
    public static byte[] readLimited(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) {
            if (out.size() + n > max) throw new IOException("too large");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String readFile(File file) throws IOException {
        // Decodes as UTF-8; try-with-resources closes the stream even when reading fails.
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAllBytes(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes name.tmp, syncs it to disk, then renames it over the target, so a reader finds either
     * the whole old file or the whole new one. When writing fails, the .tmp file stays and the
     * target is unchanged.
     */
    public static void writeFileAtomic(Context context, String name, String text) throws IOException {
        File target = new File(context.getFilesDir(), name);
        File tmp = new File(context.getFilesDir(), name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo(target)) throw new IOException("rename");
    }

    /** Splits channels-tous.json into one channels-xx.json per library. */
    public void migrateChannelFiles() {
        try {
            File all = new File(getFilesDir(), "channels-tous.json");
            // With no combined file there is nothing to split.
            if (!all.isFile()) return;
            JSONArray channels = new JSONObject(readFile(all)).optJSONArray("channels");
            if (channels == null) return;
            Map<String, JSONArray> split = new HashMap<>();
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.optJSONObject(i);
                // Every channel of the "tous" file is tagged library=tous; its own language is "lang".
                String library = channel == null ? "" : channel.optString("lang", channel.optString("library"));
                // channel.put changes the parsed object in place, so each written channel carries
                // its two-letter library. A channel whose lang is "fr-CA" ends up in the "fr"
                // group.
                if (isSupportedLanguage(library)) split.computeIfAbsent(library.substring(0, 2), k -> new JSONArray()).put(channel.put("library", library.substring(0, 2)));
            }
            for (Map.Entry<String, JSONArray> entry : split.entrySet()) {
                File file = new File(getFilesDir(), "channels-" + entry.getKey() + ".json");
                // Only a missing or tiny (512 bytes or less) per-library file is written, so a
                // real downloaded file is never replaced by migrated data.
                if (!file.isFile() || file.length() <= 512) {
                    // Any exception, such as bad JSON or a failed rename, ends the whole migration
                    // silently; files already written stay.
                    writeFileAtomic(this, file.getName(), new JSONObject().put("library", entry.getKey()).put("channels", entry.getValue()).toString());
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ---- Logos and artwork ----

    public static LruCache getLogoCache(MainActivity activity) {
        return activity.logoCache;
    }

    public static Map getLogoMimeCache(MainActivity activity) {
        return activity.logoMimeTypes;
    }

    static File logoFile(MainActivity activity, String src, String suffix) {
        // mkdirs runs on every call, so the folder exists before any file in it is opened.
        File dir = new File(activity.getCacheDir(), "logos");
        dir.mkdirs();
        try {
            // The file name is the SHA-256 hex of the source URL plus the suffix, so the .img and
            // .mime files of one URL share a stem.
            return new File(dir, NativeAccountManager.sha256Hex(src) + suffix);
        } catch (Exception e) {
            // Used only when hashing throws; the name is then the hex of String.hashCode.
            return new File(dir, Integer.toHexString(src.hashCode()) + suffix);
        }
    }

    public static byte[] readCachedLogo(MainActivity activity, String src) {
        File file = logoFile(activity, src, ".img");
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            // Touching the modification time on each read makes the trim in saveLogo treat
            // recently used logos as new.
            file.setLastModified(System.currentTimeMillis());
            return readAllBytes(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readLogoMimeType(MainActivity activity, String src) {
        try {
            String mime = readFile(logoFile(activity, src, ".mime")).trim();
            // Only image/ types are returned, so a damaged .mime file yields null and the logo
            // counts as unknown.
            return mime.startsWith("image/") ? mime : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores a logo and its MIME type on disk, keeping the 300 newest images. */
    public static void saveLogo(MainActivity activity, String src, byte[] data, String mime) {
        if (data == null) return;
        // A failed image write returns before the MIME file and the trim, so no .mime is ever left
        // without its image.
        try (FileOutputStream out = new FileOutputStream(logoFile(activity, src, ".img"))) {
            out.write(data);
        } catch (IOException ignored) {
            return;
        }
        if (mime != null) {
            try (FileOutputStream out = new FileOutputStream(logoFile(activity, src, ".mime"))) {
                out.write(mime.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
        // logoFile with an empty suffix gives a file inside the logos folder, and its parent is
        // that folder.
        File[] images = logoFile(activity, src, "").getParentFile().listFiles(new ImageFileFilter());
        if (images != null && images.length > 300) {
            Arrays.sort(images, new LastModifiedComparator());
            // After LastModifiedComparator sorts the images, the first length - 300 are deleted;
            // with 305 images, five go.
            for (int i = 0; i < images.length - 300; i++) {
                images[i].delete();
                // Each deleted image also loses its .mime file of the same stem.
                new File(images[i].getPath().replaceAll("\\.img$", ".mime")).delete();
            }
        }
    }

    /** Fetches an actor photo from the metadata service; null when there is none. */
    public static byte[] fetchPersonImage(MainActivity activity, String id) {
        try {
            String token = EncryptedConfigStore.readConfig(activity).optString("token", "");
            // The id is URL-encoded, so spaces and symbols cannot change the query.
            HttpURLConnection connection = (HttpURLConnection) new URL(Endpoints.urls[12] + "/person?id=" + URLEncoder.encode(id, "UTF-8")).openConnection();
            // The origin is checked before the connection is used.
            ConnectionConfigurator.checkOrigin(connection);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            try {
                // Any status other than 200 gives null; the finally block disconnects either way.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                try (InputStream in = connection.getInputStream()) {
                    return readLimited(in, 2 << 20);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Network, origin or size failures all become null, which the caller treats as no
            // photo.
            return null;
        }
    }

    /** Up to two initials, letters and digits only, so the result is safe inside SVG. */
    public static String initialsFor(MainActivity activity, String id) {
        StringBuilder out = new StringBuilder();
        // Runs of characters other than letters and digits become single spaces. Example:
        // "jean-paul martin" becomes "jean paul martin", giving "JP"; "" or "--" gives "?".
        for (String word : id.replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ")) {
            if (!word.isEmpty() && out.length() < 2) out.append(Character.toUpperCase(word.charAt(0)));
        }
        return out.length() == 0 ? "?" : out.toString();
    }

    public static WebResourceResponse loadArtworkResponse(MainActivity activity, String url) {
        // Lookup order is memory, then the disk cache, then the network; the MIME type comes from
        // the same layer as the bytes.
        byte[] bytes = (byte[]) activity.logoCache.get(url);
        String mime = activity.logoMimeTypes.get(url);
        if (bytes == null) {
            bytes = readCachedLogo(activity, url);
            mime = readLogoMimeType(activity, url);
        }
        if (bytes == null) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                ConnectionConfigurator.checkOrigin(connection);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                String token = EncryptedConfigStore.readConfig(activity).optString("token", "");
                if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
                // Only a 200 answer is read, and only a 200 answer is stored on disk.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        bytes = readLimited(in, 2 << 20);
                    }
                    // The Content-Type is taken as sent; "image/jpeg; charset=x" still passes the
                    // image/ test below.
                    mime = connection.getContentType();
                    saveLogo(activity, url, bytes, mime);
                }
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
        // A miss or a non-image type gets an empty 404 marked no-store, so the WebView does not
        // cache the failure.
        if (bytes == null || mime == null || !mime.startsWith("image/")) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
        }
        // Hits from disk or the network are also put in memory, so the next lookup of this URL
        // skips the disk.
        activity.logoCache.put(url, bytes);
        activity.logoMimeTypes.put(url, mime);
        // max-age=86400 lets the WebView keep the image for one day.
        return new WebResourceResponse(mime, null, 200, "OK", Collections.singletonMap("Cache-Control", "max-age=86400"), new ByteArrayInputStream(bytes));
    }

    // ---- Player ----

    public int dp(float value) {
        // Example: at density 2.0, dp(20) is 40 pixels; Math.round rounds to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public boolean isTvDevice() {
        // A device counts as a TV by its UI mode or by the leanback feature; TVs get no Rotation
        // button.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** The activity's LibVLC, kept in ActivityRegistry; made again after ActivityRegistry.releaseLibVlc let it go. */
    public synchronized LibVLC getLibVlc() {
        // Reads the holder's field under the holder's own lock, the same lock
        // ActivityResources.release takes to clear it.
        ActivityResources held = ActivityRegistry.ACTIVITY_STATES.get(this);
        LibVLC vlc = null;
        if (held != null) {
            synchronized (held) {
                vlc = held.libVlc;
            }
        }
        if (vlc == null) {
            ArrayList<String> options = new ArrayList<>();
            // 1500 ms of network caching for every player made from this instance.
            options.add("--network-caching=1500");
            vlc = new LibVLC(this, options);
            // A new holder replaces the old entry, including one whose LibVLC was released.
            ActivityRegistry.ACTIVITY_STATES.put(this, new ActivityResources(vlc));
        }
        return vlc;
    }

    public static void scheduleStatsSample(MainActivity activity) {
        MediaPlayer player = activity.mediaPlayer;
        // Without a player or active playback it returns before reposting, so the sampling loop
        // ends with playback.
        if (player == null || !activity.playbackActive) return;
        Diagnostics.recordEvent("player_sample", "playing", player.isPlaying(), "time_ms", player.getTime(),
                "frame_age_ms", activity.lastFrameTime == 0 ? -1 : SystemClock.elapsedRealtime() - activity.lastFrameTime);
        // One sampling loop per activity, however many starts ran the font-cache step that begins it.
        activity.mainHandler.removeCallbacks(activity.statsSampleTask);
        activity.mainHandler.postDelayed(activity.statsSampleTask, 15000L);
    }

    /** The single entry point of every start: resolves native addresses off the main thread. */
    public void playUrl(String url, HashMap<String, String> headers, FrameLayout.LayoutParams params) {
        // A null address becomes "", which matches neither path type and goes down the direct
        // branch.
        if (url == null) url = "";
        playbackHeaders = headers == null ? new HashMap<>() : headers;
        // A windowed start is always a live channel (PlaybackPlacer), whatever played before.
        if (!fullscreen) vod = false;
        // Passed to the resolvers, so a later start or stop makes a resolver that is still running
        // out of date.
        long generation = playbackGeneration.incrementAndGet();
        if (NativeAccountManager.isLivePath(url)) {
            // A live path is resolved off the main thread; the boolean and mode 1 mark it as live.
            networkExecutor.execute(new StreamUrlResolver(this, generation, url, playbackHeaders, true, params, 1));
        } else if (NativeAccountManager.isMediaPath(url)) {
            // A media path is resolved the same way with false and mode 0.
            networkExecutor.execute(new StreamUrlResolver(this, generation, url, playbackHeaders, false, params, 0));
        } else {
            // Any other address is used as is, as both the relay's upstream and the current
            // playback address.
            directMediaUrl = url;
            playbackUrl = url;
            // Before the first resume the start is parked in pendingRender instead of running now.
            if (!resumedOnce) pendingRender = new GuardedRenderTask(this, generation, url, playbackHeaders, params);
            else startPlayback(url, playbackHeaders, params);
        }
    }

    /**
     * Plays through the loopback relay: VLC reads http://127.0.0.1:port/session/token/stream, which
     * RelayTask 9 serves from directMediaUrl. The same address again only moves the video.
     */
    public void startPlayback(String url, HashMap<String, String> headers, FrameLayout.LayoutParams params) {
        // Same address with a view in place: only the layout and the page's visibility change,
        // with no new player.
        if (url.equals(currentUrl) && videoView != null) {
            videoView.setLayoutParams(params);
            if (webView != null) webView.setVisibility(fullscreen ? View.INVISIBLE : View.VISIBLE);
            return;
        }
        // The old player and relay go first, then any pending reconnect; the startup timeout is
        // removed last.
        releasePlayer();
        prepareRestart();
        if (startupTimeout != null) mainHandler.removeCallbacks(startupTimeout);
        // A restart of the same address keeps the decoder fallback and the watchdog's recovery count.
        boolean restart = url.equals(startedUrl) && timings != null;
        startedUrl = url;
        if (!restart) {
            decoderFallback = false;
            timings = new StreamTimings();
            aspectIndex = 0;
            rateIndex = 0;
        }
        long now = SystemClock.elapsedRealtime();
        // Each start, restart included, resets the watchdog clocks to now and the last observed
        // time and frame count to -1.
        timings.resetAt = now;
        timings.timeAdvancedAt = now;
        timings.frameAdvancedAt = now;
        timings.lastPlayerTime = -1;
        timings.lastDisplayedCount = -1;
        currentUrl = url;
        playbackUrl = url;
        playbackHeaders = headers == null ? new HashMap<>() : headers;
        // 8 random bytes give a 16-character hex session id, and 16 bytes give a 32-character
        // stream token, both new on every start.
        sessionId = randomHex(8);
        streamToken = randomHex(16);
        // The value the timers posted below compare with, so a newer start or a stop makes them
        // stale.
        long generation = ++playGeneration;
        playbackStartedAt = now;
        stopRequested = false;
        // wantPlaying records the user's intent; restorePlayerIfNeeded uses it to restart VLC
        // after a resume.
        wantPlaying = true;
        playbackActive = true;
        playing = false;
        paused = false;
        buffering = false;
        try {
            ServerSocket socket = new ServerSocket(0, 16, java.net.InetAddress.getByName("127.0.0.1"));
            relaySocket = socket;
            // The RelayTask takes the socket and serves VLC's requests on the executor.
            networkExecutor.execute(new RelayTask(this, socket, 7));
            if (videoView == null) {
                videoView = new TextureView(this);
                // The listeners are set once, when the view is created; later starts reuse the
                // view and only move it.
                videoView.setOnClickListener(new ActionClickListener(this, 0));
                videoView.setOnTouchListener(new PlayerTouchListener(this));
                videoView.addOnLayoutChangeListener(new VideoLayoutListener(this));
                // Above the page, below the overlay, the OSD and the update screens.
                rootLayout.addView(videoView, rootLayout.indexOfChild(webView) + 1, params);
            } else {
                videoView.setLayoutParams(params);
            }
            if (webView != null) webView.setVisibility(fullscreen ? View.INVISIBLE : View.VISIBLE);
            // getLibVlc may build a new LibVLC here if the stored one was released.
            MediaPlayer player = new MediaPlayer(getLibVlc());
            mediaPlayer = player;
            player.setEventListener(new PlayerEventListener(this));
            // The video view must be set before attachViews, which installs the surface listener
            // wrapped below.
            player.getVLCVout().setVideoView(videoView);
            player.getVLCVout().attachViews();
            // attachViews installs LibVLC's own listener; the wrapper records frames and forwards to it.
            TextureView.SurfaceTextureListener listener = videoView.getSurfaceTextureListener();
            if (!(listener instanceof TextureListenerWrapper)) videoView.setSurfaceTextureListener(new TextureListenerWrapper(this, listener));
            Media media = new Media(getLibVlc(), Uri.parse("http://127.0.0.1:" + socket.getLocalPort() + "/" + sessionId + "/" + streamToken + "/stream"));
            // Hardware decoding stays off after a decoder fallback or when the render mode is
            // "software".
            media.setHWDecoderEnabled(!decoderFallback && !"software".equals(renderMode()), false);
            player.setMedia(media);
            // The player keeps the media set on it, so this reference is released right away.
            media.release();
            // A restart keeps the user's aspect and rate (a new address starts from Auto and ×1).
            applyAspectRatio(false);
            applyPlaybackRate(false);
            player.play();
        } catch (Exception e) {
            // Any failure above is recorded, then reportPlayerFailure stops playback; the return
            // skips posting the timers below.
            Diagnostics.recordException("player_start", e);
            reportPlayerFailure();
            return;
        }
        // The startup timeout judges the first 20 s; the stall watchdog then takes over.
        startupTimeout = new PlaybackTimeoutRunnable(this, generation, 0);
        mainHandler.postDelayed(startupTimeout, 20000L);
        // The health check starts when the startup timeout does, 20 s after the start.
        mainHandler.postDelayed(new PlayerHealthCheck(this, generation, url), 20000L);
        // PlaybackFailureTask mode 1 checks the start after 4.5 s.
        mainHandler.postDelayed(new PlaybackFailureTask(this, generation, url, 1), 4500L);
        // The font-cache step, which then starts the periodic player samples.
        networkExecutor.execute(new MainActivityAction(this, 12));
        if (fullscreen) {
            mainHandler.removeCallbacks(progressPoll);
            // Removed first, so only one progress loop runs however often a start repeats.
            mainHandler.post(progressPoll);
        }
    }

    static String randomHex(int bytes) {
        // SecureRandom fills the bytes, and each byte gives two lowercase hex digits, so the
        // string is twice the byte count in length.
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format(Locale.US, "%02x", b));
        return out.toString();
    }

    /** Stops VLC and releases it off the main thread; closes the relay. */
    void releasePlayer() {
        MediaPlayer player = mediaPlayer;
        // The field is cleared before the release, so callbacks that run meanwhile find no player.
        mediaPlayer = null;
        if (player != null) {
            // Without a listener, events from the old player can no longer reach the activity.
            player.setEventListener(null);
            try {
                // A failure to detach is ignored, so the release below still takes place.
                player.getVLCVout().detachViews();
            } catch (Exception ignored) {
            }
            // BackgroundTask mode 3 releases the player on its own thread, keeping the main thread
            // free.
            new Thread(new BackgroundTask(player, 3), "devplayer-vlc-release").start();
        }
        // Closing the listening socket ends the relay's accept, and closing playbackSocket cuts
        // the connection VLC is reading.
        closeQuietly(relaySocket);
        relaySocket = null;
        closeQuietly(playbackSocket);
        playbackSocket = null;
    }

    static void closeQuietly(java.io.Closeable closeable) {
        try {
            // Null is allowed, and IOException is ignored; other exceptions still propagate.
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    public void stopPlayback() {
        // Set first, so the EndReached of the stop is not taken for the end of the media.
        stopRequested = true;
        // Both counters move, so resolvers and timers of the stopped start see a changed
        // generation and do nothing.
        playbackGeneration.incrementAndGet();
        playGeneration++;
        prepareRestart();
        if (startupTimeout != null) mainHandler.removeCallbacks(startupTimeout);
        startupTimeout = null;
        mainHandler.removeCallbacks(progressPoll);
        // With currentUrl null, the next start is not taken for a relayout, and scheduleReconnect
        // refuses.
        currentUrl = null;
        startedUrl = null;
        // An empty token makes the relay refuse every request of this playback.
        streamToken = "";
        // The player is released after the token is emptied, so requests it still makes are
        // refused.
        releasePlayer();
        playing = false;
        paused = false;
        playbackActive = false;
        wantPlaying = false;
        clearPlayerOverlay();
        // The view is removed, and the next start makes a new one with fresh listeners.
        if (videoView != null) {
            rootLayout.removeView(videoView);
            videoView = null;
        }
        // The page becomes visible again after a full-screen stop.
        if (webView != null) webView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts a restart of the same address (BridgeActionRunnable 13), 1, 2 then 3 s later; Playing
     * resets the count. False when none is possible: stopped, the limit reached, or a film at its end.
     */
    public boolean scheduleReconnect() {
        MediaPlayer player = mediaPlayer;
        if (currentUrl == null || stopRequested || cinavoBridge == null || reconnectAttempts >= 3) return false;
        // Example: with length 3,600,000 ms and time 3,599,500, the film is within 1 s of its end,
        // so no reconnect.
        if (vod && player != null && player.getLength() > 0 && player.getTime() >= player.getLength() - 1000L) return false;
        reconnectAttempts++;
        if (reconnectTask != null) mainHandler.removeCallbacks(reconnectTask);
        reconnectTask = new BridgeActionRunnable(cinavoBridge, 13);
        // Delays grow with the count: attempts 1, 2 and 3 wait 1000, 2000 and 3000 ms.
        mainHandler.postDelayed(reconnectTask, 1000L * reconnectAttempts);
        Diagnostics.recordEvent("player_stage", "reconnect", reconnectAttempts);
        return true;
    }

    /** Gives up on the current playback: stops it and says so on screen and in the diagnostics. */
    public void reportPlayerFailure() {
        Diagnostics.recordEvent("player_stage", "failure", "given_up");
        stopPlayback();
        // stopPlayback runs before the message, so the message is the last thing shown.
        showOsdMessage("Lecture impossible");
    }

    /** Cancels a pending reconnect: the restart about to run replaces it (and a running reconnect clears itself). */
    public void prepareRestart() {
        if (reconnectTask != null) mainHandler.removeCallbacks(reconnectTask);
        reconnectTask = null;
    }

    /** Plays again a player that is not playing although the user wants it (back from the background, or the page asks). */
    public void restorePlayerIfNeeded() {
        // All four must hold: a view, a player, the user's wish to play, and VLC not playing.
        if (videoView != null && mediaPlayer != null && wantPlaying && !mediaPlayer.isPlaying()) {
            paused = false;
            mediaPlayer.play();
        }
    }

    /** A channel of the stored per-library files, tagged with that library; null when none has this id. */
    JSONObject storedChannel(String id) {
        // Each call parses the files again, so the library put on the result changes only this
        // copy.
        for (String library : LIBRARIES) {
            try {
                File file = new File(getFilesDir(), "channels-" + library + ".json");
                JSONArray channels = file.isFile() ? new JSONObject(readFile(file)).optJSONArray("channels") : null;
                for (int i = 0; channels != null && i < channels.length(); i++) {
                    JSONObject channel = channels.getJSONObject(i);
                    if (id.equals(channel.optString("id"))) return channel.put("library", library);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * After a full-screen start (LivePlaybackStarter): takes the title, and for an episode its series,
     * from the stored channel and catalog files, opens the overlay and tells the page.
     */
    public void notifyPlaybackStarted(String sourceId, boolean live) {
        String id = sourceId == null ? "" : sourceId;
        // A live id is looked up among the stored channels; a non-live id is looked up in the
        // catalogs.
        JSONObject item = live ? storedChannel(id) : null, series = null;
        for (int l = 0; !live && l < LIBRARIES.length; l++) {
            try {
                File file = new File(getFilesDir(), "catalog-" + LIBRARIES[l] + ".json");
                if (!file.isFile()) continue;
                JSONObject data = new JSONObject(readFile(file));
                JSONArray movies = data.optJSONArray("movies");
                // Movies are searched before series episodes, and the item == null tests stop each
                // loop at the first match.
                for (int i = 0; movies != null && i < movies.length() && item == null; i++) {
                    if (id.equals(movies.getJSONObject(i).optString("id"))) item = movies.getJSONObject(i);
                }
                JSONArray seriesList = data.optJSONArray("series");
                for (int i = 0; seriesList != null && i < seriesList.length() && item == null; i++) {
                    JSONArray episodes = seriesList.getJSONObject(i).optJSONArray("episodes");
                    for (int j = 0; episodes != null && j < episodes.length() && item == null; j++) {
                        if (id.equals(episodes.getJSONObject(j).optString("id"))) {
                            item = episodes.getJSONObject(j);
                            series = seriesList.getJSONObject(i);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // The first library that holds the id ends the search.
            if (item != null) break;
        }
        // A channel gives its "name" and a film or episode its "title"; without a match the id
        // itself is the title.
        overlayTitle = item == null ? id : item.optString(live ? "name" : "title", id);
        channelId = live ? id : null;
        currentEpisodeId = series == null ? null : id;
        playingEpisodeId = currentEpisodeId;
        seriesTitle = series == null ? null : series.optString("title");
        JSONArray episodes = series == null ? null : series.optJSONArray("episodes");
        episodeList = episodes == null ? null : episodes.toString();
        // The automatic next episode: at the end, the page is asked for the episode after this one.
        JSONObject next = null;
        // The next episode is the one just after the match; the last episode of a series has none.
        for (int i = 0; episodes != null && i + 1 < episodes.length(); i++) {
            if (id.equals(episodes.optJSONObject(i).optString("id"))) next = episodes.optJSONObject(i + 1);
        }
        autoFallback = next != null;
        fallbackArmed = next != null;
        // fallbackUrl keeps the current id, while fallbackLabel shows the next episode's title.
        fallbackUrl = next == null ? null : id;
        fallbackLabel = next == null ? null : next.optString("title");
        if (fullscreen) buildPlayerOverlay(overlayTitle, false);
        if (cinavoBridge != null) {
            // JSONObject.quote escapes the id, so it cannot break the JSON the page receives.
            cinavoBridge.postEvent("receivePlaybackStarted", "{\"source\":" + JSONObject.quote(id) + ",\"live\":" + live + "}");
        }
    }

    /** VOD position to the page: at most every 10 s in steady play; a jump of 15 s or more (a seek) and the end at once. */
    public void reportVodProgress(long position, long length) {
        if (length <= 0 || cinavoBridge == null) return;
        long now = SystemClock.elapsedRealtime();
        // Example: 600,000 ms, then 605,000 ms 4 s later, is steady and is skipped; a jump to
        // 700,000 ms is reported at once, and so is position == length.
        boolean steady = lastProgressPosition >= 0 && Math.abs(position - lastProgressPosition) < 15000L;
        if (position < length && steady && now - lastProgressReportAt < 10000L) return;
        lastProgressPosition = position;
        lastProgressReportAt = now;
        cinavoBridge.postEvent("receiveVodProgress", "{\"position_ms\":" + position + ",\"length_ms\":" + length + "}");
    }

    public void updateSurfaceClip() {
        if (videoView != null) videoView.setClipToOutline(true);
    }

    public void updatePlaybackProgress() {
        MediaPlayer player = mediaPlayer;
        if (player == null) return;
        // A negative time counts as 0. A live stream with length -1 shows "00:00" as its total.
        long time = Math.max(0, player.getTime()), length = player.getLength();
        if (positionText != null) positionText.setText(DisparoSecurity.formatTime(time) + " / " + DisparoSecurity.formatTime(length));
        // Example: 1,800,000 ms of 3,600,000 gives 0.5, so 5000 on the 10000-step bar.
        float fraction = length > 0 ? Math.min(1f, time / (float) length) : 0f;
        // Skipped while seeking, so a drag in progress is not overwritten.
        if (progressSeekBar != null && !seeking) progressSeekBar.setProgress((int) (fraction * 10000));
        if (timeLabelText != null) {
            timeLabelText.setText(DisparoSecurity.formatTime(time));
            timeLabelText.post(new ScrollPositionRunnable(this, fraction));
        }
        // Only films with a known length report to the page.
        if (vod && length > 0) reportVodProgress(time, length);
    }

    /** Shows the overlay (building it in full-screen playback when there is none) and restarts its 3.5 s hide. */
    public void showOverlay() {
        if (overlayLayout == null) {
            // With no overlay it builds one only in full-screen playback, and buildPlayerOverlay
            // calls back here once the overlay exists.
            if (playbackActive && fullscreen) buildPlayerOverlay(overlayTitle, paused);
            return;
        }
        // A running fade is cancelled before the overlay is made opaque again.
        overlayLayout.animate().cancel();
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.setAlpha(1f);
        mainHandler.removeCallbacks(overlayHideTask);
        mainHandler.postDelayed(overlayHideTask, 3500L);
    }

    public void showOsdMessage(String message) {
        // Created on first use at the top end of rootLayout and reused afterwards.
        if (osdText == null) {
            osdText = new TextView(this);
            osdText.setTextColor(Color.WHITE);
            osdText.setBackgroundColor(0xAA000000);
            osdText.setPadding(dp(12), dp(6), dp(12), dp(6));
            rootLayout.addView(osdText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        osdText.setText(message);
        osdText.setVisibility(View.VISIBLE);
        // Brought to the front on every message, so it stays above a video or overlay added later.
        osdText.bringToFront();
        // MainActivityAction 10 is posted 2.5 s after each message.
        mainHandler.postDelayed(new MainActivityAction(this, 10), 2500L);
    }

    /**
     * The native controls overlay: for a live channel its banner (InfoOverlayLayout), for a film its
     * title, seek bar and times; then the buttons, shown while controlsVisible (a tap on the title
     * toggles them). The flag is the paused state, which picks the play/pause icon.
     */
    public void buildPlayerOverlay(String title, boolean paused) {
        // Clearing first removes the old panel and its pending hide, so exactly one overlay is on
        // screen.
        clearPlayerOverlay();
        overlayTitle = title;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(12), dp(24), dp(12));
        View heading = null;
        // The live banner is used only when the channel is in the stored files; otherwise a plain
        // title is shown.
        JSONObject channel = !vod && channelId != null ? storedChannel(channelId) : null;
        if (channel != null) {
            String base = EncryptedConfigStore.readConfig(this).optString("base", "");
            // No logo without a stored base; the id is encoded with Uri.encode.
            String logo = base.isEmpty() ? null : base + "/channel-logo?library=" + channel.optString("library") + "&id=" + Uri.encode(channelId);
            // Before layout, rootLayout measures 0, so the display's own size is used.
            int width = rootLayout.getWidth() > 0 ? rootLayout.getWidth() : getResources().getDisplayMetrics().widthPixels;
            int height = rootLayout.getHeight() > 0 ? rootLayout.getHeight() : getResources().getDisplayMetrics().heightPixels;
            heading = new InfoOverlayLayout(this, width, height, channel.optString("name", title),
                    channel.optString("category"), null, logo, null, null, null, 0, null, null);
        }
        if (heading == null) {
            panel.setBackgroundColor(0xCC08090B);
            TextView text = new TextView(this);
            text.setText(title == null ? "" : title);
            text.setTextColor(Color.WHITE);
            text.setTextSize(20f);
            heading = text;
        }
        // The flag passed here is the paused state the overlay was built with.
        heading.setOnClickListener(new FullscreenClickListener(this, paused, 0));
        panel.addView(heading);
        if (vod) {
            progressContainer = new FrameLayout(this);
            progressSeekBar = new SeekBar(this);
            progressSeekBar.setMax(10000);
            progressSeekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));
            timeLabelText = new TextView(this);
            timeLabelText.setTextColor(Color.WHITE);
            ((FrameLayout) progressContainer).addView(timeLabelText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            barParams.topMargin = dp(18);
            ((FrameLayout) progressContainer).addView(progressSeekBar, barParams);
            panel.addView(progressContainer);
            positionText = new TextView(this);
            positionText.setTextColor(Color.WHITE);
            panel.addView(positionText);
        }
        controlScroll = new HorizontalScrollView(this);
        LinearLayout row = new LinearLayout(this);
        controlScroll.addView(row);
        controlButtons.clear();
        // Both lists put action 4 (play/pause) second, which is why index 1 gets the icon below.
        ArrayList<Integer> actions = new ArrayList<>(vod ? Arrays.asList(10, 4, 5, 12, 13, 7) : Arrays.asList(1, 4, 2, 3, 5, 12, 7));
        // The Episodes button appears only for a film that belongs to a series.
        if (vod && episodeList != null) actions.add(9);
        if (!isTvDevice()) actions.add(6);
        for (int action : actions) {
            // Action 4 has an empty label, since it shows an icon; any action not listed, such as
            // 13, falls to "Vitesse".
            String label = action == 1 ? "Préc." : action == 2 ? "Suiv." : action == 3 ? "Rappel" : action == 4 ? "" : action == 5 ? "Pistes"
                    : action == 6 ? "Rotation" : action == 7 ? "PiP" : action == 9 ? "Épisodes" : action == 10 ? "⟲ Début" : action == 12 ? "Format" : "Vitesse";
            addControl(row, label, new ActionClickListener(this, action));
        }
        if (vod && currentEpisodeId != null) {
            // The previous and next buttons pass the current episode id to PlayerControlListener
            // modes 0 and 1.
            addControl(row, "⏮", new PlayerControlListener(this, "", currentEpisodeId, 0));
            addControl(row, "⏭", new PlayerControlListener(this, "", currentEpisodeId, 1));
        }
        // The drawable receives !paused, which chooses the icon for the current state.
        controlButtons.get(1).setCompoundDrawablesWithIntrinsicBounds(new PlayPauseIconDrawable(this, Color.WHITE, !paused, dp(24), dp(24)), null, null, null);
        controlScroll.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        panel.addView(controlScroll);
        overlayLayout = panel;
        rootLayout.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The new views are filled at once instead of waiting for the next progress poll.
        updatePlaybackProgress();
        if (fullscreen) {
            mainHandler.removeCallbacks(progressPoll);
            mainHandler.post(progressPoll);
        }
        showOverlay();
    }

    /** A control button: a press first restarts the overlay's hide (ButtonActionListener 2), then acts. */
    void addControl(LinearLayout row, String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        // The wrapper is ButtonActionListener mode 2, with the real action inside it.
        button.setOnClickListener(new ButtonActionListener(this, action, 2));
        // The index is the list size before the add, so it equals the button's position in
        // controlButtons.
        button.setOnFocusChangeListener(new ButtonFocusTracker(this, controlButtons.size()));
        row.addView(button);
        controlButtons.add(button);
    }

    /** Tracks the focused control so the hide step can clear it and the row can scroll to it. */
    static final class ButtonFocusTracker implements View.OnFocusChangeListener {
        final MainActivity activity;
        final int index;

        ButtonFocusTracker(MainActivity activity, int index) {
            this.activity = activity;
            this.index = index;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only a gain of focus counts; losing it leaves focusedButtonIndex alone.
            if (!hasFocus) return;
            activity.focusedButtonIndex = index;
            // RelayTask mode 6 is posted with the focused view rather than run inside the focus
            // callback.
            activity.mainHandler.post(new RelayTask(activity, v, 6));
        }
    }

    /** Removes the overlay with its live banner (before a windowed start, on stop, in PiP). */
    public void clearPlayerOverlay() {
        mainHandler.removeCallbacks(overlayHideTask);
        if (overlayLayout != null) rootLayout.removeView(overlayLayout);
        overlayLayout = null;
        progressContainer = null;
        progressSeekBar = null;
        positionText = null;
        timeLabelText = null;
        controlScroll = null;
        // After the clear, focusControl treats every index as out of range until the overlay is
        // built again.
        controlButtons.clear();
        focusedButtonIndex = -1;
    }

    public void bringOverlayToFront() {
        if (overlayLayout != null) overlayLayout.bringToFront();
        if (osdText != null) osdText.bringToFront();
    }

    public void focusControl(int index) {
        // An index outside the row clears focus, both in the field and on the panel.
        if (index < 0 || index >= controlButtons.size()) {
            focusedButtonIndex = -1;
            if (overlayLayout != null) overlayLayout.clearFocus();
            return;
        }
        focusedButtonIndex = index;
        controlButtons.get(index).requestFocus();
    }

    public void showTrackMenu() {
        MediaPlayer player = mediaPlayer;
        if (player == null) return;
        // keys and labels run in parallel: each key is a kind (0 audio, 1 subtitle, 2 format, 3
        // audio delay) and a value (track id, ratio index or step in ms).
        ArrayList<int[]> keys = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        MediaPlayer.TrackDescription[] audio = player.getAudioTracks();
        if (audio != null) for (MediaPlayer.TrackDescription track : audio) {
            keys.add(new int[]{0, track.id});
            // A check mark shows the active track.
            labels.add((track.id == player.getAudioTrack() ? "✓ " : "") + "Audio : " + track.name);
        }
        MediaPlayer.TrackDescription[] subtitles = player.getSpuTracks();
        if (subtitles != null) for (MediaPlayer.TrackDescription track : subtitles) {
            keys.add(new int[]{1, track.id});
            labels.add((track.id == player.getSpuTrack() ? "✓ " : "") + "Sous-titres : " + track.name);
        }
        for (int i = 0; i < ASPECT_RATIO_VALUES.length; i++) {
            keys.add(new int[]{2, i});
            labels.add((i == aspectIndex ? "✓ " : "") + "Format : " + (ASPECT_RATIO_VALUES[i] == null ? "Auto" : ASPECT_RATIO_VALUES[i]));
        }
        int delay = audioDelayMs();
        for (int step : new int[]{-100, 0, 100}) {
            keys.add(new int[]{3, step});
            // The 0 entry shows the stored delay in parentheses; the ±100 entries are steps.
            labels.add(step == 0 ? "Décalage audio : 0 ms (" + delay + ")" : "Décalage audio " + (step > 0 ? "+" : "") + step + " ms");
        }
        new AlertDialog.Builder(this).setTitle("Pistes")
                .setItems(labels.toArray(new String[0]), new TrackDialogListener(this, keys, labels, 0)).show();
    }

    public void togglePause() {
        MediaPlayer player = mediaPlayer;
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            paused = true;
            wantPlaying = false;
        } else {
            player.play();
            paused = false;
            wantPlaying = true;
        }
        // The overlay is rebuilt so the play/pause icon follows the new state.
        if (overlayLayout != null) buildPlayerOverlay(overlayTitle, paused);
    }

    /** Seeks a film; seekPending holds until MainActivityAction 9 settles it and reports the position. */
    public void seekTo(long ms) {
        MediaPlayer player = mediaPlayer;
        // Only a film that VLC reports as seekable; a negative target becomes 0.
        if (player == null || !vod || !player.isSeekable()) return;
        seekPending = true;
        player.setTime(Math.max(0, ms));
        // seekPending holds for 500 ms before MainActivityAction 9 runs.
        mainHandler.postDelayed(new MainActivityAction(this, 9), 500L);
    }

    public void commitPendingSeek() {
        // Runs once per pending seek; later calls return until the next seekTo.
        if (!seekPending) return;
        seekPending = false;
        updatePlaybackProgress();
        if (mediaPlayer != null) reportVodProgress(mediaPlayer.getTime(), mediaPlayer.getLength());
    }

    public void enterPip() {
        // PiP needs API 26 and active playback; otherwise the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && playbackActive) PipHelper.enterPip(this, PipHelper.newBuilder().build());
    }

    /** A new screen size: the page re-places its window, and the video is laid out again. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null && pageLoaded) mainHandler.post(new MainActivityAction(this, 5));
        if (currentUrl != null && videoView != null) {
            awaitingLayout = true;
            // LayoutRefreshTask carries the current generation and address, so it does nothing
            // after a new start or a stop.
            mainHandler.post(new LayoutRefreshTask(this, playGeneration, currentUrl, 0L));
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        pipActive = inPip;
        // The overlay is removed when PiP starts. On leaving PiP while the activity is stopped,
        // playback ends too.
        if (inPip) clearPlayerOverlay();
        else if (stopped) stopPlayback(); // the picture-in-picture window was closed
    }

    public void applyAspectRatio(boolean osd) {
        // An out-of-range index falls back to 0, which is Auto.
        if (aspectIndex < 0 || aspectIndex >= ASPECT_RATIO_VALUES.length) aspectIndex = 0;
        if (mediaPlayer != null) {
            mediaPlayer.setAspectRatio(ASPECT_RATIO_VALUES[aspectIndex]);
            // A scale of 0 lets VLC fit the video to the view.
            mediaPlayer.setScale(0f);
        }
        if (osd) showOsdMessage("Format : " + (ASPECT_RATIO_VALUES[aspectIndex] == null ? "Auto" : ASPECT_RATIO_VALUES[aspectIndex]));
    }

    public void applyPlaybackRate(boolean osd) {
        // An out-of-range index falls back to 0, which is normal speed.
        if (rateIndex < 0 || rateIndex >= PLAYBACK_RATES.length) rateIndex = 0;
        if (mediaPlayer != null) mediaPlayer.setRate(PLAYBACK_RATES[rateIndex]);
        if (osd) showOsdMessage("Vitesse ×" + PLAYBACK_RATES[rateIndex]);
    }

    public int audioDelayMs() {
        try {
            // The delay is stored as a string; a non-numeric value gives 0.
            return Integer.parseInt(getSharedPreferences("devplayer", Context.MODE_PRIVATE).getString("audio-delay-ms", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setAudioDelay(int ms) {
        // VLC takes microseconds: 100 ms becomes 100,000. Nothing is stored here, and without a
        // player nothing happens.
        if (mediaPlayer != null) mediaPlayer.setAudioDelay(ms * 1000L);
    }

    /** Loads a logo through the page's logo cache off the main thread, then shows it. */
    public void loadLogoInto(final String url, String fallback, final ImageView target, final View reveal, int width, int height, int left, int top, boolean fit) {
        // A null or empty URL returns before any thread is used.
        if (url == null || url.isEmpty()) return;
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = (byte[]) logoCache.get(url);
                if (bytes == null) bytes = readCachedLogo(MainActivity.this, url);
                if (bytes == null) {
                    // loadArtworkResponse checks the caches again and may fetch; only a 200 body
                    // is read.
                    WebResourceResponse response = loadArtworkResponse(MainActivity.this, url);
                    try {
                        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) bytes = readAllBytes(response.getData());
                    } catch (IOException ignored) {
                    }
                }
                // Bytes that do not decode give no bitmap, and the target is then left as it is.
                Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // MainActivityTask mode 1 shows the bitmap on the main thread, since views may
                // only change there.
                if (bitmap != null) mainHandler.post(new MainActivityTask(target, bitmap, reveal, 1));
            }
        });
    }

    /**
     * Remote keys in full-screen playback (a focused control takes its own keys first): play/pause,
     * channel up/down and recall (live), menu opens the tracks; centre or up/down brings the overlay
     * with its controls and focuses the first; any other key keeps a shown overlay up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (playbackActive && fullscreen) {
            // Play/pause maps to 4 and Menu to 5 in every case; the channel keys map to actions
            // only for live streams, and for films they give -1.
            int action = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ? 4 : keyCode == KeyEvent.KEYCODE_MENU ? 5
                    : vod ? -1 : keyCode == KeyEvent.KEYCODE_CHANNEL_UP ? 2 : keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ? 1
                    : keyCode == KeyEvent.KEYCODE_LAST_CHANNEL ? 3 : -1;
            if (action > 0) {
                // The key is handled like a tap on the video view through the same listener.
                new ActionClickListener(this, action).onClick(videoView);
                return true;
            }
            // The overlay counts as shown only when visible and more than 40% opaque, so a fading
            // overlay takes the key as a wake-up.
            boolean shown = overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE && overlayLayout.getAlpha() > 0.4f;
            if (!shown && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                // With no overlay, or with its controls hidden, the overlay is rebuilt with
                // controls visible; otherwise it is just shown again.
                if (overlayLayout == null || !controlsVisible) {
                    controlsVisible = true;
                    buildPlayerOverlay(overlayTitle, paused);
                } else {
                    showOverlay();
                }
                // Focus goes to the first control, so the remote can move along the row.
                focusControl(0);
                return true;
            }
            if (shown) showOverlay();
        }
        // Keys not consumed above, such as Back, keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The JavaScript interface of the page, added as window.CinavoBridge. One bridge per WebView;
     * Java answers through postEvent, which may be called from any thread.
     */
    public static final class CinavoBridge {
        public final MainActivity activity;
        public final Context appContext;
        public final WebView bridgeWebView;

        public CinavoBridge(MainActivity activity, WebView view) {
            this.activity = activity;
            this.appContext = activity.getApplicationContext();
            this.bridgeWebView = view;
        }

        public void postEvent(String name, String json) {
            // Example: name receiveActivation gives
            // window.receiveActivation&&window.receiveActivation({...}), so a page without the
            // function ignores it. The json must already be a valid JavaScript expression.
            activity.mainHandler.post(new BridgeMessageRunnable(this, "window." + name + "&&window." + name + "(" + json + ")", 3));
        }

        /** Changes nothing: a channel keeps its own category. */
        public static void applyCategoryFix(JSONObject channel, String library) {
        }

        void ui(Runnable task) {
            // JavascriptInterface methods run on a WebView background thread, so any view work
            // must be posted here.
            activity.mainHandler.post(task);
        }

        void worker(Runnable task) {
            // Each call starts a new thread, outside networkExecutor, for blocking work.
            new Thread(task, "devplayer-bridge").start();
        }

        @JavascriptInterface public void showActivation() { ui(new BridgeActionRunnable(this, 0)); }
        @JavascriptInterface public void setTheme(String name) { activity.theme = name == null ? "" : name; ui(new BridgeActionRunnable(this, 1)); }
        @JavascriptInterface public void speedTest() { worker(new BridgeActionRunnable(this, 2)); }
        @JavascriptInterface public void focusSearch() { ui(new BridgeActionRunnable(this, 4)); }
        @JavascriptInterface public void getActivation() { worker(new BridgeActionRunnable(this, 5)); }
        @JavascriptInterface public void checkForUpdates() { ui(new BridgeActionRunnable(this, 6)); }
        /**
         * The playing flag is read on the JavaScript thread when the call arrives, and it picks
         * mode 8 or 10.
         */
        @JavascriptInterface public void showPlayerOverlay() { ui(new BridgeActionRunnable(this, activity.playing ? 8 : 10)); }
        @JavascriptInterface public void checkAppState() { worker(new BridgeActionRunnable(this, 9)); }
        @JavascriptInterface public void showDiagnostics() { ui(new BridgeActionRunnable(this, 11)); }
        @JavascriptInterface public void hideKeyboard() { ui(new BridgeActionRunnable(this, 12)); }
        @JavascriptInterface public void restartPlayback() { ui(new BridgeActionRunnable(this, 13)); }
        @JavascriptInterface public void restorePlayer() { ui(new BridgeActionRunnable(this, 14)); }
        @JavascriptInterface public void showKeyboard() { ui(new BridgeActionRunnable(this, 15)); }
        @JavascriptInterface public void setRenderMode(String mode) { ui(new BridgeMessageRunnable(this, mode, 0)); }
        @JavascriptInterface public void toast(String text) { ui(new BridgeMessageRunnable(this, text, 1)); }
        @JavascriptInterface public void setAudioDelay(int ms) { ui(new BridgeTaskRunnable(this, ms, 1)); }
        @JavascriptInterface public void seek(long ms) { ui(new SeekTask(this, ms, 0)); }
        /**
         * BooleanTask with mode 2 takes its fullscreen branch, and the flag chooses hiding or
         * restoring the system UI.
         */
        @JavascriptInterface public void setFullscreen(boolean on) { ui(new BooleanTask(this, on, 2)); }

        @JavascriptInterface
        public void reloadContent() {
            // A second call while a reload runs is dropped.
            if (activity.reloadRunning.compareAndSet(false, true)) worker(new BridgeActionRunnable(this, 7));
        }

        @JavascriptInterface
        public void playStream(String url, String sourceId, String kind) {
            HashMap<String, String> headers = new HashMap<>();
            // The token is read on the calling thread, and the header is added only when one is
            // stored.
            String token = EncryptedConfigStore.readConfig(appContext).optString("token", "");
            if (!token.isEmpty()) headers.put("Authorization", "Bearer " + token);
            ui(new LivePlaybackStarter(this, url, sourceId, kind, headers));
        }

        @JavascriptInterface
        public void playInline(String stream, String lang, double left, double top, double width, double height) {
            // The page's coordinates are passed as given; PlaybackPlacer turns them into a
            // placement.
            ui(new PlaybackPlacer(this, stream, lang, left, top, width, height));
        }

        @JavascriptInterface
        public void stopPlayback() {
            ui(new MainActivityAction(activity, 21));
        }

        @JavascriptInterface
        public void activate(String code) {
            worker(new BridgeMessageRunnable(this, code, 2));
        }

        @JavascriptInterface
        public void pollActivation() {
            worker(new BridgeActionRunnable(this, 5));
        }

        @JavascriptInterface
        public String getClipboardText() {
            // Answers JavaScript synchronously; an empty clip, or one whose first item has no
            // text, gives null.
            ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) return null;
            return clip.getItemAt(0).getText().toString();
        }

        @JavascriptInterface
        public void loadCatalog(String library, boolean refresh) {
            // An unsupported library is ignored; otherwise the first two letters name both the
            // prefs entry and the catalog file.
            if (!isSupportedLanguage(library)) return;
            String lib = library.substring(0, 2);
            worker(new CatalogRefreshTask(this, lib, appContext.getSharedPreferences("devplayer-catalogs", Context.MODE_PRIVATE), refresh,
                    new File(appContext.getFilesDir(), "catalog-" + lib + ".json")));
        }

        @JavascriptInterface
        public void getUpdateInfo() {
            // The started flag lets each UpdateManager fetch the manifest only once.
            if (activity.updateManager != null && activity.updateManager.started.compareAndSet(false, true)) {
                worker(new RelayTask(activity.updateManager, new UpdateManifestFetcher(this), 2));
            }
        }

        /**
         * Downloads channels-&lt;lib&gt;.json. channelsLoading is set before this returns, as
         * reloadContent polls it right after the call.
         */
        @JavascriptInterface
        public void loadChannels(String library, final boolean force) {
            // An unsupported library loads the combined "tous" list.
            final String lib = isSupportedLanguage(library) ? library.substring(0, 2) : "tous";
            activity.channelsLoading.set(true);
            final CinavoBridge bridge = this;
            worker(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = new File(appContext.getFilesDir(), "channels-" + lib + ".json");
                        // Unless forced, a non-empty stored file is reused without a download.
                        if (!force && file.isFile() && file.length() > 0) {
                            // A file without a channels array throws here, and the catch reports
                            // an error event.
                            int total = new JSONObject(readFile(file)).optJSONArray("channels").length();
                            postEvent("receiveChannelsReady", "{\"library\":\"" + lib + "\",\"total\":" + total + "}");
                            // The follow-up task runs on this worker thread with the library's
                            // shared lock.
                            new MainActivityTask(bridge, getLibraryLock(activity, lib), lib).run();
                            return;
                        }
                        JSONObject cfg = EncryptedConfigStore.readConfig(appContext);
                        // ChannelsLoader downloads with the stored base and token, blocking this
                        // worker.
                        JSONObject payload = (JSONObject) new ChannelsLoader(bridge, lib, cfg.optString("base", ""), cfg.optString("token", "")).call();
                        JSONArray channels = payload.optJSONArray("channels");
                        // A payload without channels is reported as an error rather than as zero
                        // channels.
                        if (channels == null) postEvent("receiveLiveGuideError47", "{\"library\":\"" + lib + "\"}");
                        else postEvent("receiveChannelsReady", "{\"library\":\"" + lib + "\",\"total\":" + channels.length() + "}");
                    } catch (Exception e) {
                        postEvent("receiveLiveGuideError47", "{\"library\":\"" + lib + "\"}");
                    } finally {
                        // The finally block clears the flag on every path, the early return
                        // included.
                        activity.channelsLoading.set(false);
                    }
                }
            });
        }

        /** Blocking: checks the account (which stores the token once claimed) and tells the page. */
        public void sendActivation() {
            boolean checked = AccountStatusCache.fetchAccountStatus(appContext, true, true) != null; // a completed check has told the listener
            JSONObject cfg = EncryptedConfigStore.readConfig(appContext);
            // The config is read again after the check, which may have stored a token.
            boolean active = cfg.optBoolean("active") && !cfg.optString("token").isEmpty();
            try {
                JSONObject event = new JSONObject().put("active", active);
                // An inactive device gets an activation URL: Endpoints.urls[7] followed by the
                // URL-encoded device id.
                if (!active) event.put("url", Endpoints.urls[7] + URLEncoder.encode(EncryptedConfigStore.getDeviceId(appContext), "UTF-8"));
                postEvent("receiveActivation", event.toString());
            } catch (Exception e) {
                postEvent("receiveActivation", "{\"active\":false,\"error\":\"network\"}");
            }
            // A check that did not complete still pushes the cached summary to the listener.
            if (!checked) AccountStatusCache.notifyListener(appContext);
        }
    }
}
