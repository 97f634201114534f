/*
 * Runs a Sign in with Google request through the AndroidX CredentialManager and reports the ID
 * token or a mapped failure to a NativeGoogleAuth.Callback. At most one request counts at a time:
 * the pending signal marks the live request, and callbacks from any other request are dropped.
 * request, cancel and the callbacks all read and write pending, and the callbacks are delivered on
 * the ui executor.
 */
package se.pelridex.app;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

final class GoogleCredentialAdapter implements NativeGoogleAuth.Credentials {
  private static final String CLIENT_ID =
      "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
  private final Activity activity;
  private final CredentialManager manager;
  private final Executor ui;
  /**
   * Signal of the only request whose result may still reach a callback; null when nothing is
   * outstanding.
   */
  private CancellationSignal pending;

  GoogleCredentialAdapter(Activity activity, Executor ui) {
    this.activity = activity;
    this.ui = ui;
    manager = CredentialManager.create(activity);
  }

  /**
   * The nonce goes into the Google option unchanged, so the returned ID token can be tied to this
   * request.
   */
  static GetCredentialRequest requestFor(String nonce) {
    return new GetCredentialRequest.Builder()
        .addCredentialOption(
            new GetSignInWithGoogleOption.Builder(CLIENT_ID).setNonce(nonce).build())
        .build();
  }

  @Override
  public void request(String nonce, NativeGoogleAuth.Callback callback) {
    // Cancelling first means a request still in flight can no longer deliver once a new one
    // starts.
    cancel();
    CancellationSignal signal = new CancellationSignal();
    pending = signal;
    manager.getCredentialAsync(
        activity,
        requestFor(nonce),
        signal,
        ui,
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse response) {
            // A result arrives after its request was cancelled or replaced, so it is dropped and
            // the newer request keeps pending.
            if (signal.isCanceled() || pending != signal) return;
            pending = null;
            try {
              Credential credential = response.getCredential();
              // Only a CustomCredential of the Google ID token type is accepted; a password or any
              // other credential type ends in a plain error.
              if (!(credential instanceof CustomCredential)
                  || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                callback.error();
                return;
              }
              GoogleIdTokenCredential google =
                  GoogleIdTokenCredential.createFrom(credential.getData());
              // The credential type string is passed along with the token.
              callback.token(credential.getType(), google.getIdToken());
            } catch (Exception ignored) {
              callback.error();
            }
          }

          @Override
          public void onError(GetCredentialException e) {
            if (signal.isCanceled() || pending != signal) return;
            pending = null;
            callback.error(failureFor(e));
          }
        });
  }

  /**
   * Maps the CredentialManager exception subclass to an AuthFailure; for example, a user
   * dismissing the sheet gives GOOGLE_CANCELLED, and any subclass not listed gives GOOGLE_OTHER.
   */
  static AuthFailure failureFor(GetCredentialException e) {
    if (e instanceof GetCredentialCancellationException) return AuthFailure.GOOGLE_CANCELLED;
    if (e instanceof NoCredentialException) return AuthFailure.GOOGLE_NO_CREDENTIAL;
    if (e instanceof GetCredentialProviderConfigurationException) {
      return AuthFailure.GOOGLE_PROVIDER;
    }
    if (e instanceof GetCredentialUnsupportedException) {
      return AuthFailure.GOOGLE_UNSUPPORTED;
    }
    if (e instanceof GetCredentialInterruptedException) {
      return AuthFailure.GOOGLE_INTERRUPTED;
    }
    return AuthFailure.GOOGLE_OTHER;
  }

  @Override
  public void cancel() {
    // pending is cleared before cancelling, so a callback that races the cancel fails the pending
    // check as well as the isCanceled check.
    CancellationSignal signal = pending;
    pending = null;
    if (signal != null) signal.cancel();
  }

  @Override
  public void clear() {
    // Asks the provider to drop its credential state with no cancellation signal; both outcomes
    // are ignored and nothing is reported to the caller.
    manager.clearCredentialStateAsync(
        new ClearCredentialStateRequest(),
        null,
        ui,
        new CredentialManagerCallback<Void, ClearCredentialException>() {
          @Override
          public void onResult(Void ignored) {}

          @Override
          public void onError(ClearCredentialException ignored) {}
        });
  }
}
