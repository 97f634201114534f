/*
 * STAND-IN for the device's Google credential provider (a sign-in service), reached through the
 * real androidx.credentials CredentialManager and the framework's CredentialManager. It answers
 * every request with a Google ID token credential for one device account; the token is a
 * JWT-shaped, unsigned text whose claims carry the request's nonce, which the auth provider
 * stand-in checks.
 */
package se.pelridex.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialService {
    private static final String KEYS = "com.google.android.libraries.identity.googleid.";
    public static final String ACCOUNT = "stub.user@example.com";

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String nonce = "";
        for (CredentialOption option : request.getCredentialOptions()) {
            Bundle data = option.getCredentialRetrievalData();
            for (String key : data.keySet()) {
                if (key.startsWith(KEYS) && key.endsWith("BUNDLE_KEY_NONCE") && data.getString(key) != null) nonce = data.getString(key);
            }
        }
        Bundle data = new Bundle();
        data.putString(KEYS + "BUNDLE_KEY_ID", ACCOUNT);
        data.putString(KEYS + "BUNDLE_KEY_ID_TOKEN", idToken(nonce));
        Credential credential = new Credential(
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data);
        executor.execute(() -> {
            // The signal is checked only when the callback runs, and this never calls onError,
            // while the platform reports failures through it.
            if (signal == null || !signal.isCanceled()) callback.onResult(new GetCredentialResponse(credential));
        });
    }

    private static String idToken(String nonce) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String claims;
        try {
            claims = new JSONObject().put("iss", "https://accounts.google.com").put("sub", ACCOUNT)
                    .put("email", ACCOUNT).put("nonce", nonce).toString();
        } catch (org.json.JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".stub";
    }
}
