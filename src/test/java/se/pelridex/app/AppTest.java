/*
 * Base class for Robolectric tests of the app, on a fixed 411x891dp screen with native graphics.
 * Before each test it starts a StubServer, empties that server's refused list and installs
 * KeystoreStandIn. Its helpers launch an activity and drain the main looper, and they find views
 * by their exact text in the activity or in shown dialogs. They also drive the WebView through its
 * ShadowWebViewEngine, answering queued scripts and posting messages on named channels. Helpers
 * that need a signed-in page only work after signIn has waited for the enabled "Scan equation"
 * button.
 */
package se.pelridex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import se.pelridex.stubs.KeystoreStandIn;
import se.pelridex.stubs.ShadowWebViewCompat;
import se.pelridex.stubs.ShadowWebViewEngine;
import se.pelridex.stubs.StubServer;

/** Starts the stand-ins and plays the page's part for the app's scripts and messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public abstract class AppTest {
    /**
     * Keeps the trailing slash because loaded URLs and saved addresses are compared against it;
     * ORIGIN has none because it is passed as the origin of posted messages and native HTTPS
     * calls.
     */
    static final String ROOT = "https://equation-server.example/";
    static final String ORIGIN = "https://equation-server.example";
    StubServer server;

    @Before
    public void standIns() throws Exception {
        server = StubServer.start();
        // Emptied so that entries recorded during an earlier test do not carry into this one.
        server.refused.clear();
        KeystoreStandIn.install();
    }

    <T extends Activity> T launch(Class<T> type) {
        // setup() drives the activity through create, start and resume; settle then runs the work
        // those steps posted.
        T activity = Robolectric.buildActivity(type).setup().get();
        settle();
        return activity;
    }

    static void settle() {
        // Five ticks of 100 ms advance 500 ms of looper time, so delayed posts due within that
        // span also run.
        for (int tick = 0; tick < 5; tick++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds; work on the app's threads goes on meanwhile. */
    static void await(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time, not looper time, so real background threads get
        // that long to finish.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            // Each pass advances the looper by 50 ms and then sleeps 20 ms for real, giving the
            // app's own threads time to post their results.
            try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
        // One last check after the deadline lets a condition that became true during the final
        // sleep pass; otherwise the test fails with this message.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Pre-order walk: each parent comes before its children, so the first match in document order
     * wins.
     */
    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) views.addAll(all(((ViewGroup) root).getChildAt(index)));
        }
        return views;
    }

    /** The view showing exactly this text, in the activity or the newest dialog. */
    static <V extends TextView> V text(Activity activity, String shown) {
        List<View> views = all(activity.getWindow().getDecorView());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Each showing dialog's views are put in front of what is already gathered, so dialog
            // text is matched before the activity's and a later dialog in the list before an
            // earlier one.
            if (dialog.isShowing()) views.addAll(0, all(dialog.getWindow().getDecorView()));
        }
        for (View view : views) {
            // contentEquals needs the whole text to match, so a view whose text only contains the
            // label is not picked.
            if (view instanceof TextView && shown.contentEquals(((TextView) view).getText())) {
                @SuppressWarnings("unchecked") V found = (V) view;
                return found;
            }
        }
        throw new AssertionError("No view shows " + shown);
    }

    static boolean shows(Activity activity, String shown) {
        // A missing view counts as not shown instead of failing, and isShown is also false when
        // any parent is hidden.
        try { return text(activity, shown).isShown(); } catch (AssertionError missing) { return false; }
    }

    static void click(Activity activity, String shown) {
        View view = text(activity, shown);
        // A test that tries to click a disabled control fails here instead of carrying on.
        assertTrue(shown + " is enabled", view.isEnabled());
        view.performClick();
        settle();
    }

    static WebView webView(Activity activity) {
        for (View view : all(activity.getWindow().getDecorView())) if (view instanceof WebView) return (WebView) view;
        throw new AssertionError("No WebView");
    }

    static ShadowWebViewEngine engine(WebView view) {
        return Shadow.extract(view);
    }

    /** Answers the newest pending script containing the fragment, and returns that script. */
    static String answer(WebView view, String fragment, String value) {
        List<ShadowWebViewEngine.Script> scripts = engine(view).scripts;
        // Scans from the end so the newest match is answered; it is removed first, so calling
        // again with the same fragment reaches the next older match. A script without a callback
        // is only removed.
        for (int index = scripts.size() - 1; index >= 0; index--) {
            ShadowWebViewEngine.Script script = scripts.get(index);
            if (script.script.contains(fragment)) {
                scripts.remove(index);
                if (script.callback != null) script.callback.onReceiveValue(value);
                settle();
                return script.script;
            }
        }
        throw new AssertionError("No script with " + fragment);
    }

    static boolean ran(WebView view, String fragment) {
        // Locks the list because app threads may queue scripts while await polls this from the
        // test thread.
        synchronized (engine(view).scripts) {
            return engine(view).scripts.stream().anyMatch(script -> script.script.contains(fragment));
        }
    }

    static List<String> post(WebView view, String name, String data) {
        // The returned list can still be empty and fill later from another thread, which is why
        // callers that expect a delayed reply await it.
        List<String> replies = ShadowWebViewCompat.post(view, name, ORIGIN, data);
        settle();
        return replies;
    }

    static void signIn(Activity activity) {
        click(activity, "Sign in with Google");
        // The enabled "Scan equation" button serves as the sign of a finished sign-in.
        await(() -> shows(activity, "Scan equation") && text(activity, "Scan equation").isEnabled());
        settle();
    }
}
