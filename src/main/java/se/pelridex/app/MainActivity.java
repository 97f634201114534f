/*
 * Hosts one WebView pinned to a single user-chosen HTTPS root and wraps native controls around it:
 * a header, a collapsible server bar, an account card and a capture dock. Whether the page may be
 * used is recomputed from shared state by trustedOcrDocument and trustedThemeDocument, and
 * updateWorkspaceAccess turns that into visibility and enabled flags. That state covers
 * allowedServer, activeMainPage, mainPageFailed, changingServer, destroyed, the auth session and
 * the compute bridge. Every asynchronous callback captures the WebView instance plus a generation
 * counter (chooserGeneration, themeEpoch, saveDocumentEpoch or exportDocumentEpoch) and drops its
 * result once either has moved on. loadServer and recoverRenderer throw the WebView away and build
 * a new one, then configureWebView and installComputeBridge reattach clients and message
 * listeners. Theme sampling and auth upkeep run as main-looper polls that onStart starts and
 * onStop cancels.
 */
package se.pelridex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
    /**
     * Script in the app's assets that installBundledPresentation injects. It is capped at 128 KiB
     * and runs only while location.href equals the connected root.
     */
    private static final String PRESENTATION_ASSET = "equalib-android-presentation.js";

    /**
     * Page probe for the save flow. It returns null unless the input and name elements exist,
     * their values stay within 2048 and 80 characters, and stateGeneration and isBusy have the
     * expected types. target is reported only when the current analysis matches the trimmed input,
     * is in solve mode and lists selectedTarget among its variables; otherwise it is null. The
     * probe returns a JSON string, so evaluateJavascript hands it back JSON-encoded a second time.
     */
    static final String SAVE_PROBE = "(()=>{const e=document.getElementById('equationInput'),n=document.getElementById('equationName');" +
            "if(!e||!n||e.value.length>2048||n.value.length>80||typeof stateGeneration!=='number'||typeof isBusy!=='boolean')return null;" +
            "const t=typeof analysis!=='undefined'&&analysis&&analysis.latex===e.value.trim()&&analysis.mode==='solve'&&typeof selectedTarget==='string'&&selectedTarget.length<=80&&Array.isArray(analysis.all_variables)&&analysis.all_variables.includes(selectedTarget)?selectedTarget:null;" +
            "return JSON.stringify({href:location.href,latex:e.value,title:n.value,target:t,revision:stateGeneration,busy:isBusy});})()";

    /**
     * Yields three strings (href, data-theme, lang), with '' where an attribute is absent, so
     * sampleNativeTheme can require exactly three String entries.
     */
    static final String THEME_PROBE =
            "[location.href,document.documentElement.dataset.theme || '',document.documentElement.lang || '']";

    private static final String DEFAULT_SERVER = "https://equation-server.example/";
    /**
     * Guest mode falls back to the same default root as signed-in mode.
     */
    private static final String GUEST_DEFAULT_SERVER = DEFAULT_SERVER;
    /**
     * Bundle key that carries the request-code counter across recreation, so a new instance
     * resumes above codes that may still be pending.
     */
    private static final String CHOOSER_HIGH_WATER = "chooserRequestHighWater";
    /**
     * Static, so every instance in the process draws from one sequence and two activities never
     * reuse a code; it starts at 4001 and is capped by nextImageRequest.
     */
    private static final AtomicInteger NEXT_CHOOSER_REQUEST = new AtomicInteger(4001);
    /**
     * Capture folder names owned by instances that have not been destroyed;
     * cleanAbandonedGuestCaptures skips these and deletes the rest.
     */
    private static final Set<String> LIVE_GUEST_CAPTURES = new HashSet<>();

private TextView status;

/**
 * Holds the in-memory session. Many checks compare its current value, or its generation, against
 * values captured earlier.
 */
private final MemoryAuthSession authSession = new MemoryAuthSession();
    /**
     * Two threads with an 8-slot queue; with the default abort policy, a task offered when both
     * threads are busy and the queue is full is rejected with RejectedExecutionException.
     */
    private final ThreadPoolExecutor authWorker = new ThreadPoolExecutor(2,2,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(8));
    /**
     * One thread and a one-slot queue, so at most one running and one waiting compute task; a
     * third submission is rejected.
     */
    private final ThreadPoolExecutor computeWorker = new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(1));
    /**
     * Runs auth and controller callbacks on the main looper through themeHandler. The handler is
     * read when a task is posted, not at construction.
     */
    private final Executor authUi = runnable -> this.themeHandler.post(runnable);
private NativeGoogleAuth nativeAuth;
private boolean configurationRequested;
/**
 * Per-instance folder under cache/ocr-capture, made unique by a random UUID so concurrent
 * instances never share capture files.
 */
private final String guestCaptureFolder="guest-"+UUID.randomUUID();
/**
 * Camera files already handed to the page. They are kept in insertion order until navigation,
 * renderer loss, a server change or destroy deletes them.
 */
private final Map<Uri,File> guestCaptures=new LinkedHashMap<>();

private NativeOcrController nativeOcr;
private NativeLibrarySaveController nativeLibrarySave;
    private boolean destroyed;
    /**
     * Bumped whenever a pending chooser, recovery or server change must be invalidated; flows that
     * capture it bail out when it no longer matches.
     */
    private long chooserGeneration;
    private Object appBackCallback;
    /**
     * True while loadServer cancels the chooser and while recoverRenderer tears down, so trust
     * checks fail in between; both restore the previous value in finally.
     */
    private boolean changingServer;
    private ValueCallback<Uri[]> fileCallback;
    /**
     * pendingServer, pendingOrigin, pendingChooserSession, pendingGeneration and
     * pendingRequestCode snapshot the chooser launch; onActivityResult compares them and
     * finishChooser resets them.
     */
    private Uri allowedServer;
    private Uri pendingServer;
    private Uri pendingOrigin;
    private MemoryAuthSession.Session pendingChooserSession;
    private long pendingGeneration;
    /**
     * -1 means no chooser is pending, and no issued code is ever negative.
     */
    private int pendingRequestCode = -1;
    private Uri cameraUri;
    private File guestCameraFile;
    private boolean webMessageAvailable;
    /**
     * Last trust value written by updateWorkspaceAccess; a true-to-false change triggers the
     * teardown there, and the workspace transport reads it as part of its liveness test.
     */
    private volatile boolean workspaceUnlocked;
    private LinearLayout accountCard;
    private TextView accountTitle;
    private TextView authStatus;
    private Button googleButton;
    private Button renewButton;
    private Button cancelButton;
    private LinearLayout captureDock;
    private Button captureButton;
    private Button accountSaveButton;
    private CheckBox keepSignedIn;
    private EditText serverInput;
private NativeWorkspaceTransport workspaceTransport;
    private ImageView symbol;
    private TextView brand;
    private Button settingsButton;
    private NativeCalculationCard calculationCard;
    /**
     * nativeLightTheme and nativeDarkTheme remember the last variant picked on each side, so the
     * light/dark toggle returns to it.
     */
    private String nativeThemeId = "nordisk-ritning";
    private String nativeLightTheme = "nordisk-ritning";
    private String nativeDarkTheme = "precision";
    private String nativeLanguage = "en";
    /**
     * Bumped by cancelThemeSampling and onStop; theme probe replies and presentation installs
     * captured under an older epoch are ignored.
     */
    private long themeEpoch;
    /**
     * Save snapshots and acknowledgements check this epoch. onStop bumps it without touching
     * exportDocumentEpoch, so an open calculation card survives the activity being stopped.
     */
    private long saveDocumentEpoch;
    private long exportDocumentEpoch;
    private final Handler themeHandler = new Handler(Looper.getMainLooper());
    /**
     * Starting at -30000 means the first unforced maintainNativeAuth already passes the 30 s gate,
     * since uptimeMillis minus -30000 is at least 30000.
     */
    private long lastAuthMaintenance = -30000L;
    private final Runnable themePoll = () -> sampleNativeTheme();
    /**
     * Poll that runs every 500 ms from onStart until onStop or destroy. maintainNativeAuth
     * throttles itself to once per 30 s, while updateWorkspaceAccess runs every tick so that an
     * expiring session locks the page promptly.
     */
    private final Runnable authMonitor = new Runnable() {
        @Override public void run() {
            if (destroyed || themeStopped) return;
            maintainNativeAuth(false);
            updateWorkspaceAccess();
            themeHandler.postDelayed(this, 500);
        }
    };
    private LinearLayout themeRoot;
    private LinearLayout themeHeader;
    private LinearLayout connectionBar;
    private TextView connectionSummary;
    private WebView webView;
    private NativeComputeBridge computeBridge;
    /**
     * URL whose main-frame load counts as current. loadServer and onPageStarted set it and
     * recoverRenderer clears it; isActivePage requires a match.
     */
    private Uri activeMainPage;
    /**
     * Ordinal of the latest theme probe; a reply is applied only if no newer probe was sent.
     */
    private long themeSample;
    /**
     * Set by onPageFinished and cleared by cancelThemeSampling; theme, presentation and sign-in
     * work wait for it.
     */
    private boolean themeReady;
    /**
     * Set when the main document failed to load or its bridge retired; every trust check fails
     * while it is set.
     */
    private boolean mainPageFailed;
    private boolean themeStopped;
    /**
     * Set by addressError so that later page-load status text does not overwrite the address
     * message; loadServer clears it.
     */
    private boolean configurationFeedback;
    /**
     * Returns false here; a subclass returning true gets cookie-less guest behaviour, and
     * requiresLogin flips with it unless also overridden.
     */
    protected boolean guestMode(){return false;}

    // Request codes must fit in 16 bits, so the counter stops at 65536.
    static int nextImageRequest(){
        // getAndUpdate returns the old value and stops incrementing at 65536. At 65535 the call
        // returns 65535 and stores 65536; every later call returns 65536, which onShowFileChooser
        // rejects.
        return NEXT_CHOOSER_REQUEST.getAndUpdate(next -> next < 65536 ? next + 1 : next);
    }

    protected boolean requiresLogin(){return !guestMode();}
    /**
     * The order matters. Guest clean-up and counter restore come first, then language and theme so
     * buildUi paints with stored colors, then the controllers that need the views. loadServer sets
     * allowedServer before auth restore reads it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView.enableSlowWholeDocumentDraw();
        // The folder is registered as live before abandoned folders are swept, so this instance's
        // own folder is never deleted.
        if(guestMode()){CookieManager.getInstance().setAcceptCookie(false);LIVE_GUEST_CAPTURES.add(guestCaptureFolder);cleanAbandonedGuestCaptures();}
        if(savedInstanceState!=null){
            // Takes the max of the saved and current values, so the shared counter never moves
            // backwards when another instance has already advanced it.
            NEXT_CHOOSER_REQUEST.accumulateAndGet(savedInstanceState.getInt(CHOOSER_HIGH_WATER,NEXT_CHOOSER_REQUEST.get()),Math::max);
        }
        nativeLanguage=NativeStrings.language(this);
        readThemePreferences();
        setTitle("Equalib");
        buildUi();
        configureWebView();
if(!guestMode()){
// Signed-in mode alone gets the native OCR controller; guest capture goes through the page's own
// file input and onShowFileChooser.
nativeOcr=new NativeOcrController(this,authSession,authUi,this::trustedOcrDocument,this::applyOcrFormula,this::recoverNativeAuthentication);
nativeOcr.theme(nativeThemeId);
}
// The save controller gets the single-slot computeWorker and the trust, snapshot, auth-recovery
// and acknowledgement callbacks defined below.
nativeLibrarySave=new NativeLibrarySaveController(this,authSession,computeWorker,authUi,this::trustedOcrDocument,
this::readSaveSnapshot,this::recoverNativeAuthentication,this::markWorkspaceSaved);
nativeLibrarySave.theme(nativeThemeId);
if(requiresLogin()){
// Sign-in state callback. It drops any calculation card, updates the status text, tells OCR, save
// and compute about the change, then recomputes access.
nativeAuth=new NativeGoogleAuth(authSession,new GoogleCredentialAdapter(this,authUi),new NativeAuthWire(),authWorker,authUi,signedIn->{
if(destroyed)return;
retireCalculationCard();
NativeStrings.set(authStatus,signedIn ?"Inloggad med Google • kamera/OCR, beräkning och kontobibliotek" : "Logga in för att beräkna, läsa bilder och spara formler.");
if(nativeOcr!=null)nativeOcr.authChanged();
if(nativeLibrarySave!=null)nativeLibrarySave.invalidate();
if(!guestMode() && computeBridge!=null)computeBridge.authChanged();
updateWorkspaceAccess();
},failure->{if(!destroyed)NativeStrings.set(authStatus,failure.message);},message->{if(!destroyed)NativeStrings.set(authStatus,message);},new AndroidKeystoreSessionStore(getApplicationContext()));
        // Mirrors the stored keep-signed-in choice; buildUi defaults the box to checked, and
        // nativeAuth is null in guest mode.
        keepSignedIn.setChecked(nativeAuth.keepSignedIn());
}
        // A missing or blank stored address falls back to the mode's default root.
        String savedServer = getPreferences(MODE_PRIVATE).getString("server", "");
        if (savedServer.trim().isEmpty()) {
            if(guestMode())savedServer=GUEST_DEFAULT_SERVER;
            else savedServer = DEFAULT_SERVER;
        }
        // loadServer validates, stores and loads the address, and sets allowedServer only when it
        // accepts it.
        loadServer(savedServer);
if(requiresLogin() && allowedServer!=null && isValidatedHttpsRoot(allowedServer.toString()))nativeAuth.restore(allowedServer.toString());
updateWorkspaceAccess();
    }

    /**
     * Builds the tree top to bottom: header, server bar, account card, WebView, capture dock. The
     * WebView is the weighted child, and replacements are inserted at captureDock's index to keep
     * that slot. The fixed colors are overwritten by applyNativeTheme at the end.
     */
    private void buildUi() {
        themeRoot = new LinearLayout(this);
        themeRoot.setOrientation(LinearLayout.VERTICAL);
        themeRoot.setBackgroundColor(Color.rgb(13, 13, 13));

        themeHeader = new LinearLayout(this);
        themeHeader.setOrientation(LinearLayout.HORIZONTAL);
        themeHeader.setGravity(Gravity.CENTER_VERTICAL);
        themeHeader.setPadding(dp(16), dp(4), dp(16), dp(4));
        themeHeader.setBackgroundColor(Color.rgb(23, 23, 23));
        symbol = new ImageView(this);
        symbol.setImageResource(R.drawable.ic_launcher_foreground);
        symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        themeHeader.addView(symbol, new LinearLayout.LayoutParams(dp(28), dp(28)));
        brand = new TextView(this);
        NativeStrings.set(brand, "Equalib");
        brand.setTextSize(19);
        brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        brand.setPadding(dp(6), 0, dp(12), 0);
        themeHeader.addView(brand, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        connectionSummary = new TextView(this);
        NativeStrings.set(connectionSummary, "Inte ansluten");
        connectionSummary.setTextColor(themeMuted());
        connectionSummary.setSingleLine(true);
        connectionSummary.setEllipsize(TextUtils.TruncateAt.END);
        connectionSummary.setTextSize(13);
        connectionSummary.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        connectionSummary.setPadding(0, 0, dp(12), 0);
        connectionSummary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Zero width with weight 1 gives the summary the space left between brand and menu button,
        // and END ellipsizing trims long text.
        themeHeader.addView(connectionSummary, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1));
        settingsButton = new Button(this);
        NativeStrings.set(settingsButton, "⋮");
        NativeStrings.description(settingsButton, "Fler alternativ");
        settingsButton.setMinWidth(dp(48));
        settingsButton.setMinHeight(dp(48));
        settingsButton.setAllCaps(false);
        settingsButton.setTextSize(13);
        settingsButton.setPadding(dp(16), 0, dp(16), 0);
        settingsButton.setOnClickListener(v -> showOverflow());
        themeHeader.addView(settingsButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        themeRoot.addView(themeHeader, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        connectionBar = new LinearLayout(this);
        connectionBar.setOrientation(LinearLayout.VERTICAL);
        // Raw pixel padding, not converted through dp().
        connectionBar.setPadding(20, 16, 20, 16);
        connectionBar.setBackgroundColor(Color.rgb(23, 23, 23));
        status = new TextView(this);
        status.setTextColor(themeError());
        NativeStrings.set(status, "Ansluter till ekvationsserver…");
        connectionBar.addView(status, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        // The themed wrapper gives the field its editor style before NativeEditorDrawable restyles
        // it per theme.
        serverInput = new EditText(new ContextThemeWrapper(
                this, R.style.NativeEditorPrecision));
        serverInput.setSingleLine(true);
        serverInput.setTextColor(Color.WHITE);
        serverInput.setHintTextColor(Color.GRAY);
        NativeStrings.hint(serverInput,"https://din-server.example/");
        controls.addView(serverInput, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1));
        Button connect = new Button(this);
        NativeStrings.set(connect, "Anslut");
        connect.setMinWidth(dp(48));
        connect.setMinHeight(dp(48));
        // Connect passes the typed text unchanged; loadServer trims, adds a scheme and validates
        // it.
        connect.setOnClickListener(v -> loadServer(serverInput.getText().toString()));
        controls.addView(connect, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        connectionBar.addView(controls, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Button systemBrowser=new Button(this);
        NativeStrings.set(systemBrowser,"Öppna HTTPS-server i systemwebbläsare");
systemBrowser.setMinWidth(dp(48));
systemBrowser.setMinHeight(dp(48));
systemBrowser.setOnClickListener(v->openSelectedServerInBrowser());
connectionBar.addView(systemBrowser,new LinearLayout.LayoutParams(
 LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

accountCard=new LinearLayout(this); accountCard.setOrientation(LinearLayout.VERTICAL); accountCard.setPadding(dp(20),dp(20),dp(20),dp(20));
accountTitle=new TextView(this); NativeStrings.set(accountTitle,"Ditt konto"); accountTitle.setTextSize(20); accountTitle.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
if(Build.VERSION.SDK_INT>=28)accountTitle.setAccessibilityHeading(true);
accountCard.addView(accountTitle,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
authStatus=new TextView(this); NativeStrings.set(authStatus,"Logga in för att beräkna, läsa bilder och spara formler."); authStatus.setTextColor(themeMuted()); authStatus.setPadding(0,dp(8),0,dp(16));
authStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
accountCard.addView(authStatus,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        googleButton=new Button(this);
NativeStrings.set(googleButton,"Logga in med Google"); googleButton.setMinHeight(dp(48)); googleButton.setAllCaps(false);
// Sign-in starts only after canStartNativeSignIn confirms a finished, trusted HTTPS page with
// WebMessage support and a live bridge.
googleButton.setOnClickListener(v->{if(!canStartNativeSignIn()){NativeStrings.set(authStatus,"Säker HTTPS-webbvy krävs. Uppdatera Android System WebView vid saknat WebMessage-stöd.");return;}
 NativeStrings.set(authStatus,"Startar Google-inloggning…");nativeAuth.start(allowedServer.toString());});
accountCard.addView(googleButton,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
 keepSignedIn=new CheckBox(this); NativeStrings.set(keepSignedIn,"Håll mig inloggad på den här enheten"); keepSignedIn.setTextSize(14); keepSignedIn.setMinHeight(dp(48)); keepSignedIn.setChecked(true);
keepSignedIn.setOnCheckedChangeListener((b,checked)->{if(nativeAuth!=null&&!destroyed)nativeAuth.setKeepSignedIn(checked);});
accountCard.addView(keepSignedIn,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
renewButton=new Button(this); NativeStrings.set(renewButton,"Förnya verifierad session"); renewButton.setMinHeight(dp(48));
// With no current session it restores through onForeground, otherwise it refreshes the existing
// one; either way it then asks the page to retry its bootstrap.
renewButton.setOnClickListener(v->{if(allowedServer!=null&&isValidatedHttpsRoot(allowedServer.toString())){if(authSession.current(System.currentTimeMillis())==null){NativeStrings.set(authStatus,"Återställer sparad inloggning …");nativeAuth.onForeground(allowedServer.toString());}else nativeAuth.refresh();recoverWebBootstrap();}});
connectionBar.addView(renewButton,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
cancelButton=new Button(this); NativeStrings.set(cancelButton,"Logga ut / avbryt inloggning"); cancelButton.setMinHeight(dp(48));
// Shown only when requiresLogin() is true (see updateWorkspaceAccess), which is exactly when
// onCreate creates nativeAuth.
cancelButton.setOnClickListener(v->nativeAuth.logout());
connectionBar.addView(cancelButton,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
themeRoot.addView(connectionBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);cardParams.setMargins(dp(16),dp(16),dp(16),dp(16));
// The server bar starts collapsed; errors and menu actions expand it.
themeRoot.addView(accountCard,cardParams);setConfigurationExpanded(false);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(13, 13, 13));
        // Height 0 with weight 1 lets the WebView fill whatever the header, bar, card and dock
        // leave.
        themeRoot.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1));

captureDock=new LinearLayout(this); captureDock.setOrientation(LinearLayout.HORIZONTAL); captureDock.setGravity(Gravity.CENTER_VERTICAL); captureDock.setPadding(dp(16),dp(12),dp(16),dp(12));
accountSaveButton=new Button(this); NativeStrings.set(accountSaveButton,"Spara ekvation i biblioteket"); accountSaveButton.setAllCaps(false); accountSaveButton.setTextSize(14); accountSaveButton.setMinHeight(dp(52)); accountSaveButton.setMinWidth(dp(48));
accountSaveButton.setPadding(dp(12),dp(8),dp(12),dp(8)); accountSaveButton.setOnClickListener(v->openAccountSave()); LinearLayout.LayoutParams saveParams=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); saveParams.setMarginEnd(dp(8));
captureDock.addView(accountSaveButton,saveParams);
captureButton=new Button(this); NativeStrings.set(captureButton,"Skanna ekvation");
        NativeStrings.description(captureButton,"Skanna ekvation: ta eller välj en bild");
captureButton.setAllCaps(false); captureButton.setTextSize(14); captureButton.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        captureButton.setMinHeight(dp(52)); captureButton.setMinWidth(dp(48));
        captureButton.setPadding(dp(12),dp(8),dp(12),dp(8));
captureButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_equation_scan,0,0,0);
        captureButton.setCompoundDrawablePadding(dp(8));
// In guest mode a click is forwarded to the page's file input, which leads to onShowFileChooser.
// Otherwise the theme is sampled first so the native OCR sheet opens in the current palette.
captureButton.setOnClickListener(v->{
if(!trustedOcrDocument())return;
if(guestMode())webView.evaluateJavascript("document.getElementById('file')?.click()",null);
        else if(nativeOcr!=null){sampleNativeTheme(); nativeOcr.show();}
});
captureDock.addView(captureButton,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        themeRoot.addView(captureDock,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        // On API 35 and later the root pads itself by system-bar and cutout insets, so content
        // stays clear of the bars.
        if(Build.VERSION.SDK_INT>=35)themeRoot.setOnApplyWindowInsetsListener((v,insets)->{
Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());
v.setPadding(bars.left,bars.top,bars.right,bars.bottom);
return insets;
});
setContentView(themeRoot);
        applyNativeTheme(nativeThemeId);
        // Posted so insets are requested once the root is attached.
        if(Build.VERSION.SDK_INT>=35){themeRoot.post(themeRoot::requestApplyInsets);}
    }
    private int dp(int value) {
        // Scales by density and rounds; 16 dp at density 2.625 gives 42 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The back callback is refreshed because a visible server bar is something back can close.
     */
    private void setConfigurationExpanded(boolean expanded) {
        connectionBar.setVisibility(expanded ? View.VISIBLE : View.GONE);
        settingsButton.setSelected(expanded);
        updateBackCallback();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-requests insets after rotation or a size change, when cutout and bar sizes can
        // differ.
        if(Build.VERSION.SDK_INT>=35)findViewById(android.R.id.content).requestApplyInsets();
    }

    @SuppressWarnings("deprecation")
    private void configureWebView() {
        final WebView configuredView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The appended token tells the server's page which native mode is hosting it.
        settings.setUserAgentString(settings.getUserAgentString()+(guestMode()?" EqualibGuestV23":" EquationNativeAuthV1 EqualibNativeV22"));
        settings.setDomStorageEnabled(true);
        // File access is off and mixed content is never allowed, so the page can load only from
        // the network.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request) {
                // Requests from a view that is no longer current fall through to normal loading;
                // otherwise AndroidUiAssets decides based on the connected root and mode.
                if (destroyed || view != webView) return null;
                return AndroidUiAssets.intercept(
                        MainActivity.this,
                        allowedServer != null
                                ? allowedServer.toString()
                                : null,
                        request,
                        guestMode());
            }

            @Override
            public boolean onRenderProcessGone(
                    WebView view,
                    RenderProcessGoneDetail detail) {
                // Returning true from recoverRenderer tells WebView the loss is handled, so the
                // app process is not killed.
                return recoverRenderer(view);
            }

            @Override public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request) {
                // Returning true cancels the load, which happens for stale views and after the
                // bridge retired.
                if (destroyed || view != webView || (computeBridge != null
                        && computeBridge.retired()))
                    return true;
                boolean blocked = request.isForMainFrame()
                        && !sameOrigin(request.getUrl());
                if (blocked) addressError("Extern navigering är blockerad. Skyddat molntest: öppna HTTPS-servern i systemwebbläsaren och logga in där. Inloggningen delas inte med webbvyn.");
                return blocked;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (destroyed || view != webView) return;
                retireCalculationCard();
invalidateAccountSave();
                if(guestMode()){
                    // A new page invalidates any guest chooser and deletes captured files, because
                    // the page they were meant for is gone.
                    chooserGeneration++;
                    cleanGuestCaptures();
                    finishChooser(null);
                }
                if (computeBridge != null) {
                    // The bridge inspects each page start; if it retires, the document is treated
                    // as failed and the user is asked to reconnect.
                    computeBridge.pageStarted(view, url);
                    if (computeBridge.retired()) {
                        mainPageFailed = true;
                        cancelThemeSampling();
                        applyNativeTheme(nativeThemeId);
                        navigationError("Dokumentet ändrades. Anslut igen för en ny säker webbvy.");
                        return;
                    }
}
Uri loaded=url==null?null:Uri.parse(url);
if (!destroyed && view == webView && (view.getUrl()==null||allowedServer==null||!allowedServer.toString().equals(view.getUrl()))){
    cancelThemeSampling(); applyNativeTheme(nativeThemeId);
}
// Only a start that is same-origin and equal to the view's URL becomes the active page, and it
// resets status to connecting.
if(isCurrentPage(view,loaded)){
    cancelThemeSampling();
    activeMainPage = loaded;
    restoreScopedTheme(loaded);
    mainPageFailed=false;
    NativeStrings.set(connectionSummary,"Ansluter…");
    connectionSummary.setTextColor(themeMuted());
    if(!configurationFeedback){
        NativeStrings.set(status,"Ansluter…");
        status.setTextColor(themeMuted());
    }
}
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (computeBridge != null && computeBridge.retired()) return;
                // Finishes for stale pages or after a failure are ignored, so a late finish cannot
                // mark a failed load as connected.
                if (!isActivePage(view, url==null?null:Uri.parse(url)) || mainPageFailed) return;
                if(!configurationFeedback){
                    NativeStrings.set(status,"Ansluten: "+url);
                    status.setTextColor(themeSuccess());
                }
                NativeStrings.set(connectionSummary,"Ansluten");
                connectionSummary.setTextColor(themeSuccess());
                // The bar collapses unless the user opened it or an address error is showing.
                if(!configurationRequested&&!configurationFeedback&&trustedOcrDocument())setConfigurationExpanded(false);
// themeReady is set before the calls below because each of them checks it.
themeReady=true;
applyWebPreferences();
installBundledPresentation(view);
updateWorkspaceAccess();
sampleNativeTheme();
            }

            @Override public void doUpdateVisitedHistory(
                    WebView view,
                    String url,
                    boolean isReload) {
                if (destroyed || view != webView) return;
                // A history change can alter the page's state, so pending save snapshots are
                // invalidated and back handling is recomputed.
                invalidateAccountSave();
                updateBackCallback();
            }

            @Override public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {
                // Errors count only for the active main frame; subresource failures leave the page
                // usable.
                if (request.isForMainFrame() && isActivePage(view, request.getUrl())) {
                    invalidateAccountSave();
                    mainPageFailed = true;
                    dismissLibraryDelete();
                    if (computeBridge != null) computeBridge.retire();
                    cancelThemeSampling();
                    applyNativeTheme(nativeThemeId);
                    navigationError("Kan inte nå servern. Kontrollera adress, Wi‑Fi och Windows-brandvägg.");
                }
            }

            @Override public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                if (request.isForMainFrame() && isActivePage(view, request.getUrl())) {
                    invalidateAccountSave();
                    mainPageFailed = true;
                    dismissLibraryDelete();
                    if (computeBridge != null) computeBridge.retire();
                    cancelThemeSampling();
                    applyNativeTheme(nativeThemeId);
                    navigationError("Kan inte nå servern. Servern svarade med ett HTTP-fel.");
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Always returns true and either keeps callback for onActivityResult or answers it
            // with null, so the page's input is never left waiting.
            @Override public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                if (destroyed || view != configuredView
                        || view != webView) {
                    notifyChooser(callback, null);
                    return true;
                }
// An untrusted document cancels any earlier chooser and is answered with no files.
if(!trustedOcrDocument()){chooserGeneration++;finishChooser(null);notifyChooser(callback,null);return true;}
                // finishChooser answers and cleans up any older pending request; the conditions
                // are then checked again because that clean-up runs callbacks.
                long generation = ++chooserGeneration;
                finishChooser(null);
                if (generation != chooserGeneration
                        || !trustedOcrDocument()
                        || view != webView
                        || view.getUrl() == null
                        || !sameOrigin(Uri.parse(view.getUrl()))) {
                    notifyChooser(callback, null);
                    return true;
                }
                int request = nextImageRequest();
                // 65536 means the counter is exhausted; the user is asked to restart instead of
                // reusing a code.
                if (request > 65535) {
                    notifyChooser(callback, null);
                    addressError("Starta om appen för att välja fler bilder.");
                    return true;
                }
                // These snapshots let onActivityResult check that the same document, server and
                // session are still current when the result arrives.
                fileCallback = callback;
                pendingGeneration = generation;
                pendingRequestCode = request;
pendingServer = allowedServer;
pendingOrigin = Uri.parse(view.getUrl());
pendingChooserSession=authSession.current(System.currentTimeMillis());
                try {
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.addCategory(Intent.CATEGORY_OPENABLE);
                    pick.setType("image/*");
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    boolean cameraReady=false;
                    // Guest captures go to a temp file in the app cache exposed through
                    // FileProvider; if anything fails, the camera choice is left out and partial
                    // files are removed.
                    if(guestMode()){
                        try{
guestCameraFile=createGuestCameraFile();
cameraUri=guestCameraUri(guestCameraFile);
if(cameraUri==null)throw new IOException("Camera URI unavailable");
cameraReady=true;
}catch(IOException | RuntimeException ignored){
cleanGuestCapture(guestCameraFile,cameraUri);
guestCameraFile=null;
cameraUri=null;
}
}else{
                    // Signed-in captures go to a new MediaStore image entry named with the current
                    // time; finishChooser deletes it if it goes unused.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME,
                            "equation_" + System.currentTimeMillis() + ".jpg");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    cameraUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);
                        cameraReady=cameraUri!=null;
                    }
                    // The camera app receives the output URI plus read and write grants; ClipData
                    // carries the grant to the receiving app.
                    if (cameraUri != null) {
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        camera.setClipData(ClipData.newRawUri(
                                "Equation image",
                                cameraUri));
                        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // The chooser offers image picking, with the camera as an extra initial choice
                    // when it was prepared.
                    Intent chooser = Intent.createChooser(
                            pick,
                            NativeStrings.text(MainActivity.this,"Ta foto / välj bild"));
                    if(cameraReady)chooser.putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            new Intent[]{camera});
                    startActivityForResult(chooser, request);
                } catch (ActivityNotFoundException |
                        SecurityException |
                        IllegalArgumentException |
                        IllegalStateException error) {
                    // If no app can take the request, the pending state and any camera file are
                    // discarded and the page receives null.
                    finishChooser(null);
                    addressError("Ingen bildväljare eller kamera\u00e5tkomst finns tillg\u00e4nglig.");
                }
                return true;
            }
        });
    }

/**
 * Creates ocr-capture/guest-<uuid>/capture-*.jpg; the capture- prefix is what
 * cleanAbandonedGuestCaptures matches.
 */
protected File createGuestCameraFile()throws IOException{
 File directory=new File(getCacheDir(),"ocr-capture/"+guestCaptureFolder);
 if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Camera cache unavailable");
 return File.createTempFile("capture-",".jpg",directory);
}

protected Uri guestCameraUri(File file){
 // The authority is the package name plus ".ocrfiles".
 return FileProvider.getUriForFile(this,getPackageName()+".ocrfiles",file);
}

private void cleanGuestCapture(File file,Uri uri){
 // Grants are revoked before deletion; revoke failures are ignored so the file is still deleted.
 if(uri!=null)try{revokeUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);}catch(RuntimeException ignored){}
 if(file!=null)file.delete();
}

/**
 * Deletes every recorded capture, then the folder. File.delete on a directory succeeds only when
 * it is empty.
 */
private void cleanGuestCaptures(){
 for(Map.Entry<Uri,File> entry:guestCaptures.entrySet())cleanGuestCapture(entry.getValue(),entry.getKey());
 guestCaptures.clear();
 new File(getCacheDir(),"ocr-capture/"+guestCaptureFolder).delete();
}

/**
 * Sweeps guest-* folders not registered as live, deleting their capture- files and then the folder
 * if nothing else remains.
 */
private void cleanAbandonedGuestCaptures(){
 File[] groups=new File(getCacheDir(),"ocr-capture").listFiles();
 if(groups==null)return;
 for(File group:groups){
  if(!group.isDirectory()||!group.getName().startsWith("guest-")||LIVE_GUEST_CAPTURES.contains(group.getName()))continue;
  File[] files=group.listFiles();
  if(files!=null)for(File file:files){
   if(file.isFile()&&file.getName().startsWith("capture-")){
    Uri uri=null;
    try{uri=guestCameraUri(file);}catch(RuntimeException ignored){}
    cleanGuestCapture(file,uri);
   }
  }
  group.delete();
 }
}

    /**
     * Tears down everything bound to the dead renderer, then inserts a fresh, configured WebView
     * in the same slot. changingServer stays set during teardown so trust checks fail, and finally
     * restores the caller's value.
     */
    private boolean recoverRenderer(WebView destroyedView) {
        if (destroyed || destroyedView != webView) return true;
        invalidateAccountSave();
        long recoveryGeneration = ++chooserGeneration;
boolean wasChangingServer=changingServer;
// While set, any callback fired during teardown reads the document as untrusted.
changingServer = true;
try {
        if (computeBridge != null) computeBridge.retire();
        computeBridge = null; webMessageAvailable = false;
        cancelThemeSampling();
        allowedServer = null; activeMainPage = null; mainPageFailed = true;
// Without nativeAuth the in-memory session is simply cleared.
if(nativeAuth!=null)nativeAuth.documentLost(); else authSession.clear();
        WebView replacement = new WebView(this);
        webView = replacement;
        // The dead view is removed before being destroyed, and the replacement goes in front of
        // captureDock to keep the layout order.
        themeRoot.removeView(destroyedView);
        destroyedView.destroy();
        themeRoot.addView(replacement,
                themeRoot.indexOfChild(captureDock),new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        configureWebView();
workspaceUnlocked=false;
if(nativeOcr!=null)nativeOcr.authChanged();
if(preferencesDialog!=null)preferencesDialog.dismiss();
updateWorkspaceAccess();
finishChooser(null);
if(guestMode())cleanGuestCaptures();
        // If teardown callbacks started another recovery or destroyed the activity, this run stops
        // before posting its messages.
        if (destroyed || recoveryGeneration != chooserGeneration
                || webView != replacement) return true;
        applyNativeTheme(nativeThemeId);
        configurationRequested = false;
        NativeStrings.set(connectionSummary,"Webbvyn avslutades");
        connectionSummary.setTextColor(themeError());
addressError("Webbvyn avslutades. Anslut igen för att fortsätta.");
} finally { changingServer = wasChangingServer; }
        return true;
    }

    private boolean verifiedWorkspaceSession(){
MemoryAuthSession.Session current=authSession.current(System.currentTimeMillis());
// Trusted only when the live session was issued for the connected root's origin and the bridge is
// still alive.
return current!=null&&allowedServer!=null&&current.attempt.server.equals(NativeHttps.origin(allowedServer.toString()))
&&computeBridge!=null&&!computeBridge.retired();
}

private boolean trustedOcrDocument(){
    // Guest mode needs a verified session only if a subclass makes requiresLogin true; otherwise
    // the page conditions alone decide.
    if(guestMode()){
        if(requiresLogin()&&!verifiedWorkspaceSession())return false;
        return !destroyed&&!changingServer&&!mainPageFailed&&allowedServer!=null
        &&allowedServer.equals(activeMainPage)&&isActivePage(webView,allowedServer);
    }
    // Signed-in trust requires the exact active root page, a live bridge and a current session
    // whose server is that root's origin.
    MemoryAuthSession.Session session=authSession.current(System.currentTimeMillis());
    return !destroyed && !changingServer && !mainPageFailed
            && allowedServer != null && allowedServer.equals(activeMainPage)
            && isActivePage(webView, allowedServer)
            && computeBridge != null && !computeBridge.retired()
            && session != null
            && allowedServer != null
            && session.attempt.server.equals(NativeHttps.origin(allowedServer.toString()));
}

private void applyOcrFormula(String latex){
 if(!trustedOcrDocument())return;
 // JSONObject.quote turns the formula into a JS string literal. The script switches to the
 // calculate tab, sets the value and fires a bubbling input event so the page reacts as if it were
 // typed.
 String script="(()=>{const e=document.getElementById('equationInput');if(!e)return;"
 +"document.getElementById('calculateTab')?.click();e.value="+JSONObject.quote(latex)+";"
 +"e.dispatchEvent(new Event('input',{bubbles:true}));document.getElementById('formulaHeading')?.focus({preventScroll:true});})()";
 webView.evaluateJavascript(script,null);
}

private void invalidateAccountSave(){invalidateAccountSave(true);}

/**
 * heavyExports false leaves exportDocumentEpoch alone, so an open calculation card stays valid.
 */
private void invalidateAccountSave(boolean heavyExports){
 saveDocumentEpoch++;
 if(heavyExports)exportDocumentEpoch++;
 if(nativeLibrarySave!=null)nativeLibrarySave.invalidate();
}

private void openAccountSave(){
 sampleNativeTheme();
 // The snapshot is read first so the save sheet opens with the page's current formula, title and
 // target.
 if(!trustedOcrDocument()){Toast.makeText(this,NativeStrings.text(this,"Logga in med Google för att spara formler."),Toast.LENGTH_LONG).show();return;}
 // The session is captured before the asynchronous read and must still match when the snapshot
 // arrives.
 MemoryAuthSession.Session session=authSession.current(System.currentTimeMillis());
 readSaveSnapshot(snapshot->{
  if(snapshot==null||nativeLibrarySave==null||!authSession.matches(session,System.currentTimeMillis())){
   if(!destroyed)Toast.makeText(this,NativeStrings.text(this,"Vänta tills beräkningen är klar och kontrollera att formeln har 1–2048 tecken."),Toast.LENGTH_LONG).show();
   return;
  }
  nativeLibrarySave.show(snapshot,session);
 });
}

private void markWorkspaceSaved(NativeLibraryProtocol.Snapshot saved){
 if(saved==null||!trustedOcrDocument())return;
 // The WebView and save epoch are captured so an acknowledgement never reaches a page that changed
 // while it was being read.
 WebView documentWebView=webView;long documentGeneration=saveDocumentEpoch;
 MemoryAuthSession.Session session=authSession.current(System.currentTimeMillis());
 readSaveSnapshot(current->{
  // The page is acknowledged only if it still shows exactly what was saved, compared through
  // saved.same.
  if(destroyed||documentWebView!=webView||documentGeneration!=saveDocumentEpoch||!trustedOcrDocument()||!authSession.matches(session,System.currentTimeMillis())||!saved.same(current))return;
  try{JSONObject detail=new JSONObject().put("latex",saved.latex).put("title",saved.title)
   .put("target",saved.target==null?JSONObject.NULL:saved.target).put("revision",saved.revision);
   // The script returns unless location.href equals the saved href, then calls
   // accountSaveAcknowledged, falling back to markWorkspaceSaved when the first is absent.
   documentWebView.evaluateJavascript("(()=>{if(location.href!==" +JSONObject.quote(saved.href)+")return;"
    +"(window.EquationUI?.accountSaveAcknowledged || window.EquationUI?.markWorkspaceSaved)?.(" +detail+");})()",null);
  }catch(JSONException ignored){}
 });
}

/**
 * Each path ends in one call to accepted, with null meaning no usable snapshot.
 */
private void readSaveSnapshot(Consumer<NativeLibraryProtocol.Snapshot>accepted){
 if(!trustedOcrDocument()){accepted.accept(null);return;}
 final WebView documentWebView=webView;final Uri server=allowedServer;
 final long documentGeneration=saveDocumentEpoch;
 final MemoryAuthSession.Session session=authSession.current(System.currentTimeMillis());
 documentWebView.evaluateJavascript(SAVE_PROBE,json->{
// The reply is dropped if the view, save epoch, server, trust or session changed during
// evaluation.
if(destroyed||documentWebView!=webView||documentGeneration!=saveDocumentEpoch||!server.equals(allowedServer)||!trustedOcrDocument()||!authSession.matches(session,System.currentTimeMillis())){
 accepted.accept(null);return;
}
try{
    // Replies over 32768 characters are rejected before parsing.
    if(json==null||json.length()>32768)throw new IllegalArgumentException("snapshot");
    // The script result is a JSON-encoded string; wrapping it in an array decodes it safely.
    JSONArray shell=new JSONArray("["+json+"]");
    // Anything other than one string is rejected; a probe that returned null arrives as the text
    // null, decodes to JSONObject.NULL and is refused here.
    if(shell.length()!=1||!(shell.get(0)instanceof String))throw new IllegalArgumentException("snapshot");
    // NativeLibraryProtocol builds the snapshot and checks it against the root captured at the
    // start.
    accepted.accept(NativeLibraryProtocol.snapshot(NativeProtocol.object(shell.getString(0)),server.toString()));
}catch(JSONException|IllegalArgumentException error){accepted.accept(null);}
});
}

/**
 * Clears the session together with the dialog so updateWorkspaceAccess stops checking it.
 */
private void dismissLibraryDelete(){if(libraryDeleteDialog!=null){libraryDeleteDialog.dismiss();libraryDeleteDialog=null;}libraryDeleteSession=null;}

/**
 * The dialog opens only for the current bridge on a trusted, started document; otherwise result
 * gets false at once.
 */
private void showLibraryDeleteConfirmation(NativeComputeBridge bridge,String id,long version,Consumer<Boolean>result){
 if(destroyed||themeStopped||changingServer||computeBridge!=bridge||!trustedOcrDocument()){result.accept(false);return;}
 dismissLibraryDelete();
 // The session is recorded so updateWorkspaceAccess closes the dialog if it stops matching.
 libraryDeleteSession=authSession.current(System.currentTimeMillis());
 AlertDialog dialog=new AlertDialog.Builder(this).setTitle(NativeStrings.text(this,"Ta bort kontoformel?"))
  .setMessage(NativeStrings.text(this,"Formeln tas bort från ditt kontobibliotek på servern. Detta kan inte ångras.")+"\n\n"+id+" · "+version)
  .setNegativeButton(NativeStrings.text(this,"Avbryt"),(d,w)->result.accept(false)).setPositiveButton(NativeStrings.text(this,"Ta bort"),(d,w)->result.accept(true)).create();
 libraryDeleteDialog=dialog;
 // Every dismissal reports false to result, and the fields are cleared only if they still refer to
 // this dialog.
 dialog.setOnDismissListener(unused->{result.accept(false);if(libraryDeleteDialog==dialog){libraryDeleteDialog=null;libraryDeleteSession=null;}});
 dialog.show();
 // The dialog closes itself after 30 s if it is still the current one.
 themeHandler.postDelayed(()->{if(libraryDeleteDialog==dialog)dialog.dismiss();},30000);
}

    /**
     * References are cleared first, so a rejected root leaves no bridge and no message support.
     * Listeners bind to documentWebView and the root's origin, and each checks that the view and
     * bridge are still current before acting.
     */
    private void installComputeBridge(String server) {
        webMessageAvailable = false;
        computeBridge = null;
        if (!isValidatedHttpsRoot(server)) return;
        WebView documentWebView=webView;
        final NativeComputeBridge bridge=new NativeComputeBridge(
                webView,server,authSession,computeWorker,authUi,
                new AuthenticatedComputeClient(authSession));
computeBridge=bridge;
bridge.setDeleteConfirmation((id,version,result)->
showLibraryDeleteConfirmation(bridge,id,version,result));
// On auth loss from the current bridge with no session left, native sign-in recovery starts.
bridge.setAuthLossListener(()->{
 if(!destroyed&&bridge==computeBridge&&authSession.current(System.currentTimeMillis())==null)recoverNativeAuthentication();
});
// Guest mode with login required also gets a workspace transport, live only while the document,
// bridge and unlocked state hold.
if(guestMode()&&requiresLogin()){
bridge.bindWorkspaceAuth();
workspaceTransport=new NativeWorkspaceTransport(server,authSession,computeWorker,authUi,
 ()->!destroyed&&documentWebView==webView&&bridge==computeBridge&&!bridge.retired()&&workspaceUnlocked,
 ()->{updateWorkspaceAccess();recoverNativeAuthentication();});
workspaceTransport.bindAuthDocument(bridge::workspaceSession);
workspaceTransport.setLocalizer(text->NativeStrings.text(this,text));
}
        try {
            // isFeatureSupported decides whether any listener is added; without it native compute
            // stays off.
            webMessageAvailable=WebViewFeature.isFeatureSupported(
                    WebViewFeature.WEB_MESSAGE_LISTENER);
            if(webMessageAvailable)WebViewCompat.addWebMessageListener(
                            documentWebView,
                            "EqualibCardRetireV1",
                            Collections.singleton(NativeHttps.origin(server)),
                            (view,message,source,mainFrame,proxy)->{
                                // A retire message counts only from the main frame of the exact
                                // root page and the root's origin.
                                if(destroyed||view!=webView||bridge!=computeBridge
                                        ||!mainFrame
                                        ||!server.equals(view.getUrl())
                                ||!NativeHttps.origin(server).equals(
                                        NativeHttps.origin(source.toString())))return;
                                try{if("retire".equals(message.getData()))retireCalculationCard();}
                                catch(IllegalStateException ignored){}
                            });
            if(webMessageAvailable&&guestMode()&&requiresLogin()){
                final NativeWorkspaceTransport transport=workspaceTransport;
                WebViewCompat.addWebMessageListener(
                            documentWebView,
                            "EqualibWorkspaceRequestV1",
                            Collections.singleton(NativeHttps.origin(server)),
                            (view,message,source,mainFrame,proxy)->{
                                if(destroyed||view!=webView||bridge!=computeBridge
                                        ||!mainFrame
                                        ||!NativeHttps.origin(server).equals(
                                                NativeHttps.origin(source.toString()))
                                        ||!server.equals(view.getUrl()))return;
                                // Workspace requests are passed to the transport, whose replies go
                                // back through the same reply proxy.
                                try{transport.receive(message.getData(),reply->proxy.postMessage(reply));}
                                catch(IllegalStateException ignored){}
                            });
            }
            if(webMessageAvailable)WebViewCompat.addWebMessageListener(
                            documentWebView,
                            "EquationNativeComputeV1",
                            Collections.singleton(NativeHttps.origin(server)),
                            (view, message, source, mainFrame, proxy) -> {
                                if (destroyed || view != webView
                                        || bridge != computeBridge) return;
                                String data;
                                try { data = message.getData(); }
                                catch (IllegalStateException ignored) { return; }
                                // Compute messages are forwarded with their origin, frame flag and
                                // page URL; bridge.receive decides whether to act on them.
                                bridge.receive(
                                        view,
                                        source.toString(),
                                        mainFrame,
                                        view.getUrl(),
                                        data,
                                        reply -> proxy.postMessage(reply));
                            });
        } catch (RuntimeException | LinkageError ignored) {
            // A runtime or linkage failure while registering counts as no support.
            webMessageAvailable = false;
        }
        if (!webMessageAvailable)NativeStrings.set(authStatus,"WebMessage-stöd saknas. Uppdatera Android System WebView; native beräkning är stängd.");
    }

    private int themeMuted() {
        return NativeThemePalette.forId(nativeThemeId).muted;
    }

    private int themeSuccess() {
        return NativeThemePalette.forId(nativeThemeId).success;
    }

    private int themeError() {
        return NativeThemePalette.forId(nativeThemeId).error;
    }

    /**
     * Bumping the epoch makes probe replies already in flight fail their epoch check.
     */
    private void cancelThemeSampling() {
        themeEpoch++;
        themeReady = false;
        themeHandler.removeCallbacks(themePoll);
    }

    /**
     * Checks only the page (exact active root, not failed, not stopped), not auth, so theme work
     * continues while signed out.
     */
    private boolean trustedThemeDocument() {
        return !destroyed && !themeStopped && !changingServer && !mainPageFailed
                && allowedServer != null && allowedServer.equals(activeMainPage)
                && isActivePage(webView, allowedServer);
    }

    /**
     * Migrates older keys into the current three. If equalibTheme is empty and the old
     * nativeThemeId key holds dark variant X, with no dark key stored yet, X becomes
     * nativeDarkTheme and also the active theme, and all three keys are written back.
     */
    private void readThemePreferences() {
        SharedPreferences storage = getPreferences(MODE_PRIVATE);
        String preferred = storage.getString("equalibTheme", "");
        // equalibLegacyTheme wins over the older nativeThemeId key once it has been copied.
        String legacy = storage.getString(
                "equalibLegacyTheme",
                storage.getString("nativeThemeId", ""));
        nativeLightTheme = storage.getString(
                "equalibLightTheme",
                "nordisk-ritning");
        nativeDarkTheme = storage.getString(
                "equalibDarkTheme",
                "precision");
        // Stored per-side values that are not variants of their side fall back to the defaults.
        if (!NativeThemePalette.isLightVariant(nativeLightTheme))
            nativeLightTheme = "nordisk-ritning";
        if (!NativeThemePalette.isDarkVariant(nativeDarkTheme))
            nativeDarkTheme = "precision";
        if (!storage.contains("equalibLightTheme")
                && NativeThemePalette.isLightVariant(legacy))
            nativeLightTheme = legacy;
        if (!storage.contains("equalibDarkTheme")
                && NativeThemePalette.isDarkVariant(legacy))
            nativeDarkTheme = legacy;

        // A stored variant is used directly, while "dark" and "light" select the remembered
        // variant of that side.
        if (NativeThemePalette.isVariant(preferred)) {
            nativeThemeId = preferred;
        } else if ("dark".equals(preferred)) {
            nativeThemeId = nativeDarkTheme;
        } else if ("light".equals(preferred)) {
            nativeThemeId = nativeLightTheme;
        } else {
            nativeThemeId = NativeThemePalette.isVariant(legacy)
                    ? legacy : nativeLightTheme;
        }
        // The chosen theme becomes the remembered variant of its own side.
        if (NativeThemePalette.isLightVariant(nativeThemeId))
            nativeLightTheme = nativeThemeId;
        else
            nativeDarkTheme = nativeThemeId;

        SharedPreferences.Editor saved = storage.edit()
                .putString("equalibTheme", nativeThemeId)
                .putString("equalibLightTheme", nativeLightTheme)
                .putString("equalibDarkTheme", nativeDarkTheme);
        // The legacy value is copied once and never overwritten afterwards.
        if (!legacy.isEmpty() && !storage.contains("equalibLegacyTheme")) {
            saved.putString("equalibLegacyTheme", legacy);
        }
        saved.apply();
    }

    /**
     * Rereads the stored preferences and applies them when a new page becomes active.
     */
    private void restoreScopedTheme(Uri server) {
        readThemePreferences();
        applyNativeTheme(nativeThemeId);
    }

    private void selectTheme(String theme) {
        if (!NativeThemePalette.isVariant(theme)) return;
        if (NativeThemePalette.isLightVariant(theme))
            nativeLightTheme = theme;
        else
            nativeDarkTheme = theme;
        // Applied before persisting, and then pushed to the page.
        applyNativeTheme(theme);
        getPreferences(MODE_PRIVATE).edit()
                .putString("equalibTheme", theme)
                .putString("equalibLightTheme", nativeLightTheme)
                .putString("equalibDarkTheme", nativeDarkTheme)
                .apply();
        applyWebPreferences();
    }

    private void applyWebPreferences(){
        if(!trustedThemeDocument())return;
        // Both values go through JSONObject.quote, so they arrive as JS string literals.
        String detail="{theme:"+JSONObject.quote(nativeThemeId)+
                ",language:"+JSONObject.quote(nativeLanguage)+"}";
        webView.evaluateJavascript(
                "(()=>{window.dispatchEvent(new CustomEvent('equalib-native-preferences',"
                        +"{detail:"+detail+"}));})()",null);
    }

/**
 * Requires a finished trusted page, WebMessage support, a validated HTTPS root and a live bridge.
 */
private boolean canStartNativeSignIn(){
    return nativeAuth!=null&&themeReady&&trustedThemeDocument()&&webMessageAvailable
        &&allowedServer!=null&&isValidatedHttpsRoot(allowedServer.toString())
        &&computeBridge!=null&&!computeBridge.retired();
}

/**
 * Checked before and after reading the asset, because the document may change in between.
 */
private boolean acceptsPresentation(
        WebView documentWebView,
        Uri server,
        long epoch) {
    return epoch == themeEpoch
            && documentWebView == webView
            && server != null
            && server.equals(allowedServer)
            && isValidatedHttpsRoot(server.toString())
            && themeReady
            && trustedThemeDocument()
            && computeBridge != null
            && !computeBridge.retired();
}

private void installBundledPresentation(WebView documentWebView){
    // Guest mode never injects the bundled presentation.
    if(guestMode())return;
    final Uri server=allowedServer;
    final long epoch=themeEpoch;
    if(!acceptsPresentation(documentWebView,server,epoch))return;
    try(InputStream in=getAssets().open(PRESENTATION_ASSET);
            ByteArrayOutputStream bytes=new ByteArrayOutputStream()){
        byte[]chunk=new byte[4096];
        for(int count;(count=in.read(chunk))!=-1;){
            // Stops once the total would pass 131072 bytes; exactly 32 full 4096-byte chunks still
            // fit.
            if(bytes.size()+count>128*1024)return;
            bytes.write(chunk,0,count);
        }
        if(!acceptsPresentation(documentWebView,server,epoch))return;
        String script=new String(bytes.toByteArray(),StandardCharsets.UTF_8);
        // Wrapped so the script does nothing unless the page is still at the root it was read for.
        documentWebView.evaluateJavascript(
                "(()=>{if(location.href!==" +JSONObject.quote(server.toString())+
                ")return;\n"+script+"\n})()",
                null);
    }catch(IOException ignored){}
}

private void recoverWebBootstrap(){
if(!themeReady||!trustedThemeDocument()||computeBridge==null||computeBridge.retired())return;
applyWebPreferences();
installBundledPresentation(webView);
// Optional chaining makes this a no-op on pages without EquationCompute.retryBootstrap.
webView.evaluateJavascript("(()=>{window.EquationCompute?.retryBootstrap?.();})()",null);
}

private void recoverNativeAuthentication(){
 if(destroyed||nativeAuth==null||allowedServer==null||!isValidatedHttpsRoot(allowedServer.toString()))return;
 nativeAuth.onForeground(allowedServer.toString());
}

/**
 * force skips the 30 s throttle, as onResume does. uptimeMillis is monotonic, so wall-clock
 * changes do not affect the gate.
 */
private void maintainNativeAuth(boolean force){
 if(destroyed||themeStopped||nativeAuth==null||allowedServer==null||!isValidatedHttpsRoot(allowedServer.toString()))return;
 long now=SystemClock.uptimeMillis();
 if(!force&&now-lastAuthMaintenance<30000L)return;
 lastAuthMaintenance=now;
 nativeAuth.onForeground(allowedServer.toString());
}

    private void sampleNativeTheme() {
        // Removing the pending poll first keeps exactly one chain of 500 ms probes.
        themeHandler.removeCallbacks(themePoll);
        updateWorkspaceAccess();
        // updateWorkspaceAccess runs even when sampling is skipped.
        if (!themeReady || !trustedThemeDocument()) return;
        final long epoch = themeEpoch;
        final long ordinal = ++themeSample;
        final Uri server = allowedServer;
        final WebView documentWebView = webView;
        // The reply is dropped if the epoch, ordinal, view or root changed, so only the newest
        // probe for the current page applies.
        documentWebView.evaluateJavascript(THEME_PROBE, json -> {
            if (epoch != themeEpoch
                    || ordinal != themeSample
                    || !themeReady
                    || documentWebView != webView
                    || !server.equals(allowedServer)
                    || !trustedThemeDocument()
                    || json == null) return;
            try {
                // Over-long replies are ignored before parsing.
                if (json.length() > 2048) return;
                JSONArray fields = new JSONArray(json);
                if (fields.length() != 3
                        || !(fields.get(0) instanceof String)
                        || !(fields.get(1) instanceof String)
                        || !(fields.get(2) instanceof String)) return;
                String href = fields.getString(0);
                String theme = fields.getString(1);
                String language = fields.getString(2);
                // The native choice wins: when the page reports a recognised theme or language
                // different from native, the native values are pushed again. A page reporting
                // "dark" while native holds a variant id gets re-sent that variant.
                if (server.toString().equals(href)
                        && (NativeThemePalette.isVariant(theme)
                                || "light".equals(theme)
                                || "dark".equals(theme))
                        && ("sv".equals(language)
                                || "en".equals(language))
                        && (!theme.equals(nativeThemeId)
                                || !language.equals(nativeLanguage)))
                    applyWebPreferences();
            } catch (JSONException | IllegalArgumentException ignored) {
            }
        });
        // Reschedules itself; cancelThemeSampling or onStop breaks the chain.
        themeHandler.postDelayed(themePoll, 500);
    }

    private void updateWorkspaceAccess() {
// A delete confirmation closes if its session no longer matches or the document is no longer
// trusted.
if(libraryDeleteDialog!=null&&(!authSession.matches(libraryDeleteSession,System.currentTimeMillis())||!trustedOcrDocument()))dismissLibraryDelete();
        boolean trusted = trustedOcrDocument();
        // On the unlocked-to-locked change, saves, the chooser, OCR, compute and the preferences
        // dialog are all invalidated once.
        if (workspaceUnlocked && !trusted) {
            invalidateAccountSave();
            chooserGeneration++;
            finishChooser(null);
            if(nativeOcr!=null)nativeOcr.authChanged();
            if(!guestMode()&&computeBridge!=null)computeBridge.authChanged();
            if(preferencesDialog!=null)preferencesDialog.dismiss();
            NativeStrings.set(authStatus,"Logga in med Google för att fortsätta.");
        }
        workspaceUnlocked = trusted;
accountCard.setVisibility(requiresLogin()&&!trusted?View.VISIBLE:View.GONE);
// INVISIBLE rather than GONE keeps the WebView's layout slot while it is hidden from touch and
// accessibility.
webView.setVisibility(trusted?View.VISIBLE:View.INVISIBLE); webView.setEnabled(trusted); webView.setImportantForAccessibility(trusted?View.IMPORTANT_FOR_ACCESSIBILITY_AUTO:View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
captureDock.setVisibility(trusted?View.VISIBLE:View.GONE); captureButton.setEnabled(trusted); accountSaveButton.setEnabled(trusted);
settingsButton.setEnabled(!destroyed&&!changingServer);
googleButton.setVisibility(requiresLogin()?View.VISIBLE:View.GONE); keepSignedIn.setVisibility(requiresLogin()?View.VISIBLE:View.GONE); renewButton.setVisibility(requiresLogin()?View.VISIBLE:View.GONE); cancelButton.setVisibility(requiresLogin()?View.VISIBLE:View.GONE);googleButton.setEnabled(requiresLogin()&&!trusted&&canStartNativeSignIn());
if(renewButton!=null)renewButton.setEnabled(!destroyed&&nativeAuth!=null&&allowedServer!=null&&isValidatedHttpsRoot(allowedServer.toString()));
// Collapses the bar unless the user opened it, an address error is showing or the page failed.
if(!configurationRequested&&!configurationFeedback&&!mainPageFailed)setConfigurationExpanded(false);
updateBackCallback();
// In guest mode with login, the bridge is told about auth state on every pass once the page is
// ready.
if(guestMode()&&requiresLogin()&&themeReady&&trustedThemeDocument()&&computeBridge!=null)
computeBridge.authChanged();
}

    private void applyNativeLanguage(String language) {
        // Only "sv" and "en" are accepted, and re-selecting the current language does nothing.
        if (!"sv".equals(language) && !"en".equals(language)
                || language.equals(nativeLanguage)) return;
        nativeLanguage = language;
        getPreferences(MODE_PRIVATE).edit()
                .putString("equalibLanguage", language).apply();
        // Relabels every view under the root, then the two controllers' own views.
        NativeStrings.refresh(themeRoot);
        if (nativeOcr != null) nativeOcr.languageChanged();
        if (nativeLibrarySave != null) nativeLibrarySave.languageChanged();
    }

    private void showOverflow() {
        if (destroyed || changingServer) return;
        sampleNativeTheme();
        PopupMenu menu = new PopupMenu(this, settingsButton);
// Item ids are 4 new equation, 5 calculation card, 1 settings, then 2 log out or 3 server
// settings; the third add argument sets display order.
menu.getMenu().add(0, 4, 0, NativeStrings.text(this,"Ny ekvation")).setEnabled(trustedOcrDocument());
menu.getMenu().add(0, 5, 3, NativeStrings.text(this,"Beräkningskort / PDF")).setEnabled(trustedOcrDocument());
menu.getMenu().add(0, 1, 1, NativeStrings.text(this,"Inställningar"));
// Session and generation are captured when the menu opens, so log out acts on the session the user
// saw.
MemoryAuthSession.Session menuSession=authSession.current(System.currentTimeMillis());long menuGeneration=authSession.generation();
if(requiresLogin()&&nativeAuth!=null) menu.getMenu().add(0,2,2,NativeStrings.text(this,"Logga ut"));
else menu.getMenu().add(0,3,2,NativeStrings.text(this,"Serverinställningar"));
menu.setOnMenuItemClickListener(item -> {
 if(destroyed||changingServer)return true;
// Settings and server settings need no trust; log out runs only if the session is unchanged; card
// and new equation are checked against trust again at click time.
if (item.getItemId() == 1) showPreferences();
else if(item.getItemId()==3){configurationRequested=true;setConfigurationExpanded(true);}
else if(item.getItemId()==2){if(authSession.generation()==menuGeneration&&authSession.current(System.currentTimeMillis())==menuSession)nativeAuth.logout();}
else if(!trustedOcrDocument()){}
else if(item.getItemId()==5)openCalculationCard();
else if(item.getItemId()==4)requestNewEquation();
return true;});
menu.show();
}

private void requestNewEquation(){
if(!trustedOcrDocument())return;
webView.evaluateJavascript("(()=>{window.EquationUI?.requestNewEquation?.();})()",null);
}



private void openCalculationCard(){
 retireCalculationCard();
 if(!trustedOcrDocument())return;
 WebView documentWebView=webView;
long generation=exportDocumentEpoch;
long authGeneration=authSession.generation();
MemoryAuthSession.Session session=authSession.current(System.currentTimeMillis());
// One check combines document, export epoch, auth generation, session identity and trust; it runs
// before and after the card reads the page.
BooleanSupplier trusted=()->documentWebView==webView
        &&generation==exportDocumentEpoch
        &&authGeneration==authSession.generation()
        &&session==authSession.current(System.currentTimeMillis())
        &&trustedOcrDocument();
calculationCard=new NativeCalculationCard(this,trusted,returned->{
 if(!trusted.getAsBoolean()){returned.accept(null);return;}
 documentWebView.evaluateJavascript("window.EqualibCalculationCard?.read() ?? null",value->{
  if(!trusted.getAsBoolean()){returned.accept(null);return;}
  // evaluateJavascript returns JSON text, so JSONTokener decodes it; anything not a string,
  // including null, yields null.
  try{Object decoded=new JSONTokener(value).nextValue();returned.accept(decoded instanceof String?(String)decoded:null);}
  catch(Exception ignored){returned.accept(null);}
 });
});
calculationCard.open();
}

private void retireCalculationCard(){
 if(calculationCard!=null){calculationCard.retire();calculationCard=null;}
}

private TextView preferenceHeading(LinearLayout root,String text){
TextView heading=new TextView(this);NativeStrings.set(heading,text);heading.setTextSize(14);
heading.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));heading.setPadding(0,dp(16),0,dp(8));
heading.setTextColor(themeMuted());if(Build.VERSION.SDK_INT>=28)heading.setAccessibilityHeading(true);
root.addView(heading,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));return heading;}

private Button preferenceButton(String text,boolean selected,Runnable action){
Button button=new Button(this);NativeStrings.set(button,text);button.setAllCaps(false);button.setMinHeight(dp(48));button.setMinWidth(dp(48));
button.setTextSize(15);button.setPadding(dp(12),dp(8),dp(12),dp(8));button.setSelected(selected);
// A selected option shows the checkbox drawable beside its text.
if(selected){button.setCompoundDrawablesRelativeWithIntrinsicBounds(android.R.drawable.checkbox_on_background,0,0,0);}
button.setCompoundDrawablePadding(dp(8));button.setOnClickListener(v->action.run());return button;
}

private void showPreferences(){
 if(destroyed||changingServer)return;
 // open goes false on dismissal, so buttons of a closed dialog do nothing.
 AtomicBoolean open=new AtomicBoolean(true);
 LinearLayout root=new LinearLayout(this);
 root.setOrientation(LinearLayout.VERTICAL);
 root.setPadding(dp(20),dp(12),dp(20),dp(12));
 // Applies a change and reopens the dialog so the selection marks follow it.
 Consumer<Runnable> apply=change->{
  // Each change runs, pushes preferences to the page, then closes and rebuilds the dialog so
  // selection marks match.
  if(destroyed||changingServer||!open.get())return;
  change.run();
  applyWebPreferences();
  if(preferencesDialog!=null)preferencesDialog.dismiss();
  showPreferences();
 };
 preferenceHeading(root,"Tema");
 boolean light=NativeThemePalette.forId(nativeThemeId).light;
 LinearLayout modes=new LinearLayout(this);
 modes.setOrientation(LinearLayout.HORIZONTAL);
 Button lightButton=preferenceButton("☀ Ljust",light,()->apply.accept(()->selectTheme(nativeLightTheme)));
 Button darkButton=preferenceButton("☾ Mörkt",!light,()->apply.accept(()->selectTheme(nativeDarkTheme)));
 modes.addView(lightButton,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
 LinearLayout.LayoutParams darkParams=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
 darkParams.setMarginStart(dp(8));
 modes.addView(darkButton,darkParams);
 root.addView(modes,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
 // Only the two variants of the active side are offered.
 String[] variants=light?new String[]{"nordisk-ritning","arbetsblad"}:new String[]{"precision","verkstad"};
 for(String variant:variants){
  root.addView(preferenceButton(NativeThemePalette.name(variant),variant.equals(nativeThemeId),
   ()->apply.accept(()->selectTheme(variant))),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
 }
 preferenceHeading(root,"Språk");
 for(String language:new String[]{"en","sv"}){
  root.addView(preferenceButton("en".equals(language)?"English":"Svenska",language.equals(nativeLanguage),
   ()->apply.accept(()->applyNativeLanguage(language))),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
 }
 preferenceHeading(root,"Anslutning");
 // Opens the server bar and closes the dialog without changing preferences.
 root.addView(preferenceButton("Serverinställningar",false,()->{
  if(destroyed||changingServer||!open.get())return;
  configurationRequested=true;
  setConfigurationExpanded(true);
  if(preferencesDialog!=null)preferencesDialog.dismiss();
 }),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
 ScrollView scroll=new ScrollView(this);
 scroll.setFillViewport(true);
 scroll.addView(root);
 AlertDialog dialog=new AlertDialog.Builder(this)
  .setTitle("Equalib · "+NativeStrings.text(this,"Inställningar")).setView(scroll)
  .setNegativeButton(NativeStrings.text(this,"Stäng"),null).create();
 preferencesDialog=dialog;
 dialog.setOnDismissListener(unused->{open.set(false);if(preferencesDialog==dialog)preferencesDialog=null;});
 dialog.show();
 // Colors are applied after show, to the views built above.
 NativeThemePalette palette=NativeThemePalette.forId(nativeThemeId);
 root.setBackgroundColor(palette.surface);
 colorThemeControls(root,palette);
}

private GradientDrawable themeControl(int fill,int stroke){
 GradientDrawable shape=new GradientDrawable();
 shape.setColor(fill);
 shape.setCornerRadius(dp(12));
 shape.setStroke(dp(1),stroke);
 return shape;
}

/**
 * Recurses through groups. CheckBox is tested before Button because CheckBox is a Button subclass
 * and would otherwise get button styling.
 */
private void colorThemeControls(View view,NativeThemePalette palette){
 if(view instanceof CheckBox){
  CheckBox box=(CheckBox)view;
  box.setTextColor(palette.text);
  box.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},new int[0]},
   new int[]{palette.accent,palette.muted}));
  return;
 }
 if(view instanceof Button){
  Button button=(Button)view;
  boolean nordic="nordisk-ritning".equals(nativeThemeId);
  // Capture and sign-in buttons are primary everywhere; under nordisk-ritning, so is the button
  // whose text is "Anslut" in the current language.
  boolean primary=button==captureButton||button==googleButton
   ||(nordic&&NativeStrings.text(this,"Anslut").contentEquals(button.getText()));
  int disabledText=nordic?Color.rgb(90,109,115):palette.muted;
  int disabledFill=nordic?Color.rgb(230,236,238):palette.surface;
  // The first matching state wins: disabled text first, otherwise primary buttons take accentText
  // and the rest take text.
  button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},new int[0]},
   new int[]{disabledText,primary?palette.accentText:palette.text}));
  button.setCompoundDrawableTintList(button.getTextColors());
  // States are matched in order (disabled, focused, pressed, default), so a focused and pressed
  // button shows the focus drawable.
  StateListDrawable background=new StateListDrawable();
  background.addState(new int[]{-android.R.attr.state_enabled},themeControl(disabledFill,palette.border));
  // Focus shows an outer ring around an inset fill.
  LayerDrawable focused=new LayerDrawable(new Drawable[]{themeControl(palette.surface,palette.text),
   themeControl(primary?palette.accent:palette.hover,primary?palette.accentText:palette.text)});
  // The fill is inset 3 dp so the outer layer shows as a ring.
  focused.setLayerInset(1,dp(3),dp(3),dp(3),dp(3));
  background.addState(new int[]{android.R.attr.state_focused},focused);
  background.addState(new int[]{android.R.attr.state_pressed},
   themeControl(primary?palette.accent:palette.hover,palette.border));
  background.addState(new int[0],themeControl(primary?palette.accent:palette.surface,palette.border));
  button.setBackground(background);
  return;
 }
 if(view instanceof ViewGroup){
  ViewGroup group=(ViewGroup)view;
  for(int i=0;i<group.getChildCount();i++)colorThemeControls(group.getChildAt(i),palette);
 }
}

@SuppressWarnings("deprecation")
private void applyNativeTheme(String theme){
 // Unknown ids fall back to nordisk-ritning.
 if(!NativeThemePalette.allowed(theme))theme="nordisk-ritning";
 // The old success and error colors are read before nativeThemeId changes, so labels can be mapped
 // to the new palette.
 int previousSuccess=themeSuccess();
 int previousError=themeError();
 nativeThemeId=theme;
 NativeThemePalette palette=NativeThemePalette.forId(theme);
 themeRoot.setBackgroundColor(palette.background);
 themeHeader.setBackgroundColor(palette.background);
 brand.setTextColor(palette.text);
 symbol.setImageTintList(ColorStateList.valueOf(palette.accent));
 captureDock.setBackgroundColor(palette.surface);
 accountCard.setBackground(themeControl(palette.surface,palette.border));
 accountTitle.setTextColor(palette.text);
 if(nativeLibrarySave!=null)nativeLibrarySave.theme(theme);
 connectionBar.setBackgroundColor(palette.surface);
 webView.setBackgroundColor(palette.background);
 // Status texts keep their role (error, success or neutral) in the new palette.
 for(TextView label:new TextView[]{status,connectionSummary,authStatus}){
  int current=label.getCurrentTextColor();
  // A label in the old error color becomes the new error color, the old success color becomes the
  // new success color, and anything else becomes muted.
  label.setTextColor(current==previousError?palette.error:current==previousSuccess?palette.success:palette.muted);
 }
 serverInput.setTextColor(palette.text);
 serverInput.setHintTextColor(palette.muted);
 serverInput.setBackgroundTintList(ColorStateList.valueOf(palette.border));
 NativeEditorDrawable.apply(serverInput,theme);
 colorThemeControls(themeHeader,palette);
 colorThemeControls(connectionBar,palette);
 colorThemeControls(accountCard,palette);
 colorThemeControls(captureDock,palette);
 if(nativeOcr!=null)nativeOcr.theme(theme);
 getWindow().setStatusBarColor(palette.background);
 getWindow().setNavigationBarColor(palette.background);
 View decor=getWindow().getDecorView();
 int flags=decor.getSystemUiVisibility();
 int lightBars=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
 // Light palettes switch on dark icons in the status and navigation bars; dark palettes clear both
 // flags.
 decor.setSystemUiVisibility(palette.light?flags|lightBars:flags&~lightBars);
}

@Override protected void onStop(){
 dismissLibraryDelete();
 // Save snapshots are invalidated but export state is kept, so a card opened before stopping still
 // works.
 invalidateAccountSave(false);
 themeStopped=true;
 // In-flight theme probes are invalidated and both polls stop until onStart.
 themeEpoch++;
 themeHandler.removeCallbacks(themePoll);
 themeHandler.removeCallbacks(authMonitor);
 super.onStop();
}

@Override protected void onResume(){
 super.onResume();
 // Pending sign-in is expired first, then auth maintenance runs regardless of the 30 s throttle.
 if(nativeAuth!=null){nativeAuth.expirePending();maintainNativeAuth(true);}
 if(webView!=null){updateWorkspaceAccess();recoverWebBootstrap();}
}

@Override protected void onStart(){
 super.onStart();
 themeStopped=false;
 // Removing before posting keeps a single monitor chain.
 themeHandler.removeCallbacks(authMonitor);
 themeHandler.post(authMonitor);
 // A page that finished before stopping resumes sampling at once.
 if(themeReady)sampleNativeTheme();
}

/**
 * preferencesDialog, libraryDeleteDialog and libraryDeleteSession are non-null only while their
 * dialog is open.
 */
private AlertDialog preferencesDialog;
private AlertDialog libraryDeleteDialog;
private MemoryAuthSession.Session libraryDeleteSession;

private boolean isDebugBuild(){
 return(getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
}

/**
 * An address counts as a validated HTTPS root when NativeHttps.origin accepts it without throwing
 * IllegalArgumentException.
 */
private boolean isValidatedHttpsRoot(String server){
    if(server==null)return false;
    try{
        NativeHttps.origin(server);
        return true;
    }catch(IllegalArgumentException ignored){
        return false;
    }
}

/**
 * With no explicit port, https means 443 and any other scheme 80.
 */
private int effectivePort(Uri uri){
 if(uri.getPort()!=-1)return uri.getPort();
 return "https".equalsIgnoreCase(uri.getScheme())?443:80;
}

/**
 * Works on the raw authority: drops userinfo up to the last '@', handles bracketed IPv6, and
 * accepts only decimal ports from 1 to 65535. A missing port passes; "h:" and "h:0" fail;
 * "[::1]:8443" passes.
 */
private boolean validPort(Uri uri){
    if(uri==null||uri.getEncodedAuthority()==null)return false;
    String authority=uri.getEncodedAuthority();
    // Any backslash in the authority rejects it.
    if(authority.indexOf('\\')>=0)return false;
    String hostPort=authority.substring(authority.lastIndexOf('@')+1);
    int colon;
    if(hostPort.startsWith("[")){
        int close=hostPort.indexOf(']');
        if(close<0)return false;
        if(close==hostPort.length()-1)return true;
        colon=close+1;
        if(hostPort.charAt(colon)!=':')return false;
    }else{
        colon=hostPort.indexOf(':');
        if(colon<0)return true;
    }
    String port=hostPort.substring(colon+1);
    if(port.isEmpty())return false;
    int value=0;
    for(int i=0;i<port.length();i++){
        char c=port.charAt(i);
        if(c<'0'||c>'9')return false;
        value=(value*10)+c-'0';
        // Stops as soon as the value passes 65535, so long digit strings cannot overflow int.
        if(value>65535)return false;
    }
    return value>0;
}

/**
 * Requires both ports to pass validPort, and a null host on the candidate compares as "", which
 * never matches a real host.
 */
private boolean sameOrigin(Uri candidate){
 return allowedServer!=null&&candidate!=null&&validPort(allowedServer)&&validPort(candidate)&&allowedServer.getScheme().equalsIgnoreCase(candidate.getScheme())
  &&allowedServer.getHost().equalsIgnoreCase(candidate.getHost()==null?"":candidate.getHost())&&effectivePort(allowedServer)==effectivePort(candidate);
}

/**
 * The page must be same-origin and equal to the view's URL.
 */
private boolean isCurrentPage(WebView view,Uri page){
    return !destroyed&&view==webView&&sameOrigin(page)
            &&view.getUrl()!=null&&page.equals(Uri.parse(view.getUrl()));
}

private boolean isActivePage(WebView view,Uri page){
    return activeMainPage!=null&&activeMainPage.equals(page)
            &&isCurrentPage(view,page);
}

/**
 * Network failures expand the bar and show the message unless an address error already holds the
 * status line.
 */
private void navigationError(String message){setConfigurationExpanded(true);NativeStrings.set(connectionSummary,"Kontrollera anslutningen");connectionSummary.setTextColor(themeError());if(!configurationFeedback){NativeStrings.set(status,message);status.setTextColor(themeError());}}

/**
 * Address errors always take the status line and stop page-load text from replacing it.
 */
private void addressError(String message){configurationFeedback=true;setConfigurationExpanded(true);NativeStrings.set(status,message);status.setTextColor(themeError());}

private void openSelectedServerInBrowser(){
 // ExternalBrowserPolicy returns null for roots it will not open, which is reported instead of
 // launching.
 String server=ExternalBrowserPolicy.safeRoot(allowedServer==null?null:allowedServer.toString());
 if(server==null){addressError("Anslut först till en betrodd HTTPS-rotadress. Inga inloggningsuppgifter överförs.");return;}
 try{
  // The selector intent targets browser apps for the root URL; the page's session is not shared
  // with it.
  Intent browser=Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,Intent.CATEGORY_APP_BROWSER);
  browser.setData(Uri.parse(server));startActivity(browser);
addressError("Systemwebbläsaren öppnas. Dess inloggning delas inte med appen.");
 }catch(ActivityNotFoundException error){addressError("Ingen systemwebbläsare finns tillgänglig.");}
}

private void loadServer(String value) {
    String server=value==null?"":value.trim();
    if(server.isEmpty()){addressError("Ange adressen till din betrodda server.");return;}
    // Without a scheme, debug builds assume http and release builds https.
    if(!server.contains("://"))server=(isDebugBuild()?"http://":"https://")+server;
    Uri parsed;
    try{
        parsed=Uri.parse(server);
        String scheme=parsed.getScheme();
// Apart from validated HTTPS roots, debug builds accept only http to 127.0.0.1.
boolean trusted=isValidatedHttpsRoot(server)||(isDebugBuild()&&"http".equalsIgnoreCase(scheme)&&"127.0.0.1".equals(parsed.getHost()));
String path=parsed.getPath();
// Userinfo, query, fragment, any path other than "/" and invalid ports are all rejected.
if(!trusted||parsed.getHost()==null||parsed.getHost().isEmpty()||parsed.getUserInfo()!=null||parsed.getQuery()!=null||parsed.getFragment()!=null||(path!=null&&!path.isEmpty()&&!"/".equals(path))||!validPort(parsed)){
            addressError("Ange serverns rotadress med HTTPS. Debug tillåter endast HTTP till 127.0.0.1 via USB.");return;}
}catch(RuntimeException ignored){addressError("Serveradressen är ogiltig.");return;}
// These fixed addresses are replaced by the default server.
if("203.0.113.10".equals(parsed.getHost())||"203.0.113.11".equals(parsed.getHost())){server=DEFAULT_SERVER;parsed=Uri.parse(server);}
if(!server.endsWith("/"))server+="/";
invalidateAccountSave();
// The generation bump and cancelled chooser are checked before anything is torn down; a newer call
// or destroy during clean-up aborts this one.
long generation=++chooserGeneration;
boolean wasChangingServer=changingServer;
changingServer=true;
try{finishChooser(null);}finally{changingServer=wasChangingServer;}
if(destroyed||generation!=chooserGeneration)return;
// commit is synchronous, so a failed write aborts before the current page is touched.
if(!getPreferences(MODE_PRIVATE).edit().putString("server",server).commit()){
    addressError("Serveradressen kunde inte sparas. Försök ansluta igen.");return;}
if(guestMode())cleanGuestCaptures();
// Switching to another origin signs out first, so a session for the old server is not carried
// over.
if(nativeAuth!=null&&allowedServer!=null&&!sameOrigin(parsed))nativeAuth.logout();
        dismissLibraryDelete();
        if (computeBridge != null) computeBridge.retire();
if(workspaceTransport!=null)workspaceTransport.retire();
// The old view stops loading, leaves the layout and is destroyed, and a new one takes its place in
// front of captureDock.
WebView old=webView;
old.stopLoading();themeRoot.removeView(old);old.destroy();
WebView replacement=new WebView(this);
webView=replacement;
themeRoot.addView(replacement,themeRoot.indexOfChild(captureDock),
  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
configureWebView();
cancelThemeSampling();
applyNativeTheme(nativeThemeId);
// Both are set together so the first load of the new root is the active page.
activeMainPage=allowedServer=Uri.parse(server);
        serverInput.setText(server);
        configurationRequested = false;
        configurationFeedback=false;
        setConfigurationExpanded(false);
        NativeStrings.set(connectionSummary,"Ansluter…");
        connectionSummary.setTextColor(themeMuted());
        mainPageFailed = false;
        NativeStrings.set(status,"Ansluter…");
        status.setTextColor(themeMuted());
// The bridge is installed before loadUrl so its message listeners exist when the page starts.
if(requiresLogin())installComputeBridge(server);
webView.loadUrl(server);
updateWorkspaceAccess();
    }

/**
 * The OCR controller consumes its own results first; any other code must match the pending
 * chooser.
 */
@Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
    super.onActivityResult(requestCode,resultCode,data);
    if(nativeOcr!=null&&nativeOcr.result(requestCode,resultCode,data))return;
    if(requestCode!=pendingRequestCode||fileCallback==null)return;
    // The result is accepted only if the document is still trusted, the session (outside guest
    // mode), generation and server are unchanged, and both the launch origin and the current URL
    // are same-origin.
    boolean authorized=trustedOcrDocument()&&(guestMode()||authSession.matches(pendingChooserSession,System.currentTimeMillis()))
        &&pendingGeneration==chooserGeneration&&pendingServer!=null&&pendingServer.equals(allowedServer)
        &&sameOrigin(pendingOrigin)
            &&webView.getUrl()!=null&&sameOrigin(Uri.parse(webView.getUrl()));
    Uri[] results=null;
    if(authorized&&resultCode==Activity.RESULT_OK){
        Uri picked=data!=null?data.getData():null;
        // Guest mode accepts only content: URIs from the picker. A camera result is used when the
        // picker returned nothing, and in guest mode only if the capture file is non-empty.
        if(picked!=null&&(!guestMode()||"content".equals(picked.getScheme())))results=new Uri[]{picked};
        else if(picked==null&&cameraUri!=null)if(guestMode()){if(guestCameraFile!=null&&guestCameraFile.length()>0)results=new Uri[]{cameraUri};}else results=new Uri[]{cameraUri};
    }finishChooser(results);
}

/**
 * Copies and clears all pending state before running callbacks, so a re-entrant call sees nothing
 * pending. Guest mode keeps a camera file that was handed over and deletes any other; signed-in
 * mode deletes an unused MediaStore entry.
 */
private void finishChooser(Uri[] results){
 ValueCallback<Uri[]> callback=fileCallback;Uri camera=cameraUri;File guestCamera=guestCameraFile;fileCallback=null;cameraUri=null;guestCameraFile=null;pendingServer=null;pendingOrigin=null;pendingChooserSession=null;
 pendingGeneration=0;pendingRequestCode=-1;
 if(guestMode()){
  if(camera!=null&&results!=null&&results.length>0&&camera.equals(results[0]))guestCaptures.put(camera,guestCamera);else cleanGuestCapture(guestCamera,camera);
 }else if(camera!=null&&(results==null||results.length==0||!camera.equals(results[0])))try{getContentResolver().delete(camera,null,null);}catch(RuntimeException ignored){addressError("Den oanvända kamerabilden kunde inte raderas.");}
 notifyChooser(callback,results);
}

/**
 * Callback failures are logged and swallowed so clean-up continues.
 */
private void notifyChooser(ValueCallback<Uri[]> callback,Uri[] results){
 if(callback!=null){
  try{callback.onReceiveValue(results);}
  catch(RuntimeException ignored){Log.w("EquationChooser","Filväljarens callback kunde inte slutföras.");}
 }
}

/**
 * Saves the current counter so onCreate can restore it with max.
 */
@Override protected void onSaveInstanceState(Bundle outState){
    outState.putInt(CHOOSER_HIGH_WATER, NEXT_CHOOSER_REQUEST.get());
    super.onSaveInstanceState(outState);
}

    /**
     * The destroyed flag is set early so late callbacks bail out. Controllers, auth and workers
     * stop before the WebView is destroyed, and finally still runs the transport, capture and
     * dialog clean-up and super.onDestroy if finishChooser throws.
     */
    @Override protected void onDestroy() {
        retireCalculationCard();
themeHandler.removeCallbacks(authMonitor);if(nativeLibrarySave!=null)nativeLibrarySave.destroy();
dismissLibraryDelete();
destroyed = true;
updateBackCallback();
if(nativeOcr!=null)nativeOcr.destroy();
dismissLibraryDelete();
if(computeBridge!=null)computeBridge.retire();
if(nativeAuth!=null)nativeAuth.destroy();else authSession.destroy();
// shutdown lets queued auth tasks finish, while shutdownNow interrupts the compute thread and
// drops its queue.
authWorker.shutdown();computeWorker.shutdownNow();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        cancelThemeSampling();
chooserGeneration++;
try{
 finishChooser(null);
}finally{
if(workspaceTransport!=null)workspaceTransport.retire();
if(guestMode()){cleanGuestCaptures();LIVE_GUEST_CAPTURES.remove(guestCaptureFolder);}
if(preferencesDialog!=null)preferencesDialog.dismiss();
super.onDestroy();
}
}

/**
 * Guest mode always handles back; otherwise an open server bar or trusted WebView history does.
 */
private boolean hasAppBackNavigation(){
    return !destroyed && (guestMode()
            || (connectionBar != null
            && connectionBar.getVisibility() == View.VISIBLE)
            || (webView != null
            && trustedOcrDocument()
            && webView.canGoBack()));
}

private void updateBackCallback(){
    // The dispatcher API exists from API 33; older versions use onBackPressed.
    if(Build.VERSION.SDK_INT<33)return;
    // A callback is registered only while the app has back handling, so the system default runs
    // otherwise.
    if(hasAppBackNavigation()){
        if(appBackCallback==null){
            appBackCallback=(OnBackInvokedCallback)() -> {
                consumeAppBackNavigation();
                updateBackCallback();
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    (OnBackInvokedCallback)appBackCallback);
        }
    }else if(appBackCallback!=null){
        getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                (OnBackInvokedCallback)appBackCallback);
        appBackCallback=null;
    }
}

/**
 * An open server bar closes first, then WebView history goes back, then guest mode moves the task
 * to the back instead of finishing.
 */
private boolean consumeAppBackNavigation(){
    if(destroyed)return false;
    if(connectionBar!=null&&connectionBar.getVisibility()==View.VISIBLE){
        configurationRequested=false;
        setConfigurationExpanded(false);
        return true;
    }
    if(webView!=null&&trustedOcrDocument()&&webView.canGoBack()){
        retireLibraryWaitForBack();
        webView.goBack();
        return true;
    }
    if(guestMode()){
        retireLibraryWaitForBack();
        moveTaskToBack(true);
        return true;
    }
    return false;
}

/**
 * Tells the bridge that library navigation is happening and closes any delete confirmation before
 * leaving the page.
 */
private void retireLibraryWaitForBack(){
 if(computeBridge==null||!trustedOcrDocument())return;
 try{computeBridge.libraryNavigation();}catch(IllegalStateException ignored){}
dismissLibraryDelete();
}

@Override public void onBackPressed(){
    // Falls back to the default behaviour when the app has nothing to go back to.
    if(!consumeAppBackNavigation())super.onBackPressed();
    updateBackCallback();
}
}
