/*
 * Translates the app's Swedish UI strings into English unless the stored language preference is
 * "sv". It also remembers the Swedish source each view was given, so a whole view tree can be
 * retranslated after the language changes. language() reads the preference. text() looks the
 * string up in a JSON asset that is loaded once, then tries built-in exact phrases and
 * prefix/suffix patterns. set, description and hint record the source and apply the result, and
 * refresh later walks a hierarchy and reapplies every recorded source.
 */
package se.pelridex.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class NativeStrings {
    /**
     * Parsed asset cache. It is null only until the first phrases() call; after that it is never
     * null, because a failed load stores an empty object and is not retried.
     */
    private static JSONObject english;
    /**
     * Keys are weak, so these maps do not keep discarded views alive. Values are the Swedish
     * sources, not the displayed text, which is what lets refresh translate again.
     */
    private static final WeakHashMap<TextView, String> labels = new WeakHashMap<>();
    private static final WeakHashMap<View, String> descriptions = new WeakHashMap<>();
    private static final WeakHashMap<TextView, String> hints = new WeakHashMap<>();

    /**
     * Unwraps the ContextWrapper chain to reach the hosting Activity, since
     * Activity.getPreferences is per activity. Without an Activity it falls back to preferences
     * named after MainActivity. The base == activity check stops a wrapper that returns itself
     * from looping. Only "sv" or "en" is ever returned: a missing key, any other value or a
     * non-string value all give "en".
     */
    static String language(Context context) {
        Context activity = context;
        while (activity instanceof ContextWrapper && !(activity instanceof Activity)) {
            Context base = ((ContextWrapper) activity).getBaseContext();
            if (base == activity) break;
            activity = base;
        }
        SharedPreferences prefs = activity instanceof Activity
                ? ((Activity) activity).getPreferences(Context.MODE_PRIVATE)
                : context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String value;
        try {
            value = prefs.getString("equalibLanguage", "en");
        } catch (ClassCastException ignored) {
            // A non-String value stored under the key makes getString throw ClassCastException.
            value = "en";
        }
        return "sv".equals(value) ? value : "en";
    }

    /**
     * Synchronized so that concurrent first calls read and parse the asset only once.
     */
    private static synchronized JSONObject phrases(Context context) {
        if (english == null) {
            // Reads in 4096-byte chunks into a growing buffer, because the asset length is not
            // known up front.
            try (InputStream input = context.getAssets().open("equalib-native-strings.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
                english = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Any read or parse failure leaves an empty table, so every later lookup falls
                // through to the built-in rules below.
                english = new JSONObject();
            }
        }
        return english;
    }

    /**
     * Swedish input is returned untouched when the language is "sv". In English, asset entries are
     * tried first, then the exact phrases, then the patterns; anything unmatched comes back
     * unchanged.
     */
    static String text(Context context, String swedish) {
        if (!"en".equals(language(context))) return swedish;
        JSONObject values = phrases(context);
        // An asset entry wins over every built-in rule below, including the pattern rules.
        if (values.has(swedish)) return values.optString(swedish, swedish);
        if (swedish.equals("Ta bort kontoformel?")) return "Delete account equation?";
        if (swedish.equals("Formeln tas bort från ditt kontobibliotek på servern. Detta kan inte ångras.")) return "The equation will be deleted from your account library on the server. This cannot be undone.";
        if (swedish.equals("Ta bort")) return "Delete";
        if (swedish.equals("En begäran pågår redan.")) return "A request is already in progress.";
        if (swedish.equals("Serverbegäran kunde inte slutföras.")) return "The server request could not be completed.";
        if (swedish.equals("Försök igen.")) return "Try again.";
        // These two stay the same in English.
        if (swedish.equals("Equalib") || swedish.equals("⋮")) return swedish;
        if (swedish.startsWith("Ansluten: ")) return "Connected: " + swedish.substring("Ansluten: ".length());
        if (swedish.startsWith("Beräkningsmål: ")) return "Calculation target: " + swedish.substring("Beräkningsmål: ".length());
        // Keeps everything after the last '(', including the closing bracket. For example, "…Välj
        // bild. (err 7)" becomes "…Choose image. (err 7)".
        if (swedish.startsWith("Kamera eller bildväljare kunde inte öppnas. Prova Välj bild. (")) {
            return "Camera or image picker could not be opened. Try Choose image. (" + swedish.substring(swedish.lastIndexOf('(') + 1);
        }
        // The middle between the prefix and the suffix is copied across. For example, "Markerat
        // område: 120 × 80 px. Tryck Läs bilden när du är klar." becomes "Selected area: 120 × 80
        // px. Select Read image when ready."
        if (swedish.startsWith("Markerat område: ") && swedish.endsWith(" px. Tryck Läs bilden när du är klar.")) {
            return "Selected area: " + swedish.substring("Markerat område: ".length(), swedish.length() - " px. Tryck Läs bilden när du är klar.".length())
                    + " px. Select Read image when ready.";
        }
        if (swedish.startsWith("Ange ett område inom ") && swedish.endsWith(" px, minst 16 × 16 px.")) {
            return "Enter an area within " + swedish.substring("Ange ett område inom ".length(), swedish.length() - " px, minst 16 × 16 px.".length()) + " px, at least 16 × 16 px.";
        }
        if (swedish.startsWith("Formeln ”") && swedish.endsWith("” är sparad på kontot. Hämta biblioteket på datorn för att öppna den.")) {
            return "The equation “" + swedish.substring("Formeln ”".length(), swedish.length() - "” är sparad på kontot. Hämta biblioteket på datorn för att öppna den.".length())
                    + "” is saved to your account. Retrieve the library on your computer to open it.";
        }
        if (swedish.startsWith("Ekvationen ”") && swedish.endsWith("” är sparad på kontot. Du hittar den i Bibliotek.")) {
            return "The equation “" + swedish.substring("Ekvationen ”".length(), swedish.length() - "” är sparad på kontot. Du hittar den i Bibliotek.".length())
                    + "” is saved to your account. Find it in Library.";
        }
        // An empty string is returned silently. Other misses are logged without their text.
        if (!swedish.isEmpty()) Log.d("EqualibStrings", "Missing native UI resource");
        return swedish;
    }

    /**
     * The source is recorded before it is translated, so a later refresh shows the same string in
     * whatever language is then active.
     */
    static void set(TextView view, String swedish) {
        labels.put(view, swedish);
        view.setText(text(view.getContext(), swedish));
    }

    /**
     * Removing the entry stops refresh from overwriting text that was set on this view some other
     * way.
     */
    static void forget(TextView view) {
        labels.remove(view);
    }

    static void description(View view, String swedish) {
        descriptions.put(view, swedish);
        view.setContentDescription(text(view.getContext(), swedish));
    }

    static void hint(TextView view, String swedish) {
        hints.put(view, swedish);
        view.setHint(text(view.getContext(), swedish));
    }

    static void refresh(View root) {
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            String swedish = labels.get(view);
            // EditText contents are never replaced, so refresh cannot wipe what the user typed,
            // but its hint is still refreshed.
            if (swedish != null && !(view instanceof EditText)) view.setText(text(root.getContext(), swedish));
            String hint = hints.get(view);
            if (hint != null) view.setHint(text(root.getContext(), hint));
        }
        // Content descriptions are tracked for any View, not only TextViews.
        String description = descriptions.get(root);
        if (description != null) root.setContentDescription(text(root.getContext(), description));
        // Recurses depth-first through every child, so a single call on the root covers the whole
        // screen.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) refresh(group.getChildAt(index));
        }
    }
}
