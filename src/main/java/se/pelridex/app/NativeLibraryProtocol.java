/*
 * Checks the JSON exchanged when a formula is saved to an account library. `snapshot` turns a
 * workspace reply into an immutable Snapshot. It accepts the reply only if the href equals the
 * owner's document address and `busy` is false. `document` builds the outgoing object with fixed
 * fields and checks it again on a re-parsed object. `receipt` compares the server's reply field by
 * field with the expected document before it accepts `version` and the timestamps. Every rejection
 * throws, either IllegalArgumentException with a short tag or JSONException, and never returns
 * null.
 */
package se.pelridex.app;

import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeLibraryProtocol {
    /**
     * Holds the workspace state taken when the dialog opens; `same` later tells whether the
     * workspace has changed since then.
     */
    static final class Snapshot {
        final String href;
        final String latex;
        final String title;
        final String target;
        final long revision;

        Snapshot(String href, String latex, String title, String target, long revision) {
            this.href = href;
            this.latex = latex;
            this.title = title;
            this.target = target;
            this.revision = revision;
        }

        /**
         * A null `other` gives false. `target` uses Objects.equals because it is null when no
         * target is chosen, while the other strings are non-null when built by `snapshot`.
         */
        boolean same(Snapshot other) {
            return other != null && revision == other.revision
                && href.equals(other.href) && latex.equals(other.latex)
                && title.equals(other.title)
                && Objects.equals(target, other.target);
        }
    }

    /**
     * `busy` must be the boolean false itself, so a string "false" or true both throw. The title
     * may be blank here, unlike `latex` and `target`.
     */
    static Snapshot snapshot(JSONObject value, String owner) throws JSONException {
        NativeProtocol.keys(value, "href", "latex", "title", "target", "revision", "busy");
        String href = NativeProtocol.string(value, "href", 2048);
        if (!NativeHttps.document(owner).equals(href) || !Boolean.FALSE.equals(value.get("busy"))) {
            throw new IllegalArgumentException("document");
        }
        String latex = text(value, "latex", 2048, false);
        String title = text(value, "title", 80, true);
        // A JSON null target becomes a Java null; any other value must be a non-blank string of at
        // most 80 chars.
        boolean targetNull = value.isNull("target");
        String target = targetNull ? null : text(value, "target", 80, false);
        // Negative revisions throw, so 0 is the lowest accepted revision.
        long revision = NativeProtocol.integer(value, "revision");
        if (revision < 0 || revision > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException("revision");
        }
        return new Snapshot(href, latex, title, target, revision);
    }

    /**
     * Non-strings are never coerced, so a number 5 throws. Length counts UTF-16 chars, so 2049
     * chars of LaTeX throws. A NUL char throws. "   " throws unless `allowBlank` is set.
     */
    private static String text(JSONObject value, String key, int limit, boolean allowBlank)
            throws JSONException {
        Object raw = value.get(key);
        if (!(raw instanceof String)) {
            throw new IllegalArgumentException("text");
        }
        String text = (String) raw;
        if (text.length() > limit || text.indexOf('\0') >= 0
                || (!allowBlank && text.trim().isEmpty())) {
            throw new IllegalArgumentException("text");
        }
        return text;
    }

    /**
     * Requires the canonical text form: UUID.fromString throws on malformed input, and an
     * uppercase value parses but its lowercase toString differs, so it is rejected.
     */
    static String id(String value) {
        if (value == null || !UUID.fromString(value).toString().equals(value)) {
            throw new IllegalArgumentException("uuid");
        }
        return value;
    }

    /**
     * The fixed fields `schema_version` 1, `reviewed` true, `source` manual and a null
     * `original_image` are set here, and the result goes through the validating overload, so a bad
     * id, a blank title or an oversized formula throws at build time.
     */
    static JSONObject document(String id, String title, String latex, String target)
            throws JSONException {
        return document(new JSONObject()
            .put("schema_version", 1L)
            .put("id", id)
            .put("title", title)
            .put("latex", latex)
            .put("target", target == null ? JSONObject.NULL : target)
            .put("reviewed", true)
            .put("source", "manual")
            .put("original_image", JSONObject.NULL));
    }

    /**
     * The checks run on the object parsed from `value.toString()`, and that parsed object is
     * returned. Here the title must not be blank, which is stricter than in `snapshot`.
     */
    static JSONObject document(JSONObject value) throws JSONException {
        JSONObject result = NativeProtocol.object(value.toString());
        NativeProtocol.keys(result, "schema_version", "id", "title", "latex", "target",
            "reviewed", "source", "original_image");
        if (NativeProtocol.integer(result, "schema_version") != 1
                || !Boolean.TRUE.equals(result.get("reviewed"))
                || !"manual".equals(result.get("source"))
                || !result.isNull("original_image")) {
            throw new IllegalArgumentException("document");
        }
        // The string read is limited to 36 chars before the canonical-UUID check.
        id(NativeProtocol.string(result, "id", 36));
        text(result, "title", 80, false);
        text(result, "latex", 2048, false);
        if (!result.isNull("target")) {
            text(result, "target", 80, false);
        }
        return result;
    }

    /**
     * `expected` is first run through `document`, so the comparison is always against a document
     * that passes every send-time rule.
     */
    static JSONObject receipt(JSONObject value, JSONObject expected) throws JSONException {
        NativeProtocol.keys(value, "schema_version", "id", "title", "latex", "target",
            "reviewed", "source", "original_image", "version", "created_at", "updated_at");
        JSONObject document = document(expected);
        for (String key : new String[] {"schema_version", "id", "title", "latex", "target",
                "reviewed", "source", "original_image"}) {
            // Each of the eight sent fields must compare equal, with a JSON null matching only a
            // JSON null. Any difference throws "receipt mismatch".
            if (!document.get(key).equals(value.get(key))) {
                throw new IllegalArgumentException("receipt mismatch");
            }
        }
        // The version starts at 1, whereas a revision may be 0.
        long version = NativeProtocol.integer(value, "version");
        if (version < 1 || version > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException("version");
        }
        try {
            // Both timestamps must parse with an offset, so a local time without an offset fails.
            // Each string is also limited to 64 chars.
            for (String key : new String[] {"created_at", "updated_at"}) {
                OffsetDateTime.parse(NativeProtocol.string(value, key, 64));
            }
        } catch (DateTimeException cause) {
            throw new IllegalArgumentException("timestamp");
        }
        return NativeProtocol.object(value.toString());
    }
}
