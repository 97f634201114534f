/*
 * Shows a calculation snapshot, a JSON string obtained from the Reader and checked against size
 * limits, in a WebView inside a dialog, and lets the user print it to an A4 PDF. Every
 * asynchronous step keeps the generation number it started with and tests it again through live()
 * or check(). Because retire() increments that number, callbacks from an earlier session do
 * nothing. open() validates the snapshot, preview() builds the WebView and dialog, ready() enables
 * saving once the page reports readiness, and GuardedAdapter lays out and writes the pages. A 200
 * ms watch loop re-reads the snapshot and tears everything down once it differs or the native
 * check fails.
 */
package se.pelridex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Shows the current calculation snapshot in a sandboxed WebView preview and
 * prints it to PDF, dropping everything as soon as the snapshot changes.
 */
final class NativeCalculationCard {
    /**
     * Delivers the current snapshot string through a callback; the callers here treat a null value
     * as no snapshot.
     */
    interface Reader { void read(Consumer<String> callback); }

    private final Activity activity;
    /**
     * Consulted by live() and open(); once it answers false, every pending step stops and the
     * watch loop retires the card.
     */
    private final BooleanSupplier nativeCurrent;
    private final Reader reader;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Cancellation signals of onWrite calls, held between their first and last freshness check so
     * that retire() can cancel them all.
     */
    private final Set<CancellationSignal> writes = new HashSet<>();
    private AlertDialog dialog;
    private WebView render;
    private PrintJob job;
    private String snapshot;
    /**
     * Session counter incremented by each retire(); closures compare their captured copy against
     * it to tell whether they still belong to the current card.
     */
    private long generation;
    /**
     * True while a check() started by the watch loop is still outstanding, so the 200 ms loop
     * never stacks concurrent re-reads.
     */
    private boolean reading;

    NativeCalculationCard(Activity activity, BooleanSupplier currentNative, Reader reader) {
        this.activity = activity;
        this.nativeCurrent = currentNative;
        this.reader = reader;
    }

    /**
     * A session is live only while its generation is current, a validated snapshot is held and the
     * native side still reports current.
     */
    private boolean live(long g) {
        return g == generation && snapshot != null && nativeCurrent.getAsBoolean();
    }

    /**
     * Bumps the generation first, which turns every pending callback into a no-op, then releases
     * each resource and nulls it, so calling it twice is harmless. The dismiss listener is removed
     * before dismiss() so that dismissing does not re-enter retire().
     */
    void retire() {
        generation++;
        snapshot = null; reading = false;
        for (CancellationSignal signal : writes) signal.cancel();
        writes.clear();
        // Only a print job still in progress is cancelled; completed, cancelled or failed jobs are
        // left alone.
        if (job != null && !job.isCompleted() && !job.isCancelled() && !job.isFailed()) job.cancel();
        job = null;
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        if (render != null) {
            render.stopLoading();
            render.destroy();
            render = null;
        }
    }

    /**
     * Always starts from a clean state by retiring any previous session, then reads and validates
     * the snapshot before building the preview.
     */
    void open() {
        retire();
        long g = generation;
        reader.read(value -> {
            // A result arriving after another open() or retire() is dropped silently, without
            // showing the error dialog.
            if (g != generation || !nativeCurrent.getAsBoolean()) return;
            try {
                // Any rejection lands in the catch and shows the no-result message, including a
                // JSON parse error or a missing key; a snapshot with "v":2, or with 65 entries in
                // values, is refused.
                if (value == null || value.length() > 65536) throw new Exception();
                JSONObject item = new JSONObject(value);
                if (item.getInt("v") != 1 || item.getString("equation").length() > 16000
                        || item.getString("result").length() > 16000
                        || item.getJSONArray("values").length() > 64) throw new Exception();
                // The snapshot is stored only after every limit has passed, and only then does
                // live() become true for this generation.
                snapshot = value; preview(g);
            } catch (Exception ignored) {
                new AlertDialog.Builder(activity)
                        .setMessage("Inget aktuellt resultat. Beräkna igen innan du öppnar beräkningskortet.")
                        .setPositiveButton("OK", null).show();
            }
        });
    }

    // Re-reads the snapshot and reports whether it is unchanged; answers false after a 2 s timeout.
    private void check(long g, Consumer<Boolean> callback) {
        // Whichever of the timeout or the read answers first wins the compareAndSet and the other
        // is ignored, so the callback runs exactly once. A read that arrives after retire() still
        // yields false, because live(g) is evaluated again at that moment.
        if (!live(g)) { callback.accept(false); return; }
        // The baseline is captured now, so a snapshot that changes while the read is in flight
        // compares unequal.
        String baseline = snapshot;
        AtomicBoolean answered = new AtomicBoolean();
        Runnable timeout = () -> {
            if (answered.compareAndSet(false, true)) callback.accept(false);
        };
        ui.postDelayed(timeout, 2000);
        reader.read(value -> {
            if (answered.compareAndSet(false, true)) {
                callback.accept(live(g) && baseline.equals(value));
            }
        });
    }

    /**
     * Reschedules itself every 200 ms while the session is live and stops as soon as live(g)
     * fails. It retires the card only when g is still the current generation, so it never tears
     * down a newer session.
     */
    private void watch(long g) {
        if (!live(g)) {
            if (g == generation) retire();
            return;
        }
        if (!reading) {
            reading = true;
            check(g, ok -> {
                if (g == generation) {
                    reading = false;
                    // A changed snapshot or a read that took more than two seconds closes the
                    // preview.
                    if (!ok) retire();
                }
            });
        }
        ui.postDelayed(() -> watch(g), 200);
    }

    /**
     * Empty 403 reply returned for every request except the two bundled assets.
     */
    private WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private void preview(long g) {
        render = new WebView(activity);
        WebSettings settings = render.getSettings();
        // Scripts are needed for Card.render and the readiness flag. Storage, file and content
        // access, mixed content and network loads are switched off, and third-party cookies are
        // refused.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setBlockNetworkLoads(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(render, false);
        render.setWebViewClient(new WebViewClient() {
            // Returns true, which cancels the navigation, for anything other than a main-frame GET
            // of the fixed card page address.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !request.isForMainFrame() || !"GET".equals(request.getMethod())
                        || !"https://equalib-card.invalid/card.html".equals(request.getUrl().toString());
            }

            // Serves exactly two addresses from the app assets: the card page for the main frame
            // and the bundled script for non-main-frame requests. Everything else, including
            // non-GET requests and an asset that fails to open, gets the empty 403 reply.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (!"GET".equals(request.getMethod())) return blocked();
                String url = request.getUrl().toString();
                try {
                    if (request.isForMainFrame() && "https://equalib-card.invalid/card.html".equals(url)) {
                        return new WebResourceResponse("text/html", "UTF-8",
                                activity.getAssets().open("calculation-card/card.html"));
                    }
                    if (!request.isForMainFrame() && "https://equalib-card.invalid/mathjax.js".equals(url)) {
                        return new WebResourceResponse("application/javascript", "UTF-8",
                                activity.getAssets().open("android-ui/mathjax-tex-svg.js"));
                    }
                } catch (IOException ignored) { return blocked(); }
                return blocked();
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Ignores finish events from a retired session, from a WebView that has since been
                // replaced, or for any other address.
                if (!live(g) || view != render || !"https://equalib-card.invalid/card.html".equals(url)) return;
                check(g, ok -> {
                    if (!ok) { if (g == generation) retire(); return; }
                    // JSONObject.quote turns the snapshot into a JavaScript string literal that
                    // JSON.parse converts back into an object, so the snapshot text is never
                    // spliced in as code.
                    render.evaluateJavascript("Card.render(JSON.parse(" + JSONObject.quote(snapshot) + "))", null);
                    ready(g, 0);
                });
            }

            // Returning true tells WebView the app handled the renderer loss; retire() then
            // destroys this WebView instance.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (g == generation) retire();
                return true;
            }
        });
        FrameLayout container = new FrameLayout(activity);
        container.addView(render, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The positive button gets a null listener here and its real click listener after show(),
        // which keeps the dialog open when it is clicked. It stays disabled until ready() confirms
        // that the page rendered.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Beräkningskort · lokal förhandsvisning")
                .setView(container)
                .setPositiveButton("Spara som PDF", null)
                .setNegativeButton("Stäng", null)
                .create();
        dialog.setOnDismissListener(d -> { if (g == generation) retire(); });
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // Printing starts only after a fresh check() confirms the snapshot is unchanged, and at
        // most once per session, since only retire() resets job.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> check(g, ok -> {
            if (!ok) { if (g == generation) retire(); return; }
            if (job != null) return;
            PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            if (manager == null) { retire(); return; }
            job = manager.print("Equalib beräkningskort", new GuardedAdapter(g),
                    new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setMinMargins(new PrintAttributes.Margins(670, 670, 670, 670))
                            .build());
            // The button is disabled again so that a second click cannot start another job.
            if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }));
        render.loadUrl("https://equalib-card.invalid/card.html");
        // The watch loop starts together with the page load, so a snapshot change during loading
        // also closes the card.
        watch(g);
    }

    // Polls the page until it reports readiness (at most 100 tries), then enables saving.
    private void ready(long g, int attempt) {
        // With 100 ms between polls, the page has roughly ten seconds to set window.cardReady
        // before the card is retired.
        if (!live(g)) return;
        if (attempt >= 100) { retire(); return; }
        // evaluateJavascript reports the expression's result as JSON, so a ready page answers with
        // the string "true".
        render.evaluateJavascript("window.cardReady===true", value -> {
            if (!live(g)) return;
            if ("true".equals(value)) {
                check(g, ok -> {
                    if (ok && dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    else if (g == generation) retire();
                });
            } else ui.postDelayed(() -> ready(g, attempt + 1), 100);
        });
    }

    /**
     * Print adapter bound to one generation. It sizes the WebView to the page width and to the
     * full content height, then draws it onto PDF pages. onLayout must succeed for the latest
     * layoutRevision before onWrite produces any output.
     */
    private final class GuardedAdapter extends PrintDocumentAdapter {
        final long g;
        PrintAttributes attributes;
        /**
         * width and height are in WebView pixels; count is the page count from the last finished
         * layout.
         */
        int width, height, count;
        /**
         * Points per device pixel: a PDF has 72 points per inch, CSS has 96 px per inch, and one
         * CSS pixel spans density device pixels.
         */
        float scale;
        boolean layoutReady;
        /**
         * Incremented by each onLayout, so that an older layout or write finishing late can tell
         * it was superseded.
         */
        long layoutRevision;
        GuardedAdapter(long generation) { g = generation; }

        /**
         * Forces a layout at an exact size, outside the dialog's own measuring, and scrolls to the
         * top so that draw() starts at the first content row.
         */
        private void sizeRenderer(int w, int h) {
            render.setLayoutParams(new FrameLayout.LayoutParams(w, h));
            render.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            render.layout(0, 0, w, h); render.scrollTo(0, 0);
        }
        /**
         * onWrite relies on this to confirm that nothing resized or scrolled the WebView since the
         * layout it is using.
         */
        private boolean geometryMatches() {
            return render != null && render.getWidth() == width && render.getHeight() == height
                    && render.getScrollX() == 0 && render.getScrollY() == 0;
        }

        @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal signal, PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras) {
            long layout = ++layoutRevision; layoutReady = false;
            check(g, ok -> {
                if (!ok || signal.isCanceled() || layout != layoutRevision) { callback.onLayoutCancelled(); return; }
                PrintedPdfDocument document = null;
                try {
                    document = new PrintedPdfDocument(activity, newAttributes);
                    attributes = newAttributes;
                    final Rect bounds = document.getPageContentRect();
                    float density = activity.getResources().getDisplayMetrics().density;
                    // For density 2, scale = 72 / 192 = 0.375, so a content rectangle 500 pt wide
                    // gives width = ceil(500 / 0.375) = 1334 px.
                    scale = 72f / (96f * density);
                    width = (int) Math.ceil(bounds.width() / scale);
                    // A height of 1 is a provisional size that makes the page reflow at the final
                    // width before its scroll height is measured.
                    sizeRenderer(width, 1);
                    render.postVisualStateCallback(layout, new WebView.VisualStateCallback() {
                        @Override public void onComplete(long renderId) {
                            if (!live(g) || signal.isCanceled() || layout != layoutRevision) {
                                callback.onLayoutCancelled(); return;
                            }
                            // The page content height is passed in CSS pixels (points × 96/72),
                            // and the script returns the document height rounded up, also in CSS
                            // pixels.
                            render.evaluateJavascript("Card.preparePrint(" + (bounds.height() * 96f / 72f)
                                    + ");Math.ceil(document.documentElement.scrollHeight)", value -> {
                                if (!live(g) || signal.isCanceled() || layout != layoutRevision) {
                                    callback.onLayoutCancelled(); return;
                                }
                                try {
                                    double css = Double.parseDouble(value);
                                    if (!Double.isFinite(css) || css <= 0) throw new IllegalArgumentException();
                                    // A page of 1200 CSS px at density 2 gives a height of 2400
                                    // px, which is 900 pt at scale 0.375; with a 770 pt content
                                    // rectangle that makes ceil(1.17) = 2 pages. More than 20
                                    // pages fails the layout.
                                    height = (int) Math.ceil(css * density);
                                    count = Math.max(1, (int) Math.ceil(height * scale / bounds.height()));
                                    if (count > 20 || height <= 0) throw new IllegalArgumentException();
                                    sizeRenderer(width, height);
                                    // A second visual-state round trip waits until the full-height
                                    // layout is drawn before the geometry is confirmed.
                                    render.postVisualStateCallback(layout, new WebView.VisualStateCallback() {
                                        @Override public void onComplete(long finalId) {
                                            check(g, stillCurrent -> {
                                                if (!stillCurrent || signal.isCanceled() || layout != layoutRevision
                                                        || !geometryMatches()) callback.onLayoutCancelled();
                                                else {
                                                    layoutReady = true;
                                                    // The true flag marks the layout as changed, so the
                                                    // framework asks for a fresh write.
                                                    callback.onLayoutFinished(new PrintDocumentInfo.Builder("Equalib-berakningskort.pdf")
                                                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                                            .setPageCount(count).build(), true);
                                                }
                                            });
                                        }
                                    });
                                } catch (RuntimeException error) { callback.onLayoutFailed("Kortet kunde inte förberedas."); }
                            });
                        }
                    });
                } catch (RuntimeException error) { callback.onLayoutFailed("Kortet kunde inte förberedas."); }
                finally { if (document != null) document.close(); }
            });
        }

        @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor descriptor,
                CancellationSignal signal, PrintDocumentAdapter.WriteResultCallback callback) {
            // The revision is captured on entry, so a layout that starts while this write is
            // pending makes the write cancel.
            long revision = layoutRevision;
            check(g, ok -> {
                if (!ok || signal.isCanceled() || attributes == null || !layoutReady
                        || revision != layoutRevision || !geometryMatches()) {
                    callback.onWriteCancelled(); return;
                }
                // Registered until the last check, so that retire() can cancel the write while
                // pages are being drawn.
                writes.add(signal);
                PrintedPdfDocument document = null;
                byte[] bytes = null;
                try (ByteArrayOutputStream memory = new ByteArrayOutputStream()) {
                    document = new PrintedPdfDocument(activity, attributes);
                    final Rect bounds = document.getPageContentRect();
                    for (int page = 0; page < count; page++) {
                        boolean selected = false;
                        // A page is written if it falls inside any requested range; ranges are
                        // zero-based and inclusive at both ends.
                        for (PageRange range : ranges) selected |= page >= range.getStart() && page <= range.getEnd();
                        if (!selected) continue;
                        if (!live(g) || signal.isCanceled()) throw new IllegalStateException();
                        PdfDocument.Page pdfPage = document.startPage(page);
                        Canvas canvas = pdfPage.getCanvas();
                        canvas.save();
                        canvas.clipRect(0, 0, bounds.width(), bounds.height());
                        // The translation is applied in point units before scaling, so page n
                        // shows the strip that starts n content heights down; clipRect keeps each
                        // page within its content rectangle.
                        canvas.translate(0, -page * bounds.height());
                        canvas.scale(scale, scale);
                        try { render.draw(canvas); }
                        finally { canvas.restore(); document.finishPage(pdfPage); }
                    }
                    document.writeTo(memory); bytes = memory.toByteArray();
                    // Output larger than 8 MiB is refused and reported as a write failure.
                    if (bytes.length > 8 * 1024 * 1024) throw new IOException("limit");
                } catch (Exception error) {
                    writes.remove(signal);
                    // A failure caused by cancellation or by a retired session is reported as
                    // cancelled; any other failure is reported as failed.
                    if (signal.isCanceled() || !live(g)) callback.onWriteCancelled(); else callback.onWriteFailed("PDF kunde inte skapas.");
                    return;
                } finally { if (document != null) document.close(); }
                // finalBytes is zeroed in the finally below on every path, including the early
                // cancel return.
                byte[] finalBytes = bytes;
                // One more check after drawing makes sure the snapshot did not change while the
                // pages were rendered, before anything reaches the file.
                check(g, stillCurrent -> {
                    writes.remove(signal);
                    try {
                        if (!stillCurrent || signal.isCanceled() || revision != layoutRevision) {
                            callback.onWriteCancelled(); return;
                        }
                        try (FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) {
                            output.write(finalBytes); output.flush();
                        }
                        callback.onWriteFinished(ranges);
                    } catch (IOException error) { callback.onWriteFailed("PDF kunde inte sparas."); }
                    finally { Arrays.fill(finalBytes, (byte) 0); }
                });
            });
        }
        /**
         * When the print flow ends for any reason, the card is retired and the preview closes,
         * unless a newer session has already replaced it.
         */
        @Override public void onFinish() { if (g == generation) retire(); }
    }
}
