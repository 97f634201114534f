/*
 * Shows a dialog where the user reviews the current formula and target, names it and saves it to
 * their account library. `show` builds the views once for each open dialog and creates a new
 * AtomicBoolean scope. `save` re-reads the workspace, compares it with the reviewed snapshot and
 * runs `client.save` on the worker executor. The result is posted back through `ui` and ignored if
 * the scope or session no longer matches. Unconfirmed payloads stay in `pending` after the dialog
 * closes. A retry with the same formula, target and name therefore reuses the same random id and
 * tells the client that an earlier attempt was made.
 */
package se.pelridex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeLibrarySaveController {
    interface SnapshotReader {
        void read(Consumer<NativeLibraryProtocol.Snapshot> callback);
    }

    /**
     * `payload` is the final document with its random id. `attempted` becomes true once a request
     * has been started, and every later retry passes true to `client.save`.
     */
    private static final class Pending {
        final JSONObject payload;
        boolean attempted;

        Pending(JSONObject payload) {
            this.payload = payload;
        }
    }

    private final Activity activity;
    private final MemoryAuthSession ram;
    private final Executor worker;
    private final Executor ui;
    private final BooleanSupplier trusted;
    private final SnapshotReader snapshots;
    private final Runnable authLoss;
    private final AuthenticatedLibraryClient client;
    private final Consumer<NativeLibraryProtocol.Snapshot> saved;
    /**
     * Keyed by server, owner and the payload text built with a constant id. Insertion order is
     * kept, size is capped at 8 in `save`, and entries leave only on a confirmed save or in
     * `destroy`.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private AlertDialog dialog;
    /**
     * A new instance is created for each dialog. `valid` compares it by identity, so callbacks
     * from an earlier dialog are dropped even after a new one has opened.
     */
    private AtomicBoolean scope;
    private NativeHttps.Cancellation cancellation;
    private NativeMathPreview mathPreview;
    private NativeMathPreview targetPreview;
    private NativeOcrViewport viewport;
    private LinearLayout body;
    private TextView heading;
    private TextView hint;
    private TextView formula;
    private TextView target;
    private EditText name;
    private TextView status;
    private CheckBox reviewed;
    private Button save;
    /**
     * `busy` covers the time from a save click to its outcome. `complete` keeps the save button
     * disabled after a confirmed save until `show` builds a new dialog.
     */
    private boolean busy;
    private boolean complete;
    private boolean destroyed;
    /**
     * Kept across dialogs and applied by `paint`, including in dialogs opened later.
     */
    private String themeId = "precision";

    /**
     * The shorter constructors default `client` to a new AuthenticatedLibraryClient over `ram` and
     * `saved` to a no-op.
     */
    NativeLibrarySaveController(Activity activity, MemoryAuthSession ram, Executor worker,
            Executor ui, BooleanSupplier trusted, SnapshotReader snapshots,
            Runnable authLoss) {
        this(activity, ram, worker, ui, trusted, snapshots, authLoss,
            new AuthenticatedLibraryClient(ram), snapshot -> {});
    }

    NativeLibrarySaveController(Activity activity, MemoryAuthSession ram, Executor worker,
            Executor ui, BooleanSupplier trusted, SnapshotReader snapshots,
            Runnable authLoss, Consumer<NativeLibraryProtocol.Snapshot> saved) {
        this(activity, ram, worker, ui, trusted, snapshots, authLoss,
            new AuthenticatedLibraryClient(ram), saved);
    }

    NativeLibrarySaveController(Activity activity, MemoryAuthSession ram, Executor worker,
            Executor ui, BooleanSupplier trusted, SnapshotReader snapshots,
            Runnable authLoss, AuthenticatedLibraryClient client) {
        this(activity, ram, worker, ui, trusted, snapshots, authLoss, client, snapshot -> {});
    }

    NativeLibrarySaveController(Activity activity, MemoryAuthSession ram, Executor worker,
            Executor ui, BooleanSupplier trusted, SnapshotReader snapshots,
            Runnable authLoss, AuthenticatedLibraryClient client,
            Consumer<NativeLibraryProtocol.Snapshot> saved) {
        this.activity = activity;
        this.ram = ram;
        this.worker = worker;
        this.ui = ui;
        this.trusted = trusted;
        this.snapshots = snapshots;
        this.authLoss = authLoss;
        this.client = client;
        this.saved = saved;
    }

    /**
     * Rounds density-scaled pixels; for example, density 2.625 turns dp(20) = 52.5 into 53.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * `body` must already be assigned, and views are appended in call order, so the order of these
     * calls sets the dialog layout.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        NativeStrings.set(view, value);
        view.setTextSize(size);
        view.setPadding(0, dp(8), 0, dp(8));
        body.addView(view, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * When a dialog already exists it is only shown again, and the new snapshot and session are
     * ignored.
     */
    void show(NativeLibraryProtocol.Snapshot snapshot, MemoryAuthSession.Session session) {
        if (destroyed || !trusted.getAsBoolean()
                || !ram.matches(session, System.currentTimeMillis())) return;
        if (dialog != null) {
            dialog.show();
            return;
        }
        // The local `current` is captured by the save listener, which ties each save to this
        // dialog's scope.
        AtomicBoolean current = scope = new AtomicBoolean(true);
        busy = false;
        complete = false;
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), 0, dp(20), dp(12));
        hint = text("Formel, namn och valt mål sparas. Originalbild, värden och resultat följer inte med.", 13);
        mathPreview = new NativeMathPreview(activity, snapshot.latex, 22, themeId);
        // The preview height grows with the font scale; for example, fontScale 1.3 gives dp(96) ×
        // 1.3.
        body.addView(mathPreview, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.round(dp(96) * activity.getResources().getConfiguration().fontScale)));
        if (snapshot.target != null) {
            targetPreview = new NativeMathPreview(activity, snapshot.target, 18, themeId);
            body.addView(targetPreview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(dp(64) * activity.getResources().getConfiguration().fontScale)));
        }
        text("LaTeX", 13);
        formula = text("", 16);
        NativeStrings.forget(formula);
        formula.setText(snapshot.latex);
        NativeStrings.description(formula, "Granskad kontoformel");
        formula.setTextIsSelectable(true);
        // Forces left-to-right order so the LaTeX source keeps its order under right-to-left
        // locales.
        formula.setTextDirection(View.TEXT_DIRECTION_LTR);
        target = text(snapshot.target == null
            ? "Inget beräkningsmål valt" : "Beräkningsmål: " + snapshot.target, 13);
        NativeStrings.description(target, "Kontoformelns beräkningsmål");
        text("Namn på formeln", 13);
        name = new EditText(new ContextThemeWrapper(activity, R.style.NativeEditorPrecision));
        name.setSingleLine(true);
        name.setTextSize(16);
        NativeStrings.hint(name, "Till exempel dimensionerande hållfasthet");
        NativeStrings.description(name, "Namn på kontoformeln");
        // 80 matches the title limit that NativeLibraryProtocol enforces.
        name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
        name.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        name.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // An empty snapshot title is replaced by a default label, since a blank name would keep
        // the save button disabled.
        String initialTitle = snapshot.title.isEmpty()
            ? NativeStrings.text(activity, "Formel från telefonen") : snapshot.title;
        // Uses the same server, owner prefix that `save` puts in pending keys. If an unconfirmed
        // save matches this formula and target, its title is restored, and the last match in
        // insertion order wins. A retry then rebuilds the same identity and reuses that entry's
        // id.
        String prefix = session.attempt.server + "\n" + session.owner + "\n";
        for (Map.Entry<String, Pending> item : pending.entrySet()) {
            if (item.getKey().startsWith(prefix)
                    && snapshot.latex.equals(item.getValue().payload.optString("latex"))
                    && Objects.equals(snapshot.target, item.getValue().payload.isNull("target")
                        ? null : item.getValue().payload.optString("target"))) {
                initialTitle = item.getValue().payload.optString("title");
            }
        }
        name.setText(initialTitle);
        body.addView(name, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        reviewed = new CheckBox(activity);
        NativeStrings.set(reviewed, "Jag har granskat formeln och beräkningsmålet");
        reviewed.setMinHeight(dp(48));
        body.addView(reviewed, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        status = text("Spara på kontot för att hitta ekvationen i Bibliotek.", 13);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        save = new Button(activity);
        NativeStrings.set(save, "Spara på kontot");
        save.setAllCaps(false);
        save.setMinHeight(dp(52));
        save.setPadding(dp(16), dp(8), dp(16), dp(8));
        body.addView(save, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Stays disabled until `update` sees the checkbox ticked and a non-blank name.
        save.setEnabled(false);
        reviewed.setOnCheckedChangeListener((button, checked) -> update());
        name.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { update(); }
            @Override public void afterTextChanged(Editable value) {}
        });
        save.setOnClickListener(view -> save(snapshot, session, current));
        viewport = new NativeOcrViewport(activity);
        viewport.addView(body);
        heading = new TextView(activity);
        NativeStrings.set(heading, "Equalib · Spara på ditt konto");
        heading.setTextSize(21);
        heading.setPadding(dp(20), dp(20), dp(20), dp(8));
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        dialog = new AlertDialog.Builder(activity)
            .setCustomTitle(heading)
            .setView(viewport)
            .setNegativeButton(NativeStrings.text(activity, "Stäng"), (button, index) -> {})
            .create();
        // Every dismissal, including the close button and `invalidate`, runs `release`.
        dialog.setOnDismissListener(value -> release());
        dialog.show();
        // Runs after `show`, because the negative button that `paint` styles is only available
        // once the dialog is shown.
        paint();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            viewport.bind(dialog.getWindow());
        }
    }

    /**
     * Runs on every checkbox or text change and after each outcome, so the button reflects `busy`,
     * `complete`, the checkbox and the name together.
     */
    private void update() {
        if (save != null) save.setEnabled(!busy && !complete && reviewed.isChecked()
            && !name.getText().toString().trim().isEmpty());
    }

    /**
     * Used again after each async step, because the dialog, scope, trust state or session can
     * change while work is in flight.
     */
    private boolean valid(AtomicBoolean current, MemoryAuthSession.Session session) {
        return !destroyed && scope == current && current.get() && dialog != null && trusted.getAsBoolean()
            && ram.matches(session, System.currentTimeMillis());
    }

    private void save(NativeLibraryProtocol.Snapshot snapshot,
            MemoryAuthSession.Session session, AtomicBoolean current) {
        if (!valid(current, session) || busy || complete || !reviewed.isChecked()) return;
        String value = name.getText().toString().trim();
        if (value.isEmpty()) return;
        // Marks the controller busy and locks the inputs before the async read, so repeated taps
        // return early at the guard above.
        busy = true;
        update();
        name.setEnabled(false);
        reviewed.setEnabled(false);
        NativeStrings.set(status, "Kontrollerar arbetsytan och kontot…");
        snapshots.read(latest -> {
            if (!valid(current, session)) return;
            // When the workspace changed since review, the checkbox is cleared, so the user must
            // review again before saving.
            if (!snapshot.same(latest)) {
                reset("Arbetsytan ändrades. Stäng och granska den aktuella formeln igen.");
                reviewed.setChecked(false);
                return;
            }
            try {
                // The constant id makes the candidate text, and so the pending key, depend only on
                // title, formula and target, not on a random id.
                JSONObject candidate = NativeLibraryProtocol.document(
                    "00000000-0000-0000-0000-000000000000", value, snapshot.latex,
                    snapshot.target);
                String identity = session.attempt.server + "\n" + session.owner + "\n"
                    + candidate.toString();
                Pending existing = pending.get(identity);
                if (existing == null) {
                    // A ninth distinct payload is refused, and only resubmitting an existing entry
                    // can proceed until one is confirmed.
                    if (pending.size() >= 8) {
                        reset("Flera sparanden saknar bekräftelse. Bekräfta ett tidigare sparande genom att använda samma formel och namn.");
                        return;
                    }
                    existing = new Pending(NativeLibraryProtocol.document(
                        UUID.randomUUID().toString(), value, snapshot.latex, snapshot.target));
                    pending.put(identity, existing);
                }
                Pending item = existing;
                // The old flag is read before it is set, so the first request sends false and
                // every later retry of the same entry sends true.
                boolean attempted = item.attempted;
                item.attempted = true;
                // The request may continue only while this dialog's scope is live and the session
                // still matches.
                NativeHttps.Cancellation activeCancellation = new NativeHttps.Cancellation(() -> current.get()
                    && ram.matches(session, System.currentTimeMillis()));
                cancellation = activeCancellation;
                NativeStrings.set(status, attempted
                    ? "Kontrollerar om formeln redan sparats…"
                    : "Sparar formeln på kontot…");
                try {
                    worker.execute(() -> {
                    try {
                        // The deadline is 30 seconds ahead on the System.nanoTime clock.
                        client.save(session, item.payload, attempted,
                            System.nanoTime() + 30_000_000_000L, activeCancellation);
                        ui.execute(() -> {
                            if (!valid(current, session)) return;
                        // The entry is removed only when the dialog is still valid. A success that
                        // arrives after close leaves it in place, so the next retry is sent with
                        // `attempted` true.
                        pending.remove(identity);
                        busy = false;
                        complete = true;
                        update();
                        NativeStrings.set(status, "Ekvationen ”" + value + "” är sparad på kontot. "
                            + "Du hittar den i Bibliotek.");
                        // Exceptions from the `saved` callback are ignored so they cannot undo the
                        // completed state.
                        try { saved.accept(snapshot); }
                        catch (RuntimeException ignored) {}
                    });
                    } catch (Exception cause) {
                    // Any failure that is not NativeHttps.Failure is treated as status 502 and
                    // gets the generic retry message.
                    int code = cause instanceof NativeHttps.Failure
                        ? ((NativeHttps.Failure) cause).status : 502;
                    // The auth generation is read on the worker thread, before the UI step runs,
                    // so `idle` compares against the state at the time of the failure.
                    long generation = ram.generation();
                    ui.execute(() -> {
                    if (destroyed || scope != current || !current.get() || dialog == null) return;
                    // A 401 calls `authLoss` only when `ram.idle` accepts this generation; any
                    // other 401 goes on to the checks below.
                    if (code == 401 && ram.idle(generation)) {
                        authLoss.run();
                        return;
                    }
                    // If trust or the session no longer holds, the dialog is closed instead of
                    // showing a retry message.
                    if (!valid(current, session)) {
                        invalidate();
                        return;
                    }
                    // Statuses 409, 413 and 503 each get their own message, and every other code
                    // asks the user to retry with the same name and formula.
                    reset(code == 409
                        ? "Sparandet kunde inte bekräftas. Formeln på servern skiljer sig från denna version."
                        : code == 413
                        ? "Sparandet kunde inte bekräftas. Kontots lagringsgräns kan vara nådd."
                        : code == 503
                        ? "Kontobiblioteket är inte tillgängligt på servern. Försök igen senare."
                        : "Sparandet är inte bekräftat. Försök igen med samma namn och formel; appen kontrollerar först om den redan finns.");
                    });
                }
                });
                } catch (RejectedExecutionException cause) {
                    reset("Föregående arbete avslutas. Försök igen om en stund.");
                }
            } catch (Exception cause) {
                reset("Kontrollera namn och formel. Namn får ha högst 80 tecken och formeln högst 2048.");
            }
        });
    }

    /**
     * Leaves `complete` unchanged, so a confirmed save stays locked.
     */
    private void reset(String message) {
        busy = false;
        name.setEnabled(true);
        reviewed.setEnabled(true);
        NativeStrings.set(status, message);
        update();
    }

    /**
     * Clearing `dialog` lets the next `show` build a fresh dialog. Flipping `scope` and cancelling
     * the request make late worker results return early.
     */
    private void release() {
        if (scope != null) scope.set(false);
        if (cancellation != null) cancellation.cancel();
        cancellation = null;
        if (mathPreview != null) mathPreview.release();
        if (targetPreview != null) targetPreview.release();
        mathPreview = null;
        targetPreview = null;
        if (viewport != null) viewport.release();
        viewport = null;
        dialog = null;
    }

    /**
     * Closing goes through the dismiss listener, so cleanup happens in `release`; pending entries
     * are kept.
     */
    void invalidate() {
        if (scope != null) scope.set(false);
        if (cancellation != null) cancellation.cancel();
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Also clears `pending`, so no unconfirmed id survives, and `destroyed` blocks every later
     * `show` and callback.
     */
    void destroy() {
        destroyed = true;
        invalidate();
        pending.clear();
    }

    void languageChanged() {
        if (dialog != null) NativeStrings.refresh(dialog.getWindow().getDecorView());
        if (mathPreview != null) mathPreview.languageChanged();
        if (targetPreview != null) targetPreview.languageChanged();
    }

    /**
     * Unknown ids fall back to "precision". Without an open dialog `paint` returns early, and the
     * theme is applied at the next `show`.
     */
    void theme(String theme) {
        themeId = NativeThemePalette.allowed(theme) ? theme : "precision";
        paint();
    }

    private GradientDrawable surface(int color, int stroke, int radius) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(color);
        result.setCornerRadius(dp(radius));
        result.setStroke(dp(1), stroke);
        return result;
    }

    /**
     * The loop colors every TextView child, including the EditText, CheckBox and Button, which
     * extend TextView. The lines after it then override the hint, target, name and save colors, so
     * they must stay after the loop.
     */
    private void paint() {
        if (dialog == null || body == null) return;
        NativeThemePalette palette = NativeThemePalette.forId(themeId);
        body.setBackgroundColor(palette.surface);
        heading.setTextColor(palette.text);
        if (mathPreview != null) mathPreview.theme(themeId);
        if (targetPreview != null) targetPreview.theme(themeId);
        for (int index = 0; index < body.getChildCount(); index++) {
            if (body.getChildAt(index) instanceof TextView) {
                ((TextView) body.getChildAt(index)).setTextColor(palette.text);
            }
        }
        hint.setTextColor(palette.muted);
        target.setTextColor(palette.muted);
        name.setTextColor(palette.text);
        name.setHintTextColor(palette.muted);
        NativeEditorDrawable.apply(name, themeId);
        name.setBackground(surface(palette.background, palette.border, 12));
        name.setPadding(dp(12), dp(12), dp(12), dp(12));
        reviewed.setButtonTintList(ColorStateList.valueOf(palette.accent));
        // The disabled state is listed first because the first matching state set wins, so a
        // disabled button shows the muted color.
        save.setTextColor(new ColorStateList(
            new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
            new int[] {palette.muted, palette.accentText}));
        // Drawable states also match in order: disabled first, then focused, then the empty
        // default state.
        StateListDrawable action = new StateListDrawable();
        action.addState(new int[] {-android.R.attr.state_enabled},
            surface(palette.background, palette.border, 12));
        action.addState(new int[] {android.R.attr.state_focused},
            surface(palette.accent, palette.text, 12));
        action.addState(new int[] {}, surface(palette.accent, palette.border, 12));
        save.setBackground(action);
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            Button close = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            NativeStrings.set(close, "Stäng");
            close.setAllCaps(false);
            close.setMinHeight(dp(48));
            close.setTextColor(palette.muted);
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(surface(palette.surface, palette.border, 20));
        }
    }
}
