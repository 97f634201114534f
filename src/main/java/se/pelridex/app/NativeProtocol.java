/*
 * Checks every JSON value that crosses the bridge, the workspace transport and the HTTPS layer.
 * object parses exactly one JSON object of bounded size, keys requires an exact key set, string and
 * integer read one field without coercion, operation validates the page payload of a compute
 * operation and returns a fresh object holding only the checked fields, and request validates a
 * bridge envelope. Every rejection is an IllegalArgumentException with a short tag, so callers that
 * catch only that exception see every refusal.
 */
package se.pelridex.app;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class NativeProtocol {
    /**
     * The default bound matches the 1 MiB reply cap of NativeHttps.
     */
    private static final int DEFAULT_MAX_CHARS = 1024 * 1024;

    private NativeProtocol() {}

    static JSONObject object(String text) {
        return object(text, DEFAULT_MAX_CHARS);
    }

    /**
     * Trailing text after the object, or any value other than an object, is refused.
     */
    static JSONObject object(String text, int maxChars) {
        if (text == null || text.length() > maxChars) throw new IllegalArgumentException("JSON size");
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
                throw new IllegalArgumentException("JSON object");
            }
            return (JSONObject) value;
        } catch (JSONException error) {
            throw new IllegalArgumentException("JSON");
        }
    }

    /**
     * The object must hold exactly these keys, no more and no fewer.
     */
    static void keys(JSONObject value, String... names) {
        if (value == null || value.length() != names.length) throw new IllegalArgumentException("keys");
        for (String name : names) {
            if (!value.has(name)) throw new IllegalArgumentException("keys");
        }
    }

    /**
     * A number or boolean is never turned into text; the length counts UTF-16 chars.
     */
    static String string(JSONObject value, String key, int maxChars) {
        Object raw = value == null ? null : value.opt(key);
        if (!(raw instanceof String) || ((String) raw).length() > maxChars) {
            throw new IllegalArgumentException("string");
        }
        return (String) raw;
    }

    /**
     * Only a JSON integer passes; 3.0, "3" and true are refused.
     */
    static long integer(JSONObject value, String key) {
        Object raw = value == null ? null : value.opt(key);
        if (!(raw instanceof Integer) && !(raw instanceof Long)) throw new IllegalArgumentException("integer");
        return ((Number) raw).longValue();
    }

    /**
     * analyze takes {text}, solve {latex, target, values} with values a map of finite numbers,
     * libraryList {offset}, libraryGet {id} and libraryDelete {id, version}.
     */
    static JSONObject operation(String op, JSONObject payload) {
        if (op == null || payload == null) throw new IllegalArgumentException("Operation");
        try {
            switch (op) {
                case "analyze":
                    keys(payload, "text");
                    return new JSONObject().put("text", formula(payload, "text"));
                case "solve": {
                    keys(payload, "latex", "target", "values");
                    String target = string(payload, "target", 80);
                    if (target.trim().isEmpty()) throw new IllegalArgumentException("target");
                    Object raw = payload.get("values");
                    if (!(raw instanceof JSONObject) || ((JSONObject) raw).length() > 64) {
                        throw new IllegalArgumentException("values");
                    }
                    JSONObject values = new JSONObject();
                    for (Iterator<String> names = ((JSONObject) raw).keys(); names.hasNext(); ) {
                        String name = names.next();
                        Object number = ((JSONObject) raw).get(name);
                        if (name.isEmpty() || name.length() > 80 || !(number instanceof Number)
                                || !Double.isFinite(((Number) number).doubleValue())) {
                            throw new IllegalArgumentException("values");
                        }
                        values.put(name, number);
                    }
                    return new JSONObject().put("latex", formula(payload, "latex"))
                            .put("target", target).put("values", values);
                }
                case "libraryList": {
                    keys(payload, "offset");
                    long offset = integer(payload, "offset");
                    if (offset < 0 || offset > 1_000_000) throw new IllegalArgumentException("offset");
                    return new JSONObject().put("offset", offset);
                }
                case "libraryGet":
                    keys(payload, "id");
                    return new JSONObject().put("id", NativeLibraryProtocol.id(string(payload, "id", 36)));
                case "libraryDelete": {
                    keys(payload, "id", "version");
                    String id = NativeLibraryProtocol.id(string(payload, "id", 36));
                    long version = integer(payload, "version");
                    if (version < 1 || version > 0x7fff_ffffL) throw new IllegalArgumentException("version");
                    return new JSONObject().put("id", id).put("version", version);
                }
                default:
                    throw new IllegalArgumentException("Operation");
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException("Operation");
        }
    }

    private static String formula(JSONObject payload, String key) {
        String latex = string(payload, key, 2048);
        if (latex.trim().isEmpty() || latex.indexOf('\0') >= 0) throw new IllegalArgumentException("formula");
        return latex;
    }

    /**
     * The envelope is {v: 1, id, op, ...}: hello adds documentNonce, authAck adds lease and
     * authRevision, and a compute operation adds lease, seq, payload and, under shared sign-in,
     * authEpoch. The payload itself is checked by operation when the request runs.
     */
    static JSONObject request(String message) {
        JSONObject envelope = object(message, 131_072);
        if (integer(envelope, "v") != 1) throw new IllegalArgumentException("version");
        String id = string(envelope, "id", 64);
        if (!id.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("id");
        String op = string(envelope, "op", 16);
        switch (op) {
            case "hello":
                keys(envelope, "v", "id", "op", "documentNonce");
                String nonce = string(envelope, "documentNonce", 128);
                if (nonce.isEmpty()) throw new IllegalArgumentException("documentNonce");
                break;
            case "authAck":
                keys(envelope, "v", "id", "op", "lease", "authRevision");
                string(envelope, "lease", 64);
                if (integer(envelope, "authRevision") < 0) throw new IllegalArgumentException("authRevision");
                break;
            case "analyze":
            case "solve":
            case "libraryList":
            case "libraryGet":
            case "libraryDelete":
                if (envelope.has("authEpoch")) {
                    keys(envelope, "v", "id", "op", "lease", "seq", "payload", "authEpoch");
                    if (integer(envelope, "authEpoch") < 0) throw new IllegalArgumentException("authEpoch");
                } else {
                    keys(envelope, "v", "id", "op", "lease", "seq", "payload");
                }
                string(envelope, "lease", 64);
                if (integer(envelope, "seq") < 1) throw new IllegalArgumentException("seq");
                if (!(envelope.opt("payload") instanceof JSONObject)) throw new IllegalArgumentException("payload");
                break;
            default:
                throw new IllegalArgumentException("Operation");
        }
        return envelope;
    }
}
