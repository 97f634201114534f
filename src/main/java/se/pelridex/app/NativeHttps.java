/*
 * Builds and sends HTTPS requests for the auth, library, workspace and OCR endpoints, and returns
 * parsed JSON. Each entry point first validates its arguments and builds a JSON or multipart body.
 * All of them then pass through the callBytes overloads to the longest one. That method checks the
 * origin again, applies per-step and total time limits against a System.nanoTime deadline, streams
 * the body in 8 KiB chunks and reads at most 1 MiB back. A shared scheduler thread disconnects
 * connections whose budget runs out, and an optional Cancellation lets another thread abort a
 * call. Every rejection surfaces as a Failure that carries an HTTP-like status.
 */
package se.pelridex.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeHttps {
    /**
     * This is the default total and read budget of 190 s. It applies to workspace analyze and
     * solve calls, and to OCR without the compare profile.
     */
    private static final int WORKSPACE_DEFAULT_LIMIT_MS = 190_000;
    /**
     * Every call shares this one daemon thread. It runs the scheduled deadline disconnects and the
     * disconnects requested by Cancellation.cancel, so a thread blocked on I/O is freed from
     * outside. Because it is a daemon thread, it does not keep the process alive.
     */
    private static final ScheduledThreadPoolExecutor deadlines = new ScheduledThreadPoolExecutor(
            1,
            runnable -> {
                Thread thread = new Thread(runnable, "EquationHttpsDeadline");
                thread.setDaemon(true);
                return thread;
            }
    );

    static {
        // Almost every call cancels its scheduled task in its finally block. Without this policy,
        // cancelled tasks would stay queued until their delay elapsed, and long budgets would pile
        // up entries.
        deadlines.setRemoveOnCancelPolicy(true);
    }

    /**
     * Reduces an HTTPS base URL to scheme, lowercase host and non-default port. It rejects user
     * info, a query, a fragment, or any path other than empty or "/". For example, an upper-case
     * scheme and host with explicit port 443 become the lowercase host with no port, while port
     * 8443 is kept as ":8443".
     */
    static String origin(String baseUrl) {
        try {
            URI parsed = new URI(baseUrl);
            // Only the scheme is lowercased and the string parsed again, so an "HTTPS" prefix
            // passes the equals check below; the rest of the string is kept as written.
            if (parsed.getScheme() != null) parsed = new URI(parsed.getScheme().toLowerCase(Locale.ROOT) + baseUrl.substring(parsed.getScheme().length()));
            String host = parsed.getHost();
            int port = parsed.getPort();
            // getPort returns -1 when no port is written, so -1 passes; an explicit 0 or anything
            // above 65535 fails.
            boolean valid = "https".equals(parsed.getScheme())
                    && host != null
                    && parsed.getRawUserInfo() == null
                    && parsed.getRawQuery() == null
                    && parsed.getRawFragment() == null
                    && (parsed.getRawPath().isEmpty() || parsed.getRawPath().equals("/"))
                    && port != 0
                    && port <= 65535;
            if (!valid) throw new IllegalArgumentException("HTTPS origin");
            String rawAuthority = parsed.getRawAuthority();
            // With user info already rejected, the raw authority must be the host followed by an
            // optional ":digits" suffix. This split and the check below refuse any other trailing
            // text.
            String authorityPortSuffix = rawAuthority.substring(host.length());
            if (!rawAuthority.regionMatches(true, 0, host, 0, host.length())
                    || (!authorityPortSuffix.isEmpty() && !authorityPortSuffix.matches(":[0-9]+"))) {
                throw new IllegalArgumentException("HTTPS authority");
            }
            // Port -1 (absent) and 443 are both dropped, so both spellings give the same origin
            // string.
            return "https://" + host.toLowerCase(Locale.ROOT) + (port == -1 || port == 443 ? "" : ":" + port);
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("HTTPS origin");
        }
    }

    /**
     * Applies the same validation as origin and appends "/".
     */
    static String document(String baseUrl) {
        return origin(baseUrl) + "/";
    }

    /**
     * Uses call, which sets a fresh 30 s deadline.
     */
    static JSONObject config(String origin) throws Exception { return call(origin, "/auth/config", "GET", null, null, null); }
    static JSONObject configBefore(String origin, long deadline) throws Exception {
        return callBefore(origin, "/auth/config", "GET", null, null, null, deadline);
    }
    /**
     * The key format is checked before the body is built or any connection opens. The request goes
     * to the fixed auth host with the key in the apikey header and no bearer token.
     */
    static JSONObject exchangeBefore(String anonKey, String idToken, String nonce, long deadline) throws Exception {
        publishable(anonKey);
        return callBefore(
                "https://project-auth.example",
                "/auth/v1/token?grant_type=id_token",
                "POST",
                null,
                anonKey,
                new JSONObject().put("provider", "google").put("id_token", idToken).put("nonce", nonce),
                deadline
        );
    }
    /**
     * Sends the same request as exchangeBefore, but with a fresh 30 s deadline from call.
     */
    static JSONObject exchange(String anonKey, String idToken, String nonce) throws Exception {
        publishable(anonKey);
        return call(
                "https://project-auth.example",
                "/auth/v1/token?grant_type=id_token",
                "POST",
                null,
                anonKey,
                new JSONObject().put("provider", "google").put("id_token", idToken).put("nonce", nonce)
        );
    }
    /**
     * Sends the refresh token in the JSON body with the key in the apikey header, under a 30 s
     * deadline from call.
     */
    static JSONObject refresh(String anonKey, String refreshToken) throws Exception {
        publishable(anonKey);
        return call(
                "https://project-auth.example",
                "/auth/v1/token?grant_type=refresh_token",
                "POST",
                null,
                anonKey,
                new JSONObject().put("refresh_token", refreshToken)
        );
    }
    static JSONObject refreshBefore(String anonKey, String refreshToken, long deadline) throws Exception {
        publishable(anonKey);
        return callBefore(
                "https://project-auth.example",
                "/auth/v1/token?grant_type=refresh_token",
                "POST",
                null,
                anonKey,
                new JSONObject().put("refresh_token", refreshToken),
                deadline
        );
    }
    /**
     * Sends the access token as the bearer plus the key, with "{}" as the body. The response is
     * discarded, and any non-2xx status throws Failure.
     */
    static void logout(String anonKey, String accessToken) throws Exception {
        publishable(anonKey);
        call("https://project-auth.example", "/auth/v1/logout?scope=local", "POST", accessToken, anonKey, new JSONObject());
    }
    /**
     * Requires the sb_publishable_ prefix followed by at least one letter, digit, underscore or
     * hyphen; null fails too.
     */
    static void publishable(String key) {
        if (key == null || !key.matches("sb_publishable_[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Publishable key");
    }
    /**
     * Gives the lookup a deadline of 30 s from now.
     */
    static String identity(String origin, String accessToken) throws Exception {
        return identityBefore(origin, accessToken, System.nanoTime() + 30_000L * 1_000_000L);
    }
    /**
     * The response must pass NativeProtocol.keys with the single key "id", which is then read with
     * 36 as its length bound.
     */
    static String identityBefore(String origin, String accessToken, long deadline) throws Exception {
        JSONObject response = callBefore(origin, "/auth/me", "GET", accessToken, null, null, deadline);
        NativeProtocol.keys(response, "id");
        return NativeProtocol.string(response, "id", 36);
    }
    /**
     * Unlike the overload above, the status must be exactly 200, and the call can be aborted
     * through the cancellation.
     */
    static String identityBefore(
            String origin,
            String accessToken,
            long deadline,
            Cancellation cancellation
    ) throws Exception {
        JSONObject response = callBefore(
                origin,
                "/auth/me",
                "GET",
                accessToken,
                null,
                null,
                deadline,
                cancellation,
                200
        );
        NativeProtocol.keys(response, "id");
        return NativeProtocol.string(response, "id", 36);
    }

    /**
     * Any status other than exactly 200 throws Failure.
     */
    static JSONObject libraryStatusBefore(
            String origin,
            String accessToken,
            long deadline,
            Cancellation cancellation
    ) throws Exception {
        return callBefore(
                origin, "/v1/status", "GET", accessToken, null, null, deadline,
                cancellation, 200);
    }

    /**
     * NativeLibraryProtocol.document turns the command into the request body, and creation must
     * answer exactly 201; a 200 reply throws Failure(200).
     */
    static JSONObject libraryCreateBefore(
            String origin,
            String accessToken,
            JSONObject command,
            long deadline,
            Cancellation cancellation
    ) throws Exception {
        return callBefore(
                origin,
                "/v1/equations",
                "POST",
                accessToken,
                null,
                NativeLibraryProtocol.document(command),
                deadline,
                cancellation,
                201
        );
    }

    /**
     * The id passes through NativeLibraryProtocol.id before it is joined into the path.
     */
    static JSONObject libraryGetBefore(
            String origin,
            String accessToken,
            String id,
            long deadline,
            Cancellation cancellation
    ) throws Exception {
        return callBefore(
                origin,
                "/v1/equations/" + NativeLibraryProtocol.id(id),
                "GET",
                accessToken,
                null,
                null,
                deadline,
                cancellation,
                200
        );
    }

    /**
     * Dispatches on operation after NativeProtocol.operation has validated the body; only the
     * validated object is used from here on. An operation that passes validation but matches no
     * branch throws IllegalArgumentException.
     */
    static JSONObject computeBefore(String origin, String accessToken, String operation, JSONObject body, long deadline) throws Exception {
        JSONObject validated = NativeProtocol.operation(operation, body);
        // Listing sends the validated offset as a query parameter, using GET with no body.
        if (operation.equals("libraryList")) {
            return callBefore(
                    origin,
                    "/v1/equations?offset=" + NativeProtocol.integer(validated, "offset"),
                    "GET",
                    accessToken,
                    null,
                    null,
                    deadline
            );
        }
        // Deletion goes through the typed delete path, so the version is sent as If-Match; no
        // cancellation is passed here.
        if (operation.equals("libraryDelete")) {
            return libraryDeleteBefore(
                    origin,
                    accessToken,
                    validated,
                    deadline,
                    null,
                    url -> (HttpsURLConnection) url.openConnection()
            );
        }
        if (operation.equals("libraryGet")) {
            return callBefore(origin, "/v1/equations/" + NativeProtocol.string(validated, "id", 36), "GET", accessToken, null, null, deadline);
        }
        // analyze maps to /analyze-text and solve to /solve. The validated object becomes the JSON
        // body, which callBefore limits to 64 KiB.
        String path = operation.equals("analyze") ? "/analyze-text" : operation.equals("solve") ? "/solve" : null;
        if (path == null) throw new IllegalArgumentException("Operation");
        return callBefore(origin, path, "POST", accessToken, null, validated, deadline);
    }

    /**
     * Validates the command, then sends DELETE with the version in If-Match. It uses a 20 s read
     * limit plus the default 180 s total and 10 s connect limits. Only status 200 is accepted, and
     * the body must hold deleted as Boolean true; a 200 reply with deleted false or missing
     * becomes Failure(502).
     */
    static JSONObject libraryDeleteBefore(
            String origin,
            String accessToken,
            JSONObject command,
            long deadline,
            Cancellation cancellation,
            ConnectionOpener opener
    ) throws Exception {
        JSONObject validated = NativeProtocol.operation("libraryDelete", command);
        JSONObject response = callBytes(
                origin,
                "/v1/equations/" + NativeProtocol.string(validated, "id", 36),
                "DELETE",
                accessToken,
                null,
                null,
                "application/json",
                deadline,
                20_000,
                cancellation,
                200,
                opener,
                Long.valueOf(NativeProtocol.integer(validated, "version"))
        );
        if (!Boolean.TRUE.equals(response.opt("deleted"))) throw new Failure(502);
        return response;
    }

    /**
     * The allowed key set depends on whether profile is present, so a body without it may hold
     * only image, mime and mode. Returns null when profile is absent. Otherwise the value is read
     * with a bound of 7 and must be quick or compare.
     */
    static String workspaceOcrProfile(JSONObject body) throws JSONException {
        if (body.has("profile")) {
            NativeProtocol.keys(body, "image", "mime", "mode", "profile");
        } else {
            NativeProtocol.keys(body, "image", "mime", "mode");
        }
        if (!body.has("profile")) return null;
        String profile = NativeProtocol.string(body, "profile", 7);
        if (!profile.equals("quick") && !profile.equals("compare")) {
            throw new IllegalArgumentException("OCR profile");
        }
        return profile;
    }

    /**
     * compare gets 360 s; quick, null or any other value gets the 190 s default.
     */
    static int workspaceOcrBudgetMillis(String profile) {
        return "compare".equals(profile)
                ? 360_000
                : WORKSPACE_DEFAULT_LIMIT_MS;
    }

    /**
     * Uses the platform opener; the overload below accepts a custom one.
     */
    static JSONObject workspaceBefore(
            String origin,
            String accessToken,
            String path,
            JSONObject body,
            long deadline,
            Cancellation cancellation
    ) throws Exception {
        return workspaceBefore(
                origin,
                accessToken,
                path,
                body,
                deadline,
                cancellation,
                url -> (HttpsURLConnection) url.openConnection()
        );
    }

    /**
     * Handles the three workspace endpoints. Unlike callBefore, this path does not cap the
     * deadline at 30 s. Every 2xx, 4xx or 5xx outcome comes back wrapped as status plus data
     * instead of throwing.
     */
    static JSONObject workspaceBefore(
            String origin,
            String accessToken,
            String path,
            JSONObject body,
            long deadline,
            Cancellation cancellation,
            ConnectionOpener opener
    ) throws Exception {
        if (path.equals("/analyze-text") || path.equals("/solve")) {
            // The size limit counts UTF-8 bytes, so multibyte characters count at their encoded
            // size against the 64 KiB limit.
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            if (data.length > 64 * 1024) throw new Failure(413);
            // analyze and solve get a 35 s read limit and 190 s for both the total duration and
            // the connect timeout.
            return callWorkspaceBytes(
                    origin,
                    path,
                    accessToken,
                    data,
                    "application/json",
                    deadline,
                    35_000,
                    WORKSPACE_DEFAULT_LIMIT_MS,
                    cancellation,
                    opener
            );
        }
        if (!path.equals("/ocr")) throw new IllegalArgumentException("Fixed endpoint");
        // The key checks run first, so unexpected keys fail before any field is read.
        String profile = workspaceOcrProfile(body);
        String mime = NativeProtocol.string(body, "mime", 32);
        String mode = NativeProtocol.string(body, "mode", 32);
        // The mode pattern keeps the value to lowercase ASCII letters, digits, underscore and
        // hyphen, so it can go into the US-ASCII multipart text as is.
        if (!Arrays.asList("image/jpeg", "image/png", "image/webp").contains(mime)
                || !mode.matches("[a-z][a-z0-9_-]{0,31}")) {
            throw new IllegalArgumentException("Image fields");
        }
        // 27,962,028 is the unwrapped Base64 length of exactly 20 MiB, ceil(20,971,520 / 3) × 4,
        // so longer text is refused before decoding.
        String imageText = NativeProtocol.string(body, "image", 27_962_028);
        byte[] image = Base64.decode(imageText, Base64.NO_WRAP);
        // Only canonical, unwrapped Base64 of a non-empty image up to 20 MiB is accepted.
        if (image.length == 0
                || image.length > 20 * 1024 * 1024
                || !Base64.encodeToString(image, Base64.NO_WRAP).equals(imageText)) {
            // An empty image, an oversize image and non-canonical text are all reported as 413.
            throw new Failure(413);
        }
        // A random UUID without hyphens makes a clash with bytes inside the image unlikely; the
        // same string goes into the Content-Type header below.
        String boundary = "EqualibAuthenticated" + UUID.randomUUID().toString().replace("-", "");
        // For example, image/webp gives equation.webp, and image/png falls through to the last
        // branch.
        String extension = mime.equals("image/jpeg")
                ? "jpg"
                : mime.equals("image/webp") ? "webp" : "png";
        ByteArrayOutputStream multipart = new ByteArrayOutputStream();
        // The profile part is written first and only when present; otherwise the body holds just
        // the mode and file parts.
        if (profile != null) {
            multipart.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"profile\"\r\n\r\n"
                    + profile + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        multipart.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"mode\"\r\n\r\n"
                + mode + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"equation." + extension + "\"\r\n"
                + "Content-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        multipart.write(image);
        // The closing delimiter starts with CRLF to end the file data and ends with "--" to mark
        // the final boundary.
        multipart.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        // For OCR the same budget serves as read timeout, total duration and, through
        // callWorkspaceBytes, connect timeout: 360 s for compare and 190 s otherwise.
        int budgetMillis = workspaceOcrBudgetMillis(profile);
        return callWorkspaceBytes(
                origin,
                "/ocr",
                accessToken,
                multipart.toByteArray(),
                "multipart/form-data; boundary=" + boundary,
                deadline,
                budgetMillis,
                budgetMillis,
                cancellation,
                opener
        );
    }

    /**
     * Passes expectedStatus -1, which selects the wrapped status/data result and strict UTF-8
     * decoding. totalLimitMilliseconds is used for both the total duration and the connect
     * timeout.
     */
    private static JSONObject callWorkspaceBytes(
            String origin,
            String path,
            String accessToken,
            byte[] body,
            String contentType,
            long deadline,
            int timeoutMilliseconds,
            int totalLimitMilliseconds,
            Cancellation cancellation,
            ConnectionOpener opener
    ) throws Exception {
        return callBytes(
                origin,
                path,
                "POST",
                accessToken,
                null,
                body,
                contentType,
                deadline,
                timeoutMilliseconds,
                cancellation,
                -1,
                opener,
                null,
                totalLimitMilliseconds,
                totalLimitMilliseconds
        );
    }

    /**
     * new String replaces malformed bytes, but this decoder throws CharacterCodingException
     * instead, so a workspace reply with invalid UTF-8 fails rather than being altered.
     */
    static String decodeWorkspaceUtf8(byte[] bytes) throws CharacterCodingException {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        return decoder.decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Gives every request made through call a deadline 30 s from now.
     */
    private static JSONObject call(String origin, String path, String method, String token, String apiKey, JSONObject body) throws Exception {
        return callBefore(origin, path, method, token, apiKey, body, System.nanoTime() + 30_000L * 1_000_000L);
    }

    /**
     * Converts a nanoTime deadline into whole milliseconds left, capped at maximumMilliseconds.
     * With 5,000 ms left and a maximum of 20,000 it returns 5,000; with 0 or less left it throws
     * Failure(408). Some callers ignore the result and use it only as a deadline check.
     */
    private static int remaining(long deadline, int maximumMilliseconds) throws Failure {
        long milliseconds = (deadline - System.nanoTime()) / 1_000_000L;
        if (milliseconds <= 0) throw new Failure(408);
        return (int) Math.min(maximumMilliseconds, milliseconds);
    }

    private static JSONObject callBefore(String origin, String path, String method, String token, String apiKey, JSONObject body, long deadline) throws Exception {
        // Expected status 0 accepts any 2xx response.
        return callBefore(origin, path, method, token, apiKey, body, deadline, null, 0);
    }

    private static JSONObject callBefore(
            String origin,
            String path,
            String method,
            String token,
            String apiKey,
            JSONObject body,
            long deadline,
            Cancellation cancellation,
            int expectedStatus
    ) throws Exception {
        // Caps any deadline at 30 s from now, so a later caller deadline still ends sooner here.
        deadline = Math.min(deadline, System.nanoTime() + 30_000L * 1_000_000L);
        byte[] data = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        // Bodies over 64 KiB are refused before any connection opens.
        if (data != null && data.length > 64 * 1024) throw new Failure(413);
        return callBytes(
                origin,
                path,
                method,
                token,
                apiKey,
                data,
                "application/json",
                deadline,
                20_000,
                cancellation,
                expectedStatus
        );
    }

    /**
     * Uses the platform opener.
     */
    static JSONObject ocrBefore(String origin, String token, byte[] image, long deadline, Cancellation cancellation) throws Exception {
        return ocrBefore(
                origin,
                token,
                image,
                deadline,
                cancellation,
                url -> (HttpsURLConnection) url.openConnection()
        );
    }

    /**
     * Sends the raw bytes as JPEG with mode auto. It uses a 180 s read limit plus the default 180
     * s total and 10 s connect limits. Any 2xx status is accepted, and the body is returned
     * unwrapped.
     */
    static JSONObject ocrBefore(
            String origin,
            String token,
            byte[] image,
            long deadline,
            Cancellation cancellation,
            ConnectionOpener opener
    ) throws Exception {
        // Null, empty and over-20-MiB images all fail with 413 before the multipart body is built.
        if (image == null || image.length == 0 || image.length > 20 * 1024 * 1024) throw new Failure(413);
        String boundary = "EquationAndroid" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream multipart = new ByteArrayOutputStream();
        multipart.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"mode\"\r\n\r\nauto\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"equation.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        multipart.write(image);
        multipart.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        return callBytes(origin, "/ocr", "POST", token, null, multipart.toByteArray(),
                "multipart/form-data; boundary=" + boundary, deadline, 180_000, cancellation, 0, opener);
    }

    /**
     * Passes to the overloads below, which fill in expected status 0, the platform opener, no
     * version, 180 s total and 10 s connect.
     */
    private static JSONObject callBytes(String origin, String path, String method, String token, String apiKey,
                                        byte[] data, String contentType, long deadline, int timeoutMilliseconds,
                                        Cancellation cancellation) throws Exception {
        return callBytes(origin, path, method, token, apiKey, data, contentType, deadline,
                timeoutMilliseconds, cancellation, 0);
    }

    private static JSONObject callBytes(String origin, String path, String method, String token, String apiKey,
                                        byte[] data, String contentType, long deadline,
                                        int timeoutMilliseconds, Cancellation cancellation,
                                        int expectedStatus) throws Exception {
        return callBytes(
                origin,
                path,
                method,
                token,
                apiKey,
                data,
                contentType,
                deadline,
                timeoutMilliseconds,
                cancellation,
                expectedStatus,
                url -> (HttpsURLConnection) url.openConnection()
        );
    }

    private static JSONObject callBytes(
            String origin,
            String path,
            String method,
            String token,
            String apiKey,
            byte[] data,
            String contentType,
            long deadline,
            int timeoutMilliseconds,
            Cancellation cancellation,
            int expectedStatus,
            ConnectionOpener opener
    ) throws Exception {
        return callBytes(origin, path, method, token, apiKey, data, contentType, deadline, timeoutMilliseconds, cancellation, expectedStatus, opener, null);
    }

    private static JSONObject callBytes(
            String origin,
            String path,
            String method,
            String token,
            String apiKey,
            byte[] data,
            String contentType,
            long deadline,
            int timeoutMilliseconds,
            Cancellation cancellation,
            int expectedStatus,
            ConnectionOpener opener,
            Long expectedVersion
    ) throws Exception {
        // Sets the default limits: 180 s total duration and 10 s connect timeout.
        return callBytes(origin, path, method, token, apiKey, data, contentType, deadline, timeoutMilliseconds, cancellation, expectedStatus, opener, expectedVersion, 180_000, 10_000);
    }

    /**
     * Performs the request in a fixed order. It checks the arguments and the origin, then the
     * deadline and token. It opens the connection, attaches the cancellation and schedules the
     * hard disconnect, and only then sets headers and writes the body. Whatever the outcome, the
     * finally block cancels the scheduled task, disconnects and detaches.
     */
    private static JSONObject callBytes(
            String origin,
            String path,
            String method,
            String token,
            String apiKey,
            byte[] data,
            String contentType,
            long deadline,
            int timeoutMilliseconds,
            Cancellation cancellation,
            int expectedStatus,
            ConnectionOpener opener,
            Long expectedVersion,
            int maximumDurationMilliseconds,
            int connectMilliseconds
    ) throws Exception {
        // If-Match is allowed only on a DELETE of a single equation path with a version from 1 to
        // 2,147,483,647; any other combination throws IllegalArgumentException, not Failure.
        if (expectedVersion != null && (!method.equals("DELETE")
                || expectedVersion < 1 || expectedVersion > 0x7fff_ffffL
                || !path.matches("/v1/equations/[0-9a-f-]{36}"))) {
            throw new IllegalArgumentException("Typed delete");
        }
        // The origin is validated again even after earlier checks, so every request URL is built
        // from the normalised form.
        String trusted = origin(origin);
        // The result is unused; this only fails with 408 when the deadline has already passed.
        remaining(deadline, 180_000);
        // The token must be 1 to 16,377 visible ASCII characters with no space; otherwise 401 is
        // raised before a connection is opened.
        if (token != null && (!token.matches("[!-~]{1,16377}") || token.indexOf(' ') >= 0)) throw new Failure(401);
        if (cancellation != null) cancellation.check();
        HttpsURLConnection connection = opener.open(new URL(trusted + path));
        ScheduledFuture<?> deadlineTask = null;
        try {
            // Attaching before anything blocks lets cancel() disconnect this connection. attach
            // also checks the flag again, so a cancel that arrived earlier stops the call here.
            if (cancellation != null) cancellation.attach(connection);
            // Hard limit: the connection is torn down once the total duration is used up.
            deadlineTask = deadlines.schedule(connection::disconnect, remaining(deadline, maximumDurationMilliseconds), TimeUnit.MILLISECONDS);
            // Redirects are not followed, so a 3xx reaches the status checks below and is
            // rejected.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // The connect and read timeouts are each the smaller of their limit and the time left,
            // so neither can run past the deadline.
            connection.setConnectTimeout(remaining(deadline, connectMilliseconds));
            connection.setReadTimeout(remaining(deadline, timeoutMilliseconds));
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (expectedVersion != null) {
                connection.setRequestProperty("If-Match", Long.toString(expectedVersion));
            }
            if (apiKey != null) connection.setRequestProperty("apikey", apiKey);

            if (data != null) {
                connection.setRequestProperty("Content-Type", contentType);
                connection.setDoOutput(true);
                // Fixed-length mode sends Content-Length and streams the body without the
                // connection buffering all of it.
                connection.setFixedLengthStreamingMode(data.length);
                if (cancellation != null) cancellation.check();
                try (OutputStream output = connection.getOutputStream()) {
                    // Writing in 8 KiB chunks lets cancellation and the deadline be checked
                    // between chunks; a 20,000-byte body is written as 8,192, 8,192 and 3,616
                    // bytes.
                    for (int offset = 0; offset < data.length; offset += 8 * 1024) {
                        if (cancellation != null) cancellation.check();
                        remaining(deadline, timeoutMilliseconds);
                        output.write(data, offset, Math.min(8 * 1024, data.length - offset));
                    }
                }
            }
            // Set again after the upload, because time has passed since the first setting.
            connection.setReadTimeout(remaining(deadline, timeoutMilliseconds));
            if (cancellation != null) cancellation.check();
            int status = connection.getResponseCode();
            // Workspace calls (-1) pass error statuses through and wrap the body with its status.
            if (expectedStatus == -1) {
                // With -1, 1xx and 3xx fail, while 2xx, 4xx and 5xx are read; for example, a 422
                // returns status 422 with the error body as data.
                if (status < 200 || status >= 300 && status < 400) {
                    throw new Failure(status);
                }
            } else if (status < 200
                    || status >= 300
                    || expectedStatus != 0 && status != expectedStatus) {
                // Otherwise anything outside 2xx fails, and a nonzero expected status must match
                // exactly, so 204 against an expected 200 throws Failure(204).
                throw new Failure(status);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A 4xx or 5xx reaches this point only with expected status -1, and its body is read
            // from the error stream.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                // A missing stream yields the status wrapper with an empty data object.
                if (input == null) return new JSONObject().put("status", status).put("data", new JSONObject());
                byte[] buffer = new byte[8 * 1024];
                for (;;) {
                    // The read timeout is shortened before each read, so a slow trickle of data
                    // still ends at the deadline.
                    connection.setReadTimeout(remaining(deadline, timeoutMilliseconds));
                    if (cancellation != null) cancellation.check();
                    int count = input.read(buffer);
                    if (count == -1) break;
                    // A read that returns after the deadline fails with 408, even though it
                    // delivered data.
                    if (System.nanoTime() > deadline) throw new Failure(408);
                    // The total response is capped at 1 MiB; the check runs before writing, so the
                    // buffer never exceeds the cap.
                    if (bytes.size() + count > 1024 * 1024) throw new Failure(413);
                    bytes.write(buffer, 0, count);
                }
            }
            if (System.nanoTime() > deadline) throw new Failure(408);
            // An empty body becomes an empty object without going through NativeProtocol.object.
            JSONObject parsed = bytes.size() == 0
                    ? new JSONObject()
                    : NativeProtocol.object(
                            expectedStatus == -1
                                    ? decodeWorkspaceUtf8(bytes.toByteArray())
                                    : new String(bytes.toByteArray(), StandardCharsets.UTF_8)
                    );
            return expectedStatus == -1
                    ? new JSONObject().put("status", status).put("data", parsed)
                    : parsed;
        } finally {
            // cancel(false) stops a pending disconnect without interrupting one already running;
            // the explicit disconnect below runs either way.
            if (deadlineTask != null) deadlineTask.cancel(false);
            connection.disconnect();
            if (cancellation != null) cancellation.detach();
        }
    }

    /**
     * Opens a connection for a URL; the default throughout is url.openConnection() cast to
     * HttpsURLConnection.
     */
    interface ConnectionOpener {
        HttpsURLConnection open(URL url) throws IOException;
    }

    /**
     * Lets another thread abort a request in flight. A call attaches its connection, checks the
     * flag at each stage and detaches when done. Once cancel is called the instance stays
     * cancelled, so any later call that uses it fails at its first check.
     */
    static final class Cancellation {
        /**
         * Consulted on every check; when it returns false, the request fails as if cancelled.
         */
        private final BooleanSupplier valid;
        private HttpsURLConnection connection;
        private boolean cancelled;

        /**
         * This instance becomes invalid only through cancel().
         */
        Cancellation() {
            this(() -> true);
        }

        Cancellation(BooleanSupplier valid) {
            this.valid = valid;
        }

        synchronized void attach(HttpsURLConnection connection) throws Failure {
            check();
            this.connection = connection;
        }

        synchronized void detach() {
            connection = null;
        }

        /**
         * The disconnect runs on the shared scheduler thread, not inside this synchronized method,
         * so the caller does not wait for network teardown. With no connection attached, only the
         * flag is set.
         */
        synchronized void cancel() {
            cancelled = true;
            HttpsURLConnection active = connection;
            if (active != null) deadlines.execute(active::disconnect);
        }

        synchronized void check() throws Failure {
            // Both explicit cancellation and a false validity supplier are reported as 499.
            if (cancelled || !valid.getAsBoolean()) throw new Failure(499);
        }
    }

    /**
     * An IOException that carries the status explaining a rejection. The status is either a real
     * HTTP status or a local one: 408 for the deadline, 413 for size, 401 for a malformed token,
     * 499 for cancellation and 502 for an unconfirmed delete.
     */
    static final class Failure extends IOException {
        final int status;
        /**
         * This is null unless the two-argument constructor supplies it; nothing in this class
         * passes a value.
         */
        final Long clearedAuthGeneration;

        Failure(int status) {
            this(status, null);
        }

        Failure(int status, Long clearedAuthGeneration) {
            super("Native HTTPS request rejected");
            this.status = status;
            this.clearedAuthGeneration = clearedAuthGeneration;
        }
    }
}
