/*
 * Checks MainActivity's sign-in lifecycle: a kept session surviving a restart until the option is
 * turned off, renewal replacing the session, sign-out clearing it, and a distinct message for each
 * failing server step. The tests compare sessions through session, which reaches the activity's
 * private authSession field by reflection.
 */
package se.pelridex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends AppTest {
    static final String SIGNED_OUT = "Sign in to calculate, read images and save equations.";

    @Test
    public void keptSessionIsRestoredAtTheNextStartUnlessTurnedOff() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        signIn(first.get());
        // Ending the first activity fully means the second one can be signed in only through the
        // kept session.
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> text(second.get(), "Scan equation").isEnabled());
        CheckBox keep = text(second.get(), "Keep me signed in on this device");
        // performClick toggles the box, so this turns the option off only because the restored
        // session left it checked.
        keep.performClick();
        settle();
        second.pause().stop().destroy();
        MainActivity third = launch(MainActivity.class);
        assertFalse(((CheckBox) text(third, "Keep me signed in on this device")).isChecked());
        settle();
        assertTrue(shows(third, SIGNED_OUT));
    }

    @Test
    public void renewRotatesTheVerifiedSession() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        signIn(activity);
        MemoryAuthSession.Session before = session(activity);
        click(activity, "Renew verified session");
        // The != check compares references, so the wait ends once a different Session object is
        // current. assertNotSame likewise compares the refresh values as objects.
        await(() -> session(activity) != null && session(activity) != before);
        assertNotSame(before.refresh, session(activity).refresh);
        assertTrue(ran(webView(activity), "EquationCompute?.retryBootstrap?.()"));
    }

    @Test
    public void logoutEndsTheSession() {
        MainActivity activity = launch(MainActivity.class);
        signIn(activity);
        click(activity, "Sign out / cancel sign-in");
        await(() -> shows(activity, "Sign in with Google"));
        assertTrue(session(activity) == null);
        assertFalse(text(activity, "Scan equation").isShown());
    }

    @Test
    public void eachFailingStepShowsItsMessage() {
        MainActivity activity = launch(MainActivity.class);
        String[][] cases = {
            {"/auth/config", AuthFailure.BOOTSTRAP_FAILED.name(), "The sign-in service could not be checked. Check the server connection. (AUTH_BOOTSTRAP)"},
            {"/auth/v1/token", AuthFailure.EXCHANGE_FAILED.name(), "The sign-in service could not accept the Google sign-in. (AUTH_EXCHANGE)"},
            {"/auth/me", AuthFailure.IDENTITY_FAILED.name(), "The server could not verify access to your account. (AUTH_IDENTITY)"},
        };
        for (String[] failure : cases) {
            // Clearing first leaves exactly one refused path per round, so each message comes from
            // that step alone. The enum name labels the assertion if a session survives.
            server.refused.clear();
            server.refused.add(failure[0]);
            click(activity, "Sign in with Google");
            await(() -> shows(activity, failure[2]));
            assertTrue(failure[1], session(activity) == null);
        }
    }

    static MemoryAuthSession.Session session(MainActivity activity) {
        try {
            // Any reflection failure becomes an AssertionError, so callers handle no checked
            // exception. current is asked at the wall-clock time.
            Field field = MainActivity.class.getDeclaredField("authSession");
            field.setAccessible(true);
            MemoryAuthSession ram = (MemoryAuthSession) field.get(activity);
            assertNotNull(ram);
            return ram.current(System.currentTimeMillis());
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }
}
