/*
 * Tests MainActivity's screens through its visible text: the default server load, checks on the
 * server address, the browser hand-off, theme and language settings, back handling, recovery after
 * the web renderer ends, and a menu command reaching the page. The openSettings and menu helpers
 * open the "⋮" popup and fire a menu item by id directly, and settle afterwards.
 */
package se.pelridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void launchShowsTheMainScreenAndLoadsTheDefaultServer() {
        MainActivity activity = launch(MainActivity.class);
        // Without a saved address the activity loads ROOT.
        assertEquals(ROOT, webView(activity).getUrl());
        assertTrue(shows(activity, "Connected"));
        assertTrue(shows(activity, "Your account"));
        assertTrue(shows(activity, "Sign in with Google"));
        assertTrue(engine(webView(activity)).document.contains("id=\"equationInput\""));
    }

    @Test
    public void connectValidatesSavesAndLoadsTheAddress() {
        MainActivity activity = launch(MainActivity.class);
        EditText address = (EditText) all(activity.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof EditText).findFirst().get();
        // Empty input only prompts for an address, and an address with a path fails the
        // root-address rule.
        address.setText("");
        click(activity, "Connect");
        assertTrue(shows(activity, "Enter the address of your trusted server."));
        address.setText("https://equation-server.example/app");
        click(activity, "Connect");
        assertTrue(shows(activity, "Enter the server's root address with HTTPS. Debug allows HTTP only to 127.0.0.1 over USB."));
        address.setText("project-auth.example");
        click(activity, "Connect");
        assertEquals("https://project-auth.example/", webView(activity).getUrl());
        assertEquals("https://project-auth.example/",
                activity.getPreferences(MainActivity.MODE_PRIVATE).getString("server", ""));
    }

    @Test
    public void openInBrowserStartsABrowserForTheConnectedRoot() {
        MainActivity activity = launch(MainActivity.class);
        click(activity, "Open HTTPS server in system browser");
        // The browser is reached with ACTION_MAIN plus a selector in the browser category, with
        // the connected root as data.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, browser.getAction());
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertEquals(ROOT, browser.getData().toString());
    }

    @Test
    public void settingsSwitchThemeAndLanguage() {
        MainActivity activity = launch(MainActivity.class);
        openSettings(activity);
        // The "Dark" button stores the theme id "precision" and pushes it to the page.
        click(activity, "☾ Dark");
        SharedPreferences preferences = activity.getPreferences(MainActivity.MODE_PRIVATE);
        assertEquals("precision", preferences.getString("equalibTheme", ""));
        assertTrue(ran(webView(activity), "equalib-native-preferences"));
        assertTrue(ran(webView(activity), "theme:\"precision\""));
        assertEquals(NativeThemePalette.forId("precision").text, text(activity, "Equalib").getCurrentTextColor());
        WebView page = webView(activity);
        // Clears the earlier preference scripts so the check below only sees a push made after the
        // page's answer.
        engine(page).scripts.removeIf(script -> script.script.contains("equalib-native-preferences"));
        // The page reports ROOT with the light theme and English; since that differs from the
        // stored theme, the app pushes "precision" again.
        answer(page, "document.documentElement.dataset.theme", "[\"" + ROOT + "\",\"light\",\"en\"]");
        assertTrue(ran(page, "theme:\"precision\""));
        click(activity, "Workshop");
        assertEquals("verkstad", preferences.getString("equalibTheme", ""));
        click(activity, "Svenska");
        assertTrue(shows(activity, "Logga in med Google"));
        assertTrue(shows(activity, "Ditt konto"));
        click(activity, "English");
        assertTrue(shows(activity, "Sign in with Google"));
    }

    @Test
    public void backClosesTheOpenServerBar() {
        MainActivity activity = launch(MainActivity.class);
        openSettings(activity);
        click(activity, "Server settings");
        assertTrue(shows(activity, "Connect"));
        // Back closes the open server bar, so its Connect button is no longer shown.
        activity.onBackPressed();
        settle();
        assertFalse(shows(activity, "Connect"));
    }

    @Test
    public void lostRendererGivesANewWebViewAndAsksToReconnect() {
        MainActivity activity = launch(MainActivity.class);
        signIn(activity);
        WebView lost = webView(activity);
        // Returning true marks the ended renderer as handled; the app swaps in a new WebView and
        // shows the signed-out text.
        assertTrue(engine(lost).getWebViewClient().onRenderProcessGone(lost, null));
        settle();
        assertNotSame(lost, webView(activity));
        assertTrue(shows(activity, "The web view ended. Connect again to continue."));
        assertTrue(shows(activity, "Sign in to calculate, read images and save equations."));
    }

    @Test
    public void newEquationFromTheMenuReachesThePage() {
        MainActivity activity = launch(MainActivity.class);
        signIn(activity);
        // Menu item 4 asks the page for a new equation.
        menu(activity, 4);
        assertTrue(ran(webView(activity), "EquationUI?.requestNewEquation?.()"));
    }

    static void openSettings(MainActivity activity) {
        menu(activity, 1);
    }

    static void menu(MainActivity activity, int item) {
        click(activity, "⋮");
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called with the item looked up by id, without touching the popup's
        // views.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        settle();
    }
}
